/*
 * Renders a globe image for the resizable globe widget in a background IntentService and pushes it
 * to every instance of that widget. onHandleIntent rejects a missing widget id, posts a foreground
 * notification on Android O and later, sizes the globe from the display and requests a map with a
 * GlobeListener. The listener shows a loading percentage while drawing progresses, installs the
 * finished image and stops the service on completion, and re-requests the map with an updated time
 * when idle. isRunning and activeClasses live in the companion: isRunning, set after the first
 * successful render, suppresses progress updates while caching is on, and activeClasses holds the
 * widget classes with a render in progress.
 */
package com.garvatec.android.widget

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.garvatec.android.globe.GlobeGraphics
import com.garvatec.android.globe.GlobeGraphics.GlobeSpecs
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.license.R
import com.garvatec.android.map.MapDrawingListener
import com.garvatec.android.map.MapGraphics
import name.raltelio.common.BaseApplication
import name.raltelio.common.BitmapUtility
import java.io.FileNotFoundException

private const val TAG = "GlobeWidgetService"

class GlobeWidgetService : IntentService("GlobeWidgetService")
{
    init {
        // If the process dies before onHandleIntent returns, the system delivers the intent again.
        setIntentRedelivery(true)
    }

    /**
     * Globe diameter in pixels; it also sets the listener's delay.
     */
    private var size: Int = 0
    /**
     * Chooses between handing the host a content URI and embedding the bitmap in the RemoteViews.
     */
    private var isLarge: Boolean = false
    lateinit var widgetClass: Class<out BaseWidgetProvider>
    private var layoutId: Int = 0
    private lateinit var globeSpecs: GlobeSpecs

    companion object {
        private val logConfig = BaseApplication.loggingConfig
        var isRunning = false
        val activeClasses = HashSet<Class<*>>()
    }

    override fun onHandleIntent(intent: Intent?) {
        if (logConfig.enabled)
            Log.d(TAG, "onHandleIntent, intent=$intent")

        // A missing intent or extra becomes 0, which is also
        // AppWidgetManager.INVALID_APPWIDGET_ID, so both cases are rejected.
        val widgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
        if (widgetId == 0) {
            if (logConfig.enabled)
                Log.e(TAG, "onHandleIntent called with invalid widget list")
            return
        }

        // put up notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so this can run on every
            // intent.
            val channel = NotificationChannel(
                "notif_channel_imagery",
                getString(R.string.generating_imagery),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)

            NotificationCompat.Builder(this, "notif_channel_imagery").apply {
                setContentTitle(getText(R.string.generating_imagery))
                setSmallIcon(R.drawable.ic_globe_white_filled_24dp)
            }.build().let { startForeground(-1722776937, it) } // fixed foreground notification id
        }

        layoutId = R.layout.widget_globe
        widgetClass = ResizableGlobeWidget::class.java
        activeClasses.add(ResizableGlobeWidget::class.java)

        // globe diameter: 90% of the screen's shorter side
        val displayMetrics =
            resources.displayMetrics
        // Example: a 1080 x 2340 display gives min 1080, then 972 pixels, so isLarge is true and
        // the listener delay is 9720 ms.
        size = kotlin.math.min(displayMetrics.heightPixels, displayMetrics.widthPixels)
        size = (.9 * size).toInt()
        isLarge = size >= 256

        globeSpecs = GlobeSpecs(
            this,
            null,
            size,
            12
        )
        // The listener reads size and globeSpecs, so both must be set before this call.
        MapGraphics.requestMap(globeSpecs, GlobeListener())
    }

    private inner class GlobeListener : MapDrawingListener() {
        private var startTime: Long = 0
        /**
         * Minimum time since startTime before the bitmap path of applyImage returns, polled every
         * 500 ms.
         */
        private val delayMs: Long

        init {
            delayMs = (size * 10).toLong()
        }

        /**
         * The click opens GlobeActivity in globe mode; the update goes to every instance of
         * widgetClass through its ComponentName, and an IllegalArgumentException from the manager
         * is logged instead of propagated.
         */
        private fun pushUpdate(rv: RemoteViews) {
            val intent = Intent(
                "com.garvatec.android.license.action.GLOBE_MODE", null,
                this@GlobeWidgetService,
                GlobeActivity::class.java
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            rv.setOnClickPendingIntent(
                R.id.globe_image,
                PendingIntent.getActivity(
                    this@GlobeWidgetService,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            try {
                AppWidgetManager.getInstance(this@GlobeWidgetService)
                    .updateAppWidget(ComponentName(this@GlobeWidgetService, widgetClass), rv)
            } catch (e: IllegalArgumentException) {
                Log.w(
                    TAG,
                    "Unable to update widget",
                    e
                )
            }
        }

        /**
         * The URI path lets the host load the image file rather than carrying the bitmap inside
         * the RemoteViews; a FileNotFoundException switches to the bitmap path, which sets a copy
         * of the bitmap and returns early if the wait is interrupted.
         */
        private fun applyImage(rv: RemoteViews, largeIfPossible: Boolean) {
            var largeIfPossible = largeIfPossible
            if (largeIfPossible) {
                try {
                    val imageUri =
                        BaseWidgetProvider.getContentUri(this@GlobeWidgetService, progress.content)
                    rv.setUri(R.id.globe_image, "setImageURI", imageUri)
                    if (logConfig.enabled) Log.v(TAG, "image URI = $imageUri")
                } catch (e: FileNotFoundException) {
                    Log.w(
                        TAG,
                        "GlobeGraphics returned empty filename: falling back to setImageViewBitmap"
                    )
                    largeIfPossible = false
                }

            }
            if (!largeIfPossible && BitmapUtility.isValid(progress.bitmap)) {
                rv.setImageViewBitmap(R.id.globe_image, Bitmap.createBitmap(progress.bitmap))
                while (System.currentTimeMillis() - startTime < delayMs) {
                    try {
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        return
                    }

                }
            }
        }

        /**
         * The image is installed and the service stopped only on success with a valid bitmap; the
         * finally block removes the class from activeClasses in every case, including failure.
         */
        override fun onCompleted() {
            if (logConfig.enabled) Log.d(TAG, "onCompletion")
            try {
                if (progress.success && BitmapUtility.isValid(progress.bitmap)) {
                    isRunning = true
                    val rv = RemoteViews(packageName, layoutId)
                    rv.setViewVisibility(R.id.loading, View.INVISIBLE)
                    applyImage(rv, isLarge)

                    if (logConfig.enabled)
                        Log.v(TAG, "awm.updateAppWidget, class=$widgetClass")
                    pushUpdate(rv)

                    stopSelf() // all done
                }

            } finally
            {
                activeClasses.remove(widgetClass)
            }
        }

        override fun onProgressUpdated() {
            if (logConfig.enabled)
                Log.d(TAG, "onProgress")

            // Example: priority 6 with a cacheLimit of 12 gives 600 / 12, shown as 50%.
            if (!isRunning || !GlobeGraphics.useCache) {
                val rv = RemoteViews(packageName, layoutId)
                rv.setViewVisibility(R.id.loading, View.VISIBLE)
                rv.setTextViewText(
                    R.id.loading,
                    getString(R.string.loading) + ":\n" + ((progress.priority * 100).toFloat() / globeSpecs.cacheLimit).toInt() + "%"
                )

                // Progress frames always use the bitmap path, never the URI.
                if (BitmapUtility.isValid(progress.bitmap)) applyImage(rv, false)

                pushUpdate(rv)
            }
        }

        /**
         * After releasing, the flag and priority are reset so the next request starts again from
         * 0%, and the same listener is reused with the updated time.
         */
        override fun onIdle() {
            super.release(true)
            released = false
            progress.priority = 0
            globeSpecs.updateTime()
            MapGraphics.requestMap(globeSpecs, this)
        }
    }
}
