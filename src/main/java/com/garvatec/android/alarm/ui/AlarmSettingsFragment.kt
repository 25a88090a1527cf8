package com.garvatec.android.alarm.ui

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.license.R

/**
 * Alarm settings: volume buttons, screen on, auto-silence, snooze length, silent mode and the
 * upcoming-alarm notification.
 */
class AlarmSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.alarm_settings, rootKey)
    }
}
