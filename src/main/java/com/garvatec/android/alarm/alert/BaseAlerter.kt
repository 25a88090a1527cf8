/*
 * Raises alarms by starting the Klaxon service, builds the per-alarm alert notification, and keeps
 * one ongoing summary notification of the given alarms below Android O. The companion factory
 * returns NotificationAlerter when notificationSupported is true and NonNotificationAlerter
 * otherwise. Each subclass assigns alertClass in its init block, and sendAlert reads that field.
 * Per-alarm notifications are posted and cancelled under alarm.alarmId. The summary always uses
 * one fixed id, so each update replaces it.
 */
package com.garvatec.android.alarm.alert

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.res.ResourcesCompat

import com.garvatec.android.alarm.ui.AlarmActivity
import com.garvatec.android.alarm.ui.AlarmConfigActivity
import com.garvatec.android.alarm.ui.DismissConfo
import com.garvatec.android.license.R

import dev.raltelio.alarm.Alarm
import dev.raltelio.alarm.AlarmAlerter

import name.raltelio.common.BaseApplication

internal abstract class BaseAlerter(val context: Context): AlarmAlerter() {
    /**
     * Fully qualified name of the activity class that alert intents target; reading it before a
     * subclass init assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var alertClass: String

    companion object {
        val logConfig: BaseApplication.LoggingConfig = BaseApplication.loggingConfig
        /**
         * Computed once when the companion initialises, so for example a non-Amazon API 21 device
         * gets true for the rest of the process.
         */
        @JvmField
        val notificationSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !BaseApplication.isAmazon)

        /**
         * Because notificationSupported never changes, every call in a process returns the same
         * subclass.
         */
        @JvmStatic
        fun createAlerter (context: Context): BaseAlerter {
            return if (notificationSupported) {
                NotificationAlerter(context)
            } else {
                NonNotificationAlerter(context)
            }
        }

        /**
         * NEW_TASK is required because the context may not be an Activity. NO_USER_ACTION stops
         * the current foreground activity from receiving onUserLeaveHint when the alert opens.
         */
        fun createAlertIntent (context: Context, alertClass: String, alarm: Alarm?): Intent {
            return Intent("dev.raltelio.alarm.ALARM_ALERT")
                    .setClassName(context, alertClass)
                    .putExtra("intent.extra.alarm", alarm)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_NO_USER_ACTION)
        }
    }

    /**
     * Cancels the notification shown for the given alarm.
     */
    override fun cancelNotification(alarm: Alarm) {
        if (logConfig.enabled) {
            Log.d("Alerter", "Alerter.cancelNotification: $alarm")
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same alarmId under which NotificationAlerter posts the alert notification below
        // O.
        nm.cancel(alarm.alarmId)
    }

    override fun sendAlert(alarm: Alarm) {
        if (logConfig.enabled) {
            Log.d("Alerter", "Alerter.sendAlert: $alarm")
        }

        // The service receives both the alarm and the activity class name that the alert should
        // open.
        val newIntent = Intent(context, Klaxon::class.java)
            .setAction("klaxon_start")
            .putExtra("intent.extra.alarm", alarm)
            .putExtra("intent.extra.alertClass", alertClass)
        // From O, background apps cannot call startService, and a service started with
        // startForegroundService must call startForeground soon after starting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(newIntent)
        } else {
            context.startForegroundService(newIntent)
        }

    }

    override fun updateNotification(vararg alarms: Alarm) {
        // Returns at once on O and later, so the summary is only kept below O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return
        }

        if (logConfig.enabled) {
            Log.d("Alerter", "updateNotification: ${alarms.size}")
        }

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An empty call clears the summary and posts nothing.
        if (alarms.isEmpty()) {
            if (logConfig.enabled) {
                Log.w("Alerter", "Cannot update notification for killer callback")
            }
            nm.cancel(-703515130)
            return
        }
        // A single disabled alarm also clears the summary instead of showing it.
        if (alarms.size == 1) {
            val one = alarms[0]
            if (one != null && !one.enabled) {
                nm.cancel(-703515130)
                return
            }
        }

        // Cancels each non-null alarm's own notification so it is not shown alongside the summary.
        alarms.map { it?.let { cancelNotification(it) } }

        val dismissAllIntent = Intent(context, AlarmActivity::class.java)
        val dismissAllPending: PendingIntent = PendingIntent.getActivity(context, 0, dismissAllIntent,
            PendingIntent.FLAG_IMMUTABLE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmAlerter.createChannel(context, "channel_alarm_upcoming")
        }
        val builder = NotificationCompat.Builder(context, "channel_alarm_alert")
        builder.setSmallIcon(AlarmAlerter.notificationIcon())
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setContentIntent(dismissAllPending)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        }

        val settingsIntent = Intent()
        val dismissIntent = Intent(context, DismissConfo::class.java)
        val settingsLabel: String
        val dismissLabel: String
        // Single alarm: the timestamp shows its next trigger time, and the title is its label or,
        // when the label is empty, the app name.
        if (alarms.size == 1) {
            val one = alarms[0]
            one?.also {
                builder.setWhen(it.nextTriggerTime)
                if (TextUtils.isEmpty(it.label)) {
                    builder.setContentTitle(context.getString(R.string.app_alarm))
                } else {
                    builder.setContentTitle(it.label)
                        .setSubText(context.getString(R.string.alarm))
                }
                builder.setContentText(buildText(context, it, NotifTextStyle.VERBOSE))
                settingsIntent
                    .setClass(context, AlarmConfigActivity::class.java)
                    .putExtra("_id", it.alarmId)

                // The id is wrapped in a one-element array so DismissConfo gets the same extra
                // type as in the multi-alarm branch.
                dismissIntent
                    .putExtra("_id", intArrayOf(it.alarmId))
                    .putExtra("intent.extra.alarm", it)
            }
            settingsLabel = context.getString(R.string.menu_edit_alarm)
            dismissLabel = context.getString(R.string.dismiss_alarm)
        } else {
            builder.setContentTitle(context.getString(R.string.app_alarms))
            val alarmIds = IntArray(alarms.size)
            val summaries = arrayOfNulls<String>(alarms.size)
            val inboxStyle = NotificationCompat.InboxStyle()
            // Only the first five alarms get verbose inbox lines. Index 5 adds "..." and later
            // alarms add no line, so 8 alarms give 5 lines plus "...". The content text still
            // joins the concise summary of every alarm, and setNumber shows the full count.
            alarms.forEachIndexed { i, it ->
                it?.also {
                    alarmIds[i] = it.alarmId
                    summaries[i] = buildText(context, it, NotifTextStyle.CONCISE)
                    if (i < 5) {
                        inboxStyle.addLine(buildText(context, it, NotifTextStyle.VERBOSE))
                    } else if (i == 5) {
                        inboxStyle.addLine("...")
                    }
                }
            }
            builder.setStyle(inboxStyle)

            builder.setContentText(TextUtils.join(", ", summaries)).setNumber(alarms.size)
            settingsLabel = context.getString(R.string.pref_alarm_title)
            settingsIntent.setClass(context, AlarmActivity::class.java)
            dismissLabel = context.getString(R.string.dismiss_all)

            dismissIntent.putExtra("_id", alarmIds)
        }

        // Both PendingIntents use request code 0 with FLAG_UPDATE_CURRENT, so each update replaces
        // the extras of the earlier PendingIntent for the same target. The two stay distinct
        // because their target components differ.
        val settingsPending = PendingIntent.getActivity(context, 0, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val dismissPending = PendingIntent.getActivity(context, 0, dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // An ongoing notification cannot be swiped away; it goes only through the dismiss action
        // or a cancel call.
        builder.setOngoing(true)
            .addAction(R.drawable.ic_settings_white_24dp, settingsLabel, settingsPending)
            .addAction(R.drawable.ic_close_white_24dp, dismissLabel, dismissPending)

        val notification = builder.build()

        nm.notify(-703515130, notification)
    }

    /**
     * Snooze and dismiss both go to Klaxon and differ only by action. Using alarmId as the request
     * code keeps each alarm's PendingIntents apart.
     */
    fun buildNotification(alertClass: String, alarm: Alarm): Notification {
        val snoozeIntent = Intent(context, Klaxon::class.java).putExtra("intent.extra.alarm", alarm)
            .setAction("dev.raltelio.alarm.ALARM_SNOOZE")
        val snoozePending = PendingIntent.getService(context, alarm.alarmId, snoozeIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The copy constructor keeps the component and the alarm extra and changes only the
        // action.
        val dismissIntent = Intent(snoozeIntent).setAction("dev.raltelio.alarm.ALARM_DISMISS")
        val dismissPending = PendingIntent.getService(context, alarm.alarmId, dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AlarmAlerter.createChannel(context, "channel_alarm_alert")
        }
        val builder = NotificationCompat.Builder(context, "channel_alarm_alert")
            .setContentTitle(alarm.getDisplayLabel(context))
            .setContentText(buildText(context, alarm, NotifTextStyle.CONCISE))
            .setSmallIcon(AlarmAlerter.notificationIcon())
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(false)
            .setWhen(0L)
            .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            .setColor(ResourcesCompat.getColor(context.resources, R.color.theme_accent, context.theme))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setLocalOnly(true)
            .addAction(R.drawable.ic_notif_snooze,
                context.resources.getString(R.string.alarm_alert_snooze_text), snoozePending)
            .addAction(R.drawable.ic_notif_dismiss,
                context.resources.getString(R.string.alarm_alert_dismiss_text), dismissPending)

        // Skipped on ARC devices. Elsewhere, the full-screen intent opens alertClass with the
        // alarm, keyed by alarmId.
        if (!BaseApplication.isArcDevice) {
            builder.setFullScreenIntent(PendingIntent.getActivity(context, alarm.alarmId,
                createAlertIntent(context, alertClass, alarm),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            ), true)
        }

        // The launcher bitmap is added only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
        }

        return builder.build()
    }


}
