/*
 * Generates clock imagery for one widget on the service's worker thread and then broadcasts an
 * update back to that widget. When the intent carries no widget ID, it hands off to
 * BaseWidgetProvider.sendUpdate for ResizableClockWidget and does no drawing. Otherwise, on
 * Android O and later it enters the foreground with a low-importance notification. It then reads
 * the size, marks imagery as requested in Preferences, and draws a face sized to the smaller side.
 * Only a non-null drawing triggers the update broadcast.
 */
package com.garvatec.android.widget

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.garvatec.android.Preferences
import com.garvatec.android.clock.ClockSpecs
import com.garvatec.android.license.R
import name.raltelio.common.BaseApplication

/* Generates the clock imagery for one resizable widget in the background,
 * then asks that widget to refresh itself.
 */
class ClockWidgetService : IntentService("ClockWidgetService") {

    private val tag: String = "ClockWidgetService"
    private val debugLog = BaseApplication.loggingConfig

    init {
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // redelivers the last intent.
        @Suppress("DEPRECATION")
        setIntentRedelivery(true)
    }

    override// Gets called on a background thread. This method will be called when a Service Intent is sent.
    fun onHandleIntent(intent: Intent?) {
        // Only the first ID in the array is used; a null intent, a missing extra or an empty array
        // all give 0.
        val thisWidgetId = intent?.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.firstOrNull() ?: 0
        if (thisWidgetId == 0) {
            BaseWidgetProvider.sendUpdate(this, ResizableClockWidget::class.java)
            return
        }

        // From Android O, a service started from the background must call startForeground, and the
        // notification's channel has to exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.generating_imagery) + "…"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel("notif_channel_imagery", name, importance)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)

            val b: NotificationCompat.Builder = NotificationCompat.Builder(this, "notif_channel_imagery")
            b.setContentTitle(getText(R.string.generating_imagery))
            b.setSmallIcon(R.drawable.ic_clock_style_white_24dp)
            val notification = b.build()
            // The notification ID comes from the channel string's hashCode, so it is the same on
            // every run.
            startForeground("notif_channel_imagery".hashCode(), notification)
        }

        // Width defaults to 480 and height defaults to the width, so an intent with only width 300
        // yields 300 by 300.
        val width = intent?.getIntExtra("width", 480) ?: 480
        val height = intent?.getIntExtra("height", width) ?: width
        // A 0 by 0 size returns here, before the imagery flag is set in Preferences.
        if (width + height == 0) {
            if (debugLog.enabled) Log.w(tag, "zero size for ID $thisWidgetId, width = $width")
            return
        }
        if (debugLog.enabled)
            Log.d(tag, "running for ID $thisWidgetId, width = $width")

        Preferences.getInstance(this).setImageryRequested(true)

        // The face is sized by the smaller side: a 400 by 250 widget draws at 250.
        val specs = ClockSpecs(this, minOf(width, height))
        val clock = specs.createGraphics().drawFace(false, true)
        if (clock != null) {
            // The flag marks the broadcast as coming from this service, and the ID array holds
            // only this widget.
            val w = Intent(this, ResizableClockWidget::class.java)
                    .setAction(ResizableClockWidget.ACTION_CLOCK_WIDGET_UPDATE)
                    .putExtra("fromImageryService", true)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(thisWidgetId))
            this@ClockWidgetService.sendBroadcast(w)
        }
    }
}
