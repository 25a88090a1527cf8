/*
 * Builds a watch-face settings screen: the activity loads its layout, reuses or creates a
 * SettingsFragment under the tag "settings_fragment" and places it in R.id.content. The fragment
 * inflates face_settings, keeps default SharedPreferences, and builds a PrefSyncService.SyncHelper
 * whose filter is a PreferenceFilter. It prunes preferences by license, by stored wear API level
 * and, in every case, "extra_data". A shared listener ties the clock type choice to the
 * orientation preference's enabled state and summary. The helper is resumed in d() and paused in
 * e().
 */
package com.garvatec.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;

import com.garvatec.android.license.R;
import com.garvatec.android.settings.BasePreferenceFilter;

import name.raltelio.common.DeviceLocation;
import name.raltelio.common.preference.SummarizedListPreference;

public class WatchFaceSettings extends android.support.v7.a.d {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        MainSettingsActivity.setUpActivity(this);
        // Looks up a fragment already registered under the tag and creates a new SettingsFragment
        // only when none is found.
        Fragment f = e().a("settings_fragment");
        if(f == null) {
            f = new SettingsFragment();
        }
        e().a().b(R.id.content, f, "settings_fragment").a();
    }

    public static class PreferenceFilter extends BasePreferenceFilter {
        public PreferenceFilter(Context context) {
            super(context);
        }

        @Override
        public boolean isKeyDisabled(String key) {
            switch (key) {
                case "latitude":
                case "longitude":
                    // For "latitude" and "longitude", the location source decides: "manual" or
                    // "prefs" leaves them enabled, and any other source disables them.
                    switch (DeviceLocation.getInstance(context).getLocationSource()) {
                        case "manual":
                        case "prefs":
                            return false;
                        default:
                            return true;
                    }
                default:
                    // Every other key uses the base filter's rule.
                    return super.isKeyDisabled(key);
            }
        }
    }

    public static class SettingsFragment extends android.support.v4.f.a {

        /**
         * Set in a(Bundle); the orientation listener reads the stored orientation from it.
         */
        private SharedPreferences prefs;
        private PrefSyncService.SyncHelper syncService;
        /**
         * Both are looked up in d(Bundle); the listener dereferences both, so it is attached only
         * when both were found.
         */
        private SummarizedListPreference orientationPref, clockTypePref;

        @Override
        public void a(Bundle bundle) {
            super.a(bundle);
            b(R.xml.face_settings);
            prefs = PreferenceManager.getDefaultSharedPreferences(j());
        }

        @Override
        public void d(Bundle savedInstanceState) {
            super.d(savedInstanceState);
            syncService = new PrefSyncService.SyncHelper(j());
            syncService.filter = new PreferenceFilter(j());

            // Drops the clock_style preference when the clock-styles item is not licensed.
            if(!(new LicenseChecker(j(), false)).isLicensed(R.string.item_code_clock_styles)) {
                b().removePreference(a("clock_style"));
            }
            orientationPref = (SummarizedListPreference) a("clock_orientation");
            clockTypePref = (SummarizedListPreference) a("clocktype");
            if(clockTypePref != null) {
                String clocktype = ClockPrefs.getClockType(j());
                clockTypePref.setValue(clocktype);
                if(orientationPref != null) {
                    clockTypePref.setOnPreferenceChangeListener(orientationListener);
                    // Calls the listener directly so the initial summaries and orientation state
                    // match the stored clock type before any user change.
                    orientationListener.onPreferenceChange(clockTypePref, clocktype);
                }
            }
            // A missing level counts as 23, so clock_date is removed from "layers" only when the
            // stored level is 24 or higher.
            if(prefs.getInt("wear_api_level", 23) >= 24) {
                ((PreferenceCategory) a("layers")).removePreference(
                        a("clock_date")
                );
            }
            b().removePreference(a("extra_data"));
        }

        @Override
        public void d() {
            super.d();
            syncService.resume();
        }

        @Override
        public void e() {
            // Pauses the helper before the superclass call, in the reverse of the order used in
            // d().
            syncService.pause();
            super.e();
        }

        private Preference.OnPreferenceChangeListener orientationListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The value "12" disables orientation and shows "noon". Any other value, such as
                // "24", re-enables it and shows the stored orientation or the string-resource
                // default.
                if (o.equals("12")) {
                    orientationPref.setEnabled(false);
                    orientationPref.updateSummary("noon");
                } else {
                    orientationPref.setEnabled(true);
                    orientationPref.updateSummary(prefs.getString("clock_orientation", k().getString(R.string.pref_clock_orientation_default)));
                }
                clockTypePref.updateSummary((String) o);
                // Returning true accepts the new value.
                return true;
            }
        };

        @Override
        public boolean a(PreferenceScreen preferenceScreen, Preference preference) {
            return super.a(preferenceScreen, preference);
        }
    }
}
