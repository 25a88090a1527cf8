/*
 * Shows the globe face's settings in an activity that hosts one preference fragment, reusing the
 * fragment already registered under its tag instead of adding another. The fragment loads its
 * preference XML and keeps four checkboxes consistent: clicking shadow or day off forces the other
 * on and locks it, and the dependent entries are enabled or disabled to match. While attached, it
 * runs a preference sync controller, created on attach and stopped on detach. On API 24 and later
 * it also looks up the provider of complication slot 0 on GlobeFace, shows that provider's name as
 * the summary of the extra data entry, and opens the provider chooser when that entry is tapped.
 */
package com.garvatec.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationProviderInfo;
import android.support.wearable.complications.ProviderInfoRetriever;
import android.util.Log;

import com.garvatec.android.license.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import name.raltelio.common.BaseApplication;

public class GlobeFaceSettings extends Activity {
    /**
     * Shared logging switch; when its enabled flag is false, the debug logs in this file are
     * skipped.
     */
    private static final BaseApplication.LoggingConfig appConfig = BaseApplication.loggingConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        FragmentManager fragmentManager = getFragmentManager();
        // Looking the fragment up by tag first means that, after the activity is recreated, the
        // fragment the system restored is reused rather than replaced by a fresh instance.
        Fragment fragment = fragmentManager.findFragmentByTag(SettingsFragment.TAG);
        if(fragment==null) fragment = new SettingsFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.content,fragment,SettingsFragment.TAG)
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        final static String TAG = "settings_fragment";

        /**
         * Created and started in onAttach and stopped in onDetach; onDetach calls stop() on it
         * without a check, so one of the onAttach methods must have set it.
         */
        private PrefSyncService.SyncController syncService;

        /**
         * Identifies the GlobeFace service; the provider lookup and the chooser request both use
         * this component with slot id 0, so they refer to the same complication.
         */
        private ComponentName componentName;
        /**
         * Both stay null below API 24, which is why onDetach checks them before use.
         */
        private ProviderInfoRetriever complicationHelper;
        private ExecutorService complicationExecutor;
        /**
         * Set in onActivityCreated; onPreferenceTreeClick compares the clicked preference to these
         * by identity.
         */
        private CheckBoxPreference shadowPref, dayPref, cityLightsPref, dayGradientPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_globe_face);
            componentName = new ComponentName(getActivity(),GlobeFace.class);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Below API 24 the extra data entry is removed from the screen, so it can never be
            // clicked, and no retriever or executor is made.
            if(Build.VERSION.SDK_INT < 24) {
                getPreferenceScreen().removePreference(findPreference("globe_extra_data"));
            } else {
                // The retriever does its work on this single-thread executor, which onDetach shuts
                // down; init() comes before retrieveProviderInfo, and the result arrives in
                // providerListener.
                complicationExecutor = Executors.newSingleThreadExecutor();
                complicationHelper = new ProviderInfoRetriever(getActivity(), complicationExecutor);
                complicationHelper.init();
                complicationHelper.retrieveProviderInfo(providerListener, componentName,
                        0);
            }
            shadowPref = (CheckBoxPreference) findPreference("globe_shadow");
            dayPref = (CheckBoxPreference) findPreference("globe_day");
            cityLightsPref = (CheckBoxPreference) findPreference("globe_citylights");
            dayGradientPref = (CheckBoxPreference) findPreference("widget_day_gradient");
            // Initial enabled states follow the click rules. For example, with day unchecked and
            // shadow checked, shadow is disabled so it cannot also be turned off, and the day
            // gradient is disabled; city lights stays enabled because shadow is checked.
            shadowPref.setEnabled(dayPref.isChecked());
            cityLightsPref.setEnabled(shadowPref.isChecked());
            dayPref.setEnabled(shadowPref.isChecked());
            dayGradientPref.setEnabled(dayPref.isChecked());
        }

        @Override
        public void onAttach(Context context) {
            // The sync client is created and registered here (in onAttach(Activity) below API 23)
            // and unregistered in onDetach; keep the two paired.
            if(appConfig.enabled) Log.d("GlobeFaceSettings","onAttach");
            super.onAttach(context);
            syncService = new PrefSyncService.SyncController(getActivity());
            syncService.filter = new ClockUtils.CombinedPrefFilter();
            syncService.start();
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // On API 23 and later, super.onAttach(context) also reaches this method, so the
            // version check stops a second controller from being created there.
            if(Build.VERSION.SDK_INT < 23) {
                syncService = new PrefSyncService.SyncController(getActivity());
                syncService.filter = new ClockUtils.CombinedPrefFilter();
                syncService.start();
            }
        }

        @Override
        public void onDetach() {
            if(appConfig.enabled) Log.d("GlobeFaceSettings","onDetach");
            syncService.stop();
            if(Build.VERSION.SDK_INT >= 24 && complicationHelper != null) {
                // release() also runs in providerListener after the first result arrives, so an
                // IllegalArgumentException from this call is swallowed.
                try {
                    complicationHelper.release();
                } catch (IllegalArgumentException e) {
                	// ignored
                }
            }
            // The field is cleared after shutdown so the executor is not used again.
            if(complicationExecutor != null) {
                complicationExecutor.shutdown();
                complicationExecutor = null;
            }
            super.onDetach();
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Opens the chooser for slot 0 and offers only the four listed data types; request
            // code 0 is the one onActivityResult checks.
            if ("globe_extra_data".equals(preference.getKey())) {
                startActivityForResult(ComplicationHelperActivity.createProviderChooserHelperIntent(getActivity(), componentName,
                        0, new int[]{
                                ComplicationData.TYPE_SMALL_IMAGE,
                                ComplicationData.TYPE_LONG_TEXT,
                                ComplicationData.TYPE_SHORT_TEXT,
                                ComplicationData.TYPE_ICON}),
                        0);
            } else if(preference==shadowPref) {
                // The checked state read here is the state after the click. Turning shadow off
                // forces day on, locks it, and disables city lights; turning shadow back on
                // unlocks day and city lights.
                if (!((CheckBoxPreference) preference).isChecked()) {
                    dayPref.setChecked(true);
                    dayPref.setEnabled(false);
                    cityLightsPref.setEnabled(false);
                    dayGradientPref.setEnabled(true);
                }
                else {
                    dayPref.setEnabled(true);
                    cityLightsPref.setEnabled(true);
                    dayGradientPref.setEnabled(true);
                }
            } else if(preference==dayPref) {
                // Turning day off forces shadow on, locks it, enables city lights and disables the
                // day gradient; turning day back on unlocks shadow and the gradient.
                if (!((CheckBoxPreference) preference).isChecked()) {
                    shadowPref.setChecked(true);
                    shadowPref.setEnabled(false);
                    cityLightsPref.setEnabled(true);
                    dayGradientPref.setEnabled(false);
                }
                else {
                    shadowPref.setEnabled(true);
                    dayGradientPref.setEnabled(true);
                }
            }
            // The super call still runs for every click, including the ones handled above.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        /**
         * A null provider clears the summary; otherwise the provider's name is shown.
         */
        private void updateSummary(ComplicationProviderInfo providerInfo) {
        	if (providerInfo == null) {
            	findPreference("globe_extra_data").setSummary(null);
        	} else {
	        	findPreference("globe_extra_data").setSummary(providerInfo.providerName);
        	}
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        	super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK && requestCode == 0) {
                // The provider info comes from the chooser's result extra and may be null, which
                // clears the summary.
                ComplicationProviderInfo providerInfo = data.getParcelableExtra("android.support.wearable.complications.EXTRA_PROVIDER_INFO");
                updateSummary(providerInfo);
            }
        }

        /**
         * Receives the provider for slot 0 from the lookup started in onActivityCreated, updates
         * the summary, then releases the retriever.
         */
        private ProviderInfoRetriever.OnProviderInfoReceivedCallback providerListener =
	                new ProviderInfoRetriever.OnProviderInfoReceivedCallback() {
	
	                    @Override
	                    public void onProviderInfoReceived(int complicationId, ComplicationProviderInfo providerInfo) {
	                    	if(appConfig.enabled) Log.d("GlobeFaceSettings","onProviderInfoReceived: " + providerInfo);
	                    	updateSummary(providerInfo);
	                    	// Runs once the first provider result arrives; onDetach may call
	                    	// release() again.
	                    	complicationHelper.release();
	                    }
	                };
    }
}
