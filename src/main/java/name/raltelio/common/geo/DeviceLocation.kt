package name.raltelio.common.geo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The device's own place: the last location fix, kept in the location preferences, with the
 * listeners that follow it. Fixes come from the [LocationDelegate] while a listener is registered.
 */
class DeviceLocation private constructor(context: Context) : NamedPlace(null, null), LocationUtils.PlaceListener {
    private val appContext = context.applicationContext
    private val listeners = CopyOnWriteArraySet<LocationUtils.PlaceListener>()

    init {
        val prefs = getPreferences(appContext)
        name = prefs.getString("placename", null)
        val latitude = prefs.getString("latitude", null)?.toDoubleOrNull()
        val longitude = prefs.getString("longitude", null)?.toDoubleOrNull()
        if (latitude != null && longitude != null) {
            location = LocationUtils.createLocationWithoutAltitude(latitude, longitude, prefs.getString("provider", "prefs"))
        }
    }

    override fun onPlaceSelected(place: NamedPlace) {
        addPlace(place)
    }

    /**
     * Takes a new fix: a different location replaces the stored one (and its name), is saved and
     * goes to the listeners.
     */
    fun addPlace(place: NamedPlace) {
        val newLocation = place.location ?: return
        if (LocationUtils.isSameLocation(newLocation, location)) return
        location = newLocation
        name = place.name
        geocoded = false
        getPreferences(appContext).edit()
            .putString("latitude", newLocation.latitude.toString())
            .putString("longitude", newLocation.longitude.toString())
            .putString("provider", newLocation.provider)
            .putString("placename", name)
            .apply()
        for (listener in listeners) listener.onPlaceSelected(this)
    }

    /** Stops the location updates and forgets the listeners. */
    fun stop() {
        listeners.clear()
        LocationDelegate.get(appContext).removeListenerUpdates(this)
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: DeviceLocation? = null

        @JvmStatic
        fun getInstance(context: Context): DeviceLocation =
            instance ?: synchronized(this) { instance ?: DeviceLocation(context).also { instance = it } }

        @JvmStatic
        fun getPlace(context: Context): NamedPlace = getInstance(context)

        /** The location settings and the last fix. */
        @JvmStatic
        fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(context.packageName + "_location", Context.MODE_PRIVATE)

        /**
         * Adds a listener for new fixes; [flags] bit 1 asks for foreground (frequent) updates.
         * Without the location permission the stored place is all there is.
         */
        @JvmStatic
        fun register(context: Context, listener: LocationUtils.PlaceListener, flags: Int) {
            val deviceLocation = getInstance(context)
            deviceLocation.listeners.add(listener)
            if (hasPermission(context, false)) {
                LocationDelegate.get(context).requestListenerUpdates(deviceLocation, flags and 1 != 0)
            }
        }

        @JvmStatic
        fun unregister(context: Context, listener: LocationUtils.PlaceListener, flags: Int) {
            val deviceLocation = getInstance(context)
            deviceLocation.listeners.remove(listener)
            if (deviceLocation.listeners.isEmpty()) LocationDelegate.get(context).removeListenerUpdates(deviceLocation)
        }

        /** Whether the app may read the location, [fine] for the precise one. */
        @JvmStatic
        fun hasPermission(context: Context, fine: Boolean): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                (!fine && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

        /** Whether a device location is known and may be used. */
        @JvmStatic
        fun isAvailable(context: Context, fine: Boolean): Boolean =
            hasPermission(context, fine) && getInstance(context).hasLocation()
    }
}
