package com.garvatec.android

import android.content.Context
import android.text.format.DateFormat
import com.garvatec.android.poly.formatOffsetMillis
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/** Formats clock times in the device's 12- or 24-hour style, in the time's own zone. */
class ClockTimeFormatter(context: Context) {
    private val is24Hour = DateFormat.is24HourFormat(context)
    private val formatter: DateTimeFormatter = DateTimeFormat.forPattern(if (is24Hour) "H:mm" else "h:mm a")
    private val formatterWithoutMarker: DateTimeFormatter = DateTimeFormat.forPattern(if (is24Hour) "H:mm" else "h:mm")

    fun format(time: DateTime): String = formatter.print(time)

    /** The time without the AM/PM marker, for a caller that shows the marker apart. */
    fun formatWithoutMarker(time: DateTime): String = formatterWithoutMarker.print(time)

    /** The date, in the medium style of the locale. */
    fun formatDate(time: DateTime): String = DateTimeFormat.mediumDate().print(time)

    companion object {
        /** The zone's offset from UTC at that time, e.g. "UTC+5:30". */
        @JvmStatic
        fun formatZoneOffset(time: DateTime): String = formatOffsetMillis(null, time.zone.getOffset(time))
    }
}
