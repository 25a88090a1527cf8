/*
 * Shows the location and time-zone settings screen, full screen or as a dialog depending on how it
 * was launched, and hosts one preference fragment that is reused when the activity is recreated.
 * The fragment lets the user pick a zone from ZoneList. When automatic zone is on, it runs
 * ZoneLookupTask each time that box is ticked or the location changes. The task resolves a
 * manually entered location to a zone ID through an HTTP JSON lookup and otherwise falls back to
 * the device's default zone. The result is stored through ZoneSettings and shown as the zone
 * preference's summary.
 */
package com.garvatec.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatec.android.license.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TimeZone;

import name.raltelio.common.CommonUtils;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.ui.BaseLocationFragment;
import name.raltelio.common.ui.ZoneList;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LocationSettings extends AppCompatActivity
  {

  private static String logTag = "LocationSettings";
  private static final CommonUtils.DebugFlags debugFlags = CommonUtils.DEBUG;

  @Override
  protected void onCreate(Bundle savedInstanceState)
    {
    if (debugFlags.enabled)
      Log.d(logTag, "onCreate");
    Intent intent = getIntent();
    // Full screen only when the launching intent carries the main-settings extra set to true; a
    // missing intent or extra gives the dialog form.
    boolean bFullScreen = (intent != null)
        && intent.getBooleanExtra("com.garvatec.android.FROM_MAIN_SETTINGS", false);
    // The theme has to be set before super.onCreate so the window is built with it.
    setTheme(bFullScreen ? R.style. DefaultTheme : R.style. ScrollingCompatDialog);
    super.onCreate(savedInstanceState);
    if (bFullScreen)
      {
      setContentView(R.layout.activity_settings);
      setTitle(R.string. pref_location_title);
      MainSettingsActivity.setupActionBar(this);
      }
    else
      {
      // The dialog form reuses a generic fragment dialog layout whose positive button is
      // relabelled as close.
      this.setContentView(R.layout. preference_fragment_dialog);
      ((TextView)this.findViewById(R.id. positive_label)).setText(R.string. close);
      }

    // After a configuration change the fragment manager already holds the fragment under this tag,
    // so it is reused instead of adding a second instance.
    Fragment fragment = this.getFragmentManager().findFragmentByTag("location_fragment");
    if (fragment == null)
      fragment = new LocationSettings. LocationPrefsFragment();
    this.getFragmentManager().beginTransaction().replace(R.id. content, fragment, "location_fragment").commit();
    }

  /**
   * Adds zone handling on top of the base location fragment; autoPref and zonePref are looked up
   * once the base class has built the preference tree, and prefs supplies the stored zone ID
   * passed to the zone list.
   */
  public static class LocationPrefsFragment extends BaseLocationFragment
    {
    private CheckBoxPreference autoPref;
    private Preference zonePref;
    private SharedPreferences prefs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
      {
      super.onActivityCreated(savedInstanceState);
      if (debugFlags.enabled)
        Log.d(logTag, "Fragment.onActivityCreated");

      // Looked up after super so the preferences inflated from the XML resource already exist;
      // setLocation and the click handler use these fields.
      autoPref = (CheckBoxPreference)this.findPreference("timezone_auto");
      zonePref = (Preference)this.findPreference("timezone_name");
      }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
      {
      if (debugFlags.enabled)
        Log.d(logTag, "onActivityResult, requestCode = " + requestCode);

      // ZoneList returns the chosen zone ID in the id extra; a cancelled pick leaves the zone
      // unchanged.
      if (resultCode == Activity.RESULT_OK && data != null)
        ZoneSettings.setZone(data.getStringExtra("id"));
      }

    @Override
    public void onCreate(Bundle savedInstanceState)
      {
      if (debugFlags.enabled)
        Log.d(logTag, "Fragment.onCreate");

      // Set xml resource for super
      prefsXmlId = R.xml.settings_location;

      prefs = CommonUtils.getSharedPrefs(getActivity());
      super.onCreate(savedInstanceState);
      }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
      {
      if (preference == zonePref)
        {
        // The current zone ID is passed so the list can start at it; request code 0 is the only
        // one this fragment issues.
        startActivityForResult(new Intent(getActivity(), ZoneList.class).putExtra("id",
            prefs.getString("timeZoneID", null)), 0);
        }
      else if (preference == autoPref && autoPref.isChecked())
        {
        // Only ticking the box starts a lookup; unticking keeps whatever zone is already stored.
        new ZoneLookupTask().execute();
        }
      return super.onPreferenceTreeClick(preferenceScreen, preference);
      }

    @Override
    public void onStart()
      {
      super.onStart();
      if (debugFlags.enabled)
        Log.d(logTag, "Fragment.onStart");
      // Refreshes the summary each time the fragment starts, from whatever zone ZoneSettings holds
      // at that moment.
      updateSummary(ZoneSettings.getZone());
      }

    @Override
    protected void onLocationSaved(Geo.NamedLocation loc)
      {
      TerraTimeApp.onLocationChanged(getActivity());
      }

    @Override
    public void setLocation(Geo.NamedLocation loc)
      {
      super.setLocation(loc);
      // While automatic zone is on, each new location re-resolves the zone, after the base class
      // has handled the location.
      if (autoPref.isChecked())
        new ZoneLookupTask().execute();
      }

    @SuppressLint("DefaultLocale")
    private void updateSummary(TimeZone zone)
      {
      // The offset is taken at the current instant, so daylight saving is included. The sign is
      // written separately because Java division and remainder keep the dividend's sign: for
      // UTC-5:30 nOffset is -330, -330/60 is -5 and -330%60 is -30, giving UTC-5:30 after abs;
      // zero gives UTC+0:00.
      int nOffset = zone.getOffset(System.currentTimeMillis()) / 60000;
      String szSummary = String.format("UTC%s%d:%02d %c %s", nOffset < 0 ? "-" : "+", Math.abs(nOffset / 60), Math.abs(nOffset % 60), '\u00b7',
          zone.getDisplayName());
      zonePref.setSummary(szSummary);
      }

    /**
     * Runs the zone lookup off the UI thread: onPreExecute makes the bar indeterminate,
     * doInBackground resolves the zone ID, publishProgress shows the bar only for a network
     * lookup, and onPostExecute stores the zone or reports failure before hiding the bar.
     */
    private class ZoneLookupTask extends AsyncTask<Void, Void, String>
      {

      /**
       * Resolved when the task is constructed, which happens on the UI thread from the fragment's
       * callbacks; it is null if the host layout has no such view.
       */
      private ProgressBar progressBar = (ProgressBar)LocationPrefsFragment.this.getActivity().findViewById(
          R.id. progress_bar);

      @Override
      protected String doInBackground(Void... params)
        {
        String szZoneID = null;
        Geo.NamedLocation loc = null;
        // The location comes from whichever location mode is checked; with none checked, loc stays
        // null and the device default zone is used.
        if (autoLocationPref.isChecked() || autoLocationAltPref.isChecked())
          {
          loc = DeviceLocation.getDeviceLocation(getActivity());
          }
        else if (manualLocationPref.isChecked())
          {
          loc = Geo.createLocation(getManualLatitude(), getManualLongitude(), "manual",
              locationNamePref.getText());
          }
        // Only a manually entered location is sent to the server; a device location, or none,
        // falls through to the device's default zone.
        if (loc != null && "manual".equals(loc.getSource()))
          {
          publishProgress();
          StringBuilder urlBuilder = new StringBuilder("https://zones.example/app_server/get_zone.php?lat=").append(
              loc.getLatitude()).append("&lon=").append(loc.getLongitude());
          if (debugFlags.enabled)
            Log.d(logTag, "ZoneLookupTask, urlSpec = " + urlBuilder);
          StringBuilder result = new StringBuilder();
          HttpURLConnection urlConnection = null;
          try
            {
            // Fetch the result
            final URL url = new URL(urlBuilder.toString());
            urlConnection = (HttpURLConnection)url.openConnection();
            InputStream is = urlConnection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte bytes[] = new byte[1024];
            // Reads in 1024-byte chunks until end of stream; the whole body is buffered before
            // decoding as UTF-8 so a multi-byte character split across chunks still decodes
            // correctly.
            for (int nBytesRead; (nBytesRead = is.read(bytes)) != -1;)
              {
              if (nBytesRead > 0)
                {
                buffer.write(bytes, 0, nBytesRead);
                }
              }
            result.append(buffer.toString("utf-8"));
            is.close();
            }
          catch (Exception e)
            {
            // On any fetch failure result stays empty, so the parse below fails too and szZoneID
            // stays null.
            Log.e(logTag, "Error fetching timezone: " + urlBuilder.toString());
            }
          finally
            {
            // The connection is released whether or not the read succeeded.
            if (urlConnection != null)
              urlConnection.disconnect();
            }
          // Parse the result
          try
            {
            // The response must be a JSON object holding either an error field or a tz field with
            // the zone ID; a non-object, empty body or missing tz throws and is logged as a parse
            // error.
            JSONObject tzParams = (JSONObject)(new JSONTokener(result.toString())).nextValue();
            if (tzParams.has("error"))
              Log.w(logTag, "Timezone server error (" + tzParams.getString("error") + ") from "
                  + urlBuilder.toString());
            else
              szZoneID = tzParams.getString("tz");
            }
          catch (Exception e)
            {
            Log.e(logTag, "Error parsing [" + result + "] for timezone from " + urlBuilder.toString());
            }
          }
        else
          {
          szZoneID = TimeZone.getDefault().getID();
          }

        return szZoneID;
        }

      @Override
      protected void onProgressUpdate(Void... values)
        {
        if (progressBar != null)
          progressBar.setVisibility(View.VISIBLE);
        }

      @Override
      protected void onPreExecute()
        {
        if (progressBar != null)
          progressBar.setIndeterminate(true);
        }

      @Override
      protected void onPostExecute(String szZoneID)
        {
        if (debugFlags.enabled)
          Log.d(logTag, "ZoneLookupTask.onPostExecute, zoneID = " + szZoneID);
        // A null ID from a failed lookup leaves the stored zone alone; the toast is skipped when
        // the fragment is no longer attached to an activity.
        if (szZoneID != null)
          {
          // setZone returns the TimeZone it stored, and the summary is built from that.
          TimeZone timeZone = ZoneSettings.setZone(szZoneID);
          updateSummary(timeZone);
          }
        else if (getActivity() != null)
          {
          Toast.makeText(getActivity(), R.string.zone_lookup_fail, Toast.LENGTH_SHORT).show();
          }
        if (progressBar != null)
          progressBar.setVisibility(View.GONE);
        }

      }

    }

  }
