/*
 * Drives an AR camera overlay whose azimuth, elevation and roll follow the device's orientation.
 * The inner OrientationListener reads either the rotation-vector sensor or accelerometer and
 * compass readings, converts them to degrees, smooths them and hands them to refreshOverlay.
 * refreshOverlay adds magnetic declination from the current location and pushes the values to
 * OverlayView. onResume and onPause start and stop the sensors, overlay and location updates, and
 * the drawer callbacks pause the sensors while the drawer moves. onActivityCreated locks the
 * screen to its current rotation, and the location text shows a formatted place or a warning when
 * there is no fix.
 */
package com.garvatec.android.camera

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.garvatec.android.LocationSettingsFragment
import com.garvatec.android.clock.SensorClock
import com.garvatec.android.globe.GlobeDefaults
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.license.R
import name.raltelio.common.AppSettings
import name.raltelio.common.DeviceFeatures
import name.raltelio.common.DeviceLocation
import name.raltelio.common.PrefsHelper
import name.raltelio.common.spacetime.Geo
import kotlin.math.min

class CameraFragment
    : Fragment(),
    DeviceLocation.NamedLocationListener,
    Geo.GeoNameListener,
    View.OnClickListener,
    DrawerLayout.DrawerListener {
    // Created in onActivityCreated; OrientationListener's init block reads it to decide whether to
    // use the rotation-vector sensor.
    private var prefs: PrefsHelper? = null
    // Null until a location fix arrives; refreshOverlay then falls back to zero declination.
    private var geomagneticField: GeomagneticField? = null
    private var sensorListener: OrientationListener? = null
    private var overlayView: OverlayView? = null
    private var locationText: TextView? = null
    // The last five-degree bucket of the summed overlay angles; refreshOverlay compares each new
    // bucket with it to decide whether the screen must stay on.
    private var lastRotationBucket: Int = 0
    private var pausedView: View? = null

    override fun onPause() {
        if (settings.enabled) {
            Log.d(TAG, "onPause")
        }

        val hostActivity = activity
        // Shows the paused cover unless the activity is finishing, so the cover is already visible
        // when the fragment comes back; onResume hides it again.
        if (hostActivity == null || !hostActivity.isFinishing) {
            pausedView?.visibility = View.VISIBLE
        }

        // Uses the same 2 that onResume passes to startListenerUpdates.
        DeviceLocation.stopUpdates(activity, this, 2)

        overlayView?.pause()
        sensorListener?.stop()
        // Undoes the screen-on and system UI state that may have been set while active, so neither
        // outlives this screen.
        activity?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Release the orientation lock
        activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        super.onPause()
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onResume() {
        super.onResume()
        if (settings.enabled) {
            Log.d(TAG, "onResume")
        }
        (activity as GlobeActivity?)?.setTitleRes(R.string.ar_long_name)

        prefs?.set("last_activity", 3)

        // Sensors and the overlay restart before the location check, so orientation updates flow
        // even without a fix; the declination keeps its last value, or zero, until
        // onLocationChanged sets it.
        sensorListener?.start()
        overlayView?.resume()

        val location = activity?.let {
            DeviceLocation.getInstance(it)
        }
        // With a fix, the declination model is built right away from latitude, longitude,
        // elevation and the current time; without one, the fragment registers for updates and
        // onLocationChanged builds the model later.
        if (location == null || !location.hasFix()) {
            DeviceLocation.startListenerUpdates(activity, this, 2)
        } else {
            geomagneticField = GeomagneticField(location.latitude.toFloat(), location.longitude.toFloat(), location.elevation.toFloat(), System.currentTimeMillis())
        }
        showLocation(location)
        pausedView?.visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
        // The drawer listener is added here and removed in onStop, so drawer callbacks arrive only
        // between those two calls.
        activity?.run {
            findViewById<DrawerLayout>(R.id.drawer_layout)?.addDrawerListener(this@CameraFragment)
        }
    }

    override fun onStop() {
        activity?.run {
            findViewById<DrawerLayout>(R.id.drawer_layout)?.removeDrawerListener(this@CameraFragment)
        }
        super.onStop()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (settings.enabled) {
            Log.d(TAG, "onActivityCreated")
        }


        activity?.let {
            // prefs must exist before OrientationListener is constructed, because its init block
            // reads the camera_gyro preference from it; with the order reversed, the listener
            // would always fall back to the accelerometer.
            prefs = PrefsHelper(it)

            sensorListener = OrientationListener(it)
        }

        (activity as GlobeActivity?)?.run {

            // Locks the screen to its current rotation and gives the overlay the matching angle:
            // ROTATION_270 gives deviceRotation 180 and reverse landscape, while ROTATION_90 falls
            // to the else branch with 0 and landscape. onCreateView has already set overlayView by
            // this point, and onPause releases the lock.
            when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_0 -> {
                    overlayView?.deviceRotation = 90
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                }
                Surface.ROTATION_180 -> {
                    overlayView?.deviceRotation = 270
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                }
                Surface.ROTATION_270 -> {
                    overlayView?.deviceRotation = 180
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                }
                else -> {
                    overlayView?.deviceRotation = 0
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (settings.enabled) {
            Log.d(TAG, "onCreate")
        }
        i(true)
    }

    fun redrawOverlay() {
        overlayView?.resume()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.location -> LocationSettingsFragment.showLocationSettings(activity)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (settings.enabled) {
            Log.d(TAG, "onCreateView")
        }
        // Inflate the layout for this fragment
        val contentView = inflater.inflate(R.layout.camera_content, container, false)

        // Each lookup is nullable, so a layout missing an id leaves its field null, and the safe
        // calls then skip every later use.
        overlayView = contentView.findViewById<OverlayView>(R.id.camera_overlay)?.also {
            it.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        locationText = contentView.findViewById<TextView>(R.id.location)?.also {
            it.setOnClickListener(this)
        }
        pausedView = contentView.findViewById(R.id.paused)
        return contentView
    }

    private fun showLocation(location: DeviceLocation?) {
        // A fix from the GPS or network provider hides the text, a fix from any other source is
        // shown as a formatted name, and no fix shows a yellow warning.
        if (location != null && location.hasFix()) {
            when (location.source) {
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER ->
                    locationText?.visibility = View.GONE
                else -> {
                    locationText?.text = Geo.formatLocation(activity, location, this)
                    locationText?.setTextColor(ResourcesCompat.getColor(resources, R.color.where_when, null))
                    locationText?.visibility = View.VISIBLE
                }
            }
        } else {
            locationText?.setText(R.string.cant_get_location)
            locationText?.setTextColor(Color.YELLOW)
            locationText?.visibility = View.VISIBLE
        }
    }

    // Any drawer movement stops the sensors; opening the drawer leaves them stopped, and only
    // closing it restarts them.
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        sensorListener?.stop()
    }

    override fun onDrawerClosed(drawerView: View) {
        // The isResumed check keeps a drawer that closes after onPause from restarting the sensors
        // that onPause stopped.
        if (isResumed) sensorListener?.start()
    }

    override fun onDrawerStateChanged(newState: Int) {
        // Nothing to do
    }

    override fun onDrawerOpened(drawerView: View) {
        // Nothing to do
    }

    override fun onLocationUpdate(context: Context, errorMessage: String?) {
        // Posts the refresh to the UI thread whatever thread delivers the callback, and does
        // nothing until onCreateView has set locationText.
        if (locationText != null) {
            activity?.runOnUiThread { showLocation(DeviceLocation.getInstance(context)) }
        }
    }

    override fun onLocationChanged(newLocation: Geo.NamedLocation) {
        // Rebuilds the declination model for each new location, using the current time.
        geomagneticField = GeomagneticField(newLocation.latitude.toFloat(), newLocation.longitude.toFloat(), newLocation.elevation.toFloat(), System.currentTimeMillis())
    }

    // Adds magnetic declination to turn the sensor's magnetic heading into a true heading, applies
    // fixed offsets when flippedOffsets is set, and wraps only the azimuth into [0, 360): a = -30
    // gives -30 % 360 = -30 and then 330, while 370 gives 10. Elevation and roll pass through
    // unwrapped.
    private fun refreshOverlay(azimuth: Float, roll: Float, elevation: Float) {
        fun normalize(degrees: Float): Float {
            val normalized = degrees % 360
            return normalized.let { if (it >= 0) it else it + 360 }
        }

        val mag = geomagneticField?.declination ?: 0f
        var a = azimuth + mag
        var e = elevation
        var r = roll
        if (AppSettings.flippedOffsets) {
            a += 7f
            e -= 4f
            r -= 90f
        }
        overlayView?.azimuth = normalize(a)
        overlayView?.elevation = e
        overlayView?.roll = r
        overlayView?.postInvalidate()

        // Keep the screen on only while the orientation keeps changing
        val current = (a + e + r).toInt() / 5
        if (current == lastRotationBucket) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            lastRotationBucket = current
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    // Receives events only between start() and stop(), which CameraFragment calls from onResume,
    // onPause and the drawer callbacks. Its matrices and arrays are reused across events, and
    // smoothedAngles carries state from one event to the next.
    inner class OrientationListener(activity: Activity)
        : SensorClock(activity) {

        private val rotationMatrix = FloatArray(16)
        private val remappedMatrix = FloatArray(16)
        private val inclinationMatrix = FloatArray(16)
        private val orientationAngles = FloatArray(3)
        private var gravityValues: FloatArray? = null
        private var geomagneticValues: FloatArray? = null
        /**
         * Holds the latest raw angles in degrees; an event that yields no new orientation leaves
         * them as they were, so smoothing still moves toward the previous reading.
         */
        private val angles = FloatArray(3).apply { fill(0f) }

        private var accelerometerSensor: Sensor? = null
        private var gyroSensor: Sensor? = null

        /**
         * The rotation-vector sensor is chosen only when prefs exists and camera_gyro is on, with
         * GlobeDefaults supplying the default; the accelerometer is looked up only when that
         * yields no sensor and the device reports an accelerometer.
         */
        init {
            gyroSensor = this@CameraFragment.prefs?.let {
                if (it.getBoolean("camera_gyro", GlobeDefaults.cameraGyro(activity))) {
                    sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
                } else {
                    null
                }
            }
            if (gyroSensor == null &&
                    DeviceFeatures.hasFeature(activity, PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            }
        }

        override fun stop() {
            super.stop()
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this)
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        override fun start() {
            super.start()

            // The rotation vector is preferred, and from KitKat on it is registered with a maximum
            // report latency as well; without it, the accelerometer chosen in init is registered
            // instead.
            gyroSensor?.let {
                if (AppSettings.sdkInt < Build.VERSION_CODES.KITKAT) {
                    sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                } else {
                    // Last argument is the maximum report latency in microseconds
                    sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI, 100)
                }
            } ?: run {
                // Fall back to the accelerometer
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
            }
        }

        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR -> {
                    // Copies at most four components, so longer value arrays are truncated before
                    // conversion; if the conversion still rejects them, the event is dropped
                    // without touching the angles.
                    val rotationVector = FloatArray(4)
                    System.arraycopy(event.values, 0, rotationVector, 0, min(event.values.size, 4))
                    try {
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector)
                    } catch (e: IllegalArgumentException) {
                        return
                    }
                    SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisZ, remappedMatrix)
                    SensorManager.getOrientation(remappedMatrix, orientationAngles)
                    angles[0] = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                    angles[1] = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
                    angles[2] = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()
                    // Clear any accel/compass readings
                    gravityValues = null
                    geomagneticValues = gravityValues
                }
                Sensor.TYPE_ACCELEROMETER -> {
                    // These are the values from the accelerometer
                    gravityValues = event.values.clone()
                }
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    // These are the values from the compass
                    geomagneticValues = event.values.clone()
                }
            }
            // Runs only once both a gravity and a magnetic reading are held; with the rotation
            // vector in use, both were just cleared, so this block is skipped.
            geomagneticValues?.let { magnetic ->
                gravityValues?.let { gravity ->

                    SensorManager.getRotationMatrix(rotationMatrix,
                            inclinationMatrix, gravity, magnetic)
                    // Remap coordinate system, so we can get readings while holding vertical
                    SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisZ, remappedMatrix)

                    SensorManager.getOrientation(remappedMatrix, orientationAngles)
                    angles[0] = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                    angles[1] = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
                    angles[2] = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()
                }
            }

            // Applies an exponential low-pass filter per axis after unwrapping. With a smoothed
            // value of 350 and a new angle of -5, the gap of 355 exceeds 180, so the angle becomes
            // 355 and the new smoothed value is 0.05 × 355 + 0.95 × 350 = 350.25. Without the
            // unwrap, it would drop to 332.25.
            val ALPHA = 0.05f
            val activeIndices = 0..2
            activeIndices.forEach { i ->
                // Unwrap jumps across the 360° boundary before smoothing
                while (Math.abs(angles[i] - smoothedAngles[i]) > 180) {
                    if (angles[i] > smoothedAngles[i]) {    // angle jumps high ->
                        // pull it back down
                        angles[i] -= 360f
                    } else if (angles[i] < smoothedAngles[i]) {
                        // Pull it back up
                        angles[i] += 360f
                    }
                }
                if (settings.enabled && i == 0) {
                    Log.v(TAG, "current X value = ${angles[i]}, smoothed = ${smoothedAngles[i]}")
                }
                smoothedAngles[i] = ALPHA * angles[i] + (1 - ALPHA) * smoothedAngles[i]
            }
            // getOrientation yields azimuth, pitch and roll; pitch becomes the elevation, and roll
            // is shifted by -90, so a roll of 90 reaches the overlay as 0.
            refreshOverlay(smoothedAngles[0], smoothedAngles[2] - 90, smoothedAngles[1])
        }

        /**
         * These are set at construction, after the init block, which does not read them, and
         * before start() can register for any events.
         */
        private val axisX = SensorManager.AXIS_X
        private val axisZ = SensorManager.AXIS_Z
        private val smoothedAngles = floatArrayOf(0f, 0f, 0f)   // X/Y/Z
    }

    companion object {
        private const val TAG = "CameraFragment"
        /**
         * Gates every debug and verbose log call in this class.
         */
        private val settings = AppSettings.debug
    }
}
