/*
 * Serves location updates from the platform LocationManager, using a map from each provider name
 * to the permission it needs. The map is fixed at construction: it holds only GPS when the
 * location_gps_only preference is set, and network then GPS otherwise. Construction reads the last
 * known fix of each usable provider and keeps the better one as the shared last location. Listener
 * requests register a PlatformLocationListener, stored per PlaceListener, with the first provider
 * that accepts it. Receiver requests register a PendingIntent from createPendingIntent on the
 * passive or network provider. Exceptions from removing updates are swallowed.
 */
package name.raltelio.common.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import name.raltelio.common.BaseApplication
import name.raltelio.common.Defaults
import name.raltelio.common.geo.LocationUtils.PlaceListener
import java.util.HashMap

/**
 * Engine for the platform (android.location) API.
 *
 * @see LocationDelegate.get
 * @see FusedLocationDelegate
 */
class PlatformLocationDelegate(context: Context) : LocationDelegate(context) {
    private val locationManager: LocationManager
    private val preferences: SharedPreferences
    /**
     * mapOf keeps insertion order, so network is tried before GPS in both the constructor and
     * requestListenerUpdates.
     */
    private val providers: Map<String, String>
    private val listeners: MutableMap<PlaceListener, PlatformLocationListener>

    init {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        preferences = DeviceLocation.getPreferences(context)
        providers = if (preferences.getBoolean("location_gps_only", false))
            mapOf(LocationManager.GPS_PROVIDER to android.Manifest.permission.ACCESS_FINE_LOCATION)
        else
            mapOf(LocationManager.NETWORK_PROVIDER to android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    LocationManager.GPS_PROVIDER to android.Manifest.permission.ACCESS_FINE_LOCATION)

        listeners = HashMap()
        var newLocation: Location?
        for ((key, value) in providers) {
            if (LocationUtils.isProviderAvailable(context, key) &&
                    ContextCompat.checkSelfPermission(context, value) ==
                    PackageManager.PERMISSION_GRANTED) {
                if (LOG.enabled) {
                    Log.d(TAG, "Location provider: $key")
                }
                // Reset on each pass so that a failed read yields null rather than the previous
                // provider's fix.
                newLocation = null
                try {
                    newLocation = locationManager.getLastKnownLocation(key)
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to getLastKnownLocation from $key", e)
                }

                if (LOG.enabled) {
                    Log.d(TAG, "LastKnownLocation acquired from $key: ${getLastLocation()}")
                }
                // The candidate is stored only when LocationUtils.isBetterLocation prefers it over
                // the current shared location. With network then GPS, the GPS fix is checked
                // against whatever network fix was kept.
                if (LocationUtils.isBetterLocation(getLastLocation(), newLocation, true)) {
                    // The provider name is overwritten, so the stored fix no longer says which
                    // provider gave it.
                    newLocation?.provider = "auto"
                    /** Retain the Location for use by others. */
                    setLastLocation(newLocation)
                }
            }
        }
    }

    override fun removeReceiverUpdates(receiverClass: Class<out BroadcastReceiver>) {
        if (LOG.enabled) {
            Log.d(TAG, "removeUpdates: $receiverClass")
        }
        try {
            // Any exception from the removal is ignored, and the call returns nothing either way.
            locationManager.removeUpdates(createPendingIntent(receiverClass))
        } catch (e: Exception) {
        }

    }

    override fun removeListenerUpdates(listener: PlaceListener) {
        if (LOG.enabled) {
            Log.d(TAG, "removeUpdates: $listener")
        }
        val callback = listeners[listener]
        if (callback != null) {
            try {
                locationManager.removeUpdates(callback)
            } catch (e: Exception) {
            }

            // The entry is dropped even if removeUpdates threw.
            listeners.remove(listener)
        }
    }

    override fun requestReceiverUpdates(receiverClass: Class<out BroadcastReceiver>) {
        if (LOG.enabled) {
            Log.d(TAG, "requestUpdates: $receiverClass")
        }
        // The fine permission is required whatever provider is chosen below; without it the call
        // does nothing.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The passive provider is preferred; it delivers fixes that other requests produce.
            // Network is the fallback when passive is unavailable. The 900000 ms background
            // interval applies.
            val provider = if (!LocationUtils.isProviderAvailable(context, LocationManager.PASSIVE_PROVIDER)) LocationManager.NETWORK_PROVIDER else LocationManager.PASSIVE_PROVIDER
            locationManager.requestLocationUpdates(
                    provider,
                    getUpdateInterval(false),
                    Defaults.freshDistance.toFloat(),
                    createPendingIntent(receiverClass))
        }
    }

    override fun requestListenerUpdates(listener: PlaceListener, inForeground: Boolean) {
        if (LOG.enabled) {
            Log.d(TAG, "requestUpdates: $listener, inForeground = $inForeground")
        }

        // In the foreground the configured providers are tried. In the background only the passive
        // provider is tried, under the fine permission.
        val providers = if (inForeground) this.providers else mapOf(LocationManager.PASSIVE_PROVIDER to android.Manifest.permission.ACCESS_FINE_LOCATION)
        val interval = getUpdateInterval(inForeground)
        val callback = PlatformLocationListener(listener)
        // Stored before any provider is tried, so removal works even if no provider registers.
        // A later request for the same listener replaces its earlier registration.
        listeners.put(listener, callback)?.let { locationManager.removeUpdates(it) }

        // The first provider that is available, permitted and registers without an exception wins,
        // and the loop returns. For example, in the foreground with network and GPS both usable,
        // only network is registered. If no provider registers, the listener stays in listeners
        // but gets no fixes.
        for ((key, value) in providers) {
            if (LocationUtils.isProviderAvailable(context, key) &&
                    ContextCompat.checkSelfPermission(context, value) ==
                    PackageManager.PERMISSION_GRANTED) {
                try {
                    // Fixes come on this thread's Looper; a thread without one uses the main Looper.
                    locationManager.requestLocationUpdates(key, interval, Defaults.freshDistance.toFloat(), callback,
                            Looper.myLooper() ?: Looper.getMainLooper())

                    /** Deliver the last known location right away if none is known yet. */
                    if (getLastLocation() == null) {
                        // Runs only while no shared fix exists. The provider's last known fix is
                        // handed to the callback, which stores and forwards it if it differs. The
                        // fix is then stored again, even when it is null.
                        val location: Location?
                        location = locationManager.getLastKnownLocation(key)

                        if (location != null) {
                            callback.onLocationChanged(location)
                        }
                        setLastLocation(location)
                    }
                    return

                } catch (e: Exception) {
                    /** Fall through to try the next provider. */
                    Log.w(TAG, "Unable to requestLocationUpdates from $key", e)
                }

            }
        }
    }

    /**
     * Filters against the shared last location, so a fix equal to the stored one reaches no
     * listener. Status and provider changes are ignored.
     */
    class PlatformLocationListener(private val listener: PlaceListener) : LocationListener {

        override fun onLocationChanged(newLocation: Location) {
            if (!LocationUtils.isSameLocation(getLastLocation(), newLocation)) {
                /** Retain the Location for use by others. */
                setLastLocation(newLocation)

                listener.onPlaceSelected(NamedPlace(null, newLocation))
            }
        }

        override fun onStatusChanged(ignored1: String?, ignored2: Int, ignored3: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}
    }

    companion object {
        private const val TAG = "PlatformLocDelegate"

        private val LOG = BaseApplication.loggingConfig
    }

}
