package com.garvatec.android.alarm.ui

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.license.R
import name.raltelio.common.preference.PreferenceSummaryProvider

/**
 * Alarm settings: volume buttons, screen on, auto-silence, snooze length, silent mode and the
 * upcoming-alarm notification.
 */
class AlarmSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.alarm_settings, rootKey)
        listOf("volume_button_setting", "auto_silence", "snooze_duration").forEach {
            findPreference<Preference>(it)!!.summaryProvider = PreferenceSummaryProvider()
        }
    }
}
