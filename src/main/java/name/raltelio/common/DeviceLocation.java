package name.raltelio.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.R;

/** Provide single interface to the current device location.
 * Saves the location and last name to preferences.
 * 
 * <p>Multiple activities/components may use this to retrieve the latest location and/or receive notification
 * of a new location, either through a {@link NamedLocationListener} or a registered BroadcastReceiver class.
 * Stop receiving updates with {@code stopUpdates()}.
 */

@SuppressLint("ParcelCreator")
public class DeviceLocation extends Geo.NamedLocation implements Geo.GeoNameListener {	
	/** Implemented by components to get notified when the location changes */
	public interface NamedLocationListener {
		void onLocationChanged(Geo.NamedLocation location);
	}
	
	private static final AppSettings.DebugFlags debugFlags = AppSettings.DEFAULT_FLAGS;
	// Number of registered listeners per precedence level
	private static int[] listenerCounts = new int[] {0, 0, 0};
	
	@SuppressLint("StaticFieldLeak")
	private static DeviceLocation instance = null;
	/**
	 * These maps are used as concurrent sets; every stored value is 0.
	 */
	private static Map<Class<? extends BroadcastReceiver>, Integer> receiverClasses =
			new ConcurrentHashMap<Class<? extends BroadcastReceiver>, Integer>();
	private static final Map<NamedLocationListener, Integer> locationCallbacks =
			new ConcurrentHashMap<NamedLocationListener, Integer>();
	private static final Map <Geo.GeoNameListener, Integer> geoNameListeners =
			new ConcurrentHashMap <Geo.GeoNameListener, Integer>();

	private SharedPreferences prefs;
	private LocationManager locationManager;
	private FusedLocationProviderClient fusedClient;
	private Context appContext;
	private long lastFixTime = 0;
	/**
	 * A fix time of 0 and an accuracy of Float.MAX_VALUE mean there is no fix; resetLocation
	 * restores these values.
	 */
	private float lastAccuracy = Float.MAX_VALUE;
	private ArrayList<String> activeProviders = new ArrayList<String>(3);
	private PendingIntent pendingIntent = null;

	private DeviceLocation(Context context) {
		appContext = context.getApplicationContext();
		AppSettings.appContext = appContext;
	}
	
	/** Discard the singleton and restart updates on a fresh instance */
	public static void resetInstance(Context context) {
		if (instance != null) {
			// Static listener registrations survive the reset. The new instance reloads the saved
			// location from preferences before updates are restarted.
			instance.stopListening();
			if (EventBus.getDefault().isRegistered(instance)) EventBus.getDefault().unregister(instance);
			instance = null;
			getInstance(context).stopIfUnused();
			getInstance(context).startUpdates();
		}
	}

	/** Retrieve the singleton instance, creating and initializing it on first use */
	public static DeviceLocation getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceLocation(context);
			instance.initLocation();
		}
		return instance;
	}
	
	/** Get reference to preferences where location is saved */
	public static SharedPreferences getPrefs(Context context) {
		return AppSettings.getPreferences(context);
	}
	
	/** Display permission requestor dialog */
	private static void requestPermission(Context context) {
		if (debugFlags.enabled) Log.d("DeviceLocation", "requestPermission");
		// Runtime permission requests exist only from Android M on, and only a precedence-2
		// listener triggers one. The stored flag limits the request to once per install.
		if (listenerCounts[2] <= 0 || AppSettings.sdkVersion < Build.VERSION_CODES.M) return;
		PrefsHelper prefs = new PrefsHelper(context);
		if (! prefs.getBoolean("location_permission_requested", false)) {
			Intent dialogIntent = new Intent(context, PermissionRequestor.class)
			.putExtra("permission_name", Manifest.permission.ACCESS_FINE_LOCATION)
			.putExtra("rationale", context.getString(R.string.location_rationale));
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof Activity)) dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialogIntent);
			prefs.put("location_permission_requested", true);
		}
	}
	
	private void broadcastLocation() {
		if (debugFlags.enabled)
			Log.d("DeviceLocation", "broadcastLocation: " + (hasLocation() ?
					String.format("%f, %f", getLatitude(), getLongitude()) : "null"));
		// Iterating the key set of a ConcurrentHashMap allows removal during the loop. A listener
		// that throws is dropped and not called again.
		for (NamedLocationListener listener : locationCallbacks.keySet()) {
			try {
				listener.onLocationChanged(this);
			} catch (Exception e) {
				e.printStackTrace();
				locationCallbacks.remove(listener);
			}
		}
		String action = appContext.getPackageName() + ".action.GEO_LOCATION_CHANGE";
		for (Class<? extends BroadcastReceiver> receiverClass : receiverClasses.keySet()) {
			Intent pendingIntent = new Intent(action, null, appContext, receiverClass)
			.putExtra("location", this.getLocation());
			try {
				PendingIntent.getBroadcast(appContext, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
				receiverClasses.remove(receiverClass);
			}
		}
	}
	
	/** Start updates for location determination */
	@TargetApi(23)
	private DeviceLocation startUpdates() {
		Location location;
		Resources r;
		// With nothing registered this does nothing. Without permission it subscribes to EventBus,
		// so onEvent can restart updates once the user answers.
		if (locationCallbacks.isEmpty() && receiverClasses.isEmpty()) return this;
		if (prefs == null) prefs = getPrefs(appContext);
		if (checkLocationPermission() != PackageManager.PERMISSION_GRANTED) {
			if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
			requestPermission(appContext);
			return this;
		}
		r = appContext.getResources();
		// The network provider is tried first. GPS is consulted only when network is disabled,
		// fails to start, or has no last known fix. The first fix found ends the method.
		if (Geo.isProviderEnabled(LocationManager.NETWORK_PROVIDER, prefs, r)) {
			if (startListening(LocationManager.NETWORK_PROVIDER)) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					acceptLocation(location);
					return this;
				}
			}
		}
		if (Geo.isProviderEnabled(LocationManager.GPS_PROVIDER, prefs, r)) {
			startListening(LocationManager.GPS_PROVIDER);
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null) {
				acceptLocation(location);
				return this;
			}
		}
		// No last known fix from a provider; broadcast the cached location if there is one
		if (hasLocation()) broadcastLocation();
		return this;
	}

	private void initLocation() {
		String[] providers = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };
		Location lastKnownLocation = null;
		Resources r = appContext.getResources();
		locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		super.setNameListener(this);
		prefs = getPrefs(appContext);
		// The saved location from preferences is loaded first, so a provider fix only replaces it
		// if isBetterLocation prefers that fix.
		loadLocation(appContext, prefs, this);
		if (hasLocation()) loadName();
		if (checkLocationPermission() != PackageManager.PERMISSION_GRANTED) {
			if (debugFlags.enabled) Log.w("DeviceLocation", "App doesn't have location permission");
			requestPermission(appContext);
			return;
		}
		for (String provider : providers) {
			if (!Geo.isProviderEnabled(provider, prefs, r))
				continue;
			if (debugFlags.enabled) Log.d("DeviceLocation", "Location provider: " + provider);
			// The fused client is used for the first enabled provider only, then the loop stops.
			// Its result arrives asynchronously, so the receiveLocation(null) call below runs
			// before it.
			if (AppSettings.useFusedLocation) {
				fusedClient = LocationServices.getFusedLocationProviderClient(appContext);
				Task<Location> locationTask = fusedClient.getLastLocation();
				locationTask.addOnSuccessListener(new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						if (isBetterLocation(location)) {
							if (debugFlags.enabled)
								Log.d("DeviceLocation", "Location acquired from fused: "
										+ location.getLatitude() + "," + location.getLongitude());
							receiveLocation(location);
						}
						// Fused listening is started here only if another provider has already
						// created the pending intent.
						if (pendingIntent != null && ! activeProviders.contains("fused")) {
							startListening("fused");
						}
					}
				});
				locationTask.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.i("DeviceLocation", "fusedLocationClient onFailure: "+e.getMessage());
						fusedClient = null;
					}
				});
				break;
			}
			try {
				lastKnownLocation = locationManager.getLastKnownLocation(provider);
			} catch (Exception e) {
				Log.w("DeviceLocation", "System does not support provider: " + provider);
				continue;
			}
			if (lastKnownLocation == null)
				Log.w("DeviceLocation", "Unable to acquire location from " + provider);
			else if (isBetterLocation(lastKnownLocation)) {
				if (debugFlags.enabled)
					Log.d("DeviceLocation", "Location acquired from " + provider + ": "
							+ lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude());
				break;
			}
			else lastKnownLocation = null;
		}
		// A null argument is accepted here; it only triggers a name lookup when a location exists
		// without a name.
		receiveLocation(lastKnownLocation);
	}
	
	private void loadName() {
		String[] vals;
		if (debugFlags.enabled) Log.d("DeviceLocation", "loadName");
		clearName();
		if (! prefs.contains("placename")) {
			// Name saved in separate fields
			setLocality(prefs.getString("locality", null));
			setAdminArea(prefs.getString("adminArea", null));
			setCountryCode(prefs.getString("countryCode", null));
			setCountryName(prefs.getString("countryName", null));
		} else {
			// Legacy single-field name
			vals = prefs.getString("placename", "").split(", ");
			switch (vals.length) {
			case 1:
				setLocality(vals[0]);
				break;
			case 2:
				Resources r = appContext.getResources();
				// If both parts end in a degree sign and a hemisphere abbreviation, the saved name
				// was a coordinate pair, not a place.
				if (((vals[0].endsWith("°" + r.getString(R.string.north_abbrev)) || (vals[0].endsWith("°" + r.getString(R.string.south_abbrev))))) && 
						(vals[1].endsWith("°" + r.getString(R.string.east_abbrev)) || (vals[1].endsWith("°" + r.getString(R.string.west_abbrev)))))
						break;  // It's a lat/lon value -- no name to load
				setLocality(vals[0]);
				if (vals[1].length() == 2) {
					// The second part is a country code
					setAdminArea(null);
					setCountryCode(vals[1]);;
					setCountryName(null);;
				} else if (vals[1].equals("USA")) {
					setAdminArea(null);
					setCountryCode("US");;
					setCountryName(null);;
				} else {
					setAdminArea(vals[1]);
					setCountryCode(null);;
					setCountryName(null);;
				}
				break;
			default:
				setLocality(vals[0]);
				setAdminArea(vals[1]);
				if (vals[2].length() == 2) {
					setCountryCode(vals[2]);;
					setCountryName(null);;
				} else if (vals[2].equals("USA")) {
					setCountryCode("US");
					setCountryName(null);;
				} else {
					setCountryCode(null);;
					setCountryName(vals[2]);;
				}
			}
		}
		if (debugFlags.enabled) Log.d("DeviceLocation", "loadName completed: " + getDisplayName(null));
	}
	
	private void stopListening() {
		if (debugFlags.enabled) Log.d("DeviceLocation", "stopListening");
		if (pendingIntent != null) {
			try {
				// Updates are removed through the client that requested them. Errors are ignored,
				// so cleanup always continues.
				if (fusedClient != null) {
					fusedClient.removeLocationUpdates(pendingIntent);
				}
				else
					locationManager.removeUpdates(pendingIntent);
			} catch (Exception e) {}
			// Clearing the intent makes the next startListening create a new one.
			pendingIntent = null;
		}
		activeProviders.clear();
	}
	
	/** Stop listening when nobody needs updates; restart the providers if only receivers remain */
	private void stopIfUnused() {
		if (locationCallbacks.isEmpty()) {
			if (receiverClasses.isEmpty()) {
				stopListening();
			} else if (activeProviders.contains("gps") || activeProviders.contains("network")) {
				stopListening();
				startUpdates();
			}
		}
	}
	
	/** Pass the current place name to the registered name listeners */
	public void notifyGeoNameListeners(Context context) {
		if (debugFlags.enabled)
			Log.d("DeviceLocation", "broadcastLocation: " + (hasLocation() ?
					String.format("%f, %f", getLatitude(), getLongitude()) : "null"));
		for(Geo.GeoNameListener listener : geoNameListeners.keySet()) {
			try {
				listener.onReverseGeocodeCompletion(context, placeName);
			} catch (Exception e) {
				e.printStackTrace();
				geoNameListeners.remove(listener);
			}
		}
	}

	/** Find out if permission is currently granted */
	@TargetApi(23)
	public int checkLocationPermission() {
		return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Look for permission grant event */
	@SuppressWarnings("unused")
	@Subscribe
	public void onEvent(PermissionResultEvent event) {
		// Only location permissions are handled, and only for them is the subscription dropped. A
		// denial removes all receivers and name listeners.
		if (event.getPermission().equals(Manifest.permission.ACCESS_FINE_LOCATION)
				|| event.getPermission().equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
			// Restart listening
			if (event.getGrantResult() == PackageManager.PERMISSION_GRANTED) {
				startUpdates();	
			} else {
				clearListeners(appContext);
			}
			EventBus.getDefault().unregister(this);
		}
	}
	
	private void receiveLocation(Location location) {
		if (location != null) {
			if (! Geo.isSignificantChange(this, location)) {
				if (debugFlags.enabled) Log.i("DeviceLocation", "Significant location change detected in DeviceLocation.init()");
				clearName();
				geocodePending = false;
				saveLocation(prefs, this);
			}
			setLocation(location);
			broadcastLocation();
		}
		// Requests a place name whenever a location exists without one.
		if (hasLocation() && ! hasName()) getDisplayName(appContext);
	}
	
	/** Remove registered receiver classes and name listeners, then stop listening. */
	public static void clearListeners(Context context) {
		receiverClasses.clear();
		geoNameListeners.clear();
		getInstance(context.getApplicationContext()).stopListening();
	}
	
	/** Enable broadcast events for the provider */
	private boolean startListening(String provider) {
		try {
			// A provider that is already listening is not registered a second time.
			if (activeProviders.contains(provider)) return true;
			if (debugFlags.enabled) Log.i("DeviceLocation", "startListening enabling BroadcastReceiver for " + provider);
			Intent intent;
			long interval = 1000L * 60;
			// With no listeners at precedence 1 or 2, the passive provider is used every 15
			// minutes (900000 ms) instead of every 60000 ms.
			if (listenerCounts[2] <= 0 && listenerCounts[1] <= 0) {
				// Without persistent listeners, use the passive provider at a slower rate
				provider = LocationManager.PASSIVE_PROVIDER;
				interval = 1000L * 60 * 15;
			}
			// All providers share one pending intent, with request code 0 aimed at
			// DeviceLocationReceiver.
			if (pendingIntent == null) {
				intent = new Intent(appContext, DeviceLocationReceiver.class)
				.setAction(appContext.getPackageName() + ".action.GEO_LOCATION_CHANGE");
				pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);				
			}
			if (fusedClient == null) locationManager.requestLocationUpdates(provider, interval, LocationConfig.MIN_DISTANCE, pendingIntent);
			else {
				LocationRequest request = LocationRequest.create();
				request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
				request.setInterval(interval);
				request.setFastestInterval(1000L * 60);
				request.setSmallestDisplacement(LocationConfig.MIN_DISTANCE);
				fusedClient.requestLocationUpdates(request, pendingIntent);
			}
			activeProviders.add(provider);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Returns false so that startUpdates can fall back to the next provider.
			activeProviders.remove(provider);
			return false;
		}
	}
	
	/** Save a location chosen by the user, and reset and rebroadcast when manual mode is in effect.
	 *
	 * @param context context, used to load the singleton instance
	 * @param prefs reference to preferences object
	 * @param address Address lookup result selected by the user
	 */
	public synchronized static void setManualLocation(Context context, SharedPreferences prefs, Address address) {
		// Synchronized on the class, so concurrent manual selections do not interleave their
		// writes.
		final Geo.NamedLocation instance = getInstance(context);
		instance.setProvider("manual");
		instance.setCoordinates(address.getLatitude(), address.getLongitude());
		saveLocation(prefs, Geo.newLocation(address.getLatitude(),address.getLongitude(),"manual"));
		saveName(prefs, address);
		Resources r = context.getResources();
		// Reset if the location is manual, or manual is the only enabled provider
		if ("manual".equals(instance.getSource())
				|| Geo.isProviderEnabled("manual", prefs, r) && ! (Geo.isProviderEnabled("network", prefs, r)
						|| Geo.isProviderEnabled("gps", prefs,  r))) {
			resetInstance(context);
			DeviceLocation newInstance = getInstance(context);
			newInstance.broadcastLocation();
			newInstance.notifyGeoNameListeners(context);	
		}
	}
	
	/**
	 * Returns true when there is no current location. A fix is also accepted when it is newer by
	 * more than the update window, when it is more accurate, or when it is newer and no less
	 * accurate. A newer fix from the same provider is also accepted if it is at most 200 m less
	 * accurate. For example, with persistent listeners the window is 120000 ms, so a fix 3 minutes
	 * newer always wins.
	 */
	private boolean isBetterLocation(Location location) {		
		long updateInterval;

		if (location == null) return false;	// Cannot be better
		if (! hasLocation()) return true;	// Easy, there isn't a current location
		
		if (debugFlags.enabled) {
			// Routine updates may be often when debugging
			updateInterval = 200L;
		} else if (listenerCounts[2] > 0 || listenerCounts[1] > 0) {
			// If persistent updates are requested, we'll want more frequent updates
			updateInterval = 1000L * 60 * 2;
		} else {
			updateInterval = 1000L * 60 * 15;
		}
		
		long timeDelta = location.getTime() - lastFixTime;
		boolean isSignificantlyNewer = timeDelta > updateInterval;
		boolean isSignificantlyOlder = timeDelta < -updateInterval;
		boolean isNewer = timeDelta > 0;
		if (isSignificantlyNewer) return true;
		if (isSignificantlyOlder) return false;
		
		// Check the location accuracy (and that the fix is at least as new)
		int accuracyDelta = (int) (location.getAccuracy() - lastAccuracy);
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
		boolean isFromSameProvider = Geo.providersMatch(location.getProvider(), getSource());
		
		// Decide if the new location is more suitable to use. A new location is
		// more suitable if it has a better accuracy or if it is newer
		if (isMoreAccurate) return true;
		else if (isNewer && !isLessAccurate) return true;
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
		return false;
	}
		
	/** Accept a location delivered by a receiver if its provider is enabled and it is better than the current one. */
	void acceptLocation(Location location) {	
		// The fix must come from an enabled provider and pass isBetterLocation before it is
		// stored. The old name is cleared and a new lookup starts.
		if (Geo.isProviderEnabled(location.getProvider(), prefs, appContext.getResources())
				&& isBetterLocation(location) && ! Geo.isSignificantChange(this, location)) {
			if (debugFlags.enabled) Log.i("DeviceLocation", "Significant location change detected in DeviceLocation.receiveLocation()");
			setLocation(location);
			clearName();
			geocodePending = false;
			saveLocation(prefs, this);
			broadcastLocation();
			getDisplayName(appContext);
		} else if (debugFlags.enabled) Log.d("DeviceLocation", "receiveLocation declined change");
	}

	@Override
	public Geo.NamedLocation setLocation(Location location) {
		super.setLocation(location);
		if (location != null) {
			// Fix time and accuracy are tracked here, because isBetterLocation compares against
			// them.
			lastFixTime = location.getTime();
			lastAccuracy = location.getAccuracy();
			saveLocation(prefs, location);
		} else resetLocation();
		return this;
	}

	@Override
	public Location getLocation() {
		Location result = super.getLocation();
		if (result != null) {
			// The tracked fix time and accuracy are stamped onto the returned location.
			result.setAccuracy(lastAccuracy);
			result.setTime(lastFixTime);
		}
		return result;
	}

	/** Classes requesting location will register a listener, and they will
	 * 	be notified of location changes.
	 *  
	 * When done, be sure to call <code>stopUpdates()</code> */
	public static DeviceLocation startListenerUpdates(Context context,
			NamedLocationListener callback, int listenerPrecedence) {
		registerListener(callback, locationCallbacks, listenerPrecedence);
		DeviceLocation locationService = getInstance(context);
		locationService.startUpdates();
		return locationService;
	}

	/** BroadcastReceiver-type classes requesting location will register their
	 * 	receiver class. Location updates will be sent to these receivers.
	 *  
	 *  When done, be sure to call <code>stopUpdates()</code> */
	public static DeviceLocation startReceiverUpdates(Context context,
			Class<? extends BroadcastReceiver> receiverClass, int listenerPrecedence) {
		registerListener(receiverClass, receiverClasses, listenerPrecedence);
		DeviceLocation locationService = getInstance(context);
		locationService.startUpdates();
		return locationService;
	}

	@SuppressWarnings("unchecked")
	private static synchronized void registerListener(Object sender, @SuppressWarnings("rawtypes") Map map, int listenerPrecedence) {
		if (debugFlags.enabled) Log.d("DeviceLocation", "startUpdates: " + sender);
		if (sender instanceof Geo.GeoNameListener && ! geoNameListeners.containsKey(sender)) {
			geoNameListeners.put((Geo.GeoNameListener) sender, 0);
		}
		if (! map.containsKey(sender)) {
			map.put(sender, 0);
			listenerCounts[listenerPrecedence]++;
		}
	}

	/** When context is done requesting updates, tell it to stop! */
	public static void stopUpdates(Context context,
			Object sender, int listenerPrecedence) {
		if (debugFlags.enabled) Log.d("DeviceLocation", "stopUpdates: " + sender);
		// The count is decremented even for a sender that was never registered, but it never drops
		// below 0.
		listenerCounts[listenerPrecedence] = Math.max(0, listenerCounts[listenerPrecedence]-1);
		if (sender instanceof NamedLocationListener) {
			locationCallbacks.remove(sender);
			getInstance(context.getApplicationContext()).stopIfUnused();
		} else if (sender instanceof Class<?>
				&& BroadcastReceiver.class.isAssignableFrom((Class<?>) sender)) {
			receiverClasses.remove(sender);
			getInstance(context.getApplicationContext()).stopIfUnused();
		}
		geoNameListeners.remove(sender);
		// Once no listener of any kind remains, the EventBus subscription is dropped.
		if (locationCallbacks.isEmpty() && receiverClasses.isEmpty() && geoNameListeners.isEmpty()) {
			EventBus bus = EventBus.getDefault();
			DeviceLocation instance = getInstance(context);
			if (bus.isRegistered(instance)) bus.unregister(instance);
		}
	}
	
	@Override
	public void onReverseGeocodeCompletion(Context context, String placeName) {
		if (debugFlags.enabled)
			Log.d("DeviceLocation", "onReverseGeocodeCompletion: " + placeName);
		if (geocodePending) clearName();
		saveLocation(prefs, this);
		notifyGeoNameListeners(context);
	}

	/** This class is its own name listener; replacing it breaks reverse geocode handling. */
	@Override
	public final Geo.NamedLocation setNameListener(Geo.GeoNameListener listener) {
		if (AppSettings.warnOnNameOverwrite) Log.w("DeviceLocation", "Overwriting nameListener in DeviceLocation: will break ReverseGeocode lookups");
		super.setNameListener(listener);
		return this;
	}
	
	@Override
	public void resetLocation() {
		super.resetLocation();
		lastFixTime  = 0;
		lastAccuracy = Float.MAX_VALUE;
	}
	
	/** Load the saved preferred/manual location into the provided location object.
	 * 
	 * @param context
	 * @param prefs
	 * @param target
	 */
	public static void loadLocation(Context context, SharedPreferences prefs, Geo.NamedLocation target) {
		// 999 is outside every valid latitude and longitude, so it marks a missing or unparseable
		// value.
		double lat = 999, lon = 999;
		try {
			lat = Double.parseDouble(prefs.getString("latitude", "999"));
		} catch (Exception e) {}
		try {
			lon = Double.parseDouble(prefs.getString("longitude", "999"));
		} catch (Exception e) {}
		String provider = null;
		if (lat != 999 && lon != 999) {
			if (debugFlags.enabled) Log.v("DeviceLocation", "loaded location from preference: " + lat + ", " + lon);
			provider = prefs.getString("provider", "prefs");
			// A saved fix from an enabled automatic provider is relabelled "prefs". When only
			// manual entry is enabled, it is relabelled "manual". Otherwise it is discarded.
			if (Geo.isProviderEnabled(provider, prefs, context.getResources())) {
				// If the saved location still matches a mode enabled in settings, use it
				if ("manual".equals(provider)) provider = "manual"; // manual is special
				else provider = "prefs";
			} else if (Geo.isProviderEnabled("manual", prefs, context.getResources())) {
				// If it's manual entry in the saved location that's enabled, use it
				provider = "manual";
			} else {
				lat = lon = 999;
			}
		}
		if (lat != 999 && lon != 999) {
			try {
				target.setLocation(Geo.newLocation(lat, lon, provider));
			} catch (NullPointerException e) {
				// Treat as no saved location
				lat = lon = 999;
			}
		}
		if (lat == 999 || lon == 999) {
			target.resetLocation();
		}
		if (debugFlags.enabled) Log.d("DeviceLocation", "loadLocation: " + (target.hasLocation() ?
				String.format("%f, %f", target.getLatitude(), target.getLongitude()) : "null"));
	}
	
	private static void saveLocation(SharedPreferences prefs, Location location) {
		if (debugFlags.enabled)
			Log.d("DeviceLocation", "saveLocation: " + location.getLatitude() + ", " + location.getLongitude());
		// apply() writes asynchronously and does not report failures.
		prefs.edit()
		.putString("provider", location.getProvider())
		.putString("latitude", String.valueOf(location.getLatitude()))
		.putString("longitude", String.valueOf(location.getLongitude()))
		.apply();
	}

	private static void saveName(SharedPreferences prefs, Address address) {
		if (debugFlags.enabled)
			Log.d("DeviceLocation", "saveName: " + address.getLocality());
		prefs.edit()
		.putString("locality", address.getLocality())
		.putString("adminArea", address.getAdminArea())
		.putString("countryCode", address.getCountryCode())
		.putString("countryName", address.getCountryName())
		.remove("placename") // Legacy location field
		.apply();
	}



}
