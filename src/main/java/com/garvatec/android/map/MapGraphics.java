/*
 * Renders a layered map image for a MapRenderer, either by restoring it from a cached file or by
 * compositing surface, sea, ice, night, city-light, shadow and cloud bitmaps onto one canvas.
 * requestMap is the entry point: on the thread named "main" it starts a DrawTask on the AsyncTask
 * thread pool, and on any other thread it calls runDrawingTask directly. runDrawingTask tries
 * loadFromCache, falls back to the renderer snapshot's draw, then saves a new bitmap to the
 * gallery or to an internal file and records it in the renderer's cache. Every step reads and
 * writes the one DrawResult held by the listener, which carries the bitmap, file name, success
 * flag, status and priority. Drawing is serialized by the class lock on runDrawingTask and, for
 * clients that request stopping, by a fair single-permit semaphore. Out-of-memory errors are met
 * by retrying with doubled sample sizes or smaller bitmaps before giving up.
 */
package com.garvatec.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.res.StringIds;

import java.util.Locale;
import java.util.concurrent.Semaphore;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.graphics.ShadowGraphics;
import name.raltelio.common.spacetime.MapUtility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/** Draws maps layer by layer, first looking for them in the cache.
 */
public class MapGraphics {
    /** Only one drawing at a time may hold this permit. */
    private static final Semaphore drawPermits = new Semaphore(1, true);
    /** The map to be drawn. */
    private MapRenderer map;
    /** Whether cached maps may be decoded from their files. */
    public static final boolean decodeEnabled = true;
    /** Cache our logging config. */
    private static final BaseApplication.LoggingConfig logConfig = BaseApplication.loggingConfig;

    /** Color filters applied to the map layers. */
    public static final ColorMatrixColorFilter
            dimFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {0.5f, 0, 0, 0.5f, 0,   0, 0.5f, 0, 0.5f, 0,   0, 0, 0.5f, 0.5f, 0,   0.33f, 0.33f, 0.33f, 0, 0})),
            grayFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {1,   0, 0, 0,   0,   0,   1,   0, 0,   0,   0, 0,   1,   0,   0, 0.2125f, 0.7154f, 0.0721f,  0, 0})),
            lightenFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {1,   0, 0, 0,   0,   0,  1,   0, 0,   0,  0, 0,  1,   0,  0, -1,      -1,      3,          0, 0})),
            nightFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {1,   0, 0, 0,   0,   0,   1,   0, 0,   0,   0, 0,   1,   0,   0, 0.5f, 0.5f, 0.5f, 0, 0})),
            dayFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {  1, 0,    0, 0, 0, 0,    1, 0,    0, 0, 0,     0,    1, 0, 0, 1,     1,     1,    0, 0}));

    /**
     * Light gray placeholder color.
     */
    public static final int placeholderColor = Color.argb(255, 204, 204, 204);

    /** Initialize with the map to be drawn. */
	public MapGraphics(MapRenderer emap) {
        // The renderer is kept by reference and assigned as is, so the caller sees what draw
        // changes on it: it halves the output and scaled sizes on memory shortage, clears bits in
        // its layers field and may set lastKey.
        map = emap;
	}

    /** Requests a map. On the main thread the work is handed to a {@link DrawTask},
     * on any other thread it is done right away and the listener is told when it's complete.
     * @param map
     * @param listener
     */
    public static void requestMap(final MapRenderer map, final MapDrawingListener listener) {
        if(logConfig.enabled) Log.d("MapGraphics", "requestMap, appInForeground = "+map.isRealTime());
        // The full cache key only feeds the log message here; the key used for saving is taken
        // from the renderer again in runDrawingTask and draw.
        CharSequence cacheKey = map.getFullCacheKey();
        StringBuilder debugKey = new StringBuilder("Map ").append(cacheKey).append(" requested by client ").append(listener);
        String debugMessage = debugKey.toString();
        if(logConfig.enabled) {
            Log.i("MapGraphics", debugMessage);
        }
        // With drawing cleared, runDrawingTask will save the new bitmap, since it tests getDrawing
        // before saving; a true value left over from an earlier request would skip the save.
        listener.setDrawing(false);
        listener.setCancelled(false);
        // The choice depends on the thread's name: only a thread named "main" hands off to
        // DrawTask, and any other caller, pool threads included, blocks here until drawing has
        // finished.
        if("main".equals(Thread.currentThread().getName())) {
            DrawTask dt = new DrawTask(map, listener);
            // THREAD_POOL_EXECUTOR lets several DrawTasks run at once instead of queueing on
            // AsyncTask's serial executor; they still meet at the class lock of runDrawingTask.
            dt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            runDrawingTask(map, listener);
            // complete() is called whatever the outcome; the listener reads success, bitmap and
            // message from its own DrawResult, which runDrawingTask has filled in.
            listener.complete();
        }
    }

    /** This method can be run in either UI or background thread.  It first
     * tries to load the map out of the cache, and only if that fails uses
     * the expensive drawing procedure.
     * @param type
     * @param listener
     */
    private synchronized static void runDrawingTask(MapRenderer type, MapDrawingListener listener) {
        if(logConfig.enabled) Log.d("MapGraphics", "drawingTask.run, client= "+listener+", type="+type);
        // The DrawResult belongs to the listener and is filled in place; nothing is returned, so
        // callers read the outcome through listener.getProgress().
        DrawResult drawResult = listener.getProgress();
        // The priority is set on the calling thread and is not put back afterwards, so on the
        // direct path of requestMap the caller's own thread keeps it.
        try {
            //realtime maps get a higher priority
            if(type.isRealTime())
                Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            else
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            //check the cache first
            loadFromCache(type, drawResult);
            // Only a cache miss, or a cache file that failed to decode, reaches the expensive
            // drawing step.
            if(!drawResult.success) {
                try {
                    // The drawing step writes into the same DrawResult the listener holds, as draw
                    // below does through client.getProgress(); the bitmap and content checked next
                    // are read back from drawResult.
                    type.createSnapshot().draw(listener);
                } catch (Throwable t) {
                    // Failures whose message contains "cancelled", such as the MapException draw
                    // throws when interrupted, are not logged; every failure still clears the
                    // bitmap, keeps the message and returns without saving.
                    if(t.getMessage() == null || !t.getMessage().contains("cancelled")) {
                        Log.e("MapGraphics", "draw failed");
                        t.printStackTrace();
                    }
                    drawResult.success = false;
                    drawResult.bitmap = null;
                    drawResult.message = t.getMessage();
                    // Returning here still runs the finally block, so a permit held for this
                    // listener is released on failure too.
                    return;
                }

                //if drawing produced a bitmap, save it
                if(BitmapUtility.isValid(drawResult.bitmap)) {
                    try {
                        // The file save is skipped while the listener reports drawing, but the
                        // cache entry below is still written with whatever content holds.
                        if (!listener.getDrawing())  {
                            // Bit 8 of flags selects the gallery; the value saveToGallery returns
                            // replaces content and becomes the cache entry.
                            if ((type.flags & 8) != 0) {
                                //save to the gallery
                                drawResult.content = type.fileOps.saveToGallery(drawResult.content, drawResult.bitmap);
                            } else {//save to internal cache file of configured name
                                // content holds the name draw built from the full cache key plus
                                // ".jpg" when layer 1 is present or ".png" otherwise; a key "abc"
                                // with layer 1 gives "abc.jpg".
                                String filename = drawResult.content.toString();
                                type.fileOps.saveBitmapAsync(filename, drawResult.bitmap);
                                drawResult.content = new StringBuilder(filename);
                            }
                        }
                        // The cache is keyed by getCacheKey while the file name came from
                        // getFullCacheKey; success needs a non-empty content, so an empty gallery
                        // result counts as failure even though the bitmap exists.
                        type.saveCache(type.getCacheKey(), drawResult.content);
                        drawResult.success = (drawResult.content.length() > 0);
                    } catch (Exception bex) {
                        //the bitmap may have been recycled so don't trust it
                        drawResult.success = false;
                        drawResult.bitmap = BitmapUtility.recycle(drawResult.bitmap);
                    }
                }
            } else if(logConfig.enabled) {
                Log.i("MapGraphics", "Map " + type + " found in cache, returning to client(s)");
            }
        } finally {
            // The permit is released under the same condition that makes DrawTask.doInBackground
            // acquire it, a stop request; clearing the listener's semaphore lets a later run
            // acquire it again.
            if (listener.getStopRequested()) {
                drawPermits.release();
                listener.setDrawingSemaphore(null);
            }
        }
    }

    /** Tries to load the map from its cache file.
     * @param map
     * @param drawResult
     */
    protected static void loadFromCache(MapRenderer map, DrawResult drawResult) {
        // The decode follows the renderer's bitmap config and starts at full resolution,
        // inSampleSize 1, which is doubled below on memory shortage.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = map.bitmapConfig;
        options.inSampleSize = 1;
        // The cache filter picks the file; TextUtils.isEmpty treats both null and "" as empty, so
        // either counts as a miss.
        drawResult.content = map.fileOps.findCachedFile(map.cacheFilter);
        if(TextUtils.isEmpty(drawResult.content) || !decodeEnabled) {//treat failure same as missing file
            drawResult.bitmap = null;
            drawResult.success = false;
        } else {//found the filename
            do {
                try {
                    // A collection is requested before every attempt, retries included, to give a
                    // large decode the best chance.
                    System.gc();
                    drawResult.bitmap = map.fileOps.decodeCachedBitmap(drawResult.content, map.isOptionTwo(), options);
                    break;
                } catch(OutOfMemoryError oom) {
                    // Downsampling is allowed only when isOptionFour holds. Sample sizes go 1, 2,
                    // 4, 8 and an error at 8 is rethrown, so at most four decodes happen; a
                    // 4000-pixel-wide file decoded at 8 comes out 500 pixels wide.
                    if(map.isOptionFour() && options.inSampleSize < 8) {
                        options.inSampleSize *= 2;
                    } else {//escalating sample size didn't save us; pass the buck on to the higher-ups
                        throw oom;
                    }
                }
            } while(true);
            // Success and the timestamp are set only for a non-null bitmap; the timestamp is the
            // map's own time, not the time of loading.
            if(drawResult.bitmap != null) {
                drawResult.success = true;
                drawResult.timestamp = map.getTimeMillis();
            }
        }
    }

    /**  Does the actual, expensive, load and draw.
     */
    public void draw(MapDrawingListener client) throws MapUtility.MapException {
        if(logConfig.enabled) Log.d("MapGraphics", "draw, type="+map);
        DrawResult desc = client.getProgress();
        client.getNames().clear();
        //prepare the required filenames for this stage
        long time = map.getTimeMillis()+map.updatedAt*60l*1000l;
        // Using UTC makes the month in the surface file name the same on devices in every time
        // zone.
        DateTime dt = new DateTime(time, DateTimeZone.UTC);
        // Surface files are keyed by month (1 to 12), ice files by whole days and cloud files by
        // whole hours of the jittered time; a jittered time of 90,000,000 ms gives ice day 1 and
        // cloud hour 25.
        StringBuilder surfaceCacheFile = new StringBuilder(map.getMapKey("surface")).append(dt.getMonthOfYear()).append(".jpg"),
                iceCacheFile = new StringBuilder(map.getMapKey("ice"))
                        .append(map.getJitteredTime()/(60l*60l*24l*1000l))
                        .append(".jpg");
        long cacheCloudFilename = 1l*(map.getJitteredTime()/(60l*60l*1000l));
        StringBuilder cloudCacheFile = new StringBuilder(map.getMapKey("clouds")).append(cacheCloudFilename).append(".jpg");

        // Maps that are not realtime first ask the file helper to release memory before the large
        // allocations below.
        if(!map.isRealTime()) {
            map.fileOps.releaseMemory();
        }
        BitmapFactory.Options bitmapLoadingOptions = new BitmapFactory.Options();
        bitmapLoadingOptions.inSampleSize = 1;
        // Both flags hang on mapType 2 and the large-memory check and are always opposite: mapType
        // 2 on a large-memory device gives dropShadowsMidLayer false and highMemory true, and any
        // other case gives the reverse.
        final boolean dropShadowsMidLayer = (map.mapType == 2 ? !ClockUtils.isLargeMemoryDevice(map.context) : true),
                highMemory = (map.mapType == 2 && ClockUtils.isLargeMemoryDevice(map.context));
        // The whole composite is redone after an OutOfMemoryError that permits global
        // downsampling; desc.bitmap must be null on entry or nothing is drawn, and each retry sets
        // it back to null.
        while(desc.bitmap == null) {
            try {
                desc.content = map.getFullCacheKey().append(map.hasLayer(1) ? ".jpg" : ".png");
                // A fresh output-sized bitmap is made on every attempt, so a retry starts from an
                // empty canvas at the halved size.
                desc.bitmap = Bitmap.createBitmap(map.outputWidth, map.outputHeight, map.bitmapConfig);
                Canvas canvas = new Canvas(desc.bitmap); //final fill
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                Bitmap basemap, seaBitmap;
                // When the scaled map is shorter than the output, the centred layers leave bands
                // above and below; filling black first gives those bands a fixed colour.
                if (map.scaledHeight < map.outputHeight) {//top and bottom lines of black
                    canvas.drawColor(0xff000000);//black
                }

                client.reportProgress(StringIds.progressSurface, 1);
                // Bit 4 of flags asks for a mutable surface bitmap, which the sea cut-out below
                // needs because a Canvas cannot wrap an immutable bitmap.
                if ((map.flags & 4) > 0) {
                    bitmapLoadingOptions.inMutable = true;
                }

                //surface (layer 1)
                bitmapLoadingOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                // RGB_565 uses half the memory of ARGB_8888 and has no alpha channel; the surface
                // is loaded even when layer 1 is off because the cut-out below uses it.
                basemap = map.fileOps.loadLayer2(map.context, surfaceCacheFile, bitmapLoadingOptions, client);
                // Mutability is switched off again so these options, reused for the cloud
                // fallback, do not ask for it.
                bitmapLoadingOptions.inMutable = false;

                // A missing surface is fatal only when layer 1 is shown; otherwise a null basemap
                // just skips the cut-out and the surface cache entry.
                if(map.hasLayer(1)) {
                    if(basemap == null) {
                        throw new MapUtility.MapException("MapGraphics","drawMap unable to load basemap");
                    }
                    // Each layer is scaled to the canvas width and centred vertically; blankSpace
                    // is in bitmap units because the canvas is scaled. A 1000x600 canvas and a
                    // 2000x1000 basemap give ratio 0.5 and blankSpace (600-500)/1 = 100, i.e. 50
                    // canvas pixels above and below.
                    float ratio = (float) canvas.getWidth() / basemap.getWidth();
                    float blankSpace = (canvas.getHeight() - (ratio * basemap.getHeight()))
                            / (ratio * 2);
                    canvas.save();
                    // With the pivot at yOffset, a point drawn at blankSpace + yOffset lands at
                    // yOffset + ratio*blankSpace, so the centred image is shifted down by yOffset
                    // in canvas pixels; in the example above it lands at yOffset + 50.
                    canvas.scale(ratio, ratio, 0, map.yOffset);
                    canvas.drawBitmap(basemap, 0, blankSpace + map.yOffset, null);
                    canvas.restore();
                    drawBorder(canvas);
                }

                //sea (layer 2), also loaded for background tasks
                if(!map.hasLayer(2) && (map.flags & 4) <= 0) {
                    // The sea is skipped only when layer 2 is off and bit 4 does not ask for the
                    // cut-out; a 0 status still reports the step.
                    client.reportProgress(0, 1);
                    seaBitmap = null;
                } else {
                    client.reportProgress(StringIds.progressSea, 1);
                    BitmapFactory.Options seaOptions = new BitmapFactory.Options();
                    // Sea decoding starts at the global sample size, so a retry after global
                    // downsampling does not try full size again.
                    seaOptions.inSampleSize = bitmapLoadingOptions.inSampleSize;
                    seaOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    while(true) {
                        try {
                            // Projection 'm' at 1024x512 gives "sea_m_1024_512_0.png";
                            // Locale.ENGLISH keeps the digits in ASCII whatever the device locale.
                            String filename = String.format(Locale.ENGLISH, "sea_%c_%d_%d_0.png",map.projection, map.scaledWidth, map.scaledHeight);
                            seaBitmap =
                                    map.fileOps.loadLayer2(map.context, filename, seaOptions, client);
                            if(seaBitmap == null) {
                                throw new MapUtility.MapException("MapGraphics","drawMap unable to load sea surface");
                            }
                            // A sea loaded only for the cut-out is not drawn on the canvas.
                            if(map.hasLayer(2)) {
                                float ratio = (float) canvas.getWidth() / seaBitmap.getWidth();
                                float blankSpace = (canvas.getHeight() - (ratio * seaBitmap.getHeight()))
                                        / (ratio * 2);
                                canvas.save();
                                canvas.scale(ratio, ratio, 0, map.yOffset);
                                canvas.drawBitmap(seaBitmap, 0, blankSpace + map.yOffset, null);
                                canvas.restore();
                                drawBorder(canvas);
                            }
                            break;
                        } catch(OutOfMemoryError oom) {
                            // The sample size goes 1, 2, 4, 8 and an error at 8 is rethrown,
                            // reaching the global handler around the whole composite.
                            if(seaOptions.inSampleSize < 8) {
                                seaOptions.inSampleSize *= 2;
                                Log.w("MapGraphics", "OOM in mapGraphics.draw.sea; dropping back" +
                                        " to inSampleSize of "+seaOptions.inSampleSize);
                            } else {//escalating sample size didn't save us; pass the buck on to the higher-ups
                                throw oom;
                            }
                        }
                    }
                }

                //cut the sea out of the surface and lighten the rest onto the canvas
                if(highMemory && (map.flags & 4) > 0 && BitmapUtility.isValid(basemap) && BitmapUtility.isValid(seaBitmap)) {
                    // DST_OUT erases the surface wherever the sea bitmap is opaque, so only land
                    // stays in basemap; this is why basemap was decoded mutable.
                    Paint surfPaint = new Paint();
                    surfPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    Canvas surfCanvas = new Canvas(basemap);
                    // The sea is scaled to the surface's width so both masks line up before
                    // erasing.
                    float ratio = (float) surfCanvas.getWidth() / seaBitmap.getWidth();
                    surfCanvas.scale(ratio, ratio, 0, map.yOffset);
                    surfCanvas.drawBitmap(seaBitmap, 0, 0, surfPaint);
                    // lightenFilter keeps RGB and sets alpha to 3B - R - G, clamped to 0..255:
                    // pure blue gets 255, gray (100,100,100) gets 100, red (200,0,0) gets 0.
                    // LIGHTEN then keeps the lighter value per channel where it draws.
                    MapUtility.PaintedBitmap result = new MapUtility.PaintedBitmap(basemap, lightenFilter);
                    result.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
                    ratio = (float) canvas.getWidth() / basemap.getWidth();
                    float blankSpace = (canvas.getHeight() - (ratio * basemap.getHeight()))
                            / (ratio * 2);
                    canvas.save();
                    canvas.scale(ratio, ratio, 0, map.yOffset);
                    canvas.drawBitmap(result.bitmap, 0, blankSpace + map.yOffset, result.paint);
                    canvas.restore();
                }

                // The sea bitmap is not used after the cut-out, so it is recycled here whether or
                // not it was drawn.
                BitmapUtility.recycle(seaBitmap);
                // The surface cache entry is recorded only when a valid surface was loaded.
                if(BitmapUtility.isValid(basemap)) {
                    BitmapUtility.recycle(basemap);
                    map.saveCache("surface", surfaceCacheFile);
                }

                //ice (layer 4)
                if(!map.hasLayer(4)) {
                    client.reportProgress(0, 1);
                } else {
                    client.reportProgress(StringIds.progressIce, 1);
                    BitmapFactory.Options iceOptions = new BitmapFactory.Options();
                    // Ice decoding also starts at the global sample size and uses ARGB_8888
                    // because its alpha is set by the filter.
                    iceOptions.inSampleSize = bitmapLoadingOptions.inSampleSize;
                    iceOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    while(true) {
                        try {
                            Bitmap ice = map.fileOps.loadLayer2(map.context, iceCacheFile, iceOptions, client);
                            // grayFilter keeps RGB and sets alpha to the luminance 0.2125R +
                            // 0.7154G + 0.0721B, so white ice (255,255,255) is about fully opaque
                            // and black (0,0,0) is transparent.
                            MapUtility.PaintedBitmap result = new MapUtility.PaintedBitmap(ice, grayFilter);
                            Bitmap imageFile = result.bitmap;
                            // A missing or invalid ice image is skipped without an error and the
                            // canvas keeps the layers below.
                            if(BitmapUtility.isValid(imageFile)) {
                                result.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                                float ratio = (float) canvas.getWidth() / imageFile.getWidth();
                                float blankSpace = (canvas.getHeight() - (ratio * imageFile.getHeight()))
                                        / (ratio * 2);
                                canvas.save();
                                canvas.scale(ratio, ratio, 0, map.yOffset);
                                canvas.drawBitmap(imageFile, 0, blankSpace + map.yOffset, result.paint);
                                canvas.restore();
                                drawBorder(canvas);
                            }
                            paint.setColorFilter(null);
                            break;
                        } catch(OutOfMemoryError oom) {
                            // Same ladder as the sea: 1, 2, 4, 8, then the error goes to the
                            // global handler.
                            if(iceOptions.inSampleSize < 8) {
                                iceOptions.inSampleSize *= 2;
                                Log.w("MapGraphics",
                                        "OOM in mapGraphics.draw.ice; dropping back to inSampleSize of " +
                                                iceOptions.inSampleSize);
                            } else {//escalating sample size didn't save us; pass the buck on to the higher-ups
                                throw oom;
                            }
                        }
                    }
                }
                // The ice cache entry is recorded even when layer 4 is off or the image was not
                // drawn.
                map.saveCache("ice", iceCacheFile);

                //night side (layer 16), city lights (layer 32) and shadow (layer 64)
                Bitmap shadowGraph = null;
                if(!map.hasLayer(16)) {
                    client.reportProgress(0, 4);
                } else {
                    Canvas nightCanvas;
                    Bitmap night;
                    if(map.hasLayer(32)) {
                        client.reportProgress(StringIds.progressCityLights, 1);
                        BitmapFactory.Options nightOptions = new BitmapFactory.Options();
                        nightOptions.inJustDecodeBounds = false;
                        nightOptions.inSampleSize = bitmapLoadingOptions.inSampleSize;
                        nightOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        nightOptions.inMutable = true;

                        // The city-light file is the night key plus "2.jpg"; a key "k" gives
                        // "k2.jpg".
                        String nightCacheFile = new StringBuilder()
                                .append(map.getMapKey("night"))
                                .append(2)
                                .append(".jpg").toString();
                        while(true) {
                            try {
                                Bitmap cityLightsArgb888 =
                                        map.fileOps.loadLayer2(map.context, nightCacheFile, nightOptions, client);
                                // The lights are made mutable so nightCanvas can draw into them,
                                // which both the filter pass and the shadow mask below need.
                                night = map.fileOps.makeMutable(cityLightsArgb888, true);
                                nightCanvas = new Canvas(night);
                                MapUtility.PaintedBitmap alphaInjection;
                                // dayFilter sets alpha to R+G+B and nightFilter to half of that,
                                // so a pixel (40,40,40) gets alpha 120 or 60. SRC replaces the
                                // pixels, alpha included, instead of blending over them.
                                if(map.mapType != 0) {
                                    alphaInjection = new MapUtility.PaintedBitmap(night, dayFilter);
                                } else {
                                    alphaInjection = new MapUtility.PaintedBitmap(night, nightFilter);
                                }
                                alphaInjection.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                                nightCanvas.drawBitmap(alphaInjection.bitmap, 0, 0, alphaInjection.paint);
                                break;
                            } catch(OutOfMemoryError oom) {
                                if(nightOptions.inSampleSize < 8) {
                                    nightOptions.inSampleSize *= 2;
                                    Log.w("MapGraphics",
                                            "OOM in mapGraphics.draw.citylights; dropping back to inSampleSize of " +
                                                    nightOptions.inSampleSize);
                                } else {
                                    Log.e("MapGraphics", "drawMap unable to load citylights");
                                    throw oom;
                                }
                            }
                        }
                    } else {
                        night = null;
                        nightCanvas = null;
                    }

                    if (dropShadowsMidLayer) {
                        // lastKey is later used as the shadow's paint alpha; a value of 0 or below
                        // is replaced by 208 out of 255.
                        if (map.lastKey <= 0)
                            map.lastKey = 208;
                        client.reportProgress(StringIds.progressShadow, 1);
                        if(map.hasLayer(64)) {
                            // The shadow is tried at half, a quarter and an eighth of the scaled
                            // size: 1024 pixels wide gives 512, 256, then 128. After an error at 8
                            // the scale becomes 16, the loop ends and shadowGraph stays null.
                            int shadowScale = 2;
                            do {//halve the shadow's size on each OOM
                                try {
                                    ShadowGraphics.ShadowMapDrawer shadowArtist = new ShadowGraphics.ShadowMapDrawer(
                                            map.scaledWidth / shadowScale,
                                            map.scaledHeight / shadowScale,
                                            map.projection, map.fileOps);
                                    shadowArtist.alpha = 255;
                                    shadowArtist.debugColors = map.hasLayer(256);
                                    // The shadow is computed for the UTC time shifted by
                                    // updatedAt, the same time used for the surface month.
                                    shadowGraph = shadowArtist.createShadow(dt.getMillis());
                                    break;
                                } catch (OutOfMemoryError oom) {
                                    shadowScale *= 2;
                                    Log.w("MapGraphics",
                                            "OOM in mapGraphics.drawMapShadow; dropping back to shadowScale of " +
                                                    shadowScale);
                                }
                            } while (shadowScale <= 8);
                            //without a shadow, drop the shadow layer
                            if (!BitmapUtility.isValid(shadowGraph)) {
                                // Subtracting clears the bit, because this branch runs only with
                                // layer 64 set; later checks then take the flat darkening path
                                // instead of the shadow.
                                map.layers -= 64;
                            }
                        }
                    }

                    // Shading is applied only when a base layer has drawn something to shade.
                    if(dropShadowsMidLayer && (map.hasLayer(1) || map.hasLayer(2) || map.hasLayer(4) || map.hasLayer(8))) {
                        if(!map.hasLayer(64)) {
                            // SRC_ATOP darkens only pixels already drawn and leaves the
                            // destination alpha alone, so transparent areas stay transparent; 208
                            // is the alpha of the black overlay.
                            canvas.drawColor(Color.argb(208, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                        } else if(BitmapUtility.isValid(shadowGraph)) {
                            client.reportProgress(StringIds.progressShading, 2);
                            float ratio = (float) canvas.getWidth() / shadowGraph.getWidth();
                            float blankSpace = (canvas.getHeight() - (ratio * shadowGraph.getHeight()))
                                    / (ratio * 2);
                            canvas.save();
                            canvas.scale(ratio, ratio, 0, map.yOffset);
                            // paint is shared by several steps and keeps its alpha and mode; each
                            // later use sets both again before drawing.
                            paint.setAlpha(map.lastKey);
                            // Without a surface, SRC_ATOP confines the shadow to pixels already
                            // drawn; with one, the paint keeps its default SRC_OVER.
                            if(!map.hasLayer(1)) {
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                            }
                            canvas.drawBitmap(shadowGraph, 0, blankSpace + map.yOffset, paint);
                            canvas.restore();
                        }
                    }

                    if(map.hasLayer(32) && nightCanvas != null) {
                        //mask the city lights with the shadow
                        if(map.hasLayer(64) && dropShadowsMidLayer
                                && BitmapUtility.isValid(shadowGraph)) {
                            client.reportProgress(StringIds.progressShading, 1);
                            // An interrupt during this sleep, such as cancel(true) from
                            // onProgressUpdate, is turned by the catch below into a "drawing
                            // cancelled" MapException, which runDrawingTask does not log.
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && (map.flags & 7) > 0) {
                                Thread.sleep(750l);
                            }
                            // nightCanvas is scaled without save and restore; it is not used again
                            // after this mask.
                            float ratio = (float)night.getWidth() / shadowGraph.getWidth();
                            float blankSpace = (night.getHeight() - (ratio * shadowGraph.getHeight()))/(ratio*2);
                            nightCanvas.scale(ratio, ratio);
                            paint.setAlpha(255);
                            // DST_IN keeps the city lights only where the shadow is opaque, scaled
                            // by the shadow's alpha.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            nightCanvas.drawBitmap(shadowGraph, 0, blankSpace, paint);
                        }

                        float ratio = (float) canvas.getWidth() / night.getWidth();
                        float blankSpace = (canvas.getHeight() - (ratio * night.getHeight()))
                                / (ratio * 2);
                        canvas.save();
                        canvas.scale(ratio, ratio, 0, map.yOffset);
                        paint.setAlpha(255);
                        PorterDuff.Mode mode;
                        // With a surface, SRC_ATOP lets the lights show only over pixels already
                        // drawn; without one they are drawn over everything.
                        if (map.hasLayer(1))
                            mode = PorterDuff.Mode.SRC_ATOP;
                        else
                            mode = PorterDuff.Mode.SRC_OVER;
                        paint.setXfermode(new PorterDuffXfermode(mode));
                        canvas.drawBitmap(night, 0, blankSpace + map.yOffset, paint);
                        canvas.restore();
                    }
                }

                //clouds (layer 8)
                if(!map.hasLayer(8)) {
                    client.reportProgress(0, 2);
                } else {
                    client.reportProgress(StringIds.progressClouds, 1);
                    BitmapFactory.Options cloudOptions = new BitmapFactory.Options();
                    cloudOptions.inSampleSize = bitmapLoadingOptions.inSampleSize;
                    cloudOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // A null result, not an error, triggers the single retry with ARGB_4444.
                    Bitmap imageFile = map.fileOps.loadLayer2(map.context, cloudCacheFile, cloudOptions, client);
                    if(imageFile == null) {
                        Log.w("MapGraphics", "OOM in mapGraphics.draw.clouds; dropping back to ARGB_4444");
                        cloudOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        imageFile = map.fileOps.loadLayer2(map.context, cloudCacheFile, cloudOptions, client);
                    }
                    boolean fixCorruptClouds;
                    if(imageFile != null) {
                        //a cloud image whose next-to-last row is all opaque black is treated as corrupt
                        int pixels[] = new int[imageFile.getWidth()];
                        // Only the next-to-last row is read: for a height of 512 that is row 510.
                        imageFile.getPixels(pixels, 0, imageFile.getWidth(), 0, imageFile.getHeight() - 2, imageFile.getWidth(), 1);
                        fixCorruptClouds = true;
                        for(int pixel : pixels) {
                            // One pixel that is not opaque black is enough to accept the image; a
                            // null image is treated as corrupt.
                            if(pixel != 0xff000000) {
                                fixCorruptClouds = false;
                                break;
                            }
                        }
                    } else fixCorruptClouds = true;
                    if(fixCorruptClouds) {
                        Log.w("MapGraphics", "Corrupt cloud image found: dropping back to loadFromResources");
                        // The fallback decodes with the global options and scaled width; if it
                        // also yields null, the branch below throws.
                        imageFile = map.fileOps.loadFromResources2(map.context, "clouds", map.scaledWidth, bitmapLoadingOptions, client);
                    }
                    if(imageFile != null) {
                        // dimFilter sets each colour to half of itself plus half of alpha, and
                        // alpha to 0.33(R+G+B): opaque white stays white with alpha about 252,
                        // while opaque black becomes gray about 128 with alpha 0.
                        MapUtility.PaintedBitmap result = new MapUtility.PaintedBitmap(imageFile, dimFilter);
                        Bitmap stagingBitmap = null;
                        Paint cloudPaint = result.paint;
                        imageFile = result.bitmap;
                        // Clouds go straight onto the canvas when there is no night layer or
                        // shadows are not drawn at this stage; otherwise they are staged so they
                        // can be shaded on their own.
                        if(!map.hasLayer(16) || !dropShadowsMidLayer) {
                            cloudPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                            float ratio = (float) canvas.getWidth() / imageFile.getWidth();
                            float blankSpace = (canvas.getHeight() - (ratio * imageFile.getHeight()))
                                    / (ratio * 2);
                            canvas.save();
                            canvas.scale(ratio, ratio, 0, map.yOffset);
                            canvas.drawBitmap(imageFile, 0, blankSpace + map.yOffset, cloudPaint);
                            canvas.restore();
                            client.reportProgress(StringIds.progressCloudsDone, 1);
                        } else {
                            //draw the clouds on a staging bitmap so they can be shaded
                            int sampleSize = 1, limit = 8;
                            // The staging bitmap falls back from ARGB_8888 to ARGB_4444 at full
                            // size, then halves with sample sizes 2, 4 and 8, so at most five
                            // attempts are made before the error is rethrown.
                            Bitmap.Config mainConfig = Bitmap.Config.ARGB_8888, nonConfig = Bitmap.Config.ARGB_4444;
                            Bitmap.Config config = mainConfig;
                            while(true) {
                                try {
                                    stagingBitmap = Bitmap.createBitmap(imageFile.getWidth()/sampleSize,
                                            imageFile.getHeight()/sampleSize, config);
                                    break;
                                } catch(OutOfMemoryError oom) {
                                    if(config == mainConfig) {
                                        Log.w("MapGraphics", "OOM in mapGraphics.draw.staging; dropping back to "+nonConfig);
                                        config = nonConfig;
                                    } else if(sampleSize < limit) {
                                        sampleSize *= 2;
                                        Log.w("MapGraphics", "OOM in mapGraphics.draw.staging; "+
                                                "dropping back to sampleSize of " + sampleSize);
                                    } else {//escalating sample size didn't save us; pass the buck on to the higher-ups
                                        throw oom;
                                    }
                                }
                            }
                            // Without a staging bitmap the night bit (0x10) is cleared and the
                            // clouds are not drawn in this attempt.
                            if(stagingBitmap == null) {
                                map.layers &= ~0x10;
                            } else {
                                Canvas cloudsLayer = new Canvas(stagingBitmap);
                                float ratio = (float) stagingBitmap.getWidth() / imageFile.getWidth();
                                float blankSpace = (stagingBitmap.getHeight() - (ratio
                                        * imageFile.getHeight())) / (ratio * 2);
                                cloudsLayer.save();
                                cloudsLayer.scale(ratio, ratio);
                                cloudsLayer.drawBitmap(imageFile, 0, blankSpace, cloudPaint);
                                cloudsLayer.restore();
                                // Without a shadow layer the clouds get the same flat 208-alpha
                                // darkening as the canvas.
                                if(!map.hasLayer(64)) {
                                    cloudsLayer.drawColor(Color.argb(208, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
                                } else if(map.hasLayer(16)) {
                                    // Here layer 16 is always set, and shadowGraph is valid
                                    // because an invalid shadow removed layer 64 earlier; SRC_ATOP
                                    // keeps the shadow inside the clouds' own pixels.
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                                    paint.setAlpha(map.lastKey);
                                    ratio = (float) stagingBitmap.getWidth() / shadowGraph.getWidth();
                                    blankSpace = (stagingBitmap.getHeight() - (ratio * shadowGraph.getHeight()))
                                            / (ratio * 2);
                                    // The restore above undid the earlier scale, so this scale is
                                    // not stacked on it.
                                    cloudsLayer.scale(ratio, ratio);
                                    cloudsLayer.drawBitmap(shadowGraph, 0, blankSpace, paint);
                                }
                                ratio = (float) canvas.getWidth() / stagingBitmap.getWidth();
                                blankSpace = (canvas.getHeight() - (ratio * stagingBitmap.getHeight()))
                                        / (ratio * 2);
                                canvas.save();
                                canvas.scale(ratio, ratio, 0, map.yOffset);
                                // A null paint blends the shaded clouds over the canvas with plain
                                // source-over.
                                canvas.drawBitmap(stagingBitmap, 0, blankSpace + map.yOffset, null);
                                canvas.restore();
                                // The staging bitmap is recycled as soon as it has been
                                // composited.
                                stagingBitmap.recycle();
                            }
                        }
                    } else {
                        throw new MapUtility.MapException("MapGraphics", "drawMap unable to load clouds");
                    }
                }
                // The cloud cache entry is recorded even when layer 8 is off.
                map.saveCache("clouds", cloudCacheFile);
                drawBorder(canvas);
                break;
            } catch (OutOfMemoryError oom) {
                // Global downsampling needs isOptionFour and goes 1, 2, 4, so at most three full
                // passes: 2048x1024 output becomes 1024x512, then 512x256. The renderer keeps the
                // halved sizes afterwards.
                if ((map.isOptionFour()) && bitmapLoadingOptions.inSampleSize < 4) {
                    bitmapLoadingOptions.inSampleSize *= 2;
                    desc.bitmap = null;
                    map.outputWidth /= 2;
                    map.outputHeight /= 2;
                    map.scaledWidth /= 2;
                    map.scaledHeight /= 2;
                    Log.w("MapGraphics",
                            "Out of memory: downsampling globally to factor " + bitmapLoadingOptions.inSampleSize);
                } else {
                    throw oom;
                }
            } catch (InterruptedException iex) {
                //interrupted while waiting: the partial drawing is not a valid map
                throw new MapUtility.MapException("MapGraphics", "drawing cancelled");
            }
        }
        // A collection is requested after the temporary layer bitmaps have been dropped.
        System.gc();
        // The result is resized to the output size only when the scaled width differs from the
        // output width.
        if (map.scaledWidth != map.outputWidth) {
            desc.bitmap = Bitmap.createScaledBitmap(desc.bitmap, map.outputWidth, map.outputHeight, false);
        }
        // The timestamp is the map's own time, matching what loadFromCache sets on a cache hit.
        desc.success = true;
        desc.timestamp = map.getTimeMillis();
    }

    /**
     * Draws the horizontal border at the bottom of Mercator maps.
     * @param c
     */
    public void drawBorder(Canvas c) {
        // Only the 'm' projection gets the border line along the bottom row.
        if(map.projection == 'm') {
            final Paint border = new Paint();
            // 0xff << 24 is 0xff000000, opaque black.
            border.setColor(0xff << 24);
            c.drawLine(0, c.getHeight()-1, c.getWidth(), c.getHeight()-1, border);
        }
    }

    /** AsyncTask that loads the map from the cache or draws it in the background.
     */
    public static class DrawTask extends AsyncTask<Void, Integer, DrawResult> {
        /** Who gets to know when we're done. */
        public MapDrawingListener client;
        /** Which type. */
        private MapRenderer type;

        /**
         * @param earth The map to be drawn.
         * @param client Who gets to hear about completion and cancellation.
         */
        public DrawTask(MapRenderer earth, MapDrawingListener client) {
            this.type = earth;
            this.client = client;
        }

        @Override
        protected void onPreExecute() {
            // The status is reset and the client told before any background work starts; this runs
            // on the UI thread.
            client.getProgress().statusCode = 0;
            client.onProgressUpdated();
        }

        @Override
        protected DrawResult doInBackground(Void... v) {
            DrawResult drawResult = client.getProgress();

            // The cache is checked first on the background thread; a hit returns at once without
            // queueing, waiting for a permit or drawing.
            loadFromCache(type, drawResult);
            if(drawResult.success) {
                // handles cache hits immediately
                if(logConfig.enabled) Log.i("MapGraphics", "Map " + type + " found in cache, returning directly to client:" + client);
                return drawResult;
            }
            reportProgress(StringIds.progressQueued);

            // A permit is taken only for clients that requested stopping, matching the release in
            // runDrawingTask's finally block.
            if(client.getStopRequested()) {
                while (client.getDrawingSemaphore() == null) {
                    // tryAcquire does not block; the loop polls every 100 ms and lowers priority
                    // by one per failed poll, so a one-second wait lowers it by about 10.
                    if(drawPermits.tryAcquire()) {
                        client.setDrawingSemaphore(drawPermits);//released after drawing
                    } else {//wait for the permit
                        drawResult.priority--;
                        reportProgress(StringIds.progressWaiting);
                        try {
                            Thread.sleep(100);
                        } catch(InterruptedException irex) {
                            irex.printStackTrace();
                            // An interrupted wait returns without drawing, leaving the cache
                            // miss's success false for onPostExecute.
                            return drawResult;
                        }
                    }
                }
            }

            // runDrawingTask checks the cache again under the class lock, so a map another task
            // cached during the wait is picked up.
            MapGraphics.runDrawingTask(type, client);
            return drawResult;
        }//end doInBackground

        /**
         * Tells the client that drawing has finished, or resets it if it was interrupted.
         */
        @Override
        protected void onPostExecute(DrawResult drawResult) {
            // Failures are logged even when logging is off.
            if(logConfig.enabled || !drawResult.success) {
                Log.i("MapGraphics", "Removing completed map drawing task from queue."
                        + " succeeded:" + drawResult.success
                        + ", filename: " + type
                        + ", message: " + drawResult.message);
            }
            // A client already marked complete is reset instead of completed again: priority 1,
            // status interrupted, released and complete cleared, then told it is idle.
            if(client.getComplete()) {
                drawResult.priority = 1;
                drawResult.statusCode = StringIds.statusInterrupted;
                client.onProgressUpdated();
                System.gc();
                client.setReleased(false);
                client.setComplete(false);

                client.onIdle();
            } else {
                if (logConfig.enabled)
                    Log.i("MapGraphics", "Notifying client of completion:" + client);
                client.complete();
            }
        }//end onPostExecute

        /** Publishes progress from the background thread.
         */
        protected final void reportProgress(Integer... p) {
            // Values passed here reach onProgressUpdate on the UI thread.
            publishProgress(p);
        }

        /** Passes progress to the client, or cancels the task if the client has been released.
         *
         * @param statusCodes the progress to show
         */
        @Override
        protected void onProgressUpdate(Integer... statusCodes) {
            // cancel(true) interrupts the background thread, which ends a permit wait in
            // doInBackground or the sleep inside draw.
            if(client.getReleased()) {
                cancel(true);
            } else {
                client.showProgress(statusCodes);
            }
        }//end onProgressUpdate
    }

    /**
     * Container for the drawn bitmap, status code and priority.
     */
    public static class DrawResult {
        /** Image bitmap. */
        public Bitmap bitmap = null;
        /** String describing error. */
        public String message = "";
        /** Whether we were successful. */
        public boolean success = false;
        /** Decremented while waiting for a drawing permit. */
        public int priority;
        /** Status shown to the client. */
        public int statusCode;
        /** Cache key or file name of the map. */
        public CharSequence content;
        /** Creation time. */
        public long timestamp;
        /** Return the age. */
        public long getElapsedMillis() {
            // The age is measured from the map's own time stored in timestamp, not from when the
            // bitmap was made; a timestamp 60,000 ms old gives 60000.
            return System.currentTimeMillis() - timestamp;
        }
    }
}
