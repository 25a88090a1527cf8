package com.garvatec.android.poly

import android.app.AlarmManager
import android.content.Context
import com.garvatec.android.res.StringIds
import name.raltelio.common.ui.UiSettings
import java.util.Locale
import kotlin.math.abs

/**
 * Minutes come from the absolute value of the fraction: 5.75 gives "UTC+5:45", -3.5 gives
 * "UTC-3:30" and -0.5 gives "UTC-0:30". English formatting is used unless the app is localised.
 */
fun formatUtcOffset(context: Context?, hours: Float): String {
    return String.format(if (UiSettings.useLocalizedFormatter) Locale.getDefault() else Locale.ENGLISH,
        "%s%s%d:%02d",
        context?.getString(StringIds.utc) ?: "UTC",
        if (hours < 0f) "-" else "+",
        abs(hours.toInt()),
        ((abs((hours * 60f) % 60f)).toInt()))
}

/**
 * 19,800,000 ms is 5.5 hours, which gives "UTC+5:30".
 */
fun formatOffsetMillis(context: Context?, millis: Int): String {
     return formatUtcOffset(context, millis.toFloat() / AlarmManager.INTERVAL_HOUR)
}

fun formatZoneLabel(context: Context?, timeZoneName: String?, offsetMillis: Int): String {
    return if (timeZoneName == null) {
        // no time zone name; show the offset only
        formatOffsetMillis(context, offsetMillis)
    } else {
        val utcString = context?.getString(StringIds.utc) ?: "UTC"
        // Names that already include the UTC text are shown alone so the offset is not repeated.
        if (timeZoneName.contains(utcString)) {
            // the time zone name already contains the offset
            timeZoneName
        } else {
            // show both the offset and the traditional time zone name
            String.format("%s \u2022 %s", formatOffsetMillis(context, offsetMillis), timeZoneName)
        }
    }
}
