package dev.raltelio.chrono

import android.content.Context
import name.raltelio.common.spacetime.R
import name.raltelio.common.ui.UiSettings
import org.joda.time.DateTimeZone
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Make an offset label like UTC-5:00, in the default locale or in English
 * @param context
 * @param utcOffsetHours
 * @return
 */
fun formatUtcOffset(context: Context?, utcOffsetHours: Float): String {
    // The minutes use abs because the remainder keeps the sign of the hours. For example, -5.5
    // gives "-", 5 and 30, so "UTC-5:30", and 5.75 gives "UTC+5:45".
    return String.format(
        if (UiSettings.useLocalizedFormatter) Locale.getDefault() else Locale.ENGLISH,
        "%s%s%d:%02d",
        *arrayOf(context?.getString(R.string.utc) ?: "UTC", if (utcOffsetHours < 0.0f) "-" else "+", abs(utcOffsetHours.toInt()), abs(utcOffsetHours * 60.0f % 60.0f).toInt())
    )
}

/**
 * Make an offset label like UTC-5:00, in the default locale or in English
 * @param context
 * @param utcOffsetMillis
 * @return The UTC offset label
 */
fun formatUtcOffsetMillis(context: Context?, utcOffsetMillis: Int): String {
    // There are 3600000 ms per hour, so -18000000 becomes -5.0.
    return formatUtcOffset(context, utcOffsetMillis.toFloat() / 3600000L)
}

/**
 * Get the system default time zone as a [DateTimeZone],
 * falling back to Joda's default if its id is not recognized.
 * @return
 */
fun getDefaultTimeZone(): DateTimeZone {
    val defaultZone = TimeZone.getDefault()
    var defaultID = defaultZone.id

    // strip a leading "UTC" from longer ids
    if (defaultID.length > 3) {
        if (defaultID.startsWith("UTC")) defaultID = defaultID.substring(3)
    }
    return try {
        DateTimeZone.forID(defaultID)
    } catch (e: IllegalArgumentException) {
        // forID throws for ids Joda does not recognise.
        DateTimeZone.getDefault()
    }
}

/**
 * Make a label such as "UTC-5:00 \u2022 name", or just the offset label.
 * @param context
 * @param zoneIdentifier the zone name, or null
 * @param millis the UTC offset in milliseconds
 * @return the offset label if zoneIdentifier is null, zoneIdentifier alone if it starts with the UTC label,
 * otherwise the offset label followed by zoneIdentifier
 */
fun formatZoneLabel(context: Context?, zoneIdentifier: String?, millis: Int): String {
    if (zoneIdentifier == null) return formatUtcOffsetMillis(context, millis)
    val gmtOffset = formatUtcOffsetMillis(context, millis)
    val gmt: String = context?.getString(R.string.utc) ?: "UTC"
    // A name that already starts with the UTC label is returned alone so that the offset is not
    // shown twice.
    return if (zoneIdentifier.startsWith(gmt)) {
        zoneIdentifier
    } else String.format("%s \u2022 %s", *arrayOf(gmtOffset, zoneIdentifier))
}
