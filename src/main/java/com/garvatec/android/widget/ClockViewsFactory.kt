/*
 * Renders each zone in the shared zone cache as one clock item of a collection widget, with a face
 * image and a hands image, each set through a content URI where one can be made. onDataSetChanged
 * reloads the widget's specs, pre-draws a fallback face and refreshes the cache; getCount and
 * getViewAt then read that same cache by position. buildViews reuses a rendered face file, crops
 * it for this widget, or queues background work to render it, then adds the location label and
 * draws the hands. Image files carry the minute or the ten-minute interval in their names, so they
 * are reused within that window.
 */
package com.garvatec.android.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.garvatec.android.ClockUtils
import com.garvatec.android.TerraFileOps
import com.garvatec.android.clock.ClockSpecs
import com.garvatec.android.license.R
import com.garvatec.android.poly.LocalZone
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.BaseApplication
import name.raltelio.common.BitmapUtility
import java.io.FileNotFoundException

/**
 * [RemoteViewsService.RemoteViewsFactory] that builds the clock views of a widget.
 */
open class ClockViewsFactory(
    context: Context,
    bundle: Bundle?
) : RemoteViewsService.RemoteViewsFactory {

    /** Face bitmap shown while the clock view is loading */
    private var faceBitmap: Bitmap? = null

    private var dbIndex: Int? = null

    protected val appContext: Context = context.applicationContext

    /**
     * Both a missing bundle and a missing key give 0, since Bundle.getInt defaults to 0.
     */
    protected val appWidgetId: Int = bundle?.getInt("appWidgetId") ?: 0

    /**
     * Loaded here and again on every onDataSetChanged, so views pick up settings changes only
     * after a data refresh.
     */
    private var widgetSpecs: ClockWidgetSpecs = ClockWidgetSpecs.load(appContext, appWidgetId)

    /** Builds the view for the zone at [index] in the zone cache, or the loading view if null. */
    protected fun getView(index: Int?): RemoteViews {
        // A null index shows the pre-drawn face with the loading indicator hidden and no hands.
        if (index == null) {
            val views = RemoteViews(appContext.packageName, R.layout.widget_clock_item)
            views.setViewVisibility(R.id.loading, View.INVISIBLE)
            views.setViewPadding(R.id.clock_face, 0, 0, 0, getLabelPadding(appContext, widgetSpecs))
            views.setImageViewBitmap(R.id.clock_face, faceBitmap)
            return views
        }

        // Tries, in order, the cached zone at this position, the selected record, the local zone,
        // and then the first cached zone.
        val zone = ClockAdapterService.zoneCache[index]
            ?: ClockUtils.getSelectedRecord(appContext)
            ?: LocalZone.get(appContext)
            ?: ClockAdapterService.zoneCache[0]
        if (settings.enabled) {
            Log.v(TAG, "getViewAtIndex, appWidgetId = $appWidgetId, dbIndex = $dbIndex, clock = $zone")
        }

        val views: RemoteViews
        if (zone != null) {
            views = buildViews(appContext, widgetSpecs, zone)
            views.setOnClickFillInIntent(R.id.clock_hands, Intent().putExtra("clock_luid", zone.placeId))
        } else {
            // With no zone at all, a generic 12-hour face is drawn with its background and hands,
            // and the click intent carries no clock_luid.
            views = RemoteViews(appContext.packageName, R.layout.widget_clock_item)
            views.setViewVisibility(R.id.loading, View.GONE)
            val specs = widgetSpecs.getClockSpecs(null)
            specs.setHourFormat("12")
            specs.showBackground = true
            views.setImageViewBitmap(R.id.clock_face, specs.createGraphics().drawFace(false, true))
            drawHands(appContext, specs, views)
            views.setOnClickFillInIntent(R.id.clock_hands, Intent())
        }
        return views
    }

    override fun onCreate() {}

    override fun onDataSetChanged() {
        if (settings.enabled) Log.d(TAG, "onDataSetChanged, appWidgetId = $appWidgetId")
        widgetSpecs = ClockWidgetSpecs.load(appContext, appWidgetId)
        // Drawn here so that getView(null) has a face to show; it is redrawn on each refresh.
        faceBitmap = widgetSpecs.getClockSpecs(null).createGraphics().drawFace(false, true)
        // Refreshes the shared cache that getCount and getViewAt read; the selected index it
        // returns is not used here.
        ClockAdapterService.loadZones(appContext)
    }

    override fun onDestroy() {}

    override fun getCount(): Int {
        return ClockAdapterService.zoneCache.size
    }

    /**
     * Positions line up with cache keys because loadZones stores zones under consecutive indexes
     * from 0.
     */
    override fun getViewAt(i: Int): RemoteViews {
        return getView(i)
    }

    /**
     * Returning null lets the host use its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    companion object {
        private const val TAG = "ClockViewsFactory"
        private val settings = BaseApplication.loggingConfig

        /** Draws the clock hands, reusing a cached hands file when one exists. */
        private fun drawHands(context: Context, specs: ClockSpecs, views: RemoteViews) {
            // One file per clock key and minute, since timeMillis / 60000 counts whole minutes;
            // for example, 120000 and 179999 ms share a name, so the file is reused within that
            // minute.
            val fileName = "hands_" + specs.key + "_" + specs.timeMillis / 60000L + ".png"
            val graphics = specs.createGraphics()
            var bitmap: Bitmap? = null
            // Holding the fileOps lock makes the find-then-save sequence a single step for callers
            // that share this fileOps instance.
            val handsPath: CharSequence? = synchronized(graphics.fileOps) {
                ClockSpecs.prepareCache(graphics.fileOps)
                var path: CharSequence? = graphics.fileOps.findFile(fileName)
                if (path == null) {
                    if (settings.enabled) {
                        Log.v(TAG, "Creating handsBitmap at " + specs.width + "x" + specs.height)
                    }
                    bitmap = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_4444)
                    // The path becomes whatever saveBitmap returns; the bitmap stays in a variable
                    // so the catch branch can use it without reading the file back.
                    path = bitmap?.let {
                        BitmapUtility.setDensity(it, 160)
                        val canvas = Canvas(it)
                        graphics.drawHands(canvas, null)
                        graphics.drawOverlay(canvas, 1f)
                        graphics.fileOps.saveBitmap(fileName, it)
                    }
                }
                path
            }

            try {
                val uri = BaseWidgetProvider.getContentUri(context, handsPath)
                views.setUri(R.id.clock_hands, "setImageURI", uri)
                if (settings.enabled) Log.v(TAG, "hands URI = $uri")
            } catch (e: FileNotFoundException) {
                Log.w(TAG, "drawHands returned invalid filename")
                (bitmap ?: graphics.fileOps.loadBitmap(handsPath, false, null))?.let { views.setImageViewBitmap(R.id.clock_hands, it) }
            }
        }

        /** Bottom padding that leaves room for the location label, or 0 if the widget is tall enough. */
        private fun getLabelPadding(context: Context, widgetSpecs: ClockWidgetSpecs): Int {
            // Reserves room for one large label line, at 1.2 times the large font size in pixels.
            val padding = (context.resources.getDimensionPixelSize(R.dimen.widget_font_large) * 1.2).toInt()
            // For example, a 30 px font gives a padding of 36, and a widget 200 wide and 250 tall
            // has 50 px to spare, so no padding is added.
            return if (widgetSpecs.size.y - widgetSpecs.size.x > padding) 0 else padding
        }

        /**
         * Builds the full item for geoZone: the face, location label, padding and hands, in that
         * order.
         */
        fun buildViews(appContext: Context, widgetSpec: ClockWidgetSpecs, geoZone: SavedPlace): RemoteViews {
            val views = RemoteViews(appContext.packageName, R.layout.widget_clock_item)
            views.setViewVisibility(R.id.loading, View.INVISIBLE)
            val clockSpec = widgetSpec.getClockSpecs(geoZone)
            val graphics = clockSpec.createGraphics()

            // An unusable spec gets a plain background drawable instead of a rendered face, round
            // or square depending on shape and style.
            if (!clockSpec.isUsable()) {
                if (settings.enabled) Log.i(TAG, "clockSpecs has 0 size")
                // With at most one cached zone, the hour format is forced to 12.
                if (ClockAdapterService.zoneCache.size <= 1) {
                    clockSpec.setHourFormat("12")
                }
                if (!clockSpec.isSquare && clockSpec.style != 'w') {
                    views.setImageViewResource(R.id.clock_face, R.drawable.widget_background_round)
                } else {
                    views.setImageViewResource(R.id.clock_face, R.drawable.widget_background_square)
                }
            } else {
                val faceName = clockSpec.cacheKey
                var facePath: String? = TerraFileOps(appContext).findFile(faceName)
                // A null or empty path means no face has been rendered yet for this spec's cache
                // key.
                if (TextUtils.isEmpty(facePath)) {
                    // Face imagery not rendered yet: have it drawn in the background
                    val data = workDataOf(
                        "appWidgetId" to widgetSpec.appWidgetId,
                        "clock_luid" to geoZone.placeId
                    )
                    // The unique work name joins the widget id and the place id, and KEEP stops
                    // repeated builds from queueing duplicates while the image is pending; for
                    // example, widget 12 and place 7 both map to 12_7.
                    val request = OneTimeWorkRequestBuilder<ClockImageryWorker>()
                        .setInputData(data)
                        .build()
                    WorkManager.getInstance(appContext).enqueueUniqueWork(
                        "${widgetSpec.appWidgetId}_${geoZone.placeId}",
                        ExistingWorkPolicy.KEEP, request)
                    if (settings.enabled) {
                        Log.d(TAG, "queueing ClockImageryWorker for appWidgetId " + widgetSpec.appWidgetId +
                                ", faceName " + faceName)
                    }
                } else {
                    val offset = graphics.offset
                    // Only a nonzero x offset triggers the crop, but the crop then shifts by both
                    // x and y.
                    if (offset.x != 0) {
                        // Crop the shared face image to this widget, cached per 10-minute interval
                        val widgetFaceName = "widgetface_" + widgetSpec.appWidgetId + "_" + geoZone.placeId + "_" +
                                BaseWidgetProvider2.now() / 600000L + ".png"
                        val widgetFacePath = graphics.fileOps.findFile(widgetFaceName)
                        if (!TextUtils.isEmpty(widgetFacePath)) {
                            facePath = widgetFacePath
                        } else {
                            val bitmap: Bitmap? = Bitmap.createBitmap(clockSpec.width, clockSpec.height,
                                Bitmap.Config.ARGB_8888)
                            if (bitmap == null) {
                                facePath = null
                            } else {
                                val canvas = Canvas(bitmap)
                                val paint = Paint()
                                // For square faces with rounded corners and a background, a
                                // rounded rectangle is painted first; SRC_ATOP then limits the
                                // face drawn over it to the rectangle's pixels, which rounds the
                                // corners.
                                if (clockSpec.isSquare && clockSpec.roundedCorners && clockSpec.showBackground) {
                                    paint.color = -15720397
                                    val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                                    // For example, a radius of 160 gives a corner radius of 20.
                                    val radius = clockSpec.radius / 8f
                                    canvas.drawRoundRect(rect, radius, radius, paint)
                                    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
                                }
                                // Shifting the canvas back by the offset puts the face region that
                                // starts at (offset.x, offset.y) at this bitmap's origin.
                                canvas.translate(-offset.x.toFloat(), -offset.y.toFloat())
                                graphics.fileOps.loadBitmap(facePath, false, null)?.let {
                                    canvas.drawBitmap(it, 0f, 0f, paint)
                                }
                                // Clears earlier widgetface_ files before the new crop is saved,
                                // so crops from past intervals do not pile up.
                                graphics.fileOps.deleteOld("widgetface_", 600000L)
                                facePath = graphics.fileOps.saveBitmap(widgetFaceName, bitmap).toString()
                            }
                        }
                    }
                    // As with the hands, a path that yields no content URI falls back to sending
                    // the loaded bitmap itself.
                    try {
                        val uri = BaseWidgetProvider.getContentUri(appContext, facePath)
                        views.setUri(R.id.clock_face, "setImageURI", uri)
                        if (settings.enabled) Log.v(TAG, "face URI = $uri")
                    } catch (e: FileNotFoundException) {
                        Log.w(TAG, "drawFace returned invalid filename")
                        views.setImageViewBitmap(R.id.clock_face, graphics.fileOps.loadBitmap(facePath, false, null))
                    }
                }
            }

            var visibility = View.VISIBLE
            // The label is shown only outside stack widgets, and only when the cache holds more
            // than one zone or its first zone is not the current location; an empty cache
            // therefore gives no label. Widgets wider than 150 get the longer label.
            val label: String? =
                if (widgetSpec.widgetType != "stack" &&
                    (ClockAdapterService.zoneCache.size > 1 ||
                            ClockAdapterService.zoneCache[0]?.isCurrentLocation == false)) {
                    if (widgetSpec.size.x > 150) {
                        geoZone.getLabelOrDescription(appContext, BaseWidgetProvider2.now())
                    } else {
                        geoZone.getShortName(appContext, BaseWidgetProvider2.now())
                    }
                } else {
                    null
                }

            val padding: Int
            // An empty label hides the location view and removes the bottom padding from both
            // images.
            if (!TextUtils.isEmpty(label)) {
                padding = getLabelPadding(appContext, widgetSpec)
                views.setTextViewText(R.id.location, label)
            } else {
                padding = 0
                visibility = View.INVISIBLE
            }
            views.setViewVisibility(R.id.location, visibility)
            // Face and hands get the same padding so that they stay aligned over each other.
            views.setViewPadding(R.id.clock_face, 0, 0, 0, padding)
            views.setViewPadding(R.id.clock_hands, 0, 0, 0, padding)
            // The hands are drawn on every path, including when the face is still queued for
            // rendering.
            drawHands(appContext, clockSpec, views)
            return views
        }
    }
}
