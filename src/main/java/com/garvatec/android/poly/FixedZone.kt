package com.garvatec.android.poly

import android.content.Context
import name.raltelio.common.geo.NamedPlace
import org.joda.time.DateTimeZone

/**
 * A saved place at a fixed location with its own time zone, as the user entered or picked it.
 */
class FixedZone(context: Context?, placeId: Int?, timeZoneId: String?, place: NamedPlace) : GeoZone(placeId, place) {
    override val timeZone: DateTimeZone? =
        timeZoneId?.let { try { DateTimeZone.forID(it) } catch (e: IllegalArgumentException) { null } }

    override val namedPlace: NamedPlace
        get() = place
}
