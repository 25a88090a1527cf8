/*
 * Fragment for the map settings screen, loaded from settings_map. A change to the projection is
 * logged as an analytics select_content event. A click on map center clears
 * MapFragment.savedLocation. On devices without live wallpaper support the wallpaper checkbox is
 * removed. Otherwise onResume syncs it with whether the map wallpaper is active and attaches the
 * host activity's wallpaper listener.
 */
package com.garvatec.android.map

import android.os.Bundle
import android.util.Log
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import com.garvatec.android.LayerOwnership
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.license.MapLiveWallpaper
import com.garvatec.android.license.R
import com.google.firebase.analytics.FirebaseAnalytics
import name.raltelio.common.BaseApplication
import name.raltelio.common.Utils
import name.raltelio.common.preference.BasePreferenceFragment

class MapSettingsFragment : BasePreferenceFragment(), Preference.OnPreferenceChangeListener {
    private var wallpaperPreference: CheckBoxPreference? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        activity?.setTitle(preferenceScreen.title)
        val context = context
        if (context != null) {
            // The returned object is not kept; the call is made only for its effect with this
            // context.
            LayerOwnership.get(context)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings_map, rootKey)
        val projectionPreference = findPreference<Preference>("map_projection")
        projectionPreference?.onPreferenceChangeListener = this
        // Without live wallpaper support the preference is removed and the field is nulled, so
        // onResume skips its setup.
        wallpaperPreference = findPreference<Preference>("wallpaper") as CheckBoxPreference?
        if (!Utils.hasLiveWallpaper(context)) {
            preferenceScreen.removePreference(wallpaperPreference!!)
            wallpaperPreference = null
        }
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        when (preference.key) {
            "map_projection" -> {
                try {
                    // An instance is obtained only while an activity is attached. Any exception is
                    // caught and logged only when debug logging is on, so an analytics failure
                    // never blocks the preference change.
                    val firebaseAnalytics: FirebaseAnalytics? = activity?.let { FirebaseAnalytics.getInstance(it) }
                    val params = Bundle().apply {
                        putString("item_name", "map_projection")
                        putString("content_type", newValue.toString())
                    }
                    firebaseAnalytics?.logEvent("select_content", params)
                } catch (e: Exception) {
                    if (debugSettings.enabled) {
                        Log.w("MapSettingsFragment", "analytics failed: " + e.message)
                    }
                }
            }
        }
        // Always returning true lets every new value, for every key, be saved.
        return true
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Clearing the saved location makes the map use the newly chosen center rather than the
        // last remembered position.
        when (preference.key) {
            "map_center" -> MapFragment.savedLocation = null
        }
        return super.onPreferenceTreeClick(preference)
    }

    override fun onResume() {
        if (debugSettings.enabled) {
            Log.d("MapSettingsFragment", "onResume")
        }
        super.onResume()
        wallpaperPreference?.let {
            // The cast followed by !! requires the host to be a MainSettingsActivity and throws
            // otherwise. A new listener is created on each resume.
            it.onPreferenceChangeListener = (activity as? MainSettingsActivity)!!.WallpaperPreferenceListener()
            // The checkbox is set from the real wallpaper state on each resume, overriding the
            // stored value, so it also reflects changes made outside the app.
            it.isChecked = (MapLiveWallpaper.isWallpaperActive(activity))
            it.setSummary(R.string.pref_map_wallpaper_summary)

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val debugSettings = BaseApplication.loggingConfig
    }
}
