package com.garvatec.android

import android.content.Context
import android.text.format.DateFormat
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/** Formats clock times in the device's 12- or 24-hour style, in the time's own zone. */
class ClockTimeFormatter(context: Context) {
    private val formatter: DateTimeFormatter =
        DateTimeFormat.forPattern(if (DateFormat.is24HourFormat(context)) "H:mm" else "h:mm a")

    fun format(time: DateTime): String = formatter.print(time)
}
