/*
 * Loads map layer bitmaps by checking a local cache, then a remote server, then other cached
 * files, then bundled drawables, and can turn an equirectangular image into a square Mercator one.
 * loadLayer2 is the entry point: it parses the layer name, may start a background download through
 * fetchBitmapAsync, and decodes with a doubling sample size after each OutOfMemoryError. When that
 * yields nothing, it falls back to loadFromResources2 and reprojectToMercator. Downloads go
 * through the overridden fetchBitmap, which hasHighSpeedConnection gates using network preferences
 * held statically. Those preferences, the ownership object and the download lock are shared by all
 * instances. The Options passed in are mutated and carry the chosen sample size across nested
 * calls.
 */
package com.garvatec.android

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapFactory.Options
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log

import com.garvatec.android.license.R
import com.garvatec.android.map.MapDrawingListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

import name.raltelio.common.BaseApplication
import name.raltelio.common.Concurrency
import name.raltelio.common.FileOperations
import name.raltelio.common.JsonFetcher
import name.raltelio.common.spacetime.MapUtility

/**
 * Apart from the two system services and asyncFetch, every piece of state an instance uses lives
 * in the companion object.
 */
class TerraFileOps(context: Context) : JsonFetcher(context, "http://cdn.maps-app.example/app_server/cache/") {

    private val connectivityManager: ConnectivityManager
    private val telephonyManager: TelephonyManager

    /**
     * When true, loadLayer2 starts a background download and carries on with whatever local file
     * it finds; when false it blocks on fetchBitmap before searching locally.
     */
    var asyncFetch = true

    init {
        if (logger.enabled) Log.v("TerraFileOps", "constructor")

        // The ownership object is static, so only the first instance, or the first after
        // unregister, builds it, using the application context so the static field holds no
        // activity.
        if (imageCache == null) {
            imageCache = LayerOwnership.get(context.applicationContext)
        }

        val appContext = context.applicationContext
        connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Preferences are read once and kept statically; after resetNetworkState nulls them, the
        // next instance to be constructed reads them again.
        if (networkState == null || offlineMode == null) {
            loadNetworkPrefs(appContext)
        }
    }

    /**
     * Returns true on BlackBerry without checking anything; otherwise false with no connected
     * network. With 'w' it needs wifi, and other states reject slow mobile links and, under 'h',
     * roaming.
     */
    private fun hasHighSpeedConnection(): Boolean {
        if (!BaseApplication.isBlackBerry) {
            if (networkState == 'n') {
                return false
            }
            val info = connectivityManager.activeNetworkInfo

            if (info != null && info.isConnected) {
                val type = info.type
                val subType = info.subtype
                when (networkState) {
                    'w' -> {
                        // Under 'w' only wifi counts, whatever its speed.
                        if (type != ConnectivityManager.TYPE_WIFI) return false
                    }
                    else -> {
                        // mobile connections: reject slow ones, and roaming when limited to home
                        if (type != ConnectivityManager.TYPE_WIFI && type < ConnectivityManager.TYPE_WIMAX) {
                            // GPRS and CDMA subtypes count as slow; any other mobile subtype
                            // passes. Wifi, and types numbered at or above TYPE_WIMAX such as
                            // Ethernet, skip these checks entirely.
                            if (subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_CDMA) {
                                return false
                            }
                            if (networkState == 'h' && telephonyManager.isNetworkRoaming) {
                                return false
                            }
                        }
                    }
                }
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Builds a square Mercator bitmap from an equirectangular one, row by row, shrinking the
     * output on OutOfMemoryError, and caches the result only when it was made at full size;
     * returns null for a null image.
     */
    private fun reprojectToMercator(image: Bitmap?, name: String,
                                    width: Int, quality: Int,
                                    opts: Options): Bitmap? {
        if (image == null) return null
        val fullWidth = image.width
        val fullHeight = image.height
        var result: Bitmap? = null

        // E.g. a 4096-wide source asked for width 1024 gives 4; a source narrower than width gives
        // floor below 1, so 1.
        val minSampleSize = Math.max(1.0, Math.floor(fullWidth.toDouble() / width)).toInt()
        val offsetY = fullHeight / 2
        val flatSrc = Rect(0, 0, fullWidth, 0)
        val paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)

        // Up to four times the first sample size, and at least 4: for minSampleSize 4 the tries
        // are 4, 8 and 16.
        val maxSampleSize = Math.max(4, 4 * minSampleSize)
        var sampleSize = minSampleSize
        while (sampleSize <= maxSampleSize) {
            try {
                val flatHeight = image.width / sampleSize
                val flatDest = Rect(0, 0, flatHeight, 1)
                // The square side spans 360 Mercator units, so scale is pixels per unit: a 1024
                // side gives about 2.84.
                val scale = flatHeight / 360f
                result = Bitmap.createBitmap(flatHeight, flatHeight, opts.inPreferredConfig)
                if (result == null) {
                    sampleSize *= 2
                    continue
                }
                val canvas = Canvas(result)

                // copy one row at a time, picking the source row for each Mercator latitude
                while (flatDest.bottom < flatHeight) {
                    // The row offset from the centre is an integer, then divided by scale: with
                    // side 1024, row 1 gives 511 / 2.84 ≈ 179.6, and the middle row gives 0.
                    val y = ((flatHeight / 2 - flatDest.bottom) / scale).toDouble()
                    val lat = MapUtility.mercatorToLatitude(y)

                    flatDest.top = flatDest.bottom - 1
                    // Each destination row takes the source strip from just above the previous
                    // strip's end down to the new row, so source rows are stretched or squeezed to
                    // fit.
                    flatSrc.top = Math.max(0, flatSrc.bottom - 1)
                    // Latitude +90 maps to source row 0, 0 to the middle row, -90 to the bottom,
                    // for a source spanning 180 degrees of height.
                    flatSrc.bottom = (offsetY - (lat / 180f) * fullHeight).roundToInt()

                    canvas.drawBitmap(image, flatSrc, flatDest, paint)
                    ++flatDest.bottom
                }
                break
            } catch (e: java.lang.OutOfMemoryError) {
            }
            sampleSize *= 2
            Log.w("TerraFileOps", "OOM reprojecting to Mercator ($name ); dropping back to sampleSize of $sampleSize")
        }

        // A smaller fallback result is returned but not saved, so a later call can still try full
        // size.
        if (result != null && sampleSize == minSampleSize) {
            var ext = ".png"
            var suffix = quality

            // The cache file name ends in the quality number and .png, except surface (.jpg), sea
            // (suffix 0) and night (.jpg, suffix 2).
            when (name) {
                "surface" -> ext = ".jpg"
                "sea" -> suffix = 0
                "night" -> {
                    ext = ".jpg"
                    suffix = 2
                }
            }

            val key = MapUtility.buildKey(name, 'm',
                                     result.width, result.height)

            saveBitmap(key + suffix.toString() + ext, result)
        }
        return result
    }

    /**
     * Decodes the bundled drawable for a known layer prefix, sampling it down towards minorWidth
     * and retrying with a doubled inSampleSize on OutOfMemoryError; unknown prefixes give null.
     */
    fun loadFromResources2(context: Context, prefix: String, minorWidth: Int,
                          opts: Options, mapListener: MapDrawingListener): Bitmap? {
        var image: Bitmap? = null

        if (logger.enabled) Log.d("TerraFileOps", "loadFromResources: $prefix")

        val resources = context.resources

        val resourceName = when (prefix) {
            "ice" -> resources.getString(R.string.ice_map)
            "clouds" -> resources.getString(R.string.clouds_map)
            "night" -> resources.getString(R.string.night_map)
            "sea" -> resources.getString(R.string.sea_map)
            "surface" -> resources.getString(R.string.surface_map)
            "outline" -> "outline_e_1024_512"
            else -> return null
        }

        val resId = resources.getIdentifier(resourceName, "drawable", context.packageName)

        // A bounds-only decode fills outWidth without allocating pixels, so the sample size can be
        // chosen first.
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeResource(resources, resId, opts)

        // Only shrinks when the image is at least twice as wide: outWidth 4096 and minorWidth 1024
        // multiply inSampleSize by 4; minorWidth 3000 leaves it unchanged.
        if (minorWidth <= opts.outWidth / 2) {
            opts.inSampleSize *= Math.floor(opts.outWidth.toDouble() / minorWidth).toInt()
        }
        opts.inJustDecodeBounds = false

        // Gives up once inSampleSize exceeds four times its chosen value (at least 4), returning
        // null.
        val sampleSize = Math.max(4, opts.inSampleSize * 4)

        while (opts.inSampleSize <= sampleSize) {
            try {
                image = BitmapFactory.decodeResource(resources, resId, opts)
                break
            } catch (e: java.lang.OutOfMemoryError) {
                opts.inSampleSize *= 2
                mapListener.drawing = true
                Log.w("TerraFileOps", "OOM in loadFromResources($prefix ); dropping back to " +
                        "inSampleSize of ${opts.inSampleSize}")
            }
        }
        return image
    }

    /**
     * Resolves a layer name of the form layer_projection_width[_…] to a bitmap; names with fewer
     * than three parts give null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    fun loadLayer2(context: Context, name: CharSequence, opts: Options,
                  mapListener: MapDrawingListener): Bitmap? {

        var image: Bitmap? = null
        if (logger.enabled) Log.d("TerraFileOps", "loadLayer: $name")

        val nameSplit = Regex("_").split(name, 0).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (nameSplit.size < 3) {
            return null
        }

        val layer = nameSplit[0]
        val projection = nameSplit[1][0]
        val width = Integer.parseInt(nameSplit[2])
        var suffix = 0

        // The exact-name cache file is tried first, and the network is consulted only when it is
        // missing.
        var source = getCachedFile(name)

        // Look in the cache, then on the server, then for other cached files, then in resources

        if (TextUtils.isEmpty(source)) {

            // Downloads need the ownership check to pass, are never made for night or sea, for
            // clouds only when ClockUtils.isTimeCurrent, and never in offline or do-not-disturb
            // mode.
            if (imageCache != null && imageCache!!.isOwned(-5)
                    && layer != "night" && layer != "sea"
                    && (layer != "clouds" || ClockUtils.isTimeCurrent)
                    && !isZenModeOn(context)) {

                if (asyncFetch) {
                    fetchBitmapAsync(name, mapListener)
                } else {
                    source = fetchBitmap(name)
                }
            }
        }
        if (TextUtils.isEmpty(source)) {
            // Next, any stored file matching the whole name.
            source = findFile(FileOperations.NameMatcher(name.toString()))
        }
        if (TextUtils.isEmpty(source)) {
            // Last local attempt: any file of the same layer and projection at another size,
            // sampled down when at least twice the requested width.
            source = findFile(FileOperations.PrefixMatcher(nameSplit[0] + "_" + projection))

            if (!TextUtils.isEmpty(source)) {
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(source.toString(), opts)

                if (width <= opts.outWidth / 2) {
                    opts.inSampleSize *= Math.floor(opts.outWidth.toDouble() / width).toInt()
                }

                opts.inJustDecodeBounds = false
                // A file at least as wide as requested clears the listener's drawing flag.
                if (width <= opts.outWidth) mapListener.drawing = false
            }
        }

        if (!TextUtils.isEmpty(source)) {
            opts.inJustDecodeBounds = false

            // Unlike loadFromResources2, retries stop once inSampleSize reaches 8.
            while (opts.inSampleSize < 8) {
                try {
                    image = decodeBitmap(source!!, false, opts)
                    break
                } catch (e: java.lang.OutOfMemoryError) {
                    opts.inSampleSize *= 2
                    mapListener.drawing = true
                    Log.w("TerraFileOps", "OOM in loadLayer(" + nameSplit[0] + " ); dropping back to " +
                            "inSampleSize of " + opts.inSampleSize)
                }

            }
        }
        if (image == null) {

            if (projection == 'm') {
                // see if this is a Mercator map we can make from a different scale
                val scale = 4096 / width.toFloat()

                // Scale compares the width with 4096: width 1024 gives 4, so the 4096-wide
                // resource is loaded and reprojected; width 2048 gives 2, so the name is rewritten
                // to the equirectangular 4096 layer and loaded recursively.
                if (scale > 2f) {
                    image = loadFromResources2(context, nameSplit[0], Math.round(width * scale), opts, mapListener)
                } else {
                    nameSplit[1] = "e"
                    nameSplit[2] = Math.round(width * scale).toString()
                    // The fourth part, when present, becomes half the new width, e.g. 2048 for
                    // width 4096.
                    if (nameSplit.size > 3) nameSplit[3] = (Math.round(width * scale) / 2).toString()

                    val newName = TextUtils.join("_", nameSplit)
                    image = loadLayer2(context, newName, opts, mapListener)

                    if (nameSplit.size >= 5) {
                        // A fifth part such as "3.png" supplies the quality number 3 used in the
                        // saved Mercator file name.
                        suffix = Regex("\\.").split(nameSplit[4], 0).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toInt()
                    }
                }
                image = reprojectToMercator(image, layer, width, suffix,
                        opts)

                // Clears the drawing flag only when the reprojected image came out at exactly the
                // requested width.
                if (scale > 2f && image != null && image.width == width) {
                    mapListener.drawing = false
                }
            } else {
                image = loadFromResources2(context, layer, width, opts, mapListener)
            }
        }

        return image
    }

    /**
     * Returns the file name at once while the write runs on the background scope, so the file may
     * not exist yet when the caller gets it.
     */
    fun saveBitmapAsync(fileName: String, image: Bitmap): CharSequence {
        Concurrency.backgroundScope().launch {
            try {
                // Saves a mutable copy and recycles it afterwards; a failed copy is turned into an
                // error so the catch below handles both cases.
                val alt = image.copy(image.config, true)

                if (alt != null) {
                    super@TerraFileOps.saveBitmap(fileName, alt)
                    alt.recycle()
                } else {
                    throw OutOfMemoryError("saveBitmapAsync: allocation failed in Bitmap.copy()")
                }

                System.gc()

                if (logger.enabled) Log.d("TerraFileOps", "saveBitmapAsync completed: $fileName")
            } catch (t: Throwable) {
                // Any failure in the copy path falls back to saving the caller's bitmap itself.
                super@TerraFileOps.saveBitmap(fileName, image)
            }
        }

        return fileName
    }

    /**
     * Mode 'a' is always offline; mode 'd' is offline only while the system zen_mode setting is
     * non-zero, and a missing setting counts as 0.
     */
    fun isZenModeOn(context: Context): Boolean {
        if (offlineMode == 'a') {
            return true
        }
        if (offlineMode == 'd') {
            var mode = 0
            try {
                mode = Settings.Global.getInt(context.contentResolver, "zen_mode")
            } catch (e: Settings.SettingNotFoundException) {
            }

            if (mode != 0) return true
        }
        return false
    }

    /**
     * Does nothing without a fast connection. Otherwise it registers the name as pending with the
     * listener and downloads it on the background context.
     */
    private fun fetchBitmapAsync(filename: CharSequence, listener: MapDrawingListener) {
        if (hasHighSpeedConnection()) {
            listener.addName(filename)
            var job: Job? = null

            job = CoroutineScope(Concurrency.backgroundContext()).launch {
                // The static lock makes downloads run one at a time across all instances, and the
                // cache is rechecked inside it because an earlier job may already have fetched the
                // same file.
                synchronized(lock) {
                    var cacheFile: CharSequence? = getCachedFile(filename)

                    if (TextUtils.isEmpty(cacheFile)) {
                        cacheFile = fetchBitmap(filename, object : FileOperations.ProgressListener {
                            override fun isCancelled(): Boolean {
                                // Cancellation of the listener is turned into cancellation of this
                                // job, which the fetch polls through isCancelled.
                                if (listener.cancelled) job?.cancel()
                                return job?.isCancelled == true
                            }

                            override fun onProgress(progress: Float) {
                            }
                        })

                        if (logger.enabled) Log.i("TerraFileOps", "fetchBitmapAsync completed: ${cacheFile?.toString()}")
                    }

                    // The name stays pending with the listener when the download fails.
                    if (!TextUtils.isEmpty(cacheFile)) listener.removeName(filename)
                }
            }
        }
    }

    /**
     * Refuses without a fast connection, then keeps the downloaded file only if it decodes as an
     * image.
     */
    override fun fetchBitmap(name: CharSequence, progress: FileOperations.ProgressListener?,
                             source: CharSequence?): CharSequence? {
        if (!hasHighSpeedConnection()) {
            Log.i("TerraFileOps", "fetchBitmap of $name failed - no high-speed internet detected.")
            return null
        }

        var cacheFile = super.fetchBitmap(name, progress, source)

        if (!TextUtils.isEmpty(cacheFile)) {
            val probedOptions = Options()
            probedOptions.inJustDecodeBounds = true
            BitmapFactory.decodeFile(cacheFile!!.toString(), probedOptions)
            // A bounds-only decode leaves outWidth 0 when the file is not an image.
            if (probedOptions.outWidth == 0) {
                // not a decodable image: discard it
                FileOperations.deleteFile(cacheFile)
                cacheFile = null
            }
        }

        return cacheFile
    }

    companion object {

        ////////////////////
        // network prefs

        val logger = BaseApplication.loggingConfig

        /**
         * networkState is 'w' (wifi only), 'h' (mobile allowed except roaming) or 'a' (any);
         * offlineMode is 'a' (always), 'd' (during do-not-disturb) or 'n' (never). Null means not
         * yet read.
         */
        @Volatile private var networkState: Char? = null
        @Volatile private var offlineMode: Char? = null
        @SuppressLint("StaticFieldLeak") @JvmStatic var imageCache: LayerOwnership? = null

        /**
         * Shared by every instance so background downloads never overlap.
         */
        val lock = Any()

        /**
         * Nulls both modes so the next constructor reloads them from preferences.
         */
        fun resetNetworkState() {
            offlineMode = null
            networkState = offlineMode
        }

        fun loadNetworkPrefs(context: Context) {
            val prefs = BaseApplication.getPreferences(context)

            // Wifi-only wins over home-only, which defaults to true, so with no saved settings the
            // state is 'h'.
            networkState = if (prefs.getBoolean("network_wifi", false)) {
                'w'
            } else if (prefs.getBoolean("network_wifi_home", true)) {
                'h'
            } else {
                'a'
            }

            // Always-offline defaults to true, so with no saved settings downloads are suppressed
            // through isZenModeOn.
            offlineMode = if (prefs.getBoolean("work_offline_always", true)) {
                'a'
            } else if (prefs.getBoolean("work_offline_dnd", false)) {
                'd'
            } else {
                'n'
            }
        }

        /** Drops the read network settings, so the next use follows the changed data settings. */
        fun clearCache() = resetNetworkState()

        /** Forgets the kept ownership, so the next use reads it again (after a purchase). */
        fun unregister(context: Context) {
            imageCache = null
        }
    }
}
