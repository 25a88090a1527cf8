/*
 * Inflates the AR preference screen from XML and drops the gyro checkbox when a boolean resource
 * or the sensors the device reports rule it out; once attached, it sets the host activity's title
 * to the camera category.
 */
package com.garvatec.android.camera

import android.content.pm.PackageManager
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.license.R
import name.raltelio.common.BaseApplication
import name.raltelio.common.FeatureUtils

class ARSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The XML must define a CheckBoxPreference keyed camera_gyro, or the non-null assertion on
        // the lookup below throws.
        setPreferencesFromResource(R.xml.settings_ar, rootKey)

        // Remove the gyro option when the sensors it relies on aren't available
        val checkGyro = findPreference<CheckBoxPreference>("camera_gyro")!!
        val hideGlobeAccel = resources.getBoolean(R.bool.hide_globe_accel)
        // Taken together, the four clauses keep the checkbox only when the flag is false and the
        // device reports both a gyroscope and a compass; for example, a device with a gyroscope
        // and an accelerometer but no compass loses it through the last clause.
        if (hideGlobeAccel ||
                (!FeatureUtils.hasFeature(requireContext(),
                        PackageManager.FEATURE_SENSOR_ACCELEROMETER)
                        && !FeatureUtils.hasFeature(requireContext(),
                        PackageManager.FEATURE_SENSOR_COMPASS)) ||
                (!FeatureUtils.hasFeature(requireContext(),
                        PackageManager.FEATURE_SENSOR_GYROSCOPE)) ||
                (FeatureUtils.hasFeature(requireContext(),
                        PackageManager.FEATURE_SENSOR_GYROSCOPE)
                        && !FeatureUtils.hasFeature(requireContext(),
                        PackageManager.FEATURE_SENSOR_COMPASS))) {
            preferenceScreen.removePreference(checkGyro)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.setTitle(R.string.pref_category_camera)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val settings = BaseApplication.loggingConfig
    }
}
