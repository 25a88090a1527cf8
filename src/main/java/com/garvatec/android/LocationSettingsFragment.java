/*
 * Location settings screen built on LocationPrefsFragment, with a time-zone row and an automatic
 * zone option. The row shows GarvaTec's zone as a UTC offset and display name. Tapping it opens
 * ZoneList, and the chosen id is stored with GarvaTec.setTimeZoneId. When autoTimeZonePref.O()
 * holds, a location change or a click on that preference starts ZoneLookupTask. For a manual
 * location it asks a JSON web service by latitude and longitude off the main thread. Otherwise it
 * uses the device default zone. The result is applied and shown on the UI thread, and a failure
 * shows a toast.
 */
package com.garvatec.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.garvatec.android.license.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

import name.raltelio.common.AppSettings;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.ui.LocationPrefsFragment;
import name.raltelio.common.ui.ZoneList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationSettingsFragment extends LocationPrefsFragment {
    private static final AppSettings.DebugFlags debug = AppSettings.DEBUG;
    private static String logTag = "LocationFragment";

    private SharedPreferences preferences;
    private CheckBoxPreference autoTimeZonePref;
    private Preference timeZoneNamePref;

    static String getLogTag() {
        return logTag;
    }

    @Override
    public void W() {
        super.W();
        if (debug.enabled) Log.d(logTag, "Fragment.onStart");
        showTimeZone(GarvaTec.getTimeZone());
    }

    /**
     * The dialog's title and layout travel as "title" and "layout" arguments. With an
     * AppCompatActivity it is shown through that activity's fragment manager under logTag.
     */
    public static void showLocationSettings(Activity activity) {
        Bundle args = new Bundle();
            args.putInt("title", R.string.menu_location);
            args.putInt("layout", R.layout.location_fragment);
        LocationPrefsFragment.PrefsDialog frag = new LocationPrefsFragment.PrefsDialog();
            frag.m(args);

        if (activity instanceof AppCompatActivity)
            frag.a(((AppCompatActivity) activity).getSupportFragmentManager(), logTag);
        else frag.p0().c();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        if (debug.enabled) Log.d(logTag, "Fragment.onCreate");
        // Both are assigned before super.c runs, so they are already set during the superclass
        // call.
        xmlResId = R.xml.settings_location;
        preferences = AppSettings.getPrefs(getActivity());
        super.c(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // In read-only mode each direct child of r0() gets e(false), walking down from the last
        // index. Children inside nested groups are not visited.
        if (readOnly) {
            PreferenceGroup p = r0();
            for (int i = p.Q() - 1; i >= 0; i--) p.getPreference(i).e(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug.enabled) Log.d(logTag, "onActivityResult, requestCode = " + requestCode );
        // The request code is not checked, so any OK result with an "id" extra is applied.
        // Cancelling or returning no data leaves the zone as it was.
        if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
            String zoneID = data.getStringExtra("id");
            GarvaTec.setTimeZoneId(zoneID);
        }
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        if (debug.enabled) Log.d(logTag, "Fragment.onActivityCreated");
        // Looked up here and used unguarded in onLocationChanged and onPreferenceTreeClick, which
        // assume this has already run.
        autoTimeZonePref = (CheckBoxPreference) findPreference((CharSequence) "timezone_auto");
        timeZoneNamePref = findPreference((CharSequence) "timezone_name");
        if (! readOnly) getActivity().setTitle(R.string.pref_location_title);
    }

    @Override
    public void onLocationChanged(Geo.NamedLocation newLocation) {
        super.onLocationChanged(newLocation);
        if (debug.enabled) Log.d(logTag, "onLocationChanged, newLocation = " + newLocation);
        if (autoTimeZonePref.O()) new ZoneLookupTask().execute();
    }

    @SuppressLint("DefaultLocale")
    private void showTimeZone(TimeZone zone) {
        // Offset is in whole minutes. Java division truncates toward zero, so both parts keep the
        // offset's sign before abs. +330 gives "UTC+5:30" and -210 gives hours -3 and minutes -30,
        // printed "UTC-3:30".
        int offset = zone.getOffset(System.currentTimeMillis()) / 60000;
        timeZoneNamePref.a(
            String.format("UTC%s%d:%02d %c %s", offset < 0 ? "-" : "+", Math.abs(offset / 60), Math.abs(offset % 60), '\u00B7',
                zone.getDisplayName())
        );
    }

    @Override
    public boolean onPreferenceTreeClick(Preference pref) {
        if (pref == timeZoneNamePref) {
            // Passes the saved timeZoneID, which may be null, with request code 0; the result
            // arrives in onActivityResult.
            Intent zoneIntent = new Intent(getActivity(), ZoneList.class)
                    .putExtra("id", preferences.getString("timeZoneID", null));
            startActivityForResult(zoneIntent, 0);
        } else if (pref == autoTimeZonePref) {
            if (autoTimeZonePref.O()) new ZoneLookupTask().execute();
        }
        return super.onPreferenceTreeClick(pref);
    }

    @Override
    protected void onLocationSet(Geo.NamedLocation newLocation) {
        // A newly set location triggers an app-wide refresh through TerraTimeApp.
        TerraTimeApp.refresh(getActivity());
    }

    /**
     * Inner class, so it reads the fragment's location preferences directly. The progress bar is
     * looked up in the activity and may be null; every use checks for that.
     */
    private class ZoneLookupTask extends AsyncTask<Void, Void, String> {
        private ProgressBar progressBar;

        private ZoneLookupTask() {
            super();
            progressBar = getActivity().findViewById(R.id.progress_bar);
        }

        @Override protected String doInBackground(Void... args) {
            String zoneID = null;

            Geo.NamedLocation loc = null;
            // Device or cached location comes from DeviceLocation; a manual one is built from the
            // stored coordinates and name with source "manual".
            if (deviceLocationPref.O() || cachedLocationPref.O()) {
                loc = DeviceLocation.getLocation(getActivity());
            } else if (manualLocationPref.O()) {
                loc = Geo.createLocation(getManualLatitude(), getManualLongitude(),
                        "manual", locationNamePref.V()
                );
            }
            // Only a manual location goes to the network. Device locations, and the case with no
            // location at all, fall back to the device default zone.
            if (loc != null && "manual".equals(loc.getSource())) {
                // Shows the progress bar only when a network lookup really happens.
                publishProgress();
                StringBuilder urlSpec = new StringBuilder(
                        "https://timezones.example/app_server/get_zone.php?lat="
                        ).append(loc.getLatitude()
                        ).append("&lon="
                        ).append(loc.getLongitude()
                );

                if (debug.enabled) Log.d(getLogTag(), "ZoneLookupTask, urlSpec = " + urlSpec);
                StringBuilder result = new StringBuilder();
                HttpURLConnection urlConnection = null;
                try {
                    URL aURL = new URL(urlSpec.toString());
                    urlConnection = (HttpURLConnection) aURL.openConnection();
                    InputStream in = urlConnection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] read = new byte[1024];
                    int readBytes;
                    // Reads in 1024-byte chunks until end of stream, copying only positive counts.
                    do {
                        readBytes = in.read(read);
                        if (readBytes > 0) {
                            bytes.write(read, 0, readBytes);
                        }
                    } while (readBytes != -1);
                    in.close();
                    result.append(new String(bytes.toByteArray(), "utf-8"));
                } catch (Exception e) {
                    Log.e(getLogTag(), "Error fetching timezone: " + urlSpec.toString());
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
                try {
                    JSONTokener tok = new JSONTokener(result.toString());
                    // A reply that is not a JSON object fails the cast and is caught below. An
                    // "error" member is logged and leaves zoneID null; otherwise "tz" supplies the
                    // zone id.
                    JSONObject jobj = (JSONObject) tok.nextValue();
                    if (jobj.has("error"))
                        Log.w(getLogTag(),
                                "Timezone server error (" + jobj.getString("error") +
                                ") from " + urlSpec.toString()
                        );
                    else
                        zoneID = jobj.getString("tz");
                } catch (Exception e) {
                    Log.e(getLogTag(), "Error parsing [" + result + "] for timezone from " +
                            urlSpec.toString());
                }
            } else {
                zoneID = TimeZone.getDefault().getID();
            }
            return zoneID;
        }

        @Override protected void onProgressUpdate(Void... values) {
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        @Override protected void onPreExecute() {
            if (progressBar != null) progressBar.setIndeterminate(true);
        }

        @Override protected void onPostExecute(String zoneID) {
            if (debug.enabled) Log.d(getLogTag(), "ZoneLookupTask.onPostExecute, zoneID = " + zoneID);
            if (zoneID != null) {
                // setTimeZoneId returns the zone that is then displayed.
                TimeZone newZone = GarvaTec.setTimeZoneId(zoneID);
                showTimeZone(newZone);
            } else {
                // By now the fragment may be detached; without an activity the toast is skipped.
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.zone_lookup_fail, Toast.LENGTH_SHORT)
                            .show();
            }
            // Hidden on every outcome, success or failure.
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }
    }
}
