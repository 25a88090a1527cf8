package dev.raltelio.chrono

import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.location.Location
import android.text.TextUtils
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.geo.NamedPlace
import org.joda.time.DateTimeZone
import org.joda.time.convert.ConverterManager

/**
 * Models a [NamedPlace] together with:
 * perhaps a short label;
 * the time zone at the place; and
 * some associated UI-related metadata such as a list display order.
 */
abstract class SavedPlace constructor( /** The primary key in the datastore (the "_id" column) */
    var placeId: Int?, place: NamedPlace
) : Comparable<SavedPlace> {

    /**
     * This is assigned from the constructor argument in the init block at the end of the class.
     */
    protected val place: NamedPlace

    /** The time zone at the place, if known */
    abstract val timeZone: DateTimeZone?

    /** A short label, or null if none was set */
    var label: String? = null

    /** When to order this in a list (ascending order) */
    var displayOrder = System.currentTimeMillis()

    abstract fun isValidFor(context: Context?): Boolean

    /**
     * Make a string label that will be reasonably meaningful to the user:
     * the set label, else the place's name, else the coordinates (for coordinate-only places),
     * else a zone description.
     * Can be null in coordinate-only case if context is unknown.
     */
    open fun getShortName(context: Context?, typicalTime: Long = System.currentTimeMillis()): String? {
        // This local shadows the property, so the fallbacks below never change the stored label.
        var label = label
        if (label == null) label = place.getDisplayName(context, true)
        if (label == null) {
            label = if (place.isCoordinateOnly) {
                describeCoordinates(context?.resources)
            } else {
                // Without a context, the zone is described directly, because getOffsetNow needs a
                // context for formatZone.
                context?.let { getOffsetNow(it) } ?: timeZone?.getShortName(typicalTime)
            }
        }
        return label
    }

    /**
     * Formats the zone at [typicalTime] with style 0 of [formatZone].
     */
    open fun getOffsetAt(context: Context, typicalTime: Long): String {
        return formatZone(context, timeZone?.id, typicalTime, 0)
    }

    open fun getOffsetNow(context: Context): String {
        return getOffsetAt(context, System.currentTimeMillis())
    }

    /**
     * Makes a description of the zone such as "UTC-05:00 \u2022 name".
     * @param context
     * @param typicalTime
     * @return see [formatZoneLabel]
     */
    open fun getZoneDescr(context: Context, typicalTime: Long = System.currentTimeMillis()): String {
        // A missing zone passes 0 millis, which is formatted as a zero offset, for example
        // "UTC+0:00" in English.
        return formatZoneLabel(context, getNameAt(context, typicalTime), timeZone?.getOffset(typicalTime) ?: 0)
    }

    /**
     * @return the zone name now, see [getNameAt]
     */
    open fun getNameNow(context: Context): String {
        return getNameAt(context, System.currentTimeMillis())
    }

    /**
     * Formats the zone at [typicalTime] with style 1 of [formatZone].
     */
    open fun getNameAt(context: Context, typicalTime: Long): String {
        return formatZone(context, timeZone?.id, typicalTime, 1)
    }

    /** Describes the zone [zid] at [time]; [which] selects one of two naming styles (0 or other). */
    protected open fun formatZone(context: Context, zid: String?, time: Long, which: Int): String {
        // An unknown zone has no name (Joda would give its default zone for a null id); an
        // unrecognised id throws IllegalArgumentException.
        val zone = DateTimeZone.forID(zid ?: return "")
        return if (which == 0) zone.getShortName(time) else zone.getName(time)
    }

    abstract val namedPlace: NamedPlace

    /*
     * Data access and presentation
     */
    open fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("_id", placeId)
        values.put("tz_id", timeZone?.id)
        values.put("placename", place.name)
        val location = place.location
        values.put("latitude", location?.latitude)
        values.put("longitude", location?.longitude)
        values.put("display_order", displayOrder)
        // Empty and null labels are both stored as null.
        if (TextUtils.isEmpty(label)) {
            values.put("label", null as String?)
        } else {
            values.put("label", label)
        }
        return values
    }

    /**
     * Id 0 marks the current-location entry, and a null id is never treated as current.
     */
    val isCurrentLocation: Boolean
        /**
         * Current as in current lat/lon
         */
        get() = placeId == 0

    val isCoordinateOnly: Boolean
        get() = place.isCoordinateOnly

    val location: Location?
        get() = place.location

    /**
     * Get the label if one is set, otherwise any meaningful place label (or a full coordinate pair if needed),
     * otherwise the zone name at [typicalTime].
     * @return Place and/or label if known, formatted coordinates otherwise
     */
    open fun getLabelOrDescription(context: Context?, typicalTime: Long): String? {
        var label = label
        if (label == null) label = place.getDisplayName(context, true)
        if (label == null) {
            label = if (place.isCoordinateOnly) {
                describeCoordinates(context?.resources)
            } else {
                // Unlike getShortName, the zone fallback here uses style 1 of formatZone rather
                // than style 0.
                context?.let { getNameAt(it, typicalTime) } ?: timeZone?.getName(typicalTime)
            }
        }
        return label
    }

    open fun describeCoordinates(resources: Resources?): String {
        return LocationUtils.formatLocation(resources, place.location)
    }

    override fun compareTo(other: SavedPlace): Int {
        // Longs are compared instead of subtracted, so a large difference cannot overflow the Int
        // result. Equal orders compare as 0.
        return if (displayOrder < other.displayOrder) -1 else if (displayOrder == other.displayOrder) 0 else 1
    }

    override fun toString(): String {
        return "$timeZone | $place"
    }

    companion object {
        init {
            // This runs once, when the class is first initialized, before any instance is built.
            ConverterManager.getInstance().addInstantConverter(ChronologyProvider.INSTANCE)
        }
    }

    init {
        this.place = place
    }
}
