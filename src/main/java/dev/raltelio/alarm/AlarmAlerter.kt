/*
 * Defines the alerting contract that concrete alerters implement: cancel, update or send a
 * notification for an alarm. The companion holds the shared notification pieces: one notification
 * id, the small icon, the text builder and channel setup. buildText derives the shown time from
 * Alarm.computeEventTime or Alarm.calculate and formats it through AlarmUtils. createChannel
 * creates a channel once per id, and only for the four ids it knows.
 */
package dev.raltelio.alarm

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import name.raltelio.common.BaseApplication
import name.raltelio.common.spacetime.DateTimeUtility
import name.raltelio.common.spacetime.EventTypes
import name.raltelio.common.spacetime.NotificationIds
import name.raltelio.common.spacetime.R
import org.joda.time.DateTime

/**
 * Base class for handling user alerts.
 */
abstract class AlarmAlerter {

    abstract fun cancelNotification(alarm: Alarm)

    /**
     * Takes several alarms at once, so one call can refresh the notification state for a whole
     * set.
     */
    abstract fun updateNotification(vararg alarm: Alarm)

    abstract fun sendAlert(alarm: Alarm)

    /**
     * Read by buildText to decide whether repeat days and the label are added to the text.
     */
    enum class NotifTextStyle {
        /**
         * Leaves out the days of the week
         */
        CONCISE,

        /**
         * Includes the days of the week, if the alarm repeats
         */
        SHOW_REPEAT,

        /**
         * Includes the days of the week and the label
         */
        VERBOSE
    }

    companion object {

        private val config = BaseApplication.loggingConfig

        @JvmStatic
        fun getNotificationId(): Int {
            // Returns the same constant whatever the alarm, so every alarm notification shares one
            // id.
            return NotificationIds.ALARM
        }

        /** Small icon of the alarm notifications. */
        @JvmStatic
        fun notificationIcon(): Int = R.drawable.ic_launcher

        /**
         * Build a text string with the details of the indicated notification
         * @param style how much detail to include
         */
        @SuppressLint("DefaultLocale")
        @JvmStatic
        fun buildText(
            context: Context,
            alarm: Alarm,
            style: NotifTextStyle
        ): String {
            val geozone = alarm.geozone
            val location = geozone?.location
            // An event alarm with a location is timed from its first event parameter, searching
            // from the current moment, in the geozone's zone. This skips the offset and the
            // day-of-week filter that calculate applies, and it can throw
            // InvalidParameterException on a bad parameter. Otherwise calculate() is used, which
            // returns null for a sun or moon type with no location.
            val occurrence =
                if (alarm.type != "at" && location != null)
                    DateTime(
                        Alarm.computeEventTime(
                            alarm.type,
                            alarm.getEventParms()?.get(0),
                            location,
                            System.currentTimeMillis()
                        ), alarm.geozone?.timeZone
                    )
                else alarm.calculate()?.instant
            val resources = context.resources
            val builder = StringBuilder()
            // The occurrence may be null here; formatTime receives it as is.
            var scheduledTimeString = AlarmUtils.formatTime(context, occurrence)
            // Event alarms get a countdown followed by a bullet separator, and never the repeat
            // days. Clock alarms get the repeat days only when the style is not CONCISE and at
            // least one day is set.
            if (alarm.type != "at") {
                builder.append(
                    AlarmUtils.describeCountdown(
                        resources,
                        alarm,
                        DateTimeUtility.AbbreviationType.ABBREV_ALL,
                        true
                    )
                )
                builder.append(" • ")
            } else if (style != NotifTextStyle.CONCISE && alarm.isRepeating)
                scheduledTimeString += " " +
                        alarm.daysOfWeek.getDescription(context, false)
            builder.append(scheduledTimeString)
            // The extra formatted time is appended only when an occurrence was found, so a null
            // one leaves just the countdown and time string.
            if (occurrence != null) {
                builder.append(' ')
                builder.append(
                    AlarmUtils.formatAlarmTime(
                        context,
                        alarm.type,
                        alarm.geozone,
                        occurrence.millis,
                        false
                    )
                )
            }
            if (style == NotifTextStyle.VERBOSE) {
                if (!alarm.label.isNullOrEmpty()) {
                    builder.append(' ')
                    // Trimming drops every leading and trailing character up to the space
                    // character, control characters included, before the label is put into the
                    // format.
                    builder.append(context.getString(EventTypes.labelFormat, alarm.label?.trim { it <= ' ' }))
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun createChannel(context: Context, channelId: String?) {
            val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
            // An existing channel is left unchanged, so later calls with the same id do nothing.
            if (notifManager.getNotificationChannel(channelId) == null) {
                val channel: NotificationChannel
                when (channelId) {
                    "channel_alarm_alert" -> {
                        // Only the alert channel is high importance and public on the lock screen.
                        // All four channels clear their sound, so they carry no sound of their
                        // own.
                        channel =
                            NotificationChannel(
                                channelId,
                                context.getString(EventTypes.channelAlertName),
                                NotificationManager.IMPORTANCE_HIGH
                            )
                        channel.setSound(null, null)
                        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    }
                    "channel_alarm_upcoming" -> {
                        channel =
                            NotificationChannel(
                                channelId,
                                context.getString(EventTypes.channelUpcomingName),
                                NotificationManager.IMPORTANCE_DEFAULT
                            )
                        channel.setSound(null, null)
                        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }
                    "channel_alarm_snoozed" -> {
                        channel =
                            NotificationChannel(
                                channelId,
                                context.getString(EventTypes.channelSnoozedName),
                                NotificationManager.IMPORTANCE_DEFAULT
                            )
                        channel.setSound(null, null)
                        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }
                    "channel_alarm_missed" -> {
                        channel =
                            NotificationChannel(
                                channelId,
                                context.getString(EventTypes.channelMissedName),
                                NotificationManager.IMPORTANCE_DEFAULT
                            )
                        channel.setSound(null, null)
                        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                    }
                    else -> return
                }
                notifManager.createNotificationChannel(channel)
            }
        }

    }

}
