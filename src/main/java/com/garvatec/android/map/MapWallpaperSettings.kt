/*
 * Hosts the map wallpaper preference screen. onCreate reuses the tagged fragment or makes a new
 * one and puts it into R.id.content. The nested fragment loads settings_map_wallpaper and links
 * the shadow, day, city lights and sun checkboxes: unchecking shadow or day forces the other on
 * and locks it. It also records the chosen projection as an analytics user property. Up closes the
 * activity or pops the back stack, and each stop sends a MAP_UPDATE_ON_DEMAND broadcast so the
 * wallpaper picks up saved changes.
 */
package com.garvatec.android.map

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.garvatec.android.MainSettingsActivity
import com.garvatec.android.license.R
import com.google.firebase.analytics.FirebaseAnalytics
import name.raltelio.common.BaseApplication

/**
 * The Settings activity
 */
class MapWallpaperSettings : AppCompatActivity() {

    companion object {
        private val debugSettings = BaseApplication.loggingConfig
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_secondary)
        MainSettingsActivity.setupToolbar(this)
        // Reusing the fragment the manager restored after a configuration change avoids adding a
        // duplicate.
        val fragment = supportFragmentManager.findFragmentByTag("MapWallpaperSettings") ?: MapPreferencesFragment()

        supportFragmentManager.beginTransaction().replace(R.id.content, fragment, "MapWallpaperSettings").commit()

    }

    class MapPreferencesFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener {
        private var shadowPreference: CheckBoxPreference? = null
        private var dayPreference: CheckBoxPreference? = null
        private var cityLightsPreference: CheckBoxPreference? = null
        private var sunPreference: CheckBoxPreference? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.settings_map_wallpaper, rootKey)

            shadowPreference = findPreference("shadow")
            dayPreference = findPreference("day")
            cityLightsPreference = findPreference("citylights")
            sunPreference = findPreference("sun")
            // Shadow and sun follow day's isChecked, and city lights and day follow shadow's. For
            // example, with shadow unchecked and day checked, shadow and sun start enabled, while
            // day and city lights start disabled.
            shadowPreference?.setEnabled(dayPreference != null && dayPreference!!.isChecked)
            cityLightsPreference?.setEnabled(shadowPreference != null && shadowPreference!!.isChecked)
            dayPreference?.setEnabled(shadowPreference != null && shadowPreference!!.isChecked)
            sunPreference?.setEnabled(dayPreference != null && dayPreference!!.isChecked)

            val projectionPreference = findPreference<ListPreference>("map_projection")
            // Only the projection list gets this listener, so onPreferenceChange sees only that
            // key.
            projectionPreference?.onPreferenceChangeListener = this
        }

        override fun onPreferenceChange(pref: Preference, newValue: Any): Boolean {
            when (pref.key) {
                "map_projection" -> {
                    try {
                        // A user property keeps just the latest projection, not one event per
                        // change. Failures are caught and logged only when debug logging is on.
                        FirebaseAnalytics.getInstance(requireActivity()).setUserProperty("map_projection", newValue.toString())
                    } catch (e: Exception) {
                        if (debugSettings.enabled) {
                            Log.w("MapWallpaperSettings", "analytics failed: " + e.message)
                        }
                    }
                }
            }
            // Returning true for every key accepts and saves each new value.
            return true
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            when (preference) {
                shadowPreference -> {
                    // This branch matches only when the field equals the clicked, non-null
                    // preference, so the !! cannot throw. isChecked already holds the value after
                    // the click.
                    if (shadowPreference!!.isChecked == false) {
                        // Day is forced on and locked, so shadow and day can never both end up
                        // off. Sun is enabled because day is now true, and city lights is disabled
                        // because it depends on shadow.
                        dayPreference?.setChecked(true)
                        dayPreference?.setEnabled(false)
                        cityLightsPreference?.setEnabled(false)
                        sunPreference?.setEnabled(true)
                    } else {
                        // Re-checking shadow unlocks day and city lights. Sun keeps its current
                        // enabled state.
                        dayPreference?.setEnabled(true)
                        cityLightsPreference?.setEnabled(true)
                    }
                }
                dayPreference -> {
                    // This mirrors the shadow case. Shadow is forced on and locked, city lights is
                    // enabled because shadow is now true, and sun is disabled because it depends
                    // on day.
                    if (dayPreference!!.isChecked == false) {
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
            // super runs after the links are applied, so the base fragment's handling still
            // applies to these checkboxes.
            return super.onPreferenceTreeClick(preference)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when ((item.itemId)) {
            android.R.id.home -> {
                // With an empty back stack, up closes the activity; otherwise it pops one entry.
                // super is called in both cases.
                if (supportFragmentManager.backStackEntryCount == 0) {
                    finish()
                } else {
                    supportFragmentManager.popBackStack()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        if (debugSettings.enabled) {
            Log.d("MapWallpaperSettings", "onStop")
        }
        // The broadcast is sent on every stop, even if nothing changed, and before super.onStop.
        sendBroadcast(Intent("com.garvatec.android.action.MAP_UPDATE_ON_DEMAND"))
        super.onStop()

    }

}
