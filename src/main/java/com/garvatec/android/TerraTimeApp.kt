/*
 * Supplies the time zone, zone repository and alarm alerter that SpaceTimeApp asks for, and
 * adjusts preferences and stored files on every start and on version upgrades.
 */
package com.garvatec.android

import android.content.Context
import com.garvatec.android.alarm.alert.BaseAlerter
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.UserDatabase
import com.garvatec.android.settings.Defaults
import dev.raltelio.alarm.AlarmAlerter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.raltelio.common.FileOperations
import name.raltelio.common.spacetime.SpaceTimeApp
import org.joda.time.DateTimeZone

open class TerraTimeApp: SpaceTimeApp() {
	/**
	 * Created on first use, inside the upgrade coroutine.
	 */
	private val fileOps by lazy { TerraFileOps(this) }
	
	override fun getTimeZone(): DateTimeZone = LocalZone.getTimeZone(this)
	override fun getRepository(id: Int) = UserDatabase.getInstance(this).loadZone(this, id)
	override fun getAlerter(context: Context): AlarmAlerter = BaseAlerter.createAlerter(context)
	
	override fun onCreate() {
		super.onCreate()
		// On every launch, automatic location is forced on and manual location off, written on a
		// background thread.
		CoroutineScope(Dispatchers.Default).launch {
			preferences.edit()
				.putBoolean("location_auto", true)
				.putBoolean("location_manual", false)
				.apply()
		}
	}
	
	override fun onVersionUpgrade(oldVersion: Int, newVersion: Int) {
		super.onVersionUpgrade(oldVersion, newVersion)
		
		CoroutineScope(Dispatchers.Default).launch {
			val prefsEditor = preferences.edit()
			// Converts char settings to booleans: 'y' becomes true and 'n' false; any other value,
			// such as the 'm' default, leaves the marker key unset.
			if (oldVersion < 60900) {
				with(preferences.getChar("location_layer", 'm')) {
					when {
						this == 'y' -> prefsEditor.putBoolean("markers", true)
						this == 'n' -> prefsEditor.putBoolean("markers", false)
					}
				}
				with(preferences.getChar("globe_location_layer", 'm')) {
					when {
						this == 'y' -> prefsEditor.putBoolean("globe_markers", true)
						this == 'n' -> prefsEditor.putBoolean("globe_markers", false)
					}
				}
			} else {
				// When moon_path is off, files with the clock_c_ prefix are deleted.
				if (!preferences.getBoolean("moon_path", Defaults.moonPath)) {
					fileOps.deleteWithPrefix("clock_c_")
				}
			}
			if (oldVersion < 70030) {
				// Deletes the widget_hash_ files in filesDir.
				fileOps.deleteMatching(filesDir.absolutePath, FileOperations.PrefixFilter("widget_hash_"), null)
			}
			// All preference edits are written together in one apply, after the file deletions.
			prefsEditor.apply()
		}
	}
}
