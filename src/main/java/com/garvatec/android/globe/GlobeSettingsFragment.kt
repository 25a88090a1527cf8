/*
 * Builds the main globe preference screen from XML and prunes it to the device. The wallpaper
 * toggle goes when live wallpapers are unsupported. The widget gradient option needs both a
 * large-memory device and app widget support. The motion options depend on a resource flag and on
 * the reported sensors. On every resume the remaining wallpaper checkbox is re-synced with whether
 * the globe live wallpaper is current.
 */
package com.garvatec.android.globe

import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import com.garvatec.android.LayerOwnership
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.license.GlobeLiveWallpaper
import com.garvatec.android.license.R
import name.raltelio.common.BaseApplication
import name.raltelio.common.FeatureUtils
import name.raltelio.common.Utils
import name.raltelio.common.preference.BasePreferenceFragment

class GlobeSettingsFragment : BasePreferenceFragment() {
    private var wallpaperPref: CheckBoxPreference? = null
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(preferenceScreen.title)
        context?.let {
            LayerOwnership.get(it)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_globe, rootKey)
        wallpaperPref = findPreference("globe_wallpaper") as CheckBoxPreference?
        if (!Utils.hasLiveWallpaper(context)) {
            preferenceScreen.removePreference(wallpaperPref!!)
            // Nulling the field makes onResume skip the removed preference.
            wallpaperPref = null
        }
        if (!GlobeGraphics.isLargeMemoryDevice(context) || !Utils.hasAppWidgets(context)) {
            preferenceScreen.removePreference(findPreference("widget_day_gradient")!!)
        }
        // When the flag is set, both motion options are removed. Otherwise the gyroscope option
        // stays only if both a gyroscope and a compass are reported. The accelerometer option is
        // unchecked, disabled and marked unavailable only when neither an accelerometer nor a
        // compass exists.
        val motionCategory = findPreference("rotation") as PreferenceCategory?
        val accelPref = findPreference("globe_accel") as CheckBoxPreference?
        val gyroPref = findPreference("globe_gyro") as CheckBoxPreference?
        if (resources.getBoolean(R.bool.hide_globe_accel)) {
            motionCategory?.removePreference(accelPref!!)
            motionCategory?.removePreference(gyroPref!!)
        } else if (!FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_ACCELEROMETER) &&
                !FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS)) {
            accelPref?.apply {
                isChecked = false
                isEnabled = false
                setSummary(R.string.pref_globe_accel_na)
            }
            motionCategory?.removePreference(gyroPref!!)
        } else if (!FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            motionCategory?.removePreference(gyroPref!!)
        } else if (FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_GYROSCOPE) &&
                !FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS)) {
            motionCategory?.removePreference(gyroPref!!)
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        when (preference.key) {
            "globe_center" -> {
                // Clears the shared GlobeFragment.lastLocation before the default click handling
                // runs.
                GlobeFragment.lastLocation = null
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        // Logging is gated by the shared application logging config.
        if (debugConfig.enabled) {
            Log.d("GlobeSettingsFragment", "onResume")
        }
        super.onResume()
        wallpaperPref?.apply {
            // The host must be a MainSettingsActivity, since any other host makes the !! throw.
            // The checked state is read again on every resume, so it reflects wallpaper changes
            // made while this screen was in the background.
            onPreferenceChangeListener = (activity as? MainSettingsActivity)!!.WallpaperPreferenceListener()
            isChecked = (GlobeLiveWallpaper.isCurrentWallpaper(activity))
            setSummary(R.string.pref_globe_wallpaper_summary)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Controls debug logging.
         */
        private val debugConfig: BaseApplication.LoggingConfig = BaseApplication.loggingConfig
    }
}
