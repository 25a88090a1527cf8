/*
 * Hosts the globe face preferences in an activity and keeps the day, night-shadow and city-lights
 * checkboxes consistent. The activity reuses a fragment found by tag, or else adds a new one, so
 * recreation does not stack copies. Once its activity exists, the fragment binds the three
 * checkboxes and sets their enabled states from the stored values. It then adjusts them on each
 * click so day and night are never both off. A sync controller with a combined filter is
 * registered from onStart to onStop.
 */
package com.garvatec.android.globe

import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garvatec.android.ClockUtils
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.PrefSyncService
import com.garvatec.android.license.R
import java.util.HashMap

class GlobeFaceSettings : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secondary)
        MainSettingsActivity.setupToolbar(this)
        // The same tag is used in replace, so a recreated activity keeps the restored instance.
        val fragment =
                fragmentManager.findFragmentByTag(FaceSettingsFragment.getFragmentTag()) ?:
                FaceSettingsFragment()
        fragmentManager.beginTransaction()
                .replace(R.id.content, fragment, FaceSettingsFragment.getFragmentTag())
                .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the home item gets extra handling; every item, home included, still reaches the
        // superclass.
        if (item.itemId == android.R.id.home) {
            if (supportFragmentManager.b0() == 0) {
                finish()
            } else {
                supportFragmentManager.D0()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    class FaceSettingsFragment : PreferenceFragment() {
        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // This must be set before onStart registers it, and onActivityCreated runs earlier in
            // the fragment lifecycle.
            syncListener = PrefSyncService.SyncController(activity)
            syncListener.filter = ClockUtils.CombinedPrefFilter()
            preferenceScreen.removePreference(findPreference("globe_extra_data"))
            nightPref = findPreference("globe_shadow") as CheckBoxPreference
            dayPref = findPreference("globe_day") as CheckBoxPreference
            lightsPref = findPreference("globe_citylights") as CheckBoxPreference
            // Night is enabled only while day is checked, and day and lights only while night is
            // checked, matching the click rules below.
            nightPref.setEnabled(dayPref.isChecked)
            lightsPref.setEnabled(nightPref.isChecked)
            dayPref.setEnabled(nightPref.isChecked)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.settings_globe_face)
        }

        override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen,
                                           preference: Preference): Boolean {
            // Unchecking night forces day on and locks both day and lights; checking night unlocks
            // them.
            if (preference == nightPref) {
                if (!(preference as CheckBoxPreference).isChecked) {
                    dayPref.setChecked(true)
                    dayPref.setEnabled(false)
                    lightsPref.setEnabled(false)
                } else {
                    dayPref.setEnabled(true)
                    lightsPref.setEnabled(true)
                }
            } else {
                // Unchecking day forces night on, locks night and keeps lights enabled; checking
                // day unlocks night.
                @Suppress("CascadeIf")
                if (preference == dayPref) {
                    if (!(preference as CheckBoxPreference).isChecked) {
                        nightPref.setChecked(true)
                        nightPref.setEnabled(false)
                        lightsPref.setEnabled(true)
                    } else {
                        nightPref.setEnabled(true)
                    }
                }
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference)
        }

        override fun onStart() {
            super.onStart()
            // register and unregister pair with onStart and onStop, so the controller is active
            // only while the fragment is started.
            syncListener.register()
        }

        override fun onStop() {
            syncListener.unregister()
            super.onStop()
        }

        fun clearCachedViews() {
            if (cachedViews != null) {
                cachedViews!!.clear()
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            clearCachedViews()
        }

        private var cachedViews: HashMap<Int, View>? = null
        private lateinit var syncListener: PrefSyncService.SyncController
        private lateinit var nightPref: CheckBoxPreference
        private lateinit var dayPref: CheckBoxPreference
        private lateinit var lightsPref: CheckBoxPreference

        companion object {
            private val FRAGMENT_TAG = "settings_fragment"

            fun getFragmentTag(): String {
                return GlobeFaceSettings.FaceSettingsFragment.FRAGMENT_TAG
            }
        }
    }
}
