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
        activity?.setTitle(preferenceScreen.U())
        context?.let {
            LayerOwnership.getInstance(it)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_globe, rootKey)
        // Set to null when there is no live wallpaper support, so onResume skips it.
        wallpaperPref = findPreference("globe_wallpaper") as CheckBoxPreference?
        if (!Utils.hasLiveWallpaper(context)) {
            preferenceScreen.l1(wallpaperPref)
            wallpaperPref = null
        }
        // The day-gradient widget option needs both a large-memory device and app widget support.
        if (!GlobeGraphics.isLargeMemoryDevice(context) || !Utils.hasAppWidgets(context)) {
            preferenceScreen.l1(findPreference("widget_day_gradient"))
        }
        // The gyro preference survives only when hide_globe_accel is false and the device reports
        // both a gyroscope and a compass.
        val motionCategory = findPreference("rotation") as PreferenceCategory?
        val accelPref = findPreference("globe_accel") as CheckBoxPreference?
        val gyroPref = findPreference("globe_gyro") as CheckBoxPreference?
        if (resources.getBoolean(R.bool.hide_globe_accel)) {
            motionCategory?.l1(accelPref)
            motionCategory?.l1(gyroPref)
        } else if (!FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_ACCELEROMETER) &&
                !FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS)) {
            // Without an accelerometer or compass, the accel preference stays visible with the
            // pref_globe_accel_na summary.
            accelPref?.apply {
                d1(false)
                F0(false)
                Q0(R.string.pref_globe_accel_na)
            }
            motionCategory?.l1(gyroPref)
        } else if (!FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            motionCategory?.l1(gyroPref)
        } else if (FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_GYROSCOPE) &&
                !FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS)) {
            motionCategory?.l1(gyroPref)
        }
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Clicking "globe_center" resets GlobeFragment.lastLocation to null.
        when (preference.F()) {
            "globe_center" -> {
                GlobeFragment.lastLocation = null
            }
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        if (debugConfig.enabled) {
            Log.d("GlobeSettingsFragment", "onResume")
        }
        super.onResume()
        wallpaperPref?.apply {
            // The host must be a MainSettingsActivity. Any other host throws here whenever the
            // wallpaper preference exists.
            N0((activity as? MainSettingsActivity)!!.PreferenceListener())
            // The value is re-read on every resume, since the current wallpaper can change while
            // this screen is hidden.
            d1(GlobeLiveWallpaper.isCurrentWallpaper(activity))
            Q0(R.string.pref_globe_wallpaper_summary)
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
