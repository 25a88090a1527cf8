/*
 * Draws a lit, textured globe with the OpenGL ES 1.x fixed-function pipeline, using one map layer
 * or, in multi-texture mode, three layers: surface, lights and reflector. loadImagery starts one
 * DrawingListener per MapRenderer that needs new imagery and asks MapGraphics for a map on a
 * background coroutine. The listener's callbacks hand finished or partial bitmaps to
 * storeMapImage, which parks them in mapImages and posts a MapChangedEvent. On the GL thread,
 * onDrawFrame passes pending bitmaps to applyMapTextures to become textures, then draws each ready
 * layer with its own light and material setup. onSurfaceCreated must run first to create the
 * texture ids, and onSurfaceChanged supplies the aspect ratio used by the projection.
 */
package com.garvatec.android.globe

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.opengl.GLU
import android.opengl.GLUtils
import android.util.Log
import android.widget.Toast

import com.garvatec.android.ClockUtils
import com.garvatec.android.map.MapDrawingListener
import com.garvatec.android.map.MapGraphics
import com.garvatec.android.map.MapListener
import com.garvatec.android.map.MapRenderer
import com.garvatec.android.res.BoolIds
import com.garvatec.android.res.DrawableIds
import com.garvatec.android.res.StringIds

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

import javax.microedition.khronos.opengles.GL10
import javax.microedition.khronos.opengles.GL11

import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import name.raltelio.common.BaseApplication
import name.raltelio.common.BitmapUtility
import name.raltelio.common.GlUtils
import name.raltelio.common.PrefsWrapper
import name.raltelio.common.graphics.GridPolyhedron

import org.greenrobot.eventbus.EventBus

@SuppressLint("ShowToast")
class GLGlobe(context: Context, private val multiTexture: Boolean) {
    /**
     * Posted on the default EventBus each time storeMapImage runs, whether or not a bitmap was
     * kept.
     */
    class MapChangedEvent

    /**
     * Receives drawing callbacks for one MapRenderer and routes its bitmaps to slot imageIndex. It
     * also turns per-image progress into globe-wide progress for the MapListener. Because it is an
     * inner class, it reads and updates the globe's counters directly.
     */
    private inner class DrawingListener(mapSpecs: MapRenderer, private val imageIndex: Int) : MapDrawingListener() {
        private var spec: MapRenderer = mapSpecs

        /**
         * The inherited stopRequested flag is true for single-texture globes and false for
         * multi-texture ones.
         */
        init {
            this.stopRequested = !multiTexture
        }

        override fun onCompleted() {
            if (debugFlags.enabled) {
                Log.d(TAG, "DrawingListener.onCompletion, thisImage = $completedImages, totalImages = $totalImages")
            }

            // The hint toast is built asynchronously on the main thread, so it may still be null
            // here; the safe call skips it in that case.
            if (drawing) {
                CoroutineScope(Dispatchers.Main).launch {
                    toast?.show()
                }
            }

            // A released listener has been replaced or stopped, so a late result from it must not
            // overwrite a newer image.
            if (progress.success && !this.released) {
                storeMapImage(progress.bitmap, imageIndex)
            }

            // Counts this image even when it failed, so the completion test below still reaches
            // totalImages.
            completedImages++

            if (completedImages >= totalImages) {
                reportProgress(-1f, 0)
            } else {
                // Adds this image's priority to the running sum of finished work that
                // onProgressUpdated adds to. For example, with two specs whose cacheLimit is 100
                // each (expectedProgress 200), if the first finishes at priority 100 and the
                // second reports priority 50, the fraction is (100 + 50) / 200 = 0.75.
                this@GLGlobe.progress += progress.priority
                reportProgress(completedImages.toFloat() / totalImages, 0)
            }
        }

        /**
         * Fired repeatedly while a map is drawn. The progress fraction is capped at 1 because the
         * summed priorities can exceed expectedProgress.
         */
        override fun onProgressUpdated() {
            if (debugFlags.enabled) {
                Log.d(
                    TAG, "DrawingListener.onProgress, progress = " + ((this@GLGlobe.progress + progress.priority)
                            / expectedProgress)
                )
            }
            if (!this.released) {
                if (completedImages < totalImages) reportProgress(
                    min(1f, (this@GLGlobe.progress + progress.priority) / expectedProgress),
                    progress.statusCode
                )

                // In single-texture mode, every usable partial bitmap is stored, so the surface
                // appears progressively while drawing continues. Multi-texture globes wait for
                // onCompleted instead.
                if (BitmapUtility.isUsable(progress.bitmap) && !multiTexture) storeMapImage(
                    progress.bitmap,
                    imageIndex
                )

                if ((progress.statusCode > 0) && debugFlags.enabled) Log.d(
                    TAG, "onProgress: " + BaseApplication.instance.getString(
                        progress.statusCode
                    )
                )
            }
        }

        /**
         * Reports first so the MapListener can reset while the counters still describe this batch;
         * the base release runs after that.
         */
        override fun release(force: Boolean) {
            reportProgress(-1f, 0)
            super.release(force)
        }

        /**
         * Restarts this same listener on a fresh render of its spec rather than creating a new
         * one. The base release is forced, then released is cleared so the callbacks above accept
         * results again. dirty is set to false, so from now on reportProgress only sends onReset
         * once all images are complete. The spec cache is deleted before the request so the map is
         * drawn again rather than reused.
         */
        @Synchronized
        override fun onIdle() {
            if (debugFlags.enabled) {
                Log.d(TAG, "DrawingListener.restart")
            }
            super.release(true)
            this.released = false
            dirty = false
            spec.deleteCache()
            MapGraphics.requestMap(spec, this)
        }

        /**
         * Sends progress to the MapListener held weakly from the constructor, and does nothing
         * once that listener has been collected or was never set. A negative value means "finished
         * or stopped". While dirty, a non-negative value is passed to onScaleChanged only with a
         * nonzero status id or once every image is complete. In all other cases, the listener gets
         * onReset only when completedImages has reached totalImages.
         */
        fun reportProgress(value: Float, statusId: Int) {
            val listener = listenerRef?.get()
            if (listener == null) return
            if (dirty && value >= 0) {
                // intermediate progress is only passed on with a status, or once all images are done
                if ((statusId != 0) || (completedImages >= totalImages)) {
                    listener.onScaleChanged(value, statusId)
                }
            } else if (completedImages >= totalImages) {
                listener.onReset()
            }
        }
    }

    /**
     * A homogeneous position with w = 1, so OpenGL treats LIGHT0 and LIGHT2 as positional lights
     * at this point rather than as directions.
     */
    var lightPosition = floatArrayOf(0f, 0f, 100f, 1f)

    /**
     * The position of LIGHT3 for the lights layer. It also sets the direction and size of that
     * layer's small shift in onDrawFrame.
     */
    var sunPosition = floatArrayOf(0f, 0f, 100f, 1f)

    private var currentGl: GL10? = null

    private val resources: Resources
    private val prefs: PrefsWrapper

    private var useTextureImage = false
    private var perspective = false
    private var sunEnabled = false
    private var hasSunLayer = false
    private var lightsEnabled = false

    /**
     * The current listener for each layer index. loadImagery replaces an entry whenever it starts
     * a new request for that layer.
     */
    val listeners: ConcurrentHashMap<Int, MapDrawingListener> = ConcurrentHashMap()
    /**
     * Keys 0 to 2 in multi-texture mode, only key 0 otherwise; the key is the layer index.
     */
    private val mapSpecs: ConcurrentHashMap<Int, MapRenderer> = ConcurrentHashMap()

    private val lightSpecular: FloatArray = floatArrayOf(4f, 3.5f, 3f, 1f)
    private val sunSpecular: FloatArray
    /**
     * Replaced as a whole by setEmission; used as the diffuse, ambient or emission material
     * depending on the layer and its flags.
     */
    private var emission: FloatArray = floatArrayOf(0.4f, 0.4f, 0.4f, 1f)
    private val specularColor: FloatArray

    /**
     * Bitmaps waiting to be uploaded. storeMapImage writes them from drawing callbacks, and
     * applyMapTextures clears them on the GL thread after upload.
     */
    private val mapImages: Array<Bitmap?> = arrayOfNulls(3)
    /**
     * Texture names filled by glGenTextures in onSurfaceCreated. A zero entry means no name yet,
     * and applyMapTextures skips that layer.
     */
    private val textureIds: IntArray = IntArray(3)
    /**
     * True once a layer's texture holds map data in the current GL context. It is cleared by
     * clearMap, by refreshLayers when a spec changes, and by onSurfaceChanged when the context
     * changes.
     */
    private val texturesReady: BooleanArray = BooleanArray(3)
    private var surfaceLayer: GridPolyhedron? = null
    private var lightsLayer: GridPolyhedron? = null
    private var reflectorLayer: GridPolyhedron? = null
    private var lightsVisible = true

    /**
     * Both values are set in onSurfaceChanged and read only by the perspective projection in
     * onDrawFrame.
     */
    private var aspectRatio = 0f
    private var frustumSize = 0f
    private var toast: Toast? = null
    /**
     * completedImages, totalImages, progress and expectedProgress describe the current batch
     * started by loadImagery, which resets all four.
     */
    private var completedImages = 0
    private var totalImages = 0
    private var progress = 0f
    private var expectedProgress = 100f
    /**
     * While true, reportProgress forwards intermediate progress; clearMap sets it and
     * DrawingListener.onIdle clears it.
     */
    private var dirty = true
    /**
     * Held weakly so the globe does not keep an Activity or other listener alive.
     */
    private var listenerRef: WeakReference<MapListener>? = null

    /**
     * The context is registered as the progress listener only if it implements MapListener.
     */
    init {
        resources = context.getResources()
        prefs = PrefsWrapper(context)

        if (context is MapListener) listenerRef = WeakReference<MapListener>(context)

        // Builds the sphere meshes off the main thread, so surfaceLayer and reflectorLayer can
        // still be null during the first frames; applyMapTextures and onDrawFrame check for that
        // before using them.
        CoroutineScope(Dispatchers.Default).launch {
            this@GLGlobe.surfaceLayer = GridPolyhedron
                .Builder(1f, 6)
                .create()
            if (multiTexture) {
                // reflector layer sits slightly above the surface
                this@GLGlobe.reflectorLayer = GridPolyhedron
                    .Builder(1.0035f, 5)
                    .create()
            }
        }

        val maxImageSizeValue = ClockUtils.getMaxImageSize(context)

        val depth: Int
        // An Activity gets the hint toast and depth 5; any other context gets depth 4 and no
        // toast.
        if (context is Activity) {
            // create the Toast on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                this@GLGlobe.toast =
                    BaseApplication.makeToastFromResource(context, StringIds.TOAST_HINT, Toast.LENGTH_LONG)
            }
            depth = 5
        } else {
            depth = 4
        }

        val settings = PrefsWrapper(context)

        // Creates one spec per layer index 0, 1 and 2.
        if (multiTexture) {
            var i = 0
            while (i < 3) {
                // The factor is 2 raised to the index, giving 1, 2 and 4 for layers 0, 1 and 2.
                val myFactor = 2.0.pow(i.toDouble()).toInt()
                val myMapSpec = MapRenderer(
                    context,
                    settings,
                    2,
                    myFactor,
                    maxImageSizeValue,
                    maxImageSizeValue / 2,
                    depth
                )
                myMapSpec.lastKey = 150
                mapSpecs.put(i, myMapSpec)
                i++
            }
        } else {
            // Single-texture mode uses one surface spec under key 0 with factor 7.
            val myMapSpec = MapRenderer(
                context, settings, 2, 7, maxImageSizeValue,
                maxImageSizeValue / 2, depth
            )
            myMapSpec.lastKey = 208
            mapSpecs.put(0, myMapSpec)
        }

        // Decides the specular colours once per instance, by device type.
        if (BaseApplication.isArcDevice) {
            this.sunSpecular = floatArrayOf(2f, 2f, 2f, 0f)
            this.specularColor = floatArrayOf(0.2f, 0.2f, 0.2f, 1f)
        } else {
            this.sunSpecular = floatArrayOf(4f, 4f, 4f, 0f)
            this.specularColor = floatArrayOf(128f, 128f, 128f, 1f)
        }
    }

    /**
     * Synchronized with loadImagery and clearMap, so a bitmap is not stored into a batch that is
     * being reset or cleared at the same moment. The upload itself waits for the next onDrawFrame,
     * which must run on the GL thread.
     */
    @Synchronized
    private fun storeMapImage(newMapImage: Bitmap?, imageId: Int) {
        if (debugFlags.enabled) {
            Log.d(TAG, "setMap, newMapImage=$newMapImage")
        }

        // Nothing is kept while totalImages is 0, that is, before loadImagery has counted any
        // request for the current batch.
        if ((totalImages != 0) && BitmapUtility.isUsable(newMapImage)) {
            mapImages[imageId] = newMapImage // Hold decoded bitmap; GPU upload happens in applyMapTextures().
        }

        // Posted even when the bitmap was rejected, so subscribers hear about every callback.
        EventBus.getDefault().post(MapChangedEvent())
    }

    /**
     * Must run on the GL thread with a current context, so only onDrawFrame calls it. For each
     * layer it needs a generated texture id, a usable pending bitmap and the layer's mesh;
     * otherwise the bitmap stays pending for a later frame.
     */
    private fun applyMapTextures(gl: GL10) {
        if ((textureIds[0] != 0) && BitmapUtility.isUsable(mapImages[0]) && surfaceLayer != null) {
            if (debugFlags.enabled) {
                Log.d(TAG, "applyMap running: surface")
            }

            // The old id is passed to GlUtils.deleteTextures and then bound again. As a result,
            // the layer keeps the same id that onDrawFrame hands to setTextureId.
            GlUtils.deleteTextures(gl, intArrayOf(textureIds[0]))

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0])
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)

            // glGetError returns one stored error flag per call, so the loop keeps calling it
            // until every flag is logged and cleared.
            var error = gl.glGetError()
            while (error != GL10.GL_NO_ERROR) {
                Log.w(
                    TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) +
                            ") after creating new textures"
                )
                error = gl.glGetError()
            }

            // build a texture from the Bitmap
            val surfaceImage = mapImages[0]
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, surfaceImage, 0)

            // The surface now has real map data, so the emission colour is reset to full strength
            // (1, 1, 1).
            setEmission(1f)
            // Locks the monitor that storeMapImage uses, so a bitmap stored during the upload is
            // not lost.
            synchronized(this) {
                // A newer image stored during the upload stays pending for the next frame.
                if (mapImages[0] === surfaceImage) mapImages[0] = null // Free the Bitmap; the GPU texture now holds the image data.
            }
            texturesReady[0] = true
        }

        if (multiTexture) {
            // The lights layer and the reflector follow the same upload steps as the surface. They
            // clear their slot without the identity check used for the surface.
            if (textureIds[1] != 0 && BitmapUtility.isUsable(mapImages[1]) && lightsLayer != null) {
                if (debugFlags.enabled) {
                    Log.d(TAG, "applyMap running: lights")
                }
                GlUtils.deleteTextures(gl, intArrayOf(textureIds[1]))
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[1])
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)

                var error = gl.glGetError()
                while (error != GL10.GL_NO_ERROR) {
                    Log.w(
                        TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) +
                                ") after creating new textures"
                    )
                    error = gl.glGetError()
                }

                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mapImages[1], 0)
                mapImages[1] = null // Free the Bitmap; the GPU texture now holds the image data.
                texturesReady[1] = true
            }

            if (textureIds[2] != 0 && BitmapUtility.isUsable(mapImages[2]) && reflectorLayer != null) {
                if (debugFlags.enabled) {
                    Log.d(TAG, "applyMap running: reflector")
                }
                GlUtils.deleteTextures(gl, intArrayOf(textureIds[2]))
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[2])
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)

                var error = gl.glGetError()
                while (error != GL10.GL_NO_ERROR) {
                    Log.w(
                        TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) +
                                ") after creating new textures"
                    )
                    error = gl.glGetError()
                }

                GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mapImages[2], 0)
                mapImages[2] = null // Free the Bitmap; the GPU texture now holds the image data.
                texturesReady[2] = true
            }
        }
    }

    /**
     * Called for each new GL context. Client-side arrays for vertices, normals and texture
     * coordinates are enabled here and left on for all later draws.
     */
    fun onSurfaceCreated(gl: GL10) {
        if (debugFlags.enabled) {
            Log.d(TAG, "onSurfaceCreated, gl = $gl")
        }
        // Transparent black, so whatever lies behind the GL surface shows around the globe.
        gl.glClearColor(0f, 0f, 0f, 0f)

        if (perspective) {
            gl.glEnable(GL10.GL_CULL_FACE)
            gl.glEnable(GL10.GL_TEXTURE_2D)
            gl.glEnable(GL10.GL_DEPTH_TEST)

            gl.glDisable(GL10.GL_DITHER)
            gl.glEnable(GL10.GL_BLEND)
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA)

            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST)
            gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST)

            gl.glShadeModel(GL10.GL_SMOOTH)

            refreshLayers()
        }

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY)
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY)
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY)

        // Generates all three names even in single-texture mode, where only textureIds[0] is used.
        gl.glGenTextures(textureIds.size, textureIds, 0)
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0])
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR)
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR)

        // Gives the surface texture content before any map arrives: the bundled earth image, or a
        // single black pixel.
        if (useTextureImage) {
            val earthMap: Bitmap =
                BitmapFactory.decodeResource(this.resources, DrawableIds.EARTH_MAP)
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, earthMap, 0)
        } else {
            val solidBlack: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(solidBlack)
            canvas.drawColor(Color.BLACK)
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, solidBlack, 0)
        }

        // Automatic mipmap generation is requested only on GL11 contexts and only for the surface
        // texture bound here.
        if (gl is GL11) {
            // Specifies a texture parameter.
            gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE)

            var error = gl.glGetError()
            while (error != GL10.GL_NO_ERROR) {
                Log.w(
                    TAG, "OpenGL error of " + error + " (" + GLU.gluErrorString(error) +
                            ") after creating new textures"
                )
                error = gl.glGetError()
            }
        }
    }

    /**
     * Sets RGB to the given energy with alpha 1; for example, 0.4 gives (0.4, 0.4, 0.4, 1).
     */
    fun setEmission(energy: Float) {
        emission = floatArrayOf(energy, energy, energy, 1f)
    }

    fun setUseTextureImage(b: Boolean) {
        this.useTextureImage = b
    }

    /**
     * Releases every listener and forgets them all. The next loadImagery call will then treat each
     * layer as having no successful result.
     */
    fun stopLoading() {
        if (debugFlags.enabled) {
            Log.d(TAG, "stopLoading")
        }

        listeners.values.forEach { listener ->
            listener.release(true)
        }

        listeners.clear()
    }

    /**
     * Keeps the listener map intact but releases each listener and drops pending bitmaps. It also
     * marks every texture stale and sets dirty, so intermediate progress is reported again.
     */
    @Synchronized
    fun clearMap() {
        if (debugFlags.enabled) {
            Log.d(TAG, "clearMap")
        }

        listeners.values.forEach { listener ->
            listener.release(true)
        }

        mapImages.indices.forEach { mapImages[it] = null }
        texturesReady.indices.forEach { texturesReady[it] = false }
        dirty = true
    }

    /**
     * Uploads happen first, so a bitmap stored since the last frame is drawn in this frame.
     */
    fun onDrawFrame(gl: GL10) {
        // Upload any pending map images as textures.
        if (mapImages[0] != null || mapImages[1] != null || mapImages[2] != null) {
            applyMapTextures(gl)
        }

        // MODULATE multiplies the texel colour by the lit vertex colour, so the light and material
        // settings below tint each texture.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE)

        if (perspective) {
            gl.glClear(GL10.GL_DEPTH_BUFFER_BIT)

            // Set up our Perspective Projection

            gl.glMatrixMode(GL10.GL_PROJECTION)
            gl.glLoadIdentity()
            // The frustum half-width at the near plane is frustumSize * 1.25. With frustumSize 0.3
            // that is 0.375, and for a 1080 by 1920 view (aspect 0.5625) the half-height is 0.375
            // / 0.5625 ≈ 0.667.
            val farScreenWidth = (frustumSize * 1.25f)
            val farScreenHeight = farScreenWidth / this.aspectRatio
            gl.glFrustumf(
                -farScreenWidth, farScreenWidth, -farScreenHeight,
                farScreenHeight, 1.25f, 1100f
            )


            // Set up our Model View matrix
            gl.glMatrixMode(GL10.GL_MODELVIEW)
            gl.glLoadIdentity()
            gl.glTranslatef(0f, 0f, 5f)
        }

        gl.glEnable(GL10.GL_LIGHTING)
        gl.glEnable(GL10.GL_TEXTURE_2D)

        gl.glMatrixMode(GL10.GL_TEXTURE)

        // Multi-texture draws three passes, each enabling its own lights and disabling them
        // afterwards: surface, lights layer and reflector. The matrix mode stays GL_TEXTURE,
        // except during the lights-layer shift.
        if (multiTexture) {
            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0)

            // The surface pass also runs when the bundled image is in use, because
            // onSurfaceCreated already uploaded it to textureIds[0].
            if (useTextureImage || this.texturesReady[0]) {
                gl.glEnable(GL10.GL_LIGHT1)
                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, whiteLight, 0)

                if (lightsEnabled) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, darkMaterial, 0)

                    if (hasSunLayer) {
                        gl.glEnable(GL10.GL_LIGHT0)
                        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightColor, 0)
                        gl.glMaterialfv(
                            GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
                            this.emission, 0
                        )
                    }
                } else if (hasSunLayer) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.emission, 0)
                } else {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, darkMaterial, 0)
                }
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, noLight, 0)
                gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0f)

                // Copied to a local so the null check and the calls see the same mesh even if
                // another thread replaces the field.
                val surface = surfaceLayer
                if (surface != null) {
                    surface.setTextureId(textureIds[0])
                    surface.uploadTextures(gl)
                }

                // LIGHT0 and LIGHT1 are switched off so their settings do not spill into the next
                // pass.
                gl.glDisable(GL10.GL_LIGHT0)
                gl.glDisable(GL10.GL_LIGHT1)
            }

            // The lights pass needs both the visibility flag from refreshLayers and an uploaded
            // texture.
            if (lightsVisible && this.texturesReady[1]) {
                gl.glEnable(GL10.GL_LIGHT3)

                if (hasSunLayer) {
                    gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_POSITION, sunPosition, 0)

                    if (BaseApplication.isArcDevice) {
                        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_DIFFUSE, this.specularColor, 0)
                        gl.glMaterialfv(
                            GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION,
                            this.emission, 0
                        )
                    } else {
                        gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_DIFFUSE, this.specularColor, 0)
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, whiteLight, 0)
                    }
                } else {
                    gl.glLightfv(GL10.GL_LIGHT3, GL10.GL_AMBIENT, whiteLight, 0)
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, whiteLight, 0)
                }
                gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, noLight, 0)
                gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0f)

                lightsLayer?.setTextureId(textureIds[1])

                // With the sun at (0, 0, 100), the offset is 100 * 1.25e-6 = 0.000125 along z. The
                // reverse translation restores the modelview matrix before switching back to
                // GL_TEXTURE.
                if (hasSunLayer) {
                    gl.glMatrixMode(GL10.GL_MODELVIEW)
                    // draw the lights layer shifted slightly toward the sun, then shift back
                    gl.glTranslatef(
                        sunPosition[0] * 1.25e-6f, sunPosition[1] * 1.25e-6f,
                        sunPosition[2] * 1.25e-6f
                    )
                    lightsLayer?.uploadTextures(gl)
                    gl.glTranslatef(
                        sunPosition[0] * -1.25e-6f, sunPosition[1] * -1.25e-6f,
                        sunPosition[2] * -1.25e-6f
                    )
                    gl.glMatrixMode(GL10.GL_TEXTURE)
                } else {
                    lightsLayer?.uploadTextures(gl)
                }

                gl.glDisable(GL10.GL_LIGHT3)
            }

            // The reflector pass lights the mesh from LIGHT1 (ambient), LIGHT0 (diffuse, with the
            // sun layer) and optionally LIGHT2 (specular).
            if (this.texturesReady[2]) {
                gl.glEnable(GL10.GL_LIGHT1)

                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, whiteLight, 0)

                if (lightsEnabled) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, darkMaterial, 0)
                    if (hasSunLayer) {
                        gl.glEnable(GL10.GL_LIGHT0)

                        // Diffuse colour for LIGHT0 is lightSpecular (4, 3.5, 3) when the
                        // reflector spec reports layer 256, and lightColor otherwise.
                        if ((this.mapSpecs.get(2)?.hasLayer(256)) == true) {
                            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightSpecular, 0)
                        } else {
                            gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, lightColor, 0)
                        }

                        gl.glMaterialfv(
                            GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
                            this.emission, 0
                        )
                    } else {
                        gl.glDisable(GL10.GL_LIGHT0)
                    }
                } else {
                    if (hasSunLayer) {
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, this.emission, 0)
                    } else {
                        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, darkMaterial, 0)
                    }
                    gl.glDisable(GL10.GL_LIGHT0)
                }

                // Adds a specular highlight with shininess 128, the top of the fixed-function
                // range, so the highlight is as tight as possible.
                if (this.sunEnabled) {
                    gl.glEnable(GL10.GL_LIGHT2)
                    gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_POSITION, lightPosition, 0)
                    gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_SPECULAR, sunSpecular, 0)

                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, whiteLight, 0)
                    gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 128f)
                }

                val reflector = reflectorLayer
                if (reflector != null) {
                    reflector.setTextureId(textureIds[2])
                    reflector.uploadTextures(gl)
                }

                gl.glDisable(GL10.GL_LIGHT0)
                gl.glDisable(GL10.GL_LIGHT1)
                gl.glDisable(GL10.GL_LIGHT2)
            }
        } else if (this.texturesReady[0]) {
            gl.glDisable(GL10.GL_LIGHTING)

            val surface = surfaceLayer
            if (surface != null) {
                surface.setTextureId(textureIds[0])
                surface.uploadTextures(gl)
            }
        }

        // Leaves lighting disabled at the end of every frame, so each frame starts from the same
        // state.
        gl.glDisable(GL10.GL_LIGHT0)
        gl.glDisable(GL10.GL_LIGHT1)
        gl.glDisable(GL10.GL_LIGHTING)
    }

    /**
     * Becomes true once a map has been uploaded for the surface, and false again after clearMap, a
     * spec refresh or a context change.
     */
    fun hasSurfaceMap(): Boolean {
        return this.texturesReady[0]
    }

    /**
     * Starts a new batch: counters are reset under the monitor, then every layer that needs new
     * imagery gets a fresh DrawingListener and a background map request.
     */
    @Synchronized
    fun loadImagery() {
        if (debugFlags.enabled) {
            Log.d(TAG, "loadImagery")
        }

        progress = 0f
        expectedProgress = 0f
        completedImages = 0
        totalImages = 0

        for (key in mapSpecs.keys()) {
            val spec = mapSpecs[key]
            // Layer 1 is requested only while lights are enabled and visible, and a spec with no
            // layers is never requested. Otherwise a request is made when the texture is not
            // ready, when the previous listener is missing or did not succeed, or when its
            // elapsedMillis exceeds intervalMinutes * 60000. For example, an interval of 15
            // minutes becomes 900000 ms.
            if (spec != null) {
                // load when the layer is wanted and its texture is missing, failed or out of date
                val checkSpec = (((key != 1) || (lightsEnabled && lightsVisible)) &&
                        (spec.layers != 0) &&
                        (!this.texturesReady[key] || (listeners[key]?.progress?.success != true)
                                || ((listeners[key]?.progress?.elapsedMillis ?: 0L) >
                                (mapSpecs[key]?.intervalMinutes ?: 0) * 60000L)))

                if (checkSpec) {
                    totalImages++
                    expectedProgress += spec.cacheLimit

                    // The new listener replaces the entry for this key; the previous listener is
                    // not released here.
                    val newListener = DrawingListener(spec, key)
                    listeners[key] = newListener
                    CoroutineScope(Dispatchers.Default).launch {
                        MapGraphics.requestMap(spec, newListener)
                    }
                }
            }
        }
    }

    /**
     * Re-reads every spec and then always ends with loadImagery. A spec whose refresh(true)
     * returns true has its texture marked stale, so loadImagery requests it again.
     */
    fun refreshLayers() {
        for (i in 0 until mapSpecs.size) {
            val spec = mapSpecs[i]
            if (spec != null) {
                if (spec.refresh(true)) {
                    texturesReady[i] = false
                }
            }
            spec?.updateTime()
        }

        // The layer flags come from hasLayer bits 16, 64 and 32 of specs 1 and 0. sunEnabled also
        // requires the globe_sun preference, and lightsVisible requires lightsEnabled.
        if (multiTexture) {
            this.lightsEnabled = ((mapSpecs[1])?.hasLayer(16)) == true
            this.hasSunLayer =
                ((mapSpecs[0])?.hasLayer(64)) == true
            this.sunEnabled = this.hasSunLayer && prefs.getBooleanRes("globe_sun", BoolIds.GLOBE_SUN)
            this.lightsVisible = this.lightsEnabled && ((mapSpecs[1])?.hasLayer(32)) == true

            if (this.lightsVisible) {
                // With a sun layer the lights mesh sits at radius 1; without one it sits at 1.001.
                // The mesh is rebuilt only when that radius changes.
                val myLightAlt = if (this.hasSunLayer) 1f else 1.001f

                if ((lightsLayer?.radius) != myLightAlt) {
                    lightsLayer = null // deallocate memory prior to reallocating
                    System.gc()
                    lightsLayer = try {
                        GridPolyhedron
                            .Builder(myLightAlt, 6)
                            .create()
                    } catch (ex: OutOfMemoryError) {
                        // If building the depth-6 mesh runs out of memory, the mesh is built again
                        // at depth 5.
                        GridPolyhedron
                            .Builder(myLightAlt, 5)
                            .create()
                    }
                }
            } else {
                lightsLayer = null // deallocate memory
            }
        }

        loadImagery()
    }

    /**
     * Called with the new size after onSurfaceCreated. A height of 0 gives an infinite aspect
     * ratio, or NaN when the width is also 0.
     */
    fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        gl.glViewport(0, 0, width, height)

        // Compute the aspect multiplier for our view
        this.frustumSize = 0.3f
        this.aspectRatio = width.toFloat() / height
        // The same GL object means the existing textures are still valid and are kept.
        if (gl == this.currentGl) {
            if (debugFlags.enabled) {
                Log.d(TAG, "onSurfaceChanged, reusing surface textures")
            }
        } else {
            if (debugFlags.enabled) {
                Log.i(
                    TAG, "onSurfaceChanged, need to create new surface textures. gl = $gl"
                )
            }
            // Textures from an earlier context are no longer usable, so every layer must be
            // uploaded again.
            texturesReady.indices.forEach { texturesReady[it] = false }
            // Reloads here only for the non-perspective view and only when no listener is
            // registered.
            if (!this.perspective && (listeners.isEmpty())) {
                loadImagery()
            }
            this.currentGl = gl
        }
    }

    /**
     * The light and material arrays below are shared by all instances and passed directly to
     * glLightfv and glMaterialfv.
     */
    companion object {
        private val TAG = "GLGlobe"

        private val debugFlags = BaseApplication.loggingConfig

        val noLight = floatArrayOf(0f, 0f, 0f, 0f)
        val whiteLight = floatArrayOf(1f, 1f, 1f, 1f)

        /**
         * Light colours above 1 brighten the lit side beyond plain white; the scale is 1.5 on ARC
         * devices and 3 elsewhere.
         */
        private val lightScale = if (BaseApplication.isArcDevice) 1.5f else 3f
        private val lightColor = floatArrayOf(lightScale, lightScale, lightScale, 1f)

        // small ambient material level for the unlit side
        private val darkMaterial = floatArrayOf(0.1f, 0.1f, 0.1f, 1f)
    }
}
