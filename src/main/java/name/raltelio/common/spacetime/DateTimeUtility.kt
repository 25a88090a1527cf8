/*
 * Turns millisecond timestamps and durations into display text using Joda-Time and Android string,
 * plural and boolean resources. formatElapsed builds phrases from days, hours and minutes through
 * appendQuantity, and formatMinutesSeconds does the same for minutes and seconds. formatDate picks
 * a relative or an absolute form from the whole-day distance to now. displayMode and alwaysShowDay
 * are shared state that only applySettings writes; until it runs, formatDate uses the day-of-week
 * format and never shows today.
 */
package name.raltelio.common.spacetime

import android.content.Context
import android.content.res.Resources
import name.raltelio.common.PrefsWrapper
import name.raltelio.common.Utils
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import java.util.Locale
import kotlin.math.roundToLong

object DateTimeUtility {

  /**
   * formatDate compares this with "date", "both", "ynt" and "dow"; null or any other value selects
   * the day-of-week format.
   */
  private var displayMode: String? = null
  /**
   * applySettings forces this to false in "ynt" mode.
   */
  private var alwaysShowDay = false

  @JvmStatic
  fun daysBetween(from: DateTime, to: DateTime): Int {
    val startDate = from.toLocalDate()
    val endDate = to.toLocalDate()
    return Days.daysBetween(startDate, endDate).days
  }

  /**
   * Formats the absolute value of the given duration as a phrase like "2 hours, 5 minutes".
   *
   * @param millis Elapsed milliseconds
   * @param abbreviate Abbreviation type for the time units.
   * @param parenthesize True to format the days in an alternate style
   * @return The formatted duration.
   */
  @JvmStatic
  fun formatElapsed(
    millis: Long,
    resources: Resources,
    abbreviate: AbbreviationType,
    parenthesize: Boolean
  ): String {
    val sb = StringBuilder()
    val interval = Math.abs(millis)
    // Rounds to the nearest minute, so 30,000 ms becomes 1 minute while 20,000 ms becomes 0 and is
    // shown as "<1 minute" below. Hours and days are derived from this rounded value.
    val minutes = (interval / 60000.0).roundToLong()
    var hours = minutes / 60
    var days = hours / 24
    // days and hours are only abbreviated when everything is
    val largeUnitsAbbrev = if (abbreviate == AbbreviationType.ABBREV_ALL) AbbreviationType.ABBREV_ALL else AbbreviationType.ABBREV_NONE
    // 25 hours or more: show days and hours, without minutes
    if (interval >= 90000000L) {
      appendQuantity(
          sb,
          days.toInt(),
          largeUnitsAbbrev,
          resources,
          R.string.days_abbrev, if (parenthesize) R.plurals.days_alternate else R.plurals.days
      )
      // Keeps only the hours left over after the whole days.
      hours %= 24
    }
    if (hours >= 1) {
      if (interval >= 90000000L) sb.append(", ")
      appendQuantity(
          sb,
          hours.toInt(),
          largeUnitsAbbrev,
          resources,
          R.string.hours_abbrev,
          R.plurals.hours
      )
    }
    if (interval < 90000000L) {
      val minutes1 = minutes % 60
      // Minutes are shown when nonzero, when there are no hours, or always with ABBREV_NONE. So
      // exactly 2 hours gives "2 hours, 0 minutes" unabbreviated but drops the minutes when
      // abbreviated.
      if (minutes1 != 0L || hours == 0L || abbreviate == AbbreviationType.ABBREV_NONE) {
        if (hours > 0) sb.append(", ")
        // A nonzero interval that rounded to zero minutes is written as less than one minute,
        // while an interval of exactly 0 gives "0 minutes".
        if (minutes1 == 0L && hours == 0L && interval != 0L) {
          sb.append('<')
          appendQuantity(
              sb,
              1,
              abbreviate,
              resources,
              R.string.minutes_abbrev,
              R.plurals.minutes
          )
        } else {
          appendQuantity(
              sb,
              minutes1.toInt(),
              abbreviate,
              resources,
              R.string.minutes_abbrev,
              R.plurals.minutes
          )
        }
      }
    }
    return sb.toString()
  }

  @JvmStatic
  fun formatMinutesSeconds(seconds: Long, resources: Resources): CharSequence {
    val interval = Math.abs(seconds)
    val sb = StringBuilder()
    if (interval >= 60) {
      val minutes = interval / 60
      sb.append(minutes).append(' ').append(resources.getString(R.string.minutes_abbrev)).append(", ")
    }
    val sec = interval % 60
    sb.append(sec).append(' ').append(resources.getString(R.string.seconds_abbrev))
    return sb
  }

  @JvmStatic
  fun formatDate(
      context: Context,
      millis: Long,
      zone: DateTimeZone,
      alwaysShowNumericDay: Boolean = context.resources.getBoolean(R.bool.always_show_numeric_day)
  ): String? {
    // A timestamp of 0 is treated as unset and yields null.
    if (millis == 0L) return null
    val locale = Utils.getSupportedLocale()
    // Today is taken in the app's configured zone while the target uses the passed zone, so the
    // day difference can shift when the two zones differ.
    val settingsTimeZone = SpaceTimeApp.getInstance(context).getTimeZone()
    val nowDateTime = DateTime(System.currentTimeMillis(), settingsTimeZone)
    val targetDateTime = DateTime(millis, zone)
    // compare calendar dates only, ignoring the time of day
    val nowDate = nowDateTime.toLocalDate()
    val targetDate = targetDateTime.toLocalDate()
    val wholeDays = Days.daysBetween(nowDate, targetDate)
    val isSameYear = nowDate.year == targetDate.year
    val res = context.resources
    // Each format resource is given the same Calendar three times, one per format specifier it may
    // use.
    val format = when (displayMode) {
      "date" -> res.getString(R.string.date_format_date)
      "both" -> res.getString(R.string.date_format_both)
      else -> res.getString(R.string.date_format_dow)
    }
    val dateCalendar = targetDateTime.toCalendar(Locale.getDefault())
    return when (wholeDays.days) {
      0 -> {
        // Returning null tells the caller to show no date for today.
        if (alwaysShowDay) String.format(locale, format, dateCalendar, dateCalendar, dateCalendar)
        else null
      }
      1 -> if (displayMode.equals("ynt")) res.getString(R.string.tomorrow)
          else String.format(locale, format, dateCalendar, dateCalendar, dateCalendar)
      -1 -> if (displayMode.equals("ynt")) res.getString(R.string.yesterday)
          else String.format(locale, format, dateCalendar, dateCalendar, dateCalendar)
      // For five to seven days ahead: when numeric days are forced, this gives month and day (or
      // the ISO date in another year). Otherwise, "ynt" and "dow" modes give "next" plus the
      // weekday name.
      5, 6, 7 -> {
        if (alwaysShowNumericDay) {
          if (isSameYear) String.format(locale, "%tb %te", dateCalendar, dateCalendar)
          else if (alwaysShowNumericDay) String.format(locale, "%tF", dateCalendar)
          else String.format(locale, "%tb %te, %tY", dateCalendar, dateCalendar, dateCalendar)
        }
        else if (displayMode.equals("ynt") || displayMode.equals("dow"))
          res.getString(R.string.prefix_next) + ' ' +
            if (res.getBoolean(R.bool.day_name_full)) String.format(
                locale,
                res.getString(R.string.format_dow),
                dateCalendar
            )
            else String.format(locale, res.getString(R.string.format_dow_abbrev), dateCalendar)
        else String.format(locale, format, dateCalendar, dateCalendar, dateCalendar)
      }
      -7, -6, -5 -> {
        // Five to seven days back follows the same rules as five to seven days ahead, but with the
        // "previous" prefix.
        if (alwaysShowNumericDay) {
          if (isSameYear) String.format(locale, "%tb %te", dateCalendar, dateCalendar)
          else if (alwaysShowNumericDay) String.format(locale, "%tF", dateCalendar)
          else String.format(locale, "%tb %te, %tY", dateCalendar, dateCalendar, dateCalendar)
        }
        else if (displayMode.equals("ynt") || displayMode.equals("dow"))
          res.getString(R.string.prefix_previous) + ' ' +
            if (res.getBoolean(R.bool.day_name_full)) String.format(locale, res.getString(
                R.string.format_dow
            ), dateCalendar)
            else String.format(locale, res.getString(R.string.format_dow_abbrev), dateCalendar)
        else String.format(locale, format, dateCalendar, dateCalendar, dateCalendar)
      }
      -4, -3, -2, 2, 3, 4 -> String.format(locale, format, dateCalendar, dateCalendar, dateCalendar)
      else -> {
        // Beyond a week either way, this gives month and day within the current year. In another
        // year it gives the ISO yyyy-MM-dd date when numeric days are forced, and otherwise month,
        // day and year.
        if (isSameYear) String.format(locale, "%tb %te", dateCalendar, dateCalendar)
        else if (alwaysShowNumericDay) String.format(locale, "%tF", dateCalendar)
        else String.format(locale, "%tb %te, %tY", dateCalendar, dateCalendar, dateCalendar)
      }
    }
  }

  /**
   * ABBREV_ALL appends the number and the short unit with no space, and ABBREV_MINUTES puts a
   * non-breaking space between them. Any other value, null included, uses the plural resource,
   * which receives the quantity both to pick the form and to fill it.
   */
  fun appendQuantity(
      result: StringBuilder,
      quantity: Int,
      abbreviate: AbbreviationType?,
      resources: Resources,
      resId: Int,
      resIdPlural: Int
  ) {
    when (abbreviate) {
      AbbreviationType.ABBREV_ALL -> {
        result.append(quantity)
        result.append(resources.getString(resId))
      }
      AbbreviationType.ABBREV_MINUTES -> {
        result.append(quantity)
        result.append('\u00A0')
        result.append(resources.getString(resId))
      }
      else -> result.append(resources.getQuantityString(resIdPlural, quantity, quantity))
    }
  }

  /**
   * Called from SpaceTimeApp.onCreate; calling it again picks up changed preferences for later
   * formatDate calls.
   */
  fun applySettings(settings: PrefsWrapper) {
    displayMode = settings.getStringRes("date_display", R.string.date_display_default)
    alwaysShowDay = "ynt" != displayMode && settings.getBooleanRes("always_show_day", R.bool.always_show_day_default)
  }

  /**
   * ABBREV_MINUTES abbreviates only minutes in formatElapsed, while days and hours stay in full
   * words.
   */
  enum class AbbreviationType {
        ABBREV_NONE, ABBREV_MINUTES, ABBREV_ALL
  }

}
