/*
 * Wraps the Fused Location Provider client from the application context and turns its fixes into
 * PlaceListener callbacks or broadcasts. Construction asks for the last known location; when one
 * arrives it is stored through LocationDelegate.setLastLocation and passed to the listeners
 * registered by then. Listener requests wrap each PlaceListener in a FusedLocationCallback kept in
 * callbacks, because the client can only remove updates when given that same callback object.
 * Receiver requests use createPendingIntent, which yields an equal PendingIntent for the same
 * receiver class, so removal cancels the earlier request. A SecurityException propagates in
 * debuggable builds and is only logged otherwise.
 */
package name.raltelio.common.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.location.Location
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import name.raltelio.common.BaseApplication
import name.raltelio.common.Defaults
import name.raltelio.common.geo.LocationUtils.PlaceListener
import java.util.HashMap

/**
 * Engine for Google's Fused Location service (requires Google Play Services).
 *
 * @see LocationDelegate.get
 * @see PlatformLocationDelegate
 */
class FusedLocationDelegate(context: Context) : LocationDelegate(context) {
    private var client: FusedLocationProviderClient? =
            LocationServices.getFusedLocationProviderClient(this.context)
    /**
     * One callback per listener; removeListenerUpdates needs this entry to unregister it.
     */
    private val callbacks: MutableMap<PlaceListener, FusedLocationCallback>

    init {
        callbacks = HashMap()
        var lastLocation: Task<Location>? = null
        try {
            // The success listener runs when the task completes, so any listener registered before
            // then also receives the fix.
            lastLocation = client?.lastLocation?.addOnSuccessListener { location ->
                if (LOG.enabled) {
                    Log.d(TAG, "Location acquired: $location")
                }
                // A null result means no fix is known yet, and nothing is stored or sent.
                if (location != null) {
                    LocationDelegate.setLastLocation(location)
                    /** Let any existing listeners know about the revised location. */
                    for (listener in callbacks.keys) {
                        listener.onPlaceSelected(NamedPlace(null, location))
                    }
                }
            }
        } catch (e: SecurityException) {
            if (BaseApplication.debuggable) {
                throw e
            }
            Log.e(TAG, "Unable to init", e)
        }

        // The failure logger is attached only when logging is on, and only if the call above did
        // not throw.
        if (LOG.enabled && lastLocation != null) {
            lastLocation.addOnFailureListener(FailureLogger)
        }
    }

    override fun removeReceiverUpdates(receiverClass: Class<out BroadcastReceiver>) {
        if (LOG.enabled) {
            Log.d(TAG, "removeUpdates: $receiverClass")
        }
        client?.removeLocationUpdates(createPendingIntent(receiverClass))
    }

    override fun removeListenerUpdates(listener: PlaceListener) {
        if (LOG.enabled) {
            Log.d(TAG, "removeUpdates: $listener")
        }
        // remove returns null for a listener that was never registered, so the call then does
        // nothing.
        val callback = callbacks.remove(listener)
        callback?.let {
            client?.removeLocationUpdates(it)
        }
    }

    override fun requestReceiverUpdates(receiverClass: Class<out BroadcastReceiver>) {
        if (LOG.enabled) {
            Log.d(TAG, "requestUpdates: $receiverClass")
        }

        try {
            // Receiver updates always use the background settings, which give a 900000 ms
            // interval.
            client?.requestLocationUpdates(createRequest(false), createPendingIntent(receiverClass))
        } catch (e: SecurityException) {
            if (BaseApplication.debuggable) {
                throw e
            }
            Log.e(TAG, "Unable to requestUpdates", e)
        }
    }

    override fun requestListenerUpdates(listener: PlaceListener, inForeground: Boolean) {
        if (LOG.enabled) {
            Log.d(TAG, "requestUpdates: $listener, inForeground = $inForeground")
        }

        // Each request gets a new callback, so the callback from an earlier request can be
        // unregistered on its own.
        val callback = FusedLocationCallback(listener)
        // A later request for the same listener replaces its map entry and earlier registration.
        callbacks.put(listener, callback)?.let { client?.removeLocationUpdates(it) }

        // Callbacks are delivered on this thread's Looper; a thread without one uses the main Looper.
        if (Looper.myLooper() == null) {
            if (LOG.enabled) {
                Log.d(TAG, "using main Looper")
            }
        }

        try {
            client?.requestLocationUpdates(createRequest(inForeground), callback,
                    Looper.myLooper() ?: Looper.getMainLooper())
        } catch (e: SecurityException) {
            if (BaseApplication.debuggable) {
                throw e
            }
            Log.e(TAG, "Unable to requestUpdates", e)
        }
    }

    /**
     * Uses balanced power accuracy. The interval is 60000 ms in the foreground and 900000 ms
     * otherwise. The 60000 ms fastest interval caps how often fixes produced by other requests are
     * delivered. Fixes closer than Defaults.freshDistance metres to the previous one are not
     * reported.
     */
    private fun createRequest(inForeground: Boolean): LocationRequest {
        val request = LocationRequest.create()
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
        request.setInterval(getUpdateInterval(inForeground))
        request.setFastestInterval(60000L)
        request.setSmallestDisplacement(Defaults.freshDistance.toFloat())
        return request
    }

    /** Forwards location results to the wrapped PlaceListener. */
    class FusedLocationCallback(private val listener: PlaceListener) : LocationCallback() {

        /**
         * Takes the newest fix of the batch and compares it with the shared last location, not
         * with what this listener last received. A fix already stored by the constructor or by
         * another callback is therefore not passed on here.
         */
        override fun onLocationResult(result: LocationResult) {
            var location: Location? = null
            if (result != null) {
                location = result.lastLocation
            }
            if (location != null && !LocationUtils.isSameLocation(LocationDelegate.getLastLocation(), location)) {
                /** Retain the Location for use by others. */
                LocationDelegate.setLastLocation(location)
                listener.onPlaceSelected(NamedPlace(null, location))
            }
        }
    }

    companion object {
        private const val TAG = "FusedLocationDelegate"

        private val LOG = BaseApplication.loggingConfig

        /**
         * Logs only the exception message, as a warning.
         */
        private object FailureLogger : OnFailureListener {
            override fun onFailure(e: Exception) {
                Log.w(TAG, "getLastLocation onFailure: " + e.message)
            }
        }
    }
}
