package name.raltelio.common.geo

import android.content.Context
import android.location.Location
import java.util.concurrent.CopyOnWriteArraySet

/**
 * A place: a location, a name for it when one is known, and an optional short label.
 * Listeners hear when the place's name or source changes.
 */
open class NamedPlace(name: String?, location: Location?) {
    constructor(other: NamedPlace) : this(other.name, other.location?.let { Location(it) }) {
        label = other.label
        geocoded = other.geocoded
    }

    var name: String? = name
    var location: Location? = location?.takeUnless { it.latitude.isNaN() || it.longitude.isNaN() }
    var label: String? = null

    /** True once a reverse geocode was tried for the current location. */
    protected var geocoded = false
    private val listeners = CopyOnWriteArraySet<LocationUtils.ProviderListener>()

    val latitude: Double
        get() = location?.latitude ?: Double.NaN

    val longitude: Double
        get() = location?.longitude ?: Double.NaN

    /** A place with coordinates (named or not). */
    val isCoordinateOnly: Boolean
        get() = hasLocation()

    fun hasLocation(): Boolean = location?.let { !it.latitude.isNaN() && !it.longitude.isNaN() } ?: false

    fun isGeocoded(): Boolean = geocoded || !name.isNullOrEmpty()

    /**
     * The name, or with [brief] only its first part (the locality); null when no name is known.
     */
    open fun getDisplayName(context: Context?, brief: Boolean): String? {
        val name = name
        if (name.isNullOrEmpty()) return null
        return if (brief) name.substringBefore(',').trim() else name
    }

    /**
     * Looks up a name for the location (reverse geocoding, blocking) and tells the listeners.
     */
    open fun refresh(context: Context, inForeground: Boolean) {
        val location = location
        if (!hasLocation() || location == null) return
        ReverseGeocoder.reverseGeocode(context, location.latitude, location.longitude)?.let {
            name = LocationUtils.formatAddress(it, false)
        }
        geocoded = true
        for (listener in listeners) listener.onProviderChanged(location.provider ?: "")
    }

    /** Whether [other] lies within [distance] metres of this place. */
    fun matches(other: Location, distance: Int): Boolean =
        location?.let { it.distanceTo(other) <= distance } ?: false

    fun addListener(listener: LocationUtils.ProviderListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: LocationUtils.ProviderListener) {
        listeners.remove(listener)
    }

    override fun toString(): String = "$name ($latitude, $longitude)"
}
