package dev.raltelio.alarm

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlarmManager
import android.app.AlarmManager.AlarmClockInfo
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.text.format.DateUtils
import android.util.Log

import java.util.Date
import java.util.TreeMap

import kotlin.math.abs
import kotlin.math.roundToInt

import dev.raltelio.chrono.SavedPlace
import dev.raltelio.chrono.getDefaultTimeZone

import name.raltelio.common.BaseApplication
import name.raltelio.common.PrefsWrapper
import name.raltelio.common.Utils
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationDelegate
import name.raltelio.common.geo.NamedPlace
import name.raltelio.common.spacetime.DateTimeUtility
import name.raltelio.common.spacetime.R
import name.raltelio.common.spacetime.SpaceTimeApp
import name.raltelio.common.ui.UiUtils

import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.joda.time.base.BaseDateTime
import org.joda.time.format.DateTimeFormat

object AlarmUtils {
  private val debugFlags = BaseApplication.loggingConfig
  var lastLocation: NamedPlace? = null
    private set

  @JvmStatic
  fun formatAlarmTime(context: Context, type: String?, zone: SavedPlace?, time: Long,
                      showZone: Boolean = false): CharSequence {
    val r = context.resources
    val flags = DateUtils.FORMAT_ABBREV_MONTH or DateUtils.FORMAT_SHOW_DATE
    val text = StringBuilder()
    val dateTimeFlags = if (r?.getBoolean(R.bool.show_weekday) == true) flags or DateUtils.FORMAT_SHOW_WEEKDAY else flags
    val dt = DateTime(time, zone?.timeZone)
    // The date is omitted for "at" alarms and when the alarm falls on today. "Today" is in the
    // default zone, while dt is in the alarm's zone.
    if (type != "at" && dt.toLocalDate() != LocalDate()) {
      text.append(formatLocalDateTime(context, dt, dateTimeFlags))
      text.append(' ')
    }

    // A null zone is treated as the current location.
    if (zone == null || zone.isCurrentLocation) {
      text.append(context.getText(R.string.current_location))
    } else {
      text.append(context.getString(R.string.at_place, zone.getShortName(context, time)))
    }

    // The local-time suffix is added only for a named place other than the current location.
    if (showZone && zone != null && !zone.isCurrentLocation) {
      // append the user-local time (time, not date)
      val localTime = formatTime(context,
          DateTime(time, SpaceTimeApp.getInstance(context).getTimeZone()))
      text.append(" \u2022 ").append(context.getString(R.string.local_time, localTime))
    }

    return text
  }

  @JvmStatic
  fun getSoundUri(soundPref: String?, alertType: Int): Uri? {

    // A null or empty preference means silent, so the result is null.
    val uri: Uri? = if (TextUtils.isEmpty(soundPref)) {
      if (debugFlags.enabled) {
        Log.v("AlarmUtils", "Alarm is marked as silent")
      }
      null
    } else if (soundPref == "default") {
      // fall back on the system default
      getDefaultRingtone(alertType)
    } else try {
      Uri.parse(soundPref)
    } catch (ex: Exception) {
      // An unparseable preference falls back to the default sound for the alert type.
      getDefaultRingtone(alertType)
    }
    return uri // could be null
  }

  // Sets or clears the callback timer for the next upcoming alarm.
  @JvmStatic
  fun scheduleNextAlarm(context: Context) {

    // If there is a snooze set, we might reschedule it here.
    // Restore snooze schedules it if found.
    if (restoreSnooze(context)) {
      return
    }

    // check for next alarm to fire
    val alarms = loadActiveAlarms(context)

    // schedule the earliest one
    var itemsScheduled = false
    if (!alarms.isNullOrEmpty()) {
      val nextAlarm = alarms[0]
      if (nextAlarm != null) {
        scheduleAlert(context, nextAlarm, nextAlarm.nextTriggerTime)
        // Location updates are wanted only for event-based alarms; "at" alarms fire at a fixed
        // time.
        itemsScheduled = nextAlarm.type != "at"
      }
    } else {
      // none pending; cancel any scheduled alert
      cancelAlert(context);
    }

    // Register for location updates when we have an upcoming non-timed alarm.
    val lp = LocationDelegate.get(context)
    // lastLocation is refreshed only on this path, so it can be stale or null otherwise.
    if (itemsScheduled && DeviceLocation.isAvailable(context, false)) {
      lastLocation = DeviceLocation.getPlace(context)
      lp.requestReceiverUpdates(AlarmInitReceiver::class.java)
    } else {
      lp.removeReceiverUpdates(AlarmInitReceiver::class.java)
    }

    // Take care of notifications too
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      // before API 26 the alerter manages the notifications
      val alerter = SpaceTimeApp.getInstance(context).getAlerter(context)

      // no pending alarms, or notifications turned off
      if (alarms.isNullOrEmpty() || !PrefsWrapper(context).getBoolean("alarm_notification", false)) {
        alerter?.updateNotification()
      } else {
        // Because we're using notifications, update them now
        alerter?.updateNotification(*alarms)
      }
    }
  }

  // Records a snooze for the given alarm id, or clears it when the id is -1,
  // then reschedules.
  @JvmStatic
  fun setSnooze(context: Context, id: Int, time: Long) {
    val prefs = BaseApplication.getPreferences(context)
    if (id == -1) {
      // clear the snooze
      clearSnooze(context, prefs)
    } else {
      prefs.edit().putInt("snooze_id", id).putLong("snooze_time", time).apply()
    }

    // reschedule
    scheduleNextAlarm(context)
  }

  // Saves changes to an existing alarm and reschedules.
  @JvmStatic
  fun updateAlarm(context: Context, alarm: Alarm): Long {
    val values = toContentValues(alarm)
    context.contentResolver.update(
        ContentUris.withAppendedId(AlarmProvider.ALARM_CONTENT_URI, alarm.alarmId.toLong()),
        values, null, null)
    val time = alarm.nextTriggerTimeMillis
    if (alarm.enabled) {
      // drop a snooze that this alarm replaces or precedes
      clearSnoozeForId(context, alarm.alarmId)
      clearSnoozeIfPast(context, time)
    }
    scheduleNextAlarm(context)
    return time
  }

  @JvmStatic
  fun addAlarm(context: Context, alarm: Alarm): Long? {
    val values = toContentValues(alarm)
    context.contentResolver.insert(AlarmProvider.ALARM_CONTENT_URI, values)?.let { uri ->
      alarm.alarmId = ContentUris.parseId(uri).toInt()
      val time = alarm.nextTriggerTimeMillis
      if (alarm.enabled) {
        clearSnoozeIfPast(context, time)
      }
      scheduleNextAlarm(context)
      return time
    }
    return null
  }

  // Returns the enabled alarms ordered by trigger time, disabling those already past.
  private fun loadActiveAlarms(context: Context): Array<Alarm> {
    // Keyed by trigger time, so values come out earliest first. Two alarms with the same trigger
    // time keep only the one read last.
    val map: TreeMap<Long, Alarm> = TreeMap()
    val now = System.currentTimeMillis()

    // ensure any alarms with expired windows are disabled
    val resolver: ContentResolver = context.contentResolver
    val cursor = queryEnabledAlarms(resolver)
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          val alarm = Alarm(null as SavedPlace?)
          alarm.readFromCursor(context, cursor)
          val alertTime = alarm.nextTriggerTime
          // Any enabled alarm whose next trigger has passed is disabled here, whether or not it
          // repeats. disableExpiredAlarms, by contrast, only disables one-time alarms.
          if (alertTime < now) {
            if (debugFlags.enabled) {
              Log.v("AlarmUtils", "Disabling expired alarm set for " + Date(alarm.nextTriggerTime))
            }
            updateAlarmState(context, alarm, false)
          } else {
            map[alertTime] = alarm
          }
        } while (cursor.moveToNext())
      }
      cursor.close()
    }
    return map.values.toTypedArray()
  }

  private fun clearSnoozeIfPast(context: Context, alarmTime: Long) {
    val prefs = BaseApplication.getPreferences(context)
    val snoozeTime = prefs.getLong("snooze_time", 0)
    // With no snooze recorded the default is 0, so a positive alarm time never clears anything.
    if (alarmTime < snoozeTime) {
      // clear snooze status and remove the notification
      clearSnooze(context, prefs)
    }
  }

  @JvmStatic
  fun clearSnoozeForId(context: Context?, alarmId: Int) {
    val prefs = BaseApplication.getPreferences(context)
    val snoozeId = prefs.getInt("snooze_id", -1)
    // -1 is the "no snooze" sentinel used in every snooze preference read.
    if (snoozeId != -1 && snoozeId == alarmId) {
      // clear snooze status and remove the notification
      clearSnooze(context, prefs)
    }
  }

  private fun clearSnooze(context: Context?, prefs: SharedPreferences) {
    val snoozeId = prefs.getInt("snooze_id", -1)
    if (snoozeId != -1) {
      // The snooze id doubles as the notification id to cancel.
      val nm = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
      nm?.cancel(snoozeId)
    }
    prefs.edit().remove("snooze_id").remove("snooze_time").apply()
  }

  /**
   * The capacity matches the 13 columns put below.
   */
  private fun toContentValues(alarm: Alarm) = ContentValues(13).apply {
    // Build the new row to insert into the database

    var atTime = 0L
    if (!alarm.isRepeating) {
      atTime = alarm.nextTriggerTimeMillis
    }

    put("enabled", if (alarm.enabled) 1 else 0)
    put("type", alarm.type)
    put("alarm_offset", alarm.offset)
    put("hour", alarm.hour)
    put("minute", alarm.minute)
    // write to the database
    put("alarm_time", atTime)
    put("days_of_week", alarm.daysOfWeek.mask)
    put("vibrate", alarm.vibrate)
    put("label", alarm.label)
    // An alarm without a geozone writes a null geozone_id.
    put("geozone_id", alarm.geozone?.placeId)
    put("alert_type", alarm.ringtoneType)
    put("event_parms", alarm.eventParms)
    put("sound", alarm.ringtone)
  }

  // Alert type 0 uses the notification sound, any other the alarm sound.
  @JvmStatic
  fun getDefaultRingtone(alertType: Int): Uri =
    when (alertType) {
      0 -> {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            ?: Settings.System.DEFAULT_NOTIFICATION_URI
      }
      else -> {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: Settings.System.DEFAULT_ALARM_ALERT_URI
      }
    }

  // Public static method to set alarm state and schedule the next alarm as needed.
  @JvmStatic
  fun setAlarmEnabled(context: Context, alarmId: Int, enabled: Boolean) {
    updateAlarmEnabled(context, alarmId, enabled)
    scheduleNextAlarm(context)
  }

  private fun updateAlarmEnabled(context: Context, alarmId: Int, enabled: Boolean) {
    val alarm = Alarm(context, alarmId)
    updateAlarmState(context, alarm, enabled)
  }

  private fun updateAlarmState(context: Context, alarm: Alarm?, enabled: Boolean) {
    if (alarm == null) {
      return
    }
    val resolver = context.contentResolver
    val values = ContentValues(2)
    values.put("enabled", if (enabled) 1 else 0)
    if (enabled) {
      // Only one-time alarms store a fixed trigger time.
      if (!alarm.daysOfWeek.isEmpty) {
        values.put("alarm_time", 0L)
      } else {
        values.put("alarm_time", alarm.nextTriggerTimeMillis)
      }
    } else {
      // clear any alarm notification for the disabled alarm
      val alerter = SpaceTimeApp.getInstance(context).getAlerter(context)
      alerter?.cancelNotification(alarm)
      clearSnoozeForId(context, alarm.alarmId)
    }
    resolver.update(
        ContentUris.withAppendedId(AlarmProvider.ALARM_CONTENT_URI, alarm.alarmId.toLong()),
        values, null, null)
  }

  @JvmStatic
  fun setAlarmsEnabled(context: Context, alarmIds: IntArray, enabled: Boolean) {
    for (alarmId in alarmIds) updateAlarmEnabled(context, alarmId, enabled)
    scheduleNextAlarm(context)
  }

  // Sets the given alarm in AlarmManager. A time of 0 schedules nothing.
  @TargetApi(21)
  private fun scheduleAlert(context: Context, alarm: Alarm, alertTime: Long) {
    if (debugFlags.enabled) {
      Log.d("AlarmUtils", "** enableAlert id " + alarm.alarmId + " at " + Date(alertTime))
    }

    if (alertTime == 0L) {
      return
    }
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = Intent("dev.raltelio.alarm.ALARM_ALERT")
        .setClass(context, AlarmReceiver::class.java)
        .putExtra("_id", alarm.alarmId)
    // The action, target class and request code 1 must stay identical in cancelAlert.
    // PendingIntent matching ignores extras, so only one alert is pending at a time.
    // FLAG_UPDATE_CURRENT swaps in the new alarm's _id.
    val alertPi = PendingIntent.getBroadcast(context, 1, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    // non-notification alerts are set as an alarm clock where available
    if (alarm.ringtoneType != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      val infoIntent = Intent()
          .setClassName(context, "com.garvatec.android.alarm.ui.AlarmConfigActivity")
          .putExtra("_id", alarm.alarmId)
      val showIntent = PendingIntent.getActivity(context, 0, infoIntent,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      // The show intent is what the system opens when the user taps the upcoming alarm.
      am.setAlarmClock(AlarmClockInfo(alertTime, showIntent), alertPi)
    } else {
      am.setExact(AlarmManager.RTC_WAKEUP, alertTime, alertPi)

    }
  }

  // Reschedules a pending snooze, if one was set.
  // @return true if a snooze was restored.
  private fun restoreSnooze(context: Context): Boolean {
    val prefs = BaseApplication.getPreferences(context)
    val id = prefs.getInt("snooze_id", -1)
    if (id == -1) {
      // no alarm snoozed
      return false
    }
    val time = prefs.getLong("snooze_time", -1)
    val alarm = Alarm(context, id)
    // The stored snooze time replaces the alarm's own next trigger for this scheduling.
    alarm.nextTriggerTime = time
    scheduleAlert(context, alarm, time)
    return true
  }

  // Disable one-time alarms in the past
  fun disableExpiredAlarms(context: Context) {
    val now = System.currentTimeMillis()

    // ensure any alarms with expired windows are disabled
    val resolver: ContentResolver = context.contentResolver
    queryEnabledAlarms(resolver)?.use { cursor ->
      while (cursor.moveToNext()) {
        val alarm = Alarm(null as SavedPlace?)
        alarm.readFromCursor(context, cursor)
        if (alarm.daysOfWeek.isEmpty && alarm.nextTriggerTime < now) {
          if (debugFlags.enabled) {
            Log.v("AlarmUtils", "Disabling expired alarm set for " + Date(alarm.nextTriggerTime))
          }
          updateAlarmState(context, alarm, false)
        }
      }
    }
  }


  private fun queryEnabledAlarms(resolver: ContentResolver): Cursor? {
    return resolver.query(AlarmProvider.ALARM_CONTENT_URI, AlarmDatabaseHelper.AlarmColumns.ALL_COLUMNS,
        "enabled=1", null, null)
  }

  @JvmStatic
  fun deleteAlarm(context: Context, alarmId: Int) {
    // -1 marks an alarm with no row, so there is nothing to delete.
    if (alarmId == -1) {
      return
    }
    val contentResolver = context.contentResolver
    val uri = ContentUris.withAppendedId(AlarmProvider.ALARM_CONTENT_URI, alarmId.toLong())
    contentResolver.delete(uri, "", null)
  }

  private fun cancelAlert(context: Context) {
    val intent = Intent("dev.raltelio.alarm.ALARM_ALERT")
        .setClass(context, AlarmReceiver::class.java)
    val alertPi = PendingIntent.getBroadcast(context, 1, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alertPi)
  }

  /**
   * Formats the wall-clock date and time of the instant in its own zone.
   * The millis are shifted by the difference between the instant's zone offset and the
   * default zone offset, so that formatting in the default zone shows the instant's local fields.
   */
  @JvmStatic
  fun formatLocalDateTime(context: Context?, instant: BaseDateTime, flags: Int): String {
    val unshifted = instant.millis

    // move the raw time millis by the difference in raw time offsets.
    val shifted = instant.zone.getOffset(unshifted)
    val unshiftedOffset = getDefaultTimeZone().getOffset(unshifted)
    // Worked example: if the instant's zone is at +2 h and the default zone at −5 h, the millis
    // move forward by 7 h (25,200,000 ms). DateUtils then formats in the default zone and shows
    // the instant's own wall-clock fields. Both offsets are taken at the unshifted instant.
    val offset = unshifted + (shifted.toLong() - unshiftedOffset)

    return DateUtils.formatDateTime(context, offset, flags)
  }

  @JvmStatic
  fun formatTime(context: Context?, time: BaseDateTime?): String {
    val timeFormat = if (UiUtils.is24HourFormat(context!!)) "HH:mm" else "h:mm aa"
    // A null time formats as an empty string.
    return if (time == null) "" else DateTimeFormat.forPattern(timeFormat).print(time)
  }

  /**
   * Query the alarms in the database.
   * @return The cursor
   */
  @JvmStatic
  fun queryAllAlarms(context: Context): Cursor? {
    return context.contentResolver.query(AlarmProvider.ALARM_CONTENT_URI,
        AlarmDatabaseHelper.AlarmColumns.ALL_COLUMNS, null, null,
        "geozone_id ASC, alarm_time ASC")
  }

  @JvmStatic
  fun describeParameters(resources: Resources, alarm: Alarm): CharSequence {
    if (alarm.type == "at") {
      return ""
    }
    val parms = alarm.getEventParms()
    // A single parameter is described alone, without a bullet.
    if (parms?.size == 1) {
      return describeEventParameter(resources, alarm.type, parms[0])
    }

    // special cases for moon phase alarms
    if (alarm.type == "mp") {
      // Eight parameters are taken to cover every phase index, so they are summarised as all
      // phases.
      if (parms?.size == 8) {
        return resources.getText(R.string.all_phases)
      }
      // This is an exact string match on the stored parameters, so order and format matter. At 125
      // per step, 0, 250, 500 and 750 are indexes 0, 2, 4 and 6: new, first quarter, full and last
      // quarter.
      if (alarm.eventParms == "0|250|500|750") {
        return resources.getText(R.string.major_phases)
      }
    }

    // Otherwise describe it fully.
    val text = StringBuilder()
    // Each entry starts with a newline, a bullet and an en space, so the text begins with a
    // newline.
    parms?.mapTo(ArrayList(parms.size)) { text.append("\n•\u2002").append(describeEventParameter(resources, alarm.type, it)) }
    return text
  }

  @JvmStatic
  fun describeEventParameter(resources: Resources, type: String, parm: String?): CharSequence {
    var description: CharSequence = ""
    when (type) {
      "mp" -> {
        // the parameter is the phase in thousandths of a cycle
        val phase = ((parm?.toFloat() ?: 0f) / 125f).roundToInt()
        description = when (phase) {
          1 -> Utils.capitalize(resources.getString(R.string.waxing_crescent))
          2 -> resources.getText(R.string.first_quarter)
          3 -> Utils.capitalize(resources.getString(R.string.waxing_gibbous))
          4 -> resources.getText(R.string.full_moon)
          5 -> Utils.capitalize(resources.getString(R.string.waning_gibbous))
          6 -> resources.getText(R.string.last_quarter)
          7 -> Utils.capitalize(resources.getString(R.string.waning_crescent))
          else -> resources.getText(R.string.new_moon)
        }
      }

      "mo" -> {
        if (parm != null) {
          description = when (parm) {
            "apogee" -> resources.getText(R.string.apogee)
            "asc_node" -> resources.getText(R.string.asc_node)
            "perigee" -> resources.getText(R.string.perigee)
            "desc_node" -> resources.getText(R.string.desc_node)
            else -> description
          }
        }
      }

      "sc" -> {
        if (parm != null) {
          description = when (parm) {
            "zenith" -> resources.getText(R.string.solar_zenith)
            "set" -> resources.getText(R.string.sunset)
            "rise" -> resources.getText(R.string.sunrise)
            "nadir" -> resources.getText(R.string.solar_nadir)
            else -> description
          }
        }
      }

      "mc" -> {
        if (parm != null) {
          description = when (parm) {
            "zenith" -> resources.getText(R.string.lunar_zenith)
            "set" -> resources.getText(R.string.moonset)
            "rise" -> resources.getText(R.string.moonrise)
            "nadir" -> resources.getText(R.string.lunar_nadir)
            else -> description
          }
        }
      }
    }

    return description
  }


  @JvmStatic
  fun describeCountdown(resources: Resources, alarm: Alarm, abbrev: DateTimeUtility.AbbreviationType,
                        countSince: Boolean): CharSequence {
    val loc = alarm.geozone?.location
    val time = if (countSince && loc != null) {
      // Count *since* the alarm occurred.
      val now = System.currentTimeMillis()
      val eventParms = alarm.getEventParms()
      // Only the first event parameter is used. The result is positive when the event is already
      // past.
      val `when` = Alarm.CREATOR.computeEventTime(alarm.type, if (eventParms != null) eventParms[0] else null, loc, now)
      now - `when`
    } else {
      // Count to the alarm
      alarm.offset
    }
    return formatCountdown(resources, time, describeParameters(resources, alarm).toString(), abbrev, countSince)
  }

  // Builds a message describing the time until or since the named event.
  // Under a minute, only the event name is returned.
  @SuppressLint("DefaultLocale")
  @JvmStatic
  fun formatCountdown(resources: Resources, time: Long, eventName: String, abbrev: DateTimeUtility.AbbreviationType,
                      presentTense: Boolean): CharSequence {
    // This holds in both directions, so a time from −59 s to +59 s reads as just the event name.
    if (abs(time) < DateUtils.MINUTE_IN_MILLIS) {
      return eventName.trim()
    }

    val duration = DateTimeUtility.formatElapsed(time, resources, abbrev, false)

    return when {
      // A positive time means the event has passed. Present-tense forms lead with the trimmed
      // name; the others use the lower-cased name after the duration.
      presentTense && time > 0 -> resources.getString(R.string.event_since, eventName.trim(), duration)
      presentTense -> resources.getString(R.string.event_in, eventName.trim(), duration)
      time > 0 -> resources.getString(R.string.time_since_event, duration, eventName.lowercase())
      else ->
        resources.getString(R.string.time_until_event, duration, eventName.lowercase())
    }
  }

  // Returns the integer values in the first column of the rows listed under the given id.
  fun getAlarmDays(context: Context, alarmId: Int): List<Int> {
    val enabledDays = ArrayList<Int>()
    var cursor: Cursor? = null
    try {
      cursor = context.contentResolver.query(
          ContentUris.withAppendedId(AlarmProvider.ZONE_CONTENT_URI,
              alarmId.toLong()),
          AlarmDatabaseHelper.AlarmColumns.ALL_COLUMNS, null, null, null)
    } catch (ex: SecurityException) {
      // no access; return an empty list
    }

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          // Only column 0 of each row is read.
          enabledDays.add(cursor.getInt(0))
        } while (cursor.moveToNext())
      }
      cursor.close()
    }
    return enabledDays
  }
}
