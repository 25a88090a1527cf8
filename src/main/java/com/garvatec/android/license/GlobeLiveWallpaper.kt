/*
 * Runs a live wallpaper whose engine draws the globe, sized to the shorter screen side, on a
 * background thread and paints it centred on a black surface. A drawing starts when the surface
 * size changes, when the engine becomes visible with no picture kept, or when its receiver hears
 * an update action or a clock change. While the engine is visible, a repeating alarm sends the
 * periodic update action, and hiding or destroying the engine cancels it. The last picture, or a
 * retry message after a failure, is kept so that showing again only repaints it.
 */
package com.garvatec.android.license

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder
import com.garvatec.android.WallpaperHelper
import com.garvatec.android.globe.GlobeGraphics
import com.garvatec.android.map.MapDrawingListener
import name.raltelio.common.BaseApplication
import name.raltelio.common.PrefsWrapper

/**
 * The globe live wallpaper: the globe picture of [GlobeGraphics] centred on the screen, drawn
 * again on the map wallpaper's update actions.
 */
class GlobeLiveWallpaper : WallpaperService() {

    override fun onCreateEngine(): Engine = GlobeEngine()

    inner class GlobeEngine : Engine() {
        private var width = 0
        private var height = 0
        private var visible = false
        private var lastDrawTime = 0L
        /** The last globe drawn, kept to redraw the surface without drawing the globe again. */
        @Volatile private var globeBitmap: Bitmap? = null

        private val updateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (WallpaperHelper.isUpdateAction(intent.action)) drawGlobe()
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            val filter = IntentFilter().apply {
                addAction(WallpaperHelper.ACTION_UPDATE_ON_DEMAND)
                addAction(WallpaperHelper.ACTION_UPDATE_PERIODIC)
                addAction(WallpaperHelper.ACTION_UPDATE_ONE_SHOT)
                addAction(Intent.ACTION_TIME_CHANGED)
            }
            // API 33 and later require an export flag for receivers of custom actions, and not
            // exported keeps other apps from sending the update actions here.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(updateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else registerReceiver(updateReceiver, filter)
        }

        override fun onDestroy() {
            setSchedule(false)
            unregisterReceiver(updateReceiver)
            super.onDestroy()
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            this.width = width
            this.height = height
            drawGlobe()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) globeBitmap?.let { show(it) } ?: drawGlobe()
            setSchedule(visible)
        }

        /**
         * As the map wallpaper: while shown, the periodic update action every "interval" minutes
         * from the last drawing (inexact for 15, 30 and 60 minutes); cancelled when hidden.
         */
        private fun setSchedule(on: Boolean) {
            // A preview engine leaves the alarm alone because the pending intent is shared, so
            // cancelling it when a preview is hidden would stop the set wallpaper's updates.
            if (isPreview) return
            val alarms = getSystemService(ALARM_SERVICE) as AlarmManager
            val pending = PendingIntent.getBroadcast(this@GlobeLiveWallpaper, 0, Intent(WallpaperHelper.ACTION_UPDATE_PERIODIC),
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            if (!on) return alarms.cancel(pending)
            val minutes = PrefsWrapper(applicationContext).getStringRes("interval", R.string.pref_interval_default).toInt()
            val interval = minutes * 60000L
            // For example, an interval of "30" gives 1,800,000 ms, with the first alarm 30 minutes
            // after the last drawing; 15, 30 and 60 match AlarmManager's inexact interval
            // constants, and other values repeat exactly.
            if (minutes in listOf(15, 30, 60)) alarms.setInexactRepeating(AlarmManager.RTC, lastDrawTime + interval, interval, pending)
            else alarms.setRepeating(AlarmManager.RTC, lastDrawTime + interval, interval, pending)
        }

        /** Draws the globe for the screen's width off the main thread, then shows it. */
        private fun drawGlobe() {
            // Before the first onSurfaceChanged both sides are 0 and nothing is drawn; a 1080 by
            // 2340 surface gives a 1080 globe.
            val size = minOf(width, height)
            if (size <= 0) return
            lastDrawTime = System.currentTimeMillis()
            // Each drawing gets a new thread, and globeBitmap is volatile because this thread
            // writes it while the main thread reads it on visibility changes.
            Thread {
                val prefs = PrefsWrapper(applicationContext)
                val listener = object : MapDrawingListener() {
                    override fun onProgressUpdated() {}
                    override fun onCompleted() {}
                    override fun onIdle() {}
                }
                val picture = try {
                    val specs = GlobeGraphics.GlobeSpecs(applicationContext, prefs, size,
                            GlobeGraphics.GlobeSpecs.buildFlags(applicationContext, prefs))
                    GlobeGraphics(specs).draw(listener)
                    // A drawing that reports no success counts as failed, just like an exception.
                    listener.progress.bitmap.takeIf { listener.progress.success }
                } catch (e: Exception) {
                    if (BaseApplication.loggingConfig.enabled) Log.w("GlobeLiveWallpaper", "drawGlobe failed", e)
                    null
                }
                globeBitmap = picture ?: WallpaperHelper.createMessageBitmap(
                        getString(R.string.cant_display_globe) + "\n" + getString(R.string.will_retry), Point(width, height))
                // When the wallpaper is hidden, show returns at once and the kept picture is
                // painted on the next showing.
                show(globeBitmap!!)
            }.start()
        }

        private fun show(picture: Bitmap) {
            if (!visible) return
            val canvas = surfaceHolder.lockCanvas() ?: return
            try {
                canvas.drawColor(Color.BLACK)
                // For centring, a 1080 picture on a 1080 by 2340 surface goes at x 0 and y (2340 −
                // 1080) / 2 = 630, with black above and below.
                canvas.drawBitmap(picture, (width - picture.width) / 2f, (height - picture.height) / 2f, null)
            } finally {
                // This is in finally, so the canvas is posted and the surface unlocked even when
                // drawing throws.
                surfaceHolder.unlockCanvasAndPost(canvas)
            }
        }
    }

    companion object {
        /** True when this wallpaper is the one set. */
        @JvmStatic
        fun isCurrentWallpaper(context: Context?) =
            WallpaperManager.getInstance(context).wallpaperInfo?.serviceName == GlobeLiveWallpaper::class.java.name
    }
}
