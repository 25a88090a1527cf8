package dev.raltelio.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import name.raltelio.common.BaseApplication
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.spacetime.SpaceTimeApp
import java.util.Date

/**
 * Processes broadcast notifications for alarms.
 */
class AlarmReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "AlarmReceiver"
        private val logFlags = BaseApplication.loggingConfig
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (logFlags.enabled) {
            Log.d(TAG, "onReceive: ${intent.action}")
        }

        val action = intent.action
        when (action) {
            "dev.raltelio.alarm.ALARM_ALERT" -> {
                // A missing "_id" extra yields -1, and the broadcast is ignored without
                // rescheduling anything.
                val id = intent.getIntExtra("_id", -1)
                if (id == -1) {
                    return
                }
                handleAlarm(context, Alarm(context, id))
            }

            "dev.raltelio.alarm.CANCEL_SNOOZE" -> AlarmUtils.setSnooze(context, -1, -1)
        }
    }

    /**
     * Handle the alarm, ensuring its next trigger time is reset if necessary
     * and either displaying the upcoming alarm prompt, or ignoring it if it's been missed.
     *
     * @param context Calling context
     * @param alarm Alarm to display
     */
    private fun handleAlarm(context: Context, alarm: Alarm?) {
        if (alarm == null) {
            Log.e(TAG, "Failed to parse the alarm from the intent")
            // Make sure we schedule any future alarms.
            AlarmUtils.scheduleNextAlarm(context)
            return
        }

        // A snoozed ring was due at its snooze time, which the clearing below forgets.
        val prefs = BaseApplication.getPreferences(context)
        if (prefs.getInt("snooze_id", -1) == alarm.alarmId) {
            alarm.nextTriggerTime = prefs.getLong("snooze_time", alarm.nextTriggerTime)
        }
        // Clear outdated snooze status.
        AlarmUtils.clearSnoozeForId(context, alarm.alarmId)

        // Set the next trigger on repeating or disable one-time alarms
        if (alarm.isRepeating) {
            // Rescheduling or disabling happens before the staleness and permission checks, so
            // even an alarm that is not shown still gets its next trigger or is switched off.
            AlarmUtils.scheduleNextAlarm(context)
        } else {
            AlarmUtils.setAlarmEnabled(context, alarm.alarmId, false)
        }
        // The cutoff is 1,800,000 ms, or 30 minutes: an alarm set for 7:00 that arrives at 7:31 is
        // dropped, and one arriving at 7:29 is still shown.
        val currentMillis = System.currentTimeMillis()
        if (logFlags.enabled) {
            Log.v(TAG, "Received alarm ${alarm.alarmId} set for ${Date(alarm.nextTriggerTime)}")
        }

        // Don't prompt if this ring, snooze included, was due more than a half hour in the past.
        if (currentMillis > alarm.nextTriggerTime + 1800_000) {
            Log.i(TAG, "Ignoring stale alarm: $alarm")
            return
        }

        // If the alarm depends on location and we don't have permission to use the device's
        // location, don't prompt.
        if (alarm.isEventBased()
            && !DeviceLocation.hasPermission(context, false)
        ) {
            Log.i(TAG, "Permission denied for location-dependent alarm: $alarm")
            return
        }

        // Close system dialogs and show the alarm. From API 31 apps may not send that broadcast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        // If no alerter is available, nothing is shown, but the alarm state above is already
        // updated.
        SpaceTimeApp.getInstance(context).getAlerter(context)?.sendAlert(alarm)
    }
}
