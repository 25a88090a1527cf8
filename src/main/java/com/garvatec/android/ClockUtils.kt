package com.garvatec.android

import android.content.Context
import android.content.Intent
import android.location.Location
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.TimeChangeBus
import com.garvatec.android.poly.UserDatabase
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationUtils
import org.joda.time.DateTime

/**
 * State shared by the clock screens: which saved place is selected.
 */
object ClockUtils {
    private var selectedId: Int? = null

    /** The id of the selected saved place, or null when none is selected. */
    @JvmStatic
    fun getSelectedId(): Int? = selectedId

    /** Selects a saved place (null for none) and tells the screens ("selection_changed"). */
    @JvmStatic
    fun setSelectedId(context: Context, id: Int?) {
        selectedId = id
        TimeChangeBus.broadcast(context, Intent("selection_changed").putExtra("selected_id", id ?: -1))
    }

    /** The time the screens show instead of now, or null for now. */
    private var overrideTime: Long? = null

    /** The saved place that is selected, or null when none is. */
    @JvmStatic
    fun getSelectedRecord(context: Context?): SavedPlace? = context?.let { c ->
        selectedId?.let { UserDatabase.getInstance(c).loadZone(c, it) }
    }

    @JvmStatic
    fun setOverrideTime(millis: Long) {
        overrideTime = millis
    }

    @JvmStatic
    fun clearOverrideTime() {
        overrideTime = null
    }

    /** Whether the screens show the current time (no override). */
    @JvmStatic
    val isTimeCurrent: Boolean
        get() = overrideTime == null

    /** The time shown: the override, or now. */
    @JvmStatic
    fun getOverrideTimeMillis(): Long = overrideTime ?: System.currentTimeMillis()

    /** The time shown, in the selected place's zone, or the local zone when none is selected. */
    @JvmStatic
    fun getCurrentDateTime(context: Context): DateTime =
        DateTime(getOverrideTimeMillis(), getSelectedRecord(context)?.timeZone ?: LocalZone.getTimeZone(context))

    /**
     * The first place whose location is known: the selected place, the device's location, then
     * the saved places in order; 0°, 0° when none is.
     */
    @JvmStatic
    fun findFirstKnownLocation(context: Context): Location {
        getSelectedRecord(context)?.location?.let { return it }
        val device = DeviceLocation.getInstance(context)
        if (device.hasLocation()) return device.location!!
        UserDatabase.getInstance(context).queryAllZones().use { cursor ->
            while (cursor.moveToNext()) {
                UserDatabase.createZone(context, cursor).location?.let { return it }
            }
        }
        return LocationUtils.createLocationWithoutAltitude(0.0, 0.0, null)
    }

    /** Width of the largest map image: 1024 px with a heap of 42 MB or less, 2048 px otherwise. */
    @JvmStatic
    fun getMaxImageSize(context: Context): Int =
        if (Runtime.getRuntime().maxMemory() <= 42L * 1024 * 1024) 1024 else 2048

    /** Whether the heap allows the larger globe textures and shading: 128 MB or more. */
    @JvmStatic
    fun isLargeMemoryDevice(context: Context): Boolean = Runtime.getRuntime().maxMemory() >= 128L * 1024 * 1024

    /** The clock face settings that the watch shares. */
    open class ClockPrefFilter : PrefSyncService.PrefFilter {
        override fun accept(key: String): Boolean = key in clockKeys
    }

    /** The clock and globe face settings that the watch shares. */
    class CombinedPrefFilter : ClockPrefFilter() {
        override fun accept(key: String): Boolean = super.accept(key) || key in globeKeys
    }

    private val clockKeys = setOf("clock_style", "clock_background", "minute_hand", "moon_path", "numbers", "solar_noon", "sun_rise_set", "clocktype", "clock_orientation")
    private val globeKeys = setOf("globe_shadow", "globe_day", "globe_citylights", "widget_day_gradient")
}
