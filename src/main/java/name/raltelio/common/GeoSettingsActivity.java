/*
 * Base settings screen that lets the user choose where positions come from (GPS, network, or typed
 * coordinates and a place name) and keeps the shown fields in step with DeviceLocation and its
 * private preferences. A subclass sets settingsXMLResource; onCreate then binds the checkbox,
 * coordinate and place-name preferences and removes the provider options the device lacks. Typed
 * coordinates go through latLonListener, and typed place names go through a geocode task held by
 * the place-name preference whose result returns to onGeocodeCompletion; both paths save a manual
 * location and call newLocationEntered. Location updates run between onStart and onStop, and
 * onStop reports a large enough move through newLocationSaved.
 */
package name.raltelio.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import junit.framework.Assert;

/**
 * Implements common behavior, such as geolocation, for settings screens.
 *
 */
public abstract class GeoSettingsActivity extends PreferenceActivity implements Geo.GeocodeListener, Geo.ReverseGeocodeListener, LocationListener {
	static String TAG = "GeoSettingsActivity";
	public static final boolean DOLOG = false;

	/**
	 * In onStop, the device location must be farther than this from the location read in onCreate
	 * before newLocationSaved is called.
	 */
	protected static int significantDistance = Geo.REFRESH_DISTANCE;
	
	protected int settingsXMLResource = 0;									// must be set by subclass before calling super.onCreate() in this class
	
	protected Location prevLocation = null;

	public static final String PREF_LATITUDE = "latitude";
	public static final String PREF_LONGITUDE = "longitude";
	public static final String PREF_PLACENAME = "placename";

	/**
	 * Format for shown coordinates, with Geo.DECIMAL_PLACES digits after the point; it is built
	 * once from that constant.
	 */
	private String coordFormat = "%1." + Geo.DECIMAL_PLACES + "f";

	protected SharedPreferences sharedSettings,			// app-wide settings
			privateSettings;											// location settings kept by DeviceLocation
	protected CoordinatePreference latPref, lonPref;				// manually-settable coordinates
	protected GeonamePreference placenamePref;

	protected CheckBoxPreference finePref,									// gps location
			coarsePref,											// network location
			manualPref;

	protected boolean supportsGeolocation;
	
	@Override
	@SuppressWarnings("deprecation") // addPreferencesFromResource(), getLastNonConfigurationInstance()
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fails with an assertion error if a subclass calls this method before setting the
		// resource, because there would be nothing to load.
		Assert.assertTrue("settingsXMLResource not set in GeoSettingsActivity", settingsXMLResource != 0);
		addPreferencesFromResource(settingsXMLResource);

		PreferenceManager prefMgr = getPreferenceManager();
		prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

		sharedSettings = BaseApp.getSharedPrefs(getApplicationContext());
		privateSettings = DeviceLocation.getPrivateSharedPrefs(getApplicationContext());

		finePref = (CheckBoxPreference) findPreference("location_fine");
		coarsePref = (CheckBoxPreference) findPreference("location_coarse");
		manualPref = (CheckBoxPreference) findPreference("location_manual");
		placenamePref = (GeonamePreference) findPreference("placename");
		// pick up a geocode task still running from before a configuration change
		placenamePref.geocodeTask = (Geo.GeocodeTask) getLastNonConfigurationInstance();
		if (placenamePref.geocodeTask != null) {
			synchronized(placenamePref.geocodeTask) {
				placenamePref.geocodeTask.activity = this;	// tell it about the new activity after the configuration change
				placenamePref.geocodeTask.listeners.add(this);
			}
		}
		latPref = (CoordinatePreference) findPreference("latitude");
		latPref.axis = 0;		// latitude
		latPref.setOnPreferenceChangeListener(latLonListener);
		lonPref = (CoordinatePreference) findPreference("longitude");
		lonPref.axis = 1;		// longitude
		lonPref.setOnPreferenceChangeListener(latLonListener);
		
		// Baseline for the move test in onStop; it may be null, and that test tolerates null.
		prevLocation = DeviceLocation.getInstance(this).getLocation();

		supportsGeolocation = false;
		// The provider checks below run only when the layout has a location category. Example: a
		// device with network but no GPS gets the fine checkbox unchecked and removed, keeps the
		// coarse one, and ends with supportsGeolocation true.
		PreferenceCategory locCategory = (PreferenceCategory) findPreference("location_category");
		if (locCategory != null) {
			if (Geo.isProviderSupported(this, LocationManager.GPS_PROVIDER))
				supportsGeolocation = true;
			else if (finePref != null) {
				finePref.setChecked(false);
				locCategory.removePreference(finePref);
			}

			// Without a network provider the coarse checkbox is removed and the fine one is
			// relabelled; if neither provider exists, supportsGeolocation stays false and the
			// block below leaves only manual entry.
			if (Geo.isProviderSupported(this, LocationManager.NETWORK_PROVIDER))
				supportsGeolocation = true;
			else {
				if (coarsePref != null) {
					coarsePref.setChecked(false);
					locCategory.removePreference(coarsePref);
				}
				if (finePref != null) {
					finePref.setTitle("GPS");
					finePref.setSummary("");	// network is not supported, so no use claiming summary support
				}
			}

			if (!supportsGeolocation) {
				Preference locPref = findPreference("location");
				if (locPref != null) locPref.setSummary(null);
				locCategory.setTitle(R.string.pref_location_manual_summary);	// nothing but manual settings, so include that in category title
				placenamePref.setDependency("");										// enable placename field
				latPref.setDependency("");														// enable lat field
				lonPref.setDependency("");														// enable lon field
				locCategory.removePreference(manualPref);							// don't need checkbox that's always true
			}
			onContentChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (DOLOG)
			Log.i(TAG, "onResume");

		// Reads the current name and locality from DeviceLocation each time the screen comes back
		// to the foreground.
		if (placenamePref != null) {
			Geo.NamedLocation where = DeviceLocation.getInstance(this);
			placenamePref.setSummary(where.getName(null));
			placenamePref.setText(where.getLocality());
		}

		// Provider summaries are recomputed on every resume because the user may be returning from
		// the system location settings that onPreferenceTreeClick opens.
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (coarsePref != null) {
			if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				coarsePref.setSummary(R.string.pref_location_coarse_summary);
			else
				coarsePref.setSummary(R.string.pref_disabled_in_system);
		}
		if (finePref != null) {
			if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
				finePref.setSummary(R.string.pref_location_fine_summary);
			else
				finePref.setSummary(R.string.pref_disabled_in_system);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (DOLOG)
			Log.v(TAG, "onStart");

		// Updates and name notifications are registered here and undone in onStop, so they are
		// active only while the screen is visible.
		DeviceLocation devLoc = DeviceLocation.getInstance(this);
		devLoc.startUpdates(this);
		DeviceLocation.nameListeners.add(this);
	}

	@Override
	protected void onStop() {
		if (DOLOG)
			Log.v(TAG, "onStop");
		super.onStop();

		DeviceLocation devLoc = DeviceLocation.getInstance(this);
		devLoc.stopUpdates(this);
		DeviceLocation.nameListeners.remove(this);
		// Compares the current device location with the one read in onCreate; a change larger than
		// significantDistance is handed to the subclass.
		try {
			if (devLoc.distanceTo(prevLocation) > significantDistance)
				newLocationSaved(devLoc);
		} catch (NullPointerException e) {
			// no previous location
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (DOLOG)
			Log.i(TAG, "onPreferenceTreeClick");
		boolean rc = true;
		Intent action = null;
		LocationManager locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Clicking a provider checkbox whose provider is already on clears the stored device
		// location; if the provider is off, the system location settings are opened instead.
		if (preference.equals(coarsePref)) {
			if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				DeviceLocation.clear(this);	// provider already enabled, so no settings panel needed
			else
				action = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		} else if (preference.equals(finePref)) {
			if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
				DeviceLocation.clear(this);	// provider already enabled, so no settings panel needed
			else
				action = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		} else if (preference.equals(manualPref))
			DeviceLocation.clear(this);

		// When the settings panel opens, the method returns true and skips the default handling;
		// if no activity can show the panel, a toast names the option and the click falls through
		// to the default handling.
		if (action != null) {
			try {
				startActivity(action);
				return rc;
			} catch (ActivityNotFoundException e) {
				// no activity available to show the location settings
				Toast.makeText(this, getString(R.string.action_na, preference.getTitle()), Toast.LENGTH_LONG).show();
			}
		}
		rc = super.onPreferenceTreeClick(preferenceScreen, preference);
		return rc;
	}
	
	/**
	 * Shared by both coordinate fields: the edited value arrives as newValue, and the other
	 * coordinate is read from privateSettings.
	 */
	private Preference.OnPreferenceChangeListener latLonListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			if (DOLOG)
				Log.v(TAG, "onPreferenceChange()");

			boolean prefChanged = true;

			String lat, lon;
			if (pref == latPref) {
				lat = (String) newValue;
				lon = privateSettings.getString(PREF_LONGITUDE, "");
			} else {
				lat = privateSettings.getString(PREF_LATITUDE, "");
				lon = (String) newValue;
			}
			// Example: setting latitude to "48.2" with no stored longitude gives lat "48.2" and
			// lon "", so only the latitude is shown, the stored place name and latitude are
			// removed, and true is returned.
			if (lat.length() == 0 || lon.length() == 0) {		// Don't have both coords yet -- wait until a new one arrives. Note: this resets placename
				setManualFields(lat, lon, "");
				SharedPreferences.Editor editor = privateSettings.edit();
				editor.remove(PREF_PLACENAME);
				if (pref == latPref)
					editor.remove(PREF_LATITUDE);		// clear the coordinate being edited
				else
					editor.remove(PREF_LONGITUDE);
				SharedPreferencesCompat.apply(editor);
				// user isn't done -- wants to edit the 2nd coordinate, so do nothing else
			} else {
				// With both coordinates present, the pair is parsed and wrapped as a location with
				// provider "manual". It is then shown, saved through DeviceLocation and passed to
				// the subclass with no address; text such as "abc" shows a toast and returns
				// false.
				Geo.NamedLocation where;
				try {
					float latF = Float.parseFloat(lat);
					float lonF = Float.parseFloat(lon);
					where = new Geo.NamedLocation(Geo.newLocation(latF, lonF, "manual"));
					where.useShortForm(sharedSettings.getBoolean("geo_settings_use_short_form", false));
				} catch (NumberFormatException e) {
					Toast.makeText(GeoSettingsActivity.this, R.string.invalid_coords, Toast.LENGTH_LONG).show();
					return false;			// invalid input, so tell Android not to store it
				}
				setManualFields(where);
				DeviceLocation.saveManualLocation(GeoSettingsActivity.this, privateSettings, where);
				newLocationEntered(where, null);
			}
			return prefChanged;
		}
	};

	/**
	 * Called after a location is typed or geocoded; the address is null for typed coordinates and
	 * is the geocoder result otherwise.
	 */
	abstract protected void newLocationEntered(Geo.NamedLocation namedLocation, Address address);

	/**
	 * Called from onStop when the device location has moved farther than significantDistance since
	 * onCreate.
	 */
	abstract protected void newLocationSaved(Geo.NamedLocation where);

	/**
	 * A null location clears all three fields; otherwise this activity is registered as the
	 * location's name listener before its name is read.
	 */
	private void setManualFields(Geo.NamedLocation where) {
		if (DOLOG)
			Log.v(TAG, "setManualFields " + where);
		if (where == null)
			setManualFields(null, null, null);
		else {
			double latD = where.getLatitude();
			double lonD = where.getLongitude();
			where.setNameListener(this);
			setManualFields(latD, lonD, where.getName(this));
		}
	}

	private void setManualFields(double latD, double lonD, String loc) {
		setManualFields(String.format(coordFormat, latD), String.format(coordFormat, lonD), loc);
	}

	/**
	 * The coordinates get only summaries, while the place name sets both summary and edit text;
	 * placenamePref may be absent, but latPref and lonPref must exist.
	 */
	private void setManualFields(String lat, String lon, String placename) {
		if (DOLOG)
			Log.v(TAG, "setManualFields " + placename + ", " + lat + ", " + lon);
		if (placenamePref != null) {
			placenamePref.setSummary(placename);
			placenamePref.setText(placename);
		}
		latPref.setSummary(lat);
		lonPref.setSummary(lon);
	}

	// keep a running geocode task across configuration changes
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (DOLOG)
			Log.i(TAG, "onRetainNonConfigurationInstance saving " + placenamePref.geocodeTask);
		// The base result is discarded; only the geocode task, possibly null, is carried over, and
		// onCreate reads it back.
		super.onRetainNonConfigurationInstance();
		return placenamePref.geocodeTask;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (DOLOG)
			Log.v(TAG, "onCreateDialog " + id);
		AlertDialog dialog = null;
		// Only these four ids produce a dialog, and the geocode task builds it; any other id, or
		// no task, returns null.
		switch (id) {
		case 1909575706:
		case 1909575707:
		case 1909575708:
		case 1909575709:
			// dialogs belonging to the geocode task
			if (placenamePref.geocodeTask != null)
				dialog = placenamePref.geocodeTask.buildDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public void beforeGeocodeStart(String name) {
		if (DOLOG)	Log.d(TAG, "beforeGeocodeStart " + name);
		// Shows the geocode task's first dialog before the request runs. A non-empty name means a
		// place search, so both automatic sources are unchecked and the found place becomes the
		// only position source.
		showDialog(1909575706);
		if (!TextUtils.isEmpty(name)) {				// actually doing a geocode request, not just saving a manual one
			finePref.setChecked(false);					// only one position source
			coarsePref.setChecked(false);
		}
	}

	@Override
	public void onGeocodeCompletion(Address addr) {
		if (DOLOG)
			Log.v(TAG, "onGeocodeCompletion address=" + addr);
		// A result without both coordinates changes nothing except closing the progress dialog,
		// which happens on every completion.
		if (addr != null && addr.hasLatitude() && addr.hasLongitude()) {
			setManualFields(addr.getLatitude(), addr.getLongitude(), Geo.describeAddress(addr, false));
			DeviceLocation.saveManualLocation(this, privateSettings, addr);
			Geo.NamedLocation foundLoc = new Geo.NamedLocation("manual", addr);
			newLocationEntered(foundLoc, addr);
		}
		Geo.GeocodeTask.closeProgress(this);
	}

	@Override
	public void onReverseGeocodeCompletion(Context context, String name) {
		if (DOLOG)
			Log.v(TAG, "onReverseGeocodeCompletion location=" + name);
		// The resolved name goes into both the summary and the edit text.
		if (placenamePref != null) {
			placenamePref.setSummary(name);
			placenamePref.setText(name);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if (DOLOG) Log.v(TAG, "onLocationChanged " + location);
		// A fix is shown only when its provider's checkbox is checked, and the place name is
		// cleared because the new coordinates have no name yet.
		if ((location.getProvider().equals(LocationManager.GPS_PROVIDER) && finePref.isChecked()) ||
				(location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && coarsePref.isChecked())) {
			setManualFields(location.getLatitude(), location.getLongitude(), null);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// ignored
	}

	@Override
	public void onProviderEnabled(String provider) {
		// ignored
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// ignored
	}
	
	/**
	 * Returns 0 when no latitude is stored and NaN when the stored text is not a number, such as
	 * an empty string.
	 */
	protected double getLatitude() {
		double d = Double.NaN;
		try {
			d = Double.parseDouble(privateSettings.getString(GeoSettingsActivity.PREF_LATITUDE, "0"));
		} catch (NumberFormatException e) {
			// leave as NaN
		}
		return d;
	}

	/**
	 * Follows the same rules as getLatitude, applied to the stored longitude.
	 */
	protected double getLongitude() {
		double d = Double.NaN;
		try {
			d = Double.parseDouble(privateSettings.getString(GeoSettingsActivity.PREF_LONGITUDE, "0"));
		} catch (NumberFormatException e) {
			// leave as NaN
		}
		return d;
	}
}
