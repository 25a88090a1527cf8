package name.raltelio.common.geo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import com.google.android.gms.location.LocationResult

/**
 * Manager class for Location services. Returns either the PlatformLocationDelegate or the
 * FusedLocationDelegate.
 *
 * Updates can go to:
 * - Intent broadcast receivers, via LocationReceiverProxy
 * - objects that implement PlaceListener
 *
 * @see DeviceLocation
 * @see LocationUtils
 * @see PlatformLocationDelegate
 * @see FusedLocationDelegate
 */
abstract class LocationDelegate(context: Context) {
    /**
     * The application context is held, so a delegate never keeps an Activity or other short-lived
     * context alive.
     */
    private val appContext: Context = context.applicationContext

    protected val context: Context
        get() = appContext

    /**
     * Cancel location updates for the given receiver.
     *
     * @param receiverClass receiver to receive the location update
     */
    abstract fun removeReceiverUpdates(receiverClass: Class<out BroadcastReceiver>)

    /**
     * Cancel location updates for the given listener.
     *
     * @param listener object to receive the location update
     */
    abstract fun removeListenerUpdates(listener: LocationUtils.PlaceListener)

    /**
     * Request location updates, dispatched to the given receiver via LocationReceiverProxy.
     *
     * @param receiverClass receiver to receive the location update
     * @see LocationReceiverProxy
     * @see ACTION_GEO_LOCATION_CHANGE
     */
    abstract fun requestReceiverUpdates(receiverClass: Class<out BroadcastReceiver>)

    /**
     * Listen for location updates on behalf of the given PlaceListener.
     *
     * @param listener object to receive the location update
     * @param inForeground indicate if the UI is waiting for this response
     */
    abstract fun requestListenerUpdates(listener: LocationUtils.PlaceListener, inForeground: Boolean)

    /**
     * Create a PendingIntent that broadcasts location updates through LocationReceiverProxy to the
     * given receiver.
     *
     * @param receiverClass Class of a registered receiver
     * @return A PendingIntent (from the app context) to broadcast.
     */
    protected fun createPendingIntent(receiverClass: Class<out BroadcastReceiver>): PendingIntent {
        val origin = Intent(ACTION_GEO_LOCATION_CHANGE)
                .setClass(appContext, LocationReceiverProxy::class.java)
        // The target receiver travels in the data URI; LocationReceiverProxy reads it back from
        // host + path.
        origin.data = Uri.parse("component://" + ComponentName(appContext, receiverClass).flattenToString())
        // Data takes part in intent matching, so each receiver class gets its own PendingIntent.
        // Requesting the same class again returns the same one, which is what lets removal cancel
        // it.
        // Mutable: the location service adds the fix to it (API 31 needs a mutability flag).
        return PendingIntent.getBroadcast(appContext, 0, origin,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    /**
     * Interval between requested updates.
     *
     * @param inForeground indicate if the UI is waiting for this response
     * @return interval in ms
     */
    protected fun getUpdateInterval(inForeground: Boolean): Long {
        // 1 minute when the UI is waiting, 15 minutes otherwise.
        return if (inForeground) 60000L else 900000L
    }

    companion object {
        /** The LocationReceiverProxy's intent action, published when a new location is retrieved. */
        const val ACTION_GEO_LOCATION_CHANGE = "name.raltelio.common.geo.action.GEO_LOCATION_CHANGE"

        /** last known location, used to check whether a new location differs */
        private var lastLocation: Location? = null

        /**
         * @return the last Location received
         */
        fun getLastLocation(): Location? {
            return lastLocation
        }

        fun setLastLocation(newLocation: Location?) {
            lastLocation = newLocation
        }

        /**
         * Extract an android.location.Location, if available, from the given Intent. Supports both the
         * Fused Location LocationResult and the platform LocationManager.KEY_LOCATION_CHANGED.
         *
         * @param intent to process
         * @return a Location instance or null if none can be found
         */
        fun getLocationFromIntent(intent: Intent): Location? {
            // A Fused LocationResult takes precedence. Otherwise the platform extra is used, which
            // is null when absent.
            val result = LocationResult.extractResult(intent)
            if (result != null) {
                val location = result.lastLocation
                if (location != null) {
                    return location
                }
            }
            return intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED)
        }

        /**
         * Returns an instance of the appropriate location delegate implementation based on
         * provider availability and user preference.
         *
         * @param context for available services
         * @return the FusedLocationDelegate if available and not disabled; otherwise the
         * PlatformLocationDelegate
         * @see LocationUtils.isProviderAvailable
         * @see DeviceLocation.getPreferences
         */
        @JvmStatic
        fun get(context: Context): LocationDelegate {
            var delegate: LocationDelegate? = null
            /** Try Fused Location first, unless disabled in preferences */
            if (LocationUtils.isProviderAvailable(context, "fused") && !DeviceLocation.getPreferences(context).getBoolean("location_gps_only", false)) {
                delegate = FusedLocationDelegate(context)
            }

            if (delegate == null) {
                delegate = PlatformLocationDelegate(context)
            }

            return delegate
        }
    }
}
