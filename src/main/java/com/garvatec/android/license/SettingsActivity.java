/*
 * Hosts the app's preference screens on top of GeoSettingsActivity: onCreate trims or disables
 * preferences the device cannot support, onStart opens a requested sub-screen and fills summaries,
 * and onResume syncs the wallpaper checkboxes with the wallpaper actually running. Clicks and
 * change listeners start external screens, the About details or a background time zone lookup. The
 * prevGlobeState and prevMapState values recorded in onResume are shared with wallpaperListener
 * and with AfterStopHandler. AfterStopHandler runs a delayed pass after onStop that refreshes
 * widgets and starts, restarts or clears the wallpaper to match the checkboxes.
 */
package com.garvatec.android.license;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TimeUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.garvatec.android.widget.BaseWidgetProvider;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.util.TimeZone;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Geo;
import name.raltelio.common.GeoSettingsActivity;
import name.raltelio.common.SummarizedListPreference;
import name.raltelio.common.Utility;
import name.raltelio.common.VersionedWallpaperManager;
import name.raltelio.common.WrapPackageManager;
import name.raltelio.common.ZoneList;

import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("deprecation")
public class SettingsActivity extends GeoSettingsActivity {
	
	/**
	 * Log tag, also read by the static AfterStopHandler.
	 */
	static String TAG = SettingsActivity.class.getSimpleName();

	/**
	 * Support text built once by prepareAbout and placed in the mailto body when emailPref is
	 * clicked.
	 */
	private StringBuilder emailBody;

	private PreferenceScreen aboutScreen;

	/**
	 * This and emailPref stay null until prepareAbout runs, so the click matching in
	 * onPreferenceTreeClick cannot hit them before the About screen has been opened once.
	 */
	private Preference websitePref;

	private Preference emailPref;

	private CheckBoxPreference autoTimezonePref;

	private SummarizedListPreference dataRoamingPref;

	private CheckBoxPreference globeWallpaperPref;

	private CheckBoxPreference mapWallpaperPref;

	/**
	 * True when the device offers live wallpapers; it selects the onCreate branch, the 1000 or
	 * 3000 ms delay in onStop and the legacy-flag reset in AfterStopHandler.
	 */
	private boolean liveWallpaperAvailable = false;
	
	/**
	 * Wallpaper state seen when the screen resumed; wallpaperListener uses it to tell a real
	 * off-to-on change, and AfterStopHandler uses it to decide whether to clear the wallpaper.
	 */
	private boolean prevGlobeState;

	private boolean prevMapState;
	
	/**
	 * Guards prepareAbout so the About summaries and email body are built only on the first click.
	 */
	private boolean isAboutPrepared = false;
	
	private Preference systemTimePref;

	private Preference intervalPref;

	private Preference zonePref;

	public static final boolean DOLOG = false;
	
	private Resources resources;
	
	/**
	 * Intent extra naming a preference key; onStart opens that key as the root screen if it is a
	 * PreferenceScreen.
	 */
	public static final String SCREEN_KEY = "com.garvatec.android.license.settingsScreen";
	
	/** Request code for opening the location settings screen */
	public static final int SETTINGS_REQUEST = 81;

	private SummarizedListPreference clockOrientationPref;

	private SummarizedListPreference clockTypePref;

	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before anything
		// else.
		requestWindowFeature(Window.FEATURE_PROGRESS);;
		// Assigned before super.onCreate so the value is already in place when the superclass's
		// onCreate runs.
		settingsXMLResource = R.xml.settings;
		super.onCreate(savedInstanceState);
		@SuppressWarnings("deprecation")
		PreferenceManager pm = getPreferenceManager();
		pm.setSharedPreferencesMode(MODE_WORLD_READABLE);
			
		resources = getResources();
		
		liveWallpaperAvailable = VersionedWallpaperManager.supportsLiveWallpaper(this);
		
		Preference hideButtons = findPreference("hide_buttons");
		if (hideButtons != null) {
			SharedPreferences settings = BaseApp.getSharedPrefs(this);
			// Enabled unless both the widget is running and the map wallpaper is on, i.e.
			// !(widget_running && wallpaper).
			hideButtons.setEnabled(!settings.getBoolean("widget_running", false) ||
					!settings.getBoolean("wallpaper", resources.getBoolean(R.bool.pref_wallpaper_default)));
		}
		
		CheckBoxPreference accel = (CheckBoxPreference) findPreference("globe_accel");
		CheckBoxPreference gyro = (CheckBoxPreference) findPreference("globe_gyro");
		// Only one branch applies: a resource flag removes both sensor options; otherwise a
		// missing gyroscope disables only the gyro option, and missing accelerometer and compass
		// disable only the accel option. Only when none of these apply are the defaults filled in.
		if (resources.getBoolean(R.bool.hide_globe_accel)) {
			((PreferenceScreen) findPreference("globe")).removePreference(accel);
			((PreferenceScreen) findPreference("globe")).removePreference(gyro);		
		}
		else if (!WrapPackageManager.hasSystemFeature(this, PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
			if (gyro != null) {
				gyro.setChecked(false);
				gyro.setEnabled(false);
				gyro.setSummary(R.string.pref_globe_accel_na);
			}
		}			
		else if (!WrapPackageManager.hasSystemFeature(this, PackageManager.FEATURE_SENSOR_ACCELEROMETER) && 
				!WrapPackageManager.hasSystemFeature(this, PackageManager.FEATURE_SENSOR_COMPASS)) {
			if (accel != null) {
				accel.setChecked(false);
				accel.setEnabled(false);
				accel.setSummary(R.string.pref_globe_accel_na);
			}
		}
		else {
			// Defaults are applied only when no stored value exists, so a user's earlier choice is
			// never overwritten.
			if (!sharedSettings.contains("globe_accel"))
				accel.setChecked(GlobeUI.getDefaultRotateAccel(this));
			if (!sharedSettings.contains("globe_gyro"))
				gyro.setChecked(GlobeUI.getDefaultRotateGyro(this));
		}
			
		globeWallpaperPref = (CheckBoxPreference) findPreference("globe_wallpaper");
		mapWallpaperPref = (CheckBoxPreference) findPreference("wallpaper");
		// The live wallpaper checkboxes are removed only when live wallpaper is missing and the
		// platform is 9 or later. Nulling the fields then switches off the listener setup in
		// onStart, the sync in onResume and the wallpaper pass in AfterStopHandler.
		if (liveWallpaperAvailable || BaseApp.PLATFORM_VERSION < 9) {
			PreferenceScreen globeScreen = (PreferenceScreen) findPreference("globe");
			globeScreen.removePreference(findPreference("globe_lwp_rotation"));
		}
		else {
			// Remove live wallpaper preferences
			((PreferenceScreen) findPreference("globe")).removePreference(globeWallpaperPref);
			((PreferenceScreen) findPreference("map")).removePreference(mapWallpaperPref);
			globeWallpaperPref = mapWallpaperPref = null;
		}

		autoTimezonePref = (CheckBoxPreference) findPreference("timezone_auto");
		zonePref = findPreference("timezone_name");
		clockTypePref = (SummarizedListPreference) findPreference("clocktype");
		clockOrientationPref = (SummarizedListPreference) findPreference("clock_orientation");
		dataRoamingPref = (SummarizedListPreference) findPreference("data_download");
		// dataRoamingPref is used without a null check, so the data_download key must exist in the
		// XML; it is removed from the screen only later, at the telephony check.
		dataRoamingPref.setOnPreferenceChangeListener(dataRoamingListener);
		intervalPref = findPreference("interval");
		intervalPref.setOnPreferenceChangeListener(intervalListener);
		
        ListPreference locationPref = (ListPreference) findPreference("location_display");
        if (BaseApp.IS_KINDLE || BaseApp.IS_NOOK || BaseApp.IS_BB) {
        	// Location display option is not offered on these devices
			((PreferenceScreen)findPreference("clock")).removePreference(locationPref);
        	locationPref = null;
        }
		
		// The first two labels and values from location_layer are reused for all three lists, so
		// they must share the same first two entries. Any list whose current value sits at index 2
		// is reset to index 0 before the third entry is dropped.
		if (!supportsGeolocation) {
			// Without geolocation support, drop the third entry from the location lists
	        ListPreference listPref = (ListPreference) findPreference("location_layer");
	        if (listPref.findIndexOfValue((String) listPref.getValue()) == 2)
	        	listPref.setValueIndex(0);
	        CharSequence[] entries = listPref.getEntries();
			CharSequence[] entries1 = {entries[0], entries[1]};
	        listPref.setEntries(entries1);
	        CharSequence[] values = listPref.getEntryValues();
			CharSequence[] values1 = {values[0], values[1]};
	        listPref.setEntryValues(values1);
	        
	        listPref = (ListPreference) findPreference("globe_location_layer");
	        if (listPref.findIndexOfValue((String) listPref.getValue()) == 2)
	        	listPref.setValueIndex(0);
	        listPref.setEntries(entries1);
	        listPref.setEntryValues(values1);
	        
	        if (locationPref != null) {
		        if (locationPref.findIndexOfValue((String) locationPref.getValue()) == 2)
		        	locationPref.setValueIndex(0);
		        locationPref.setEntries(entries1);
		        locationPref.setEntryValues(values1);
	        }
		}
			
		// Devices without telephony lose the data download option; the field and its listener
		// remain but are unreachable from the screen.
		if (!WrapPackageManager.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY)) {
			Preference locPref = findPreference("data_download");
			if (locPref != null)
				getPreferenceScreen().removePreference(locPref);
		}

		aboutScreen = (PreferenceScreen) findPreference("about");
	}

	@Override
	protected void onStart() {
		super.onStart();
	
		// If incoming Intent requests a specific preferences screen, show it, else fall back to full preferences root
		Intent startingIntent = getIntent();

		if (startingIntent != null && startingIntent.getExtras() != null) {

			String screenKey = startingIntent.getStringExtra(SCREEN_KEY);
			if (screenKey != null) {
				Preference prefScreen = findPreference(screenKey);
				if (prefScreen != null) {
					// Only PreferenceScreen keys are honoured; a key naming a plain preference, or
					// an unknown key, leaves the full root screen showing.
					if (PreferenceScreen.class.isAssignableFrom(prefScreen.getClass()))		{
						setPreferenceScreen((PreferenceScreen) prefScreen);
					}
				}
			}
		}
	    // Both fields are null when live wallpaper options were removed in onCreate, so no
	    // listener is attached then.
	    if (globeWallpaperPref != null && mapWallpaperPref != null) {
			globeWallpaperPref.setOnPreferenceChangeListener(wallpaperListener);
			mapWallpaperPref.setOnPreferenceChangeListener(wallpaperListener);
		}
		setIntervalSummary(sharedSettings.getString("interval", getString(R.string.pref_interval_default)));
		if (clockTypePref != null && clockOrientationPref != null) {
			clockTypePref.setOnPreferenceChangeListener(clockTypeListener);
			// Calling the listener directly with the stored value sets the initial clock type
			// summary and the orientation preference's enabled state and summary, just as a user
			// change would.
			clockTypeListener.onPreferenceChange(clockTypePref, sharedSettings.getString("clocktype", getString(R.string.pref_clocktype_default)));
		}	
		
		setZoneSummary(TerraTimeApp.getTimeZone());
		
		TerraTimeApp.initAnalytics(this, sharedSettings);
		if (TerraTimeApp.analyticsEnabled)
			FlurryAgent.onEvent("Settings");
	}

	private void setZoneSummary(TimeZone zone) {
		// Offset is in minutes. For example, -210 gives -210/60 = -3 and abs(-210 % 60) = 30,
		// shown as "GMT-3:30 · " followed by the zone ID; +330 gives "GMT+5:30".
		int offset = zone.getOffset(System.currentTimeMillis()) / 60000;
		zonePref.setSummary(String.format("GMT%+d:%02d \u00b7 %s", offset/60, Math.abs(offset%60), zone.getID()));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The globe flag wins: if it is on, the map state is recorded as off without reading it.
		prevGlobeState = sharedSettings.getBoolean("globe_wallpaper", resources.getBoolean(R.bool.pref_globe_wallpaper_default));
		if (prevGlobeState)
			prevMapState = false;
		else
			prevMapState = sharedSettings.getBoolean("wallpaper", resources.getBoolean(R.bool.pref_wallpaper_default));
		
		// With live wallpaper, the checkboxes reflect the wallpaper service actually running, not
		// the stored flags. Both are cleared first, and at most one is rechecked when the running
		// service is one of this package's two live wallpapers.
		if (liveWallpaperAvailable && globeWallpaperPref != null && mapWallpaperPref != null) {
			VersionedWallpaperManager wallpaperMgr = VersionedWallpaperManager.getInstance(this);
			String wallpaperPackage = wallpaperMgr.getPackageName();
			mapWallpaperPref.setChecked(false);
			globeWallpaperPref.setChecked(false);
			String wallpaperService = wallpaperMgr.getServiceName();
			if (wallpaperPackage.equals("com.garvatec.android.license")) {
				if (wallpaperService.equals("com.garvatec.android.license.GlobeLiveWallpaper")) {
					globeWallpaperPref.setChecked(true);
					prevGlobeState = true;
				}
				else if (wallpaperService.equals("com.garvatec.android.license.MapLiveWallpaper")) {
					mapWallpaperPref.setChecked(true);
					prevMapState = true;
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Settings are reloaded on leaving so other parts of the app see the edits.
		TerraFileOps.loadSettings(this);
		FlurryAgent.onEndSession(this);
		
		// Delay widget and wallpaper updates for a while after leaving the settings
		int delay = liveWallpaperAvailable ? 1000 : 3000;
		// The handler runs the widget and wallpaper pass after a delay: 1000 ms with live
		// wallpaper, 3000 ms otherwise.
		new AfterStopHandler(this).sendEmptyMessageDelayed(0, delay);
	}
	
	/**
	 * Delayed post-stop work; it receives the activity as context and reads its wallpaper fields
	 * and previous states.
	 */
	private static class AfterStopHandler extends Utility.ContextualHandler<SettingsActivity> {

		public AfterStopHandler(SettingsActivity context) {
			super(context);
		}

		@Override
		protected void handle(SettingsActivity context, Message msg) {
			// Update widgets
			Intent intent = new Intent("net.terratime.action.ALL_WIDGET_UPDATE", null, context, BaseWidgetProvider.class);
			
			try {
				// The broadcast goes through a PendingIntent; if it is cancelled, the failure is
				// only logged.
				PendingIntent.getBroadcast(context, 0, intent, 0).send();
			} catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "Unable to update widgets", e);
			}
			
			if (context.mapWallpaperPref != null && context.globeWallpaperPref != null) {
				// Checkbox states are read before the stored flags are reset below, so the reset
				// does not affect which wallpaper is refreshed.
				boolean mapState = context.mapWallpaperPref.isChecked();
				boolean globeState = context.globeWallpaperPref.isChecked();

				// With live wallpaper the stored flags are always forced off and a disable
				// broadcast is sent, leaving the live wallpaper service itself to carry the chosen
				// wallpaper.
				if (context.liveWallpaperAvailable) {
					SharedPreferences.Editor editor = context.sharedSettings.edit();
					editor.putBoolean("wallpaper", false);
					editor.putBoolean("globe_wallpaper", false);
					editor.commit();
					Intent legacyIntent = new Intent("com.garvatec.android.action.MAP_DISABLE");
					context.sendBroadcast(legacyIntent);
				}
				// Map takes precedence over globe. If neither is checked, the wallpaper is cleared
				// only when one of them was on at resume, so a wallpaper the user set elsewhere is
				// left alone.
				if (mapState) {
					// May be starting or restarting map wallpaper
					MapActivity.refreshWallpaper(context, context.sharedSettings);
				}
				else if (globeState) {
					// May be starting or restarting globe wallpaper
					GlobeActivity.refreshWallpaper(context, context.sharedSettings);
				} else {
					// May be restarting original wallpaper
					if (context.prevMapState || context.prevGlobeState) {
						try {
							context.clearWallpaper();
						} catch (Exception ex) {
							Log.w(TAG, "Unable to clear wallpaper", ex);
						}
					}				
				}
			}
		}
	};
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		
		Intent action = null;
		// The superclass handles the click first; its result is returned unless this method
		// launches an external activity.
		boolean result = super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference == zonePref) {
			// ZoneList gets the current zone ID as the "id" extra; its result returns through
			// onActivityResult.
			Intent intent = new Intent(this, ZoneList.class).putExtra("id", sharedSettings.getString("timeZoneID", null));
            startActivityForResult(intent, 0);
        }
        else if (preference == finePref || preference == coarsePref || preference == manualPref 
        		|| preference == autoTimezonePref) {
        	// Clicks on any location source, or on the auto time zone box, trigger a fresh lookup,
        	// but only while auto time zone is checked.
        	if (autoTimezonePref.isChecked())
        		new ZoneLookupTask().execute();
        }
        else if (preference == aboutScreen) {
			if (!isAboutPrepared)
				prepareAbout();
        }
        else if (preference == emailPref) {
        	action = new Intent(android.content.Intent.ACTION_VIEW);
        	action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	// The email body is appended to the mailto query as built in prepareAbout.
        	action.setData(Uri.parse("mailto:" + getString(R.string.dev_email_address) + "?subject=TerraTime query" +
        			"&body=" + emailBody));
        }
        else if (preference == websitePref) {
        	action = new Intent(android.content.Intent.ACTION_VIEW);
        	action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	action.setData(Uri.parse("http://" + getString(R.string.app_web_address)));
        }
        else if (preference == systemTimePref) {
        	action = new Intent("android.settings.DATE_SETTINGS");
        }
        else if (preference == findPreference("globe_center")) {
    		// Reset globe center
        	GlobeFragment.prevFocus = null;
        }
        else if (preference == findPreference("map_center")) {
    		// Reset map center
        	MapFragment.prevCenter = null;
        }
 
        // Any launched intent makes this return false. If no activity can handle it, a toast names
        // the preference's title instead.
        if (action != null) {
        	try {
        		startActivity(action);
        	} catch (ActivityNotFoundException ae) {
        		Toast.makeText(this, getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
        	}
        	result = false;
        }
		return result;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted; an OK result with data sets the app time zone from the
        // "id" extra.
        if (resultCode == RESULT_OK && data != null) {
        	String zoneID = data.getStringExtra("id");
        	TerraTimeApp.setTimeZone(zoneID);
        }
    }	

	/**
	 * Fills the About screen summaries and builds the support email body from the same values. For
	 * example, versionCode 42 on channel "beta" shows build "42/beta", and a maxMemory of
	 * 268435456 bytes shows heap "256MB".
	 */
	private void prepareAbout() {
		String appVersion = null;
		try {
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
			// Set version
			appVersion = pkgInfo.versionName;
			findPreference("app_version").setSummary(appVersion);
            int versionCode = pkgInfo.versionCode;
			String buildId = new StringBuilder().append(versionCode).append('/').append(getString(R.string.channel_name)).toString();
			findPreference("build_id").setSummary(buildId);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, appVersion stays null and the email line reads "null".
			e.printStackTrace();
		}
		// Android version:
		findPreference("os_version").setSummary(Build.VERSION.RELEASE);
		// Device:
		findPreference("device_name").setSummary(Build.MODEL);
		// System time zone database version:
		String tzVersion = TimeUtils.getTimeZoneDatabaseVersion();
		findPreference("system_tz_version").setSummary(tzVersion);
		// Total VM memory:
		String ram = String.valueOf(Runtime.getRuntime().maxMemory() / (1024 * 1024)) + "MB";
		findPreference("heap").setSummary(ram);

		// Website
		websitePref = findPreference("website");
		// Email query
		emailPref = findPreference("email_dev");
		
		// Set up reasonable email to developer
		emailBody = new StringBuilder();
		emailBody
		.append("SUPPORT INFORMATION\n")
		.append("App version:\t")
		.append(appVersion)
		.append("\n")
		.append("OS version:\t\t")
		.append(Build.VERSION.RELEASE)
		.append("\n")
		.append("tz version:\t\t")
		.append(tzVersion)
		.append("\n")
		.append("Device:\t\t\t\t")
		.append(Build.MODEL)
		.append("\n")
		.append("VM heap:\t\t\t")
		.append(ram)
		.append("\n")
		.append("Channel:\t\t\t")
		.append(resources.getString(R.string.channel_name))
		.append("\n")
		;
		// A divider marks where the user should type, below the support details.
		emailBody.append("\n____________ ").append(getString(R.string.compose_below_here)).append(" ____________\n\n");
		systemTimePref = findPreference("system_datetime");		
		// Set last so that prepareAbout runs again on a later click if an earlier call threw
		// before this point.
		isAboutPrepared = true;
	}
	
	/**
	 * Finds the time zone for the chosen location off the UI thread and applies it in
	 * onPostExecute; a null result changes nothing.
	 */
	private class ZoneLookupTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminate(true);
		}
		
		@Override
		protected void onProgressUpdate(Void... none) {
			// Runs only when doInBackground calls publishProgress, so the bar appears only when a
			// network lookup starts.
			setProgressBarVisibility(true);
		}
		
		@Override
		protected void onPostExecute(String zoneID) {
			if (zoneID != null) {
				TimeZone zone = TerraTimeApp.setTimeZone(zoneID);
				setZoneSummary(zone);
			}
			setProgressBarVisibility(false);
		}

		@Override
		protected String doInBackground(Void... none) {
			
			String zoneID = null;
			Geo.NamedLocation location = null;
			// Fine or coarse selects the device location; manual builds a location with provider
			// "manual" from the entered coordinates and place name.
			if (finePref.isChecked() || coarsePref.isChecked()) {
				location = DeviceLocation.getInstance(SettingsActivity.this);
			} else if (manualPref.isChecked()) {
				location = Geo.newNamedLocation(getLatitude(), getLongitude(), "manual", placenamePref.getText());
			}
			// Unless the location came from manual entry, the device's own default zone is used
			// and no network request is made.
			if (location == null || (!location.getProvider().equals("manual"))) {
				// Otherwise use the device's own time zone
				zoneID = TimeZone.getDefault().getID();
			} else {
				// The request carries lat and lon as query parameters; the reply is expected to be
				// JSON holding either "tz" or "error".
				publishProgress();
				StringBuilder urlSpec = new StringBuilder("http://tz.example/time/get_zone.php?lat=")
				.append(location.getLatitude()).append("&lon=").append(location.getLongitude());
				String serverResponse = null;
				Utility.HttpFetcher fetcher = null;
				try {
					fetcher = new Utility.HttpFetcher(urlSpec.toString());
					InputStream is = fetcher.getHttpEntity().getContent();
					byte[] rawContent = new byte[is.available()];
					is.read(rawContent);
					// Every fetch failure is only logged, leaving serverResponse null so parsing
					// is skipped.
					serverResponse = new String(rawContent, "utf-8").trim();
					is.close();
				} catch (Exception e) {
					Log.e(TAG, "Error fetching timezone: " + urlSpec.toString());
				} finally {
					if (fetcher != null)
						fetcher.close();
				}
				if (serverResponse != null) {
					try {
						// A reply that is not a JSON object, or lacks "tz", lands in the catch and
						// leaves zoneID null.
						JSONObject json = (JSONObject) new JSONTokener(serverResponse).nextValue();
						if (json.has("error")) {
							Log.w(TAG, "Timezone server error (" + json.getString("error") + ") from " + urlSpec.toString());
						}
						else
							zoneID = json.getString("tz");
					} catch (Exception e) {
						Log.e(TAG, "Error parsing [" + serverResponse + "] for timezone from " + urlSpec.toString());
					}					
				}
				if (zoneID == null) {
					// A Toast needs a Looper on its thread, so one is prepared on this worker
					// thread if it has none.
					if (Looper.myLooper() == null) Looper.prepare();
					Toast.makeText(SettingsActivity.this, R.string.zone_lookup_fail, Toast.LENGTH_SHORT).show();
				}
			}
			return zoneID;
		}
	}
	
	/**
	 * Shared by both wallpaper checkboxes; it always returns true, so the new value is always
	 * stored.
	 */
	private Preference.OnPreferenceChangeListener wallpaperListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			
			// Compares with the state recorded at resume rather than the checkbox's current value.
			// Only an off-to-on change acts: it opens the live wallpaper dialog, or without live
			// wallpaper unchecks the other box so at most one stays checked.
			boolean oldValue = pref.equals(mapWallpaperPref) ? prevMapState : prevGlobeState;
			if ((boolean) newValue == true && oldValue == false) {
				// New value and old don't match, so really changing
				if (liveWallpaperAvailable)
					showLiveWallpaperDialog();
				else {
					// Can't show live wallpaper - make sure the other is disabled
					if (pref.equals(mapWallpaperPref))
						globeWallpaperPref.setChecked(false);
					else if (pref.equals(globeWallpaperPref))
						mapWallpaperPref.setChecked(false);
				}
			}
			return true;
		}
	};
	
	private Preference.OnPreferenceChangeListener dataRoamingListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			if (((String) newValue).equals("r")) {
							
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this)
				.setTitle(R.string.warning)
				.setMessage(R.string.pref_data_download_warning)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						sharedSettings.edit().putString("data_download", "h").commit();
						dataRoamingPref.setSummaryByValue("h");
						dialog.cancel();
					}
				});
				if (BaseApp.PLATFORM_VERSION < 11)
					builder.setIcon(R.drawable.ic_dialog_alert);
				builder.show();
			}
			dataRoamingPref.setSummaryByValue((String) newValue);
			
			return true;
		}
	};
	
	private Preference.OnPreferenceChangeListener intervalListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			setIntervalSummary((String)newValue);
			return true;
		};
	};
	
	private Preference.OnPreferenceChangeListener clockTypeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			// Disable clock orientation for 12h clocks
			if (newValue.equals("12")) {
				// A 12 hour clock fixes orientation at "noon" and disables the choice; any other
				// type re-enables it and shows the stored orientation.
				clockOrientationPref.setEnabled(false);
				clockOrientationPref.setSummaryByValue("noon");
			} else {
				clockOrientationPref.setEnabled(true);
				clockOrientationPref.setSummaryByValue(
						sharedSettings.getString("clock_orientation", resources.getString(R.string.pref_clock_orientation_default)));
			}
			clockTypePref.setSummaryByValue((String) newValue);
			return true;
		};
	};

	/**
	 * Both buttons end in dialog.cancel(), which fires the cancel listener and unchecks both
	 * wallpaper boxes; onResume rechecks them from the running wallpaper when the user returns.
	 */
	private void showLiveWallpaperDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setPositiveButton(R.string.install_lwp_action, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				try {
					// If the chooser cannot be opened, a message dialog is shown instead.
					startActivity(VersionedWallpaperManager.getChooserIntent());
				} catch (Exception e) {
					new AlertDialog.Builder(SettingsActivity.this)
					.setMessage(R.string.cant_open_lwp_picker)
					.setNegativeButton(R.string.close, null)
					.show();
				}
			}					
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mapWallpaperPref.setChecked(false);
				globeWallpaperPref.setChecked(false);
			}})
		;
		// The "warning shown" flag is stored only for the non-Nook message.
		if (BaseApp.IS_NOOK)
			builder.setMessage(R.string.install_lwp_nook);
		else {
			builder.setMessage(R.string.install_lwp_other);
			// Remember that the warning has been shown
			sharedSettings.edit().putBoolean("wallpaper_warning_shown", true).commit();
		}
		builder.show();
	}

	private void setIntervalSummary(String newValue) {
		// The resource string is formatted with the raw interval value.
		intervalPref.setSummary(getString(R.string.pref_interval_summary, newValue));
	}

	/**
	 * Click handler that opens this activity on its "location" sub-screen, using SETTINGS_REQUEST
	 * as the request code.
	 */
	public static class LocationClickListener implements View.OnClickListener {
		
		private Activity context;

		public LocationClickListener(Activity context) {
			this.context = context;
		}
		
		@Override
		public void onClick(View v) {
			Intent locIntent = new Intent(context, SettingsActivity.class);
			Bundle extras = new Bundle();
			extras.putString(SettingsActivity.SCREEN_KEY, "location");
			locIntent.putExtras(extras);

			context.startActivityForResult(locIntent, SettingsActivity.SETTINGS_REQUEST);
		}
	}

	@Override
	protected void newLocationEntered(Geo.NamedLocation newLocation, Address newAddress) {
		if (autoTimezonePref.isChecked())
			new ZoneLookupTask().execute();
	}

	@Override
	protected void newLocationSaved(Geo.NamedLocation newLocation) {
		// Nothing to do here
	}

}
