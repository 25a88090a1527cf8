/*
 * Keeps the globe widget refreshed by alarms and leaves the drawing to GlobeWidgetService. A
 * system update broadcast only schedules alarms: intervals under 15 minutes use a one-shot exact
 * alarm, and longer ones use a repeating alarm. Each later update broadcast, from the alarm or
 * from a clock change, runs updateWidgets and books the next exact alarm when the interval is
 * short. The companion's cached widgetIDs array is what the alarm intent carries, so clearing it
 * makes createGlobeUpdateIntent query the current ids again.
 */
package com.garvatec.android.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import com.garvatec.android.license.R
import name.raltelio.common.BaseApplication
import name.raltelio.common.FileOperations

/* Widget provider for the resizable globe widget */
class ResizableGlobeWidget : BaseWidgetProvider() {
    /**
     * The interval in minutes comes from the "interval" preference or else the default string
     * resource; the value must parse as an integer, or toInt throws.
     */
    private fun getIntervalMinutes(context: Context): Int {
        val prefs: SharedPreferences = BaseApplication.getPreferences(context)
        val str = prefs.getString("interval", null) ?: (context.getString(R.string.pref_interval_default))
        return str.toInt()
    }

    private fun createGlobeUpdateIntent(context: Context): Intent {
        // widgetIDs is reused while it is non-empty, so ids added later are only picked up once
        // something resets it.
        if (widgetIDs.isEmpty()) widgetIDs =
            getWidgetIds(context, ResizableGlobeWidget::class.java)
        return Intent(
            context,
            ResizableGlobeWidget::class.java
        ).setAction(ACTION_GLOBE_WIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIDs)
    }

    private fun scheduleExactUpdate(context: Context, interval: Int) {
        val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 0 and an equal intent make this the same PendingIntent as any earlier
        // alarm; FLAG_CANCEL_CURRENT replaces it, so one alarm stays pending. With an interval of
        // 5 the alarm fires 300000 ms from now.
        val pi = PendingIntent.getBroadcast(
            context, 0, createGlobeUpdateIntent(
                context
            ), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // ELAPSED_REALTIME does not wake the device; an alarm that comes due is delivered when the
        // device next wakes.
        mAlarmManager.setExact(
            AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                    + interval * 60000L, pi
        )
    }

    private fun scheduleRepeatingUpdate(context: Context, interval: Int) {
        val mAlarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = PendingIntent.getBroadcast(
            context, 0, createGlobeUpdateIntent(
                context
            ), PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // For example, 30 minutes gives 1800000 ms, which is used as both the first delay and the
        // period.
        val intervalMillis: Long = interval * 60000L
        mAlarmManager.setRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + intervalMillis,
            intervalMillis,
            pi
        )
    }

    override suspend fun doUpdate(appContext: Context, appWidgetId: Int, newOptions: Bundle?) {
        /* Start up foreground service if needed, otherwise do nothing */
        if (settings.enabled) Log.d(TAG, "doUpdate, appWidgetId=" + appWidgetId)
        // The service is started only when it does not list this class as active; on Android O and
        // later it must be a foreground start, and the service then has to call startForeground.
        if (!GlobeWidgetService.activeClasses.contains(javaClass)) {
            val svcIntent: Intent = Intent(
                appContext, GlobeWidgetService::class.java
            ).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) appContext.startService(svcIntent)
            else appContext.startForegroundService(svcIntent)
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        if (settings.enabled) Log.d(
            TAG,
            "onReceive, action = " + intent?.action + ", ids = " + appWidgetIds
        )
        when (intent?.action) {
            // Alarm, clock-change and system update broadcasts share this branch.
            ACTION_GLOBE_WIDGET_UPDATE, "app.terratime.action.CLOCK_DELETED", "app.terratime.action.CLOCK_CHANGED", AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                val intervalMinutes = getIntervalMinutes(context)
                /* Enqueue update for next wake */
                if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
                    // System updates reset the cached ids and only schedule; they draw nothing.
                    widgetIDs = IntArray(0)
                    if (intervalMinutes < 15) scheduleExactUpdate(
                        context, intervalMinutes
                    )
                    else scheduleRepeatingUpdate(context, intervalMinutes)
                    return
                }
                updateWidgets(context, intent?.extras)
                // Repeating alarms need no rebooking, so only exact schedules under 15 minutes are
                // renewed after each update.
                if (intervalMinutes < 15) scheduleExactUpdate(
                    context,
                    intervalMinutes
                )
            }

            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                val mAlarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // cancel matches by intent equality, which ignores extras, so this finds the alarm
                // whatever ids it carried.
                val pi = PendingIntent.getBroadcast(
                    context, 0, createGlobeUpdateIntent(
                        context
                    ), PendingIntent.FLAG_IMMUTABLE
                )
                mAlarmManager.cancel(pi)
                FileOperations(context, null).deleteFiles("*_s_",
                    ""
                )
                return
            }

            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                /* Clear IDs, then refresh the pending update intent with the current IDs */
                widgetIDs = IntArray(0)
                // FLAG_UPDATE_CURRENT swaps the extras of the existing alarm PendingIntent for the
                // freshly loaded ids, so the next alarm no longer names the deleted widget; the
                // alarm time is left as it was.
                PendingIntent.getBroadcast(
                    context, 0, createGlobeUpdateIntent(context),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
        }
    }

    companion object {
        private const val TAG = "ResizableGlobeWidget"

        /* Actions */
        private const val ACTION_GLOBE_WIDGET_UPDATE = "app.terratime.action.GLOBE_WIDGET_UPDATE"

        /* Global variables */
        private var widgetIDs: IntArray = IntArray(0)

        /**
         * Resets the update time, the cached ids and the service flag before sending an update, so
         * nothing from an earlier run carries over.
         */
        fun startUpdates(context: Context) {
            setLastUpdateTime(System.nanoTime())
            widgetIDs = IntArray(0)
            GlobeWidgetService.isRunning = false
            sendUpdate(context, ResizableGlobeWidget::class.java)
        }

        fun refresh(context: Context) {
            sendUpdate(context, ResizableGlobeWidget::class.java)
        }
    }
}
