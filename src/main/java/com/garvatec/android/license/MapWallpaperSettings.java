/*
 * Builds the settings screen from R.xml.settings. When a "map" preference screen exists, it shows
 * only that screen, adds a double-tap checkbox and the interval preference at order 0, and removes
 * the "wallpaper" entry.
 */
package com.garvatec.android.license;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class MapWallpaperSettings extends PreferenceActivity {
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        Preference pref = findPreference( "map" );
        // The class check guards the cast to PreferenceScreen below.
        if (pref != null && PreferenceScreen.class.isAssignableFrom(pref.getClass())) {
            // Looked up before the root is swapped, because findPreference searches the current
            // root screen.
            Preference interval = findPreference( "interval" );
            PreferenceScreen prefScreen = (PreferenceScreen) pref;
            setPreferenceScreen( prefScreen );
            
            CheckBoxPreference zoomPref = new CheckBoxPreference(this);
            zoomPref.setTitle( getString(R.string.pref_doubletap_title) );
            zoomPref.setKey( "doubletap" );
            zoomPref.setChecked( getResources().getBoolean( R.bool.pref_doubletap_default));
            zoomPref.setOrder( 0 );
            prefScreen.addPreference( zoomPref );
            if (interval != null) {
                interval.setOrder( 0 );
                prefScreen.addPreference( interval );
            }

            // This lookup now searches the "map" screen, the new root.
            pref = findPreference( "wallpaper" );
            if (pref != null) {
                prefScreen.removePreference( pref );
            }
        }
    }
}
