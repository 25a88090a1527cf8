/*
 * Shows the globe subscreen of the settings XML as its own root, adjusted to the device. The
 * interval preference is taken from the full hierarchy before the root is swapped, then moved in.
 * A multitouch checkbox is added when the scale-gesture check passes; otherwise the zoom-in entry
 * is dropped. Wallpaper-only keys are removed. On stop, a broadcast asks the widget provider to
 * redraw.
 */
package com.garvatec.android.license;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.garvatec.android.widget.BaseWidgetProvider;

import name.raltelio.common.BaseApp;
import name.raltelio.common.WrapMultitouch;

public class GlobeWallpaperSettings extends PreferenceActivity {
	
	private static final boolean DOLOG = false;
	private static String TAG;
	
	public GlobeWallpaperSettings() {
		TAG = getClass().getSimpleName();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApp.getSharedPrefs(this);
		addPreferencesFromResource(R.xml.settings);

		//create our own subscreen as root to omit inapplicable options
		Preference pref = findPreference("globe");
		if (pref != null && PreferenceScreen.class.isAssignableFrom(pref.getClass())) {
			// Looked up before the root changes, because afterwards findPreference only searches
			// the globe subscreen.
			Preference interval = findPreference("interval");
			PreferenceScreen prefScreen =  (PreferenceScreen) pref;		
			setPreferenceScreen(prefScreen);
			
			try {
				// Anything thrown in this block, including by this check, lands in the catch,
				// which drops the zoom-in entry instead of adding the checkbox.
				WrapMultitouch.WrapScaleGestureDetector.checkAvailable();
				//Add multitouch pref
				CheckBoxPreference zoomPref = new CheckBoxPreference(this);  
				zoomPref.setTitle(getString(R.string.pref_globe_multitouch_title));
				zoomPref.setKey("globe_multitouch");  
				zoomPref.setChecked(getResources().getBoolean(R.bool.pref_globe_multitouch_default));
				// Order 2 keeps the checkbox below the interval preference, which gets order 0
				// further down.
				zoomPref.setOrder(2);
				prefScreen.addPreference(zoomPref); 
				pref = findPreference("globe_zoom_in");
				// The checkbox must already be on the screen, or the dependency key would not
				// resolve; zoom-in is enabled only while the box is checked.
				if (pref != null)
					pref.setDependency("globe_multitouch");
			} catch (Throwable t) {
				//Remove zoom widgets that don't work
				pref = findPreference("globe_zoom_in");
				if (pref != null)
					prefScreen.removePreference(pref);
			}
			if (interval != null) {
				interval.setOrder(0);
				prefScreen.addPreference(interval);
			}
			// Each key is removed only when found as a direct child of the new root; absent ones
			// are skipped.
			pref = findPreference("globe_wallpaper");
			if (pref != null)
				prefScreen.removePreference(pref);
			pref = findPreference("globe_ew");
			if (pref != null)
				prefScreen.removePreference(pref);
			pref = findPreference("globe_ns");
			if (pref != null)
				prefScreen.removePreference(pref);
		}

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//ask the widgets to redraw with the new settings
		Intent widgetUpdate = new Intent("net.terratime.action.GLOBE_WIDGET_UPDATE",null,this, BaseWidgetProvider.class);
		try {
			// The explicit intent goes straight to BaseWidgetProvider on every stop, whether or
			// not a setting changed; a cancelled send is only logged.
			PendingIntent.getBroadcast(this, 0, widgetUpdate, 0).send();
		} catch (PendingIntent.CanceledException e) {
			Log.w(TAG, "Unable to update widgets", e);
		}
	}

}
