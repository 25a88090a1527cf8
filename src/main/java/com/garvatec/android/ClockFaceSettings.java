/*
 * Hosts the watch face settings screen. The activity places one preference fragment, reusing any
 * fragment already attached under the settings_fragment tag. That fragment loads the clock face
 * preferences and trims them by package name and API level. While attached, it runs a
 * PrefSyncService.SyncController limited to clock preferences, starting it on attach and stopping
 * it on detach. From API 24 it shows which complication provider fills slot 0, read once through a
 * ProviderInfoRetriever and again after the user picks one in the system chooser, and it keeps the
 * clock type and orientation summaries in step.
 */
package com.garvatec.android;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ProviderInfoRetriever;
import android.util.Log;

import com.garvatec.android.license.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import name.raltelio.common.SummarizedListPreference;

public class ClockFaceSettings extends Activity {
    private static final name.raltelio.common.BaseApplication.LoggingConfig debugFlags = name.raltelio.common.BaseApplication.loggingConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Looking the fragment up by tag first lets a recreated activity reuse the instance the
        // FragmentManager restored instead of building a second one.
        Fragment fragment = getFragmentManager().findFragmentByTag("settings_fragment");
        if (fragment == null) fragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.content, fragment, "settings_fragment").commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        private SharedPreferences prefs;
        private ComponentName watchFaceComponent;
        /**
         * Created in whichever onAttach overload the platform version uses and stopped in
         * onDetach, so it is non-null for the whole time the fragment is attached.
         */
        private PrefSyncService.SyncController prefSync;
        private ProviderInfoRetriever complicationHelper;
        private ExecutorService complicationExecutor;
        private SummarizedListPreference clockTypePref;
        private SummarizedListPreference orientationPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_clock_face);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            watchFaceComponent = new ComponentName(getActivity(), ClockFace.class);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            String packageName = getActivity().getPackageName();
            if (packageName.equals("com.garvatec.android")) {
                getPreferenceScreen().removePreference(findPreference("clock_style"));
            }

            orientationPref = (SummarizedListPreference)findPreference("clock_orientation");
            clockTypePref = (SummarizedListPreference)findPreference("clocktype");
            // The list shows the value ClockTypeHelper reports, not only what is stored. The
            // listener is registered and then called once by hand so both summaries and the
            // orientation enabled state are correct before the user changes anything. It is
            // skipped without orientationPref because the listener dereferences it.
            if (clockTypePref != null) {
                String clockType = ClockTypeHelper.getClockType(getActivity());
                clockTypePref.setValue(clockType);
                if (orientationPref != null) {
                    clockTypePref.setOnPreferenceChangeListener(clockTypeChangeListener);
                    clockTypeChangeListener.onPreferenceChange(clockTypePref, clockType);
                }
            }

            // The complication provider lookup and the chooser are only used from API 24. Older
            // versions lose the extra data entry, and newer ones drop clock_date from the layers
            // category instead.
            if (Build.VERSION.SDK_INT < 24) {
                getPreferenceScreen().removePreference(findPreference("extra_data"));
            } else {
                ((PreferenceCategory)findPreference("layers")).removePreference(findPreference("clock_date"));
                complicationExecutor = Executors.newSingleThreadExecutor();
                complicationHelper = new ProviderInfoRetriever(getActivity(),
                        complicationExecutor);
                complicationHelper.init();
                // Asks only for slot 0, the one slot the chooser below edits; the answer arrives
                // on providerInfoListener via the executor created just above.
                complicationHelper.retrieveProviderInfo(providerInfoListener, watchFaceComponent, 0);
            }
        }

        private ProviderInfoRetriever.OnProviderInfoReceivedCallback providerInfoListener =
                new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
            @Override
            public void onProviderInfoReceived(int watchFaceComplicationId, ComplicationProviderInfo complicationProviderInfo) {
                if (debugFlags.enabled) Log.d("ClockFaceSettings", "onProviderInfoReceived: " + complicationProviderInfo);
                updateExtraSummary(complicationProviderInfo);
                // The retriever is needed for this one answer, so it is released here; onDetach
                // may release it again, which is why that call is wrapped.
                complicationHelper.release();
            }
        };

        @Override
        public void onAttach(Context context) {
            if (debugFlags.enabled) Log.d("ClockFaceSettings", "onAttach");
            super.onAttach(context);
            // On API 23 and later the platform calls this overload, and its super call also
            // reaches onAttach(Activity), where the version check stops a second controller from
            // being created.
            prefSync = new PrefSyncService.SyncController(context);
            prefSync.filter = new ClockUtils.ClockPrefFilter();
            prefSync.start();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Below API 23 only this overload is invoked, so the controller must be started here
            // instead.
            if (Build.VERSION.SDK_INT < 23) {
                prefSync = new PrefSyncService.SyncController(activity);
                prefSync.filter = new ClockUtils.ClockPrefFilter();
                prefSync.start();
            }
        }

        @Override
        public void onDetach() {
            if (debugFlags.enabled) Log.d("ClockFaceSettings", "onDetach");
            prefSync.stop();
            if (Build.VERSION.SDK_INT >= 24 && complicationHelper != null) {
                try {
                    // Any IllegalArgumentException from release is ignored so detach still shuts
                    // down the executor and calls super.
                    complicationHelper.release();
                } catch (IllegalArgumentException ignore) {}
            }
            if (complicationExecutor != null) {
                complicationExecutor.shutdown();
                complicationExecutor = null;
            }
            super.onDetach();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            if ("extra_data".equals(preference.getKey())) {
                // Opens the provider chooser for slot 0 with the four complication types the face
                // can show; request code 0 is what onActivityResult checks for.
                Intent intent = ComplicationHelperActivity.createProviderChooserHelperIntent(getActivity(),
                        watchFaceComponent,
                        0,
                        ComplicationData.TYPE_SMALL_IMAGE,
                        ComplicationData.TYPE_LONG_TEXT,
                        ComplicationData.TYPE_SHORT_TEXT,
                        ComplicationData.TYPE_ICON);
                startActivityForResult(intent, 0);
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent result) {
            super.onActivityResult(requestCode, resultCode, result);
            if (resultCode == Activity.RESULT_OK && requestCode == 0) {
                // If the user picked nothing, the extra is null and updateExtraSummary clears the
                // summary instead of failing.
                ComplicationProviderInfo providerInfo = result.getParcelableExtra("android.support.wearable.complications.EXTRA_PROVIDER_INFO");
                updateExtraSummary(providerInfo);
            }
        }

        private void updateExtraSummary(ComplicationProviderInfo complicationProviderInfo) {
            if (complicationProviderInfo == null) {
                findPreference("extra_data").setSummary(null);
            } else {
                findPreference("extra_data").setSummary(complicationProviderInfo.providerName);
            }
        }

        private Preference.OnPreferenceChangeListener clockTypeChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Choosing "12" locks orientation: the entry is disabled and its summary is forced
                // to the noon value. Any other type re-enables it and shows the stored orientation
                // or the resource default.
                if (newValue.equals("12")) {
                    orientationPref.setEnabled(false);
                    orientationPref.setSummaryByValue("noon");
                } else {
                    orientationPref.setEnabled(true);
                    orientationPref.setSummaryByValue(prefs.getString("clock_orientation", getResources().getString(R.string.pref_clock_orientation_default)));
                }
                clockTypePref.setSummaryByValue((String) newValue);
                // Returning true lets the preference store the new value as usual.
                return true;
            }
        };
    }
}
