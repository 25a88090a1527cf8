/*
 * Hosts the globe wallpaper preference screen in an activity that shows one fragment. onCreate
 * reuses the fragment found by its tag or makes a new one. The nested fragment loads the
 * preferences, removes sensor options the device cannot use and keeps the shadow, day, city lights
 * and sun checkboxes consistent on each click. Its onStart hides the wallpaper rotation option for
 * launchers on a resource list. Every time the activity stops it sends a MAP_UPDATE_ON_DEMAND
 * broadcast and refreshes the resizable globe widget, so saved changes reach the drawing code.
 */
package com.garvatec.android.globe

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager.FEATURE_SENSOR_ACCELEROMETER
import android.content.pm.PackageManager.FEATURE_SENSOR_COMPASS
import android.content.pm.PackageManager.FEATURE_SENSOR_GYROSCOPE
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.license.R
import com.garvatec.android.widget.ResizableGlobeWidget
import name.raltelio.common.BaseApplication
import name.raltelio.common.FeatureUtils

/**
 * The Settings activity
 */
class GlobeWallpaperSettings : AppCompatActivity() {

    /**
     * Held in the companion, so every instance shares it; here it only decides whether onStop
     * writes a debug log line.
     */
    companion object {
        private val debugSettings = BaseApplication.loggingConfig
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secondary)
        MainSettingsActivity.setupToolbar(this)
        // After a configuration change the fragment manager has already restored the tagged
        // fragment, so reusing it avoids building a second copy; replace then puts whichever
        // instance is found into R.id.content.
        val fragment = supportFragmentManager.findFragmentByTag("GlobeWallpaperSettings") ?: GlobePreferencesFragment()

        supportFragmentManager.beginTransaction().replace(R.id.content, fragment, "GlobeWallpaperSettings").commit()

    }

    /**
     * The four checkbox fields are filled in onCreatePreferences and stay null for any key missing
     * from the XML. onPreferenceTreeClick matches the clicked preference against them.
     */
    class GlobePreferencesFragment : PreferenceFragmentCompat() {
        private var shadowPreference: CheckBoxPreference? = null
        private var dayPreference: CheckBoxPreference? = null
        private var cityLightsPreference: CheckBoxPreference? = null
        private var sunPreference: CheckBoxPreference? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_globe_wallpaper, rootKey)

            val rotation = findPreference<PreferenceCategory>("rotation")
            val accel = findPreference<CheckBoxPreference>("globe_accel")
            val gyro = findPreference<CheckBoxPreference>("globe_gyro")
            // When this resource flag is set, both sensor preferences are removed whatever sensors
            // the device has.
            if (resources.getBoolean(R.bool.hide_globe_accel)) {
                // Both keys must be present in the XML whenever the rotation category is, because
                // each !! throws on a missing preference.
                rotation?.removePreference(accel!!)
                rotation?.removePreference(gyro!!)
            } else {
                // Branch order matters: with neither accelerometer nor compass, the accel
                // preference gets the reduced handling and gyro is removed; the gyro check below
                // only runs when at least one of those sensors exists.
                if (!FeatureUtils.hasFeature(activity, FEATURE_SENSOR_ACCELEROMETER) && !FeatureUtils.hasFeature(activity, FEATURE_SENSOR_COMPASS)) {
                    accel?.setChecked(false)
                    accel?.setEnabled(false)
                    accel?.setSummary(R.string.pref_globe_accel_na)
                    rotation?.removePreference(gyro!!)
                } else if (!FeatureUtils.hasFeature(activity, FEATURE_SENSOR_GYROSCOPE) || FeatureUtils.hasFeature(activity, FEATURE_SENSOR_GYROSCOPE) && !FeatureUtils.hasFeature(activity, FEATURE_SENSOR_COMPASS)) {
                    rotation?.removePreference(gyro!!)
                }
            }
            // The type argument is inferred from the CheckBoxPreference fields, so each lookup is
            // cast to that type.
            shadowPreference = findPreference("globe_shadow")
            dayPreference = findPreference("globe_day")
            cityLightsPreference = findPreference("globe_citylights")
            sunPreference = findPreference("globe_sun")
            // Initial state follows the same links as the click rules: shadow and sun depend on
            // day's isChecked, city lights and day on shadow's. A preference that is not found counts
            // as false.
            shadowPreference?.setEnabled(dayPreference != null && dayPreference?.isChecked == true)
            cityLightsPreference?.setEnabled(shadowPreference != null && shadowPreference?.isChecked == true)
            dayPreference?.setEnabled(shadowPreference != null && shadowPreference?.isChecked == true)
            sunPreference?.setEnabled(dayPreference != null && dayPreference?.isChecked == true)

        }

        /**
         * Shadow and day are paired: when one reads false after the click, the other gets setChecked(true)
         * and setEnabled(false), so the two never both stay false.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            when (preference) {
                shadowPreference -> {
                    // isChecked already holds the value after the click. Unchecking shadow forces
                    // day on and locks it, disables city lights, which depend on shadow, and
                    // enables sun because day is now true.
                    if (shadowPreference?.isChecked == false) {
                        dayPreference?.setChecked(true)
                        dayPreference?.setEnabled(false)
                        cityLightsPreference?.setEnabled(false)
                        sunPreference?.setEnabled(true)
                    } else {
                        // Re-checking shadow unlocks day and city lights. Sun keeps whatever
                        // enabled state it had.
                        dayPreference?.setEnabled(true)
                        cityLightsPreference?.setEnabled(true)
                    }
                }
                dayPreference -> {
                    // This mirrors the shadow branch. Unchecking day forces shadow on and locks
                    // it, enables city lights because shadow is now true, and disables sun, which
                    // depends on day.
                    if (dayPreference?.isChecked == false) {
                        shadowPreference?.setChecked(true)
                        shadowPreference?.setEnabled(false)
                        cityLightsPreference?.setEnabled(true)
                        sunPreference?.setEnabled(false)
                    } else {
                        shadowPreference?.setEnabled(true)
                        sunPreference?.setEnabled(true)
                    }
                }
            }
            // super still runs for every click, including the paired checkboxes, so the base
            // fragment's normal handling applies after the links above are set.
            return super.onPreferenceTreeClick(preference)
        }

        override fun onStart() {
            super.onStart()
            // The package answering the HOME intent is the current launcher; a match in
            // lwp_transition_blacklist hides the rotation preference.
            val homeIntent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // This runs on each onStart, so a launcher change made while the screen was in the
            // background is picked up when the user returns.
            val componentName: ComponentName = homeIntent.resolveActivity(requireActivity().packageManager)
            val defHome: String = componentName.packageName
            // The match is an exact comparison of the launcher's package name against each array
            // entry.
            val stopWallpaper = defHome in resources.getStringArray(R.array.lwp_transition_blacklist)
            (findPreference("globe_lwp_rotation") as Preference?)?.setVisible(!stopWallpaper)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up closes the activity when nothing is on the back stack; otherwise it pops one
            // entry. super is called in both cases.
            if (supportFragmentManager.backStackEntryCount == 0) {
                finish()
            } else {
                supportFragmentManager.popBackStack()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        if (debugSettings.enabled) {
            Log.d("GlobeWallpaperSettings", "onStop")
        }
        // The broadcast and the widget refresh happen on every stop, whether or not any preference
        // changed. Both come before super.onStop.
        sendBroadcast(Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"))
        ResizableGlobeWidget.refresh(this)
        super.onStop()

    }

}
