/*
 * Runs a camera screen with an overlay view that is turned to follow the device's orientation and
 * is given the selected saved place. refreshState decides whether the overlay runs or a paused
 * label shows what is missing: a place, a location, or camera permission. The inner
 * OrientationListener turns rotation-vector or accelerometer-plus-magnetometer readings into
 * smoothed angles and passes them to updateOverlayOrientation, which corrects them and pushes them
 * to the overlay. onStart and onStop register and unregister the EventBus and drawer listeners.
 * onResume re-checks state and registers the time bus, and onPause shows the paused view and stops
 * the sensors.
 */
package com.garvatec.android.ar

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.garvatec.android.ClockUtils
import com.garvatec.android.OrientationMode
import com.garvatec.android.globe.GlobeUI
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.license.R
import com.garvatec.android.poly.EditClockDialog
import com.garvatec.android.poly.LocationDialogFragment
import com.garvatec.android.poly.TimeChangeBus
import com.garvatec.android.poly.UserDatabase

import dev.raltelio.chrono.SavedPlace

import name.raltelio.common.BaseApplication
import name.raltelio.common.FeatureUtils
import name.raltelio.common.PermissionRequestor
import name.raltelio.common.PrefsWrapper
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.spacetime.TimeChangeReceiver
import name.raltelio.common.ui.SizeChangeListener
import name.raltelio.common.ui.SizedRelativeLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

// Dampen sensor jitter with a low-pass filter
private const val LPF_EMA_ALPHA = 0.05f

/**
 * Drawer callbacks stop the sensors while the drawer moves. Permission events, time changes and
 * onResume all re-run refreshState.
 */
class ARFragment : Fragment(), View.OnClickListener, DrawerLayout.DrawerListener, TimeChangeReceiver.TimeChangeListener, SizeChangeListener {
    private var preferences: PrefsWrapper? = null
    private var geomagneticField: GeomagneticField? = null
    private var orientationListener: OrientationListener? = null
    /**
     * The fragment is passed in as its listener. The bus is registered in onResume and
     * unregistered in onStop.
     */
    private val timeChangeBus = TimeChangeBus(this, 65535)

    private var rootLayout: SizedRelativeLayout? = null
    private var overlayView: OverlayView? = null
    private var pausedView: View? = null
    private var pausedLabel: TextView? = null
    private var cameraPreview: CameraPreview? = null
    private var fullscreenButton: ImageButton? = null

    /**
     * Makes the automatic camera permission request happen once per instance. Because
     * retainInstance is set, this also holds across configuration changes; later requests come
     * only from tapping the label.
     */
    private var cameraRationaleShown: Boolean = false
    /**
     * Stores the last 5-degree bucket of the summed angles, which updateOverlayOrientation
     * compares to decide the keep-screen-on flag.
     */
    private var lastBucket: Int = 0

    /** A tap in the top-left corner (over the location button) opens the location menu */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent): Boolean {
            // The corner is a square whose side is the margin plus the button size. For example,
            // with margin 16 px and size 40 px the side is 56, so a tap at (30, 50) opens the menu
            // and a tap at (60, 10) does not.
            val cornerSize = resources.getDimensionPixelSize(R.dimen.camera_field_margin) +
                resources.getDimensionPixelSize(R.dimen.gray_fab_size)
            if (event.x < cornerSize && event.y < cornerSize) {
                (activity as GlobeActivity).openMenuItem(R.id.menu_location)
            }
            // Every single tap is reported as handled, whether or not it landed in the corner.
            return true
        }
    })

    /**
     * Checks the selected place and the location and camera permissions, then either
     * starts the overlay or shows a paused label explaining what is missing.
     */
    private fun refreshState() {
        // Returns silently when the fragment is detached, leaving the views as they are.
        val activity = getActivity() ?: return
        // When no place is selected, the first saved zone is used instead; `use` closes the cursor
        // even if createZone throws.
        var place: SavedPlace? = ClockUtils.getSelectedRecord(activity)
        if (place == null) {
            UserDatabase.getInstance(activity).queryAllZones().use { cursor ->
                if (cursor.moveToFirst()) {
                    place = UserDatabase.createZone(activity, cursor)
                }
            }
        }
        // Both hasLocation and hasFine are captured now, so the click handlers below act on their
        // values at refresh time, not at click time.
        val hasLocation = DeviceLocation.isAvailable(activity, true)
        val hasFine = PermissionRequestor.isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        // The cases are checked in order: no place, then a place that is not coordinate-only, then
        // camera permission. Only the third case starts the overlay, so each earlier case keeps
        // the paused view up.
        if (place == null) {
            // The location rationale is shown only when neither a device location nor the
            // fine-location permission is available.
            if (!hasLocation && !hasFine) {
                PermissionRequestor.showRationale(activity, getString(R.string.location_rationale))
            }
            pausedLabel?.setText(R.string.no_saved_places)
            pausedLabel?.setOnClickListener {
                if (hasLocation) {
                    LocationDialogFragment.show(requireActivity(), true)
                } else {
                    // Opens the edit dialog with no clock_luid extra, unlike the branch for an
                    // existing place below.
                    val i = Intent(getContext(), EditClockDialog::class.java)
                    // The dialog scales up from a zero-size rectangle at the centre of the label.
                    val options = ActivityOptions.makeScaleUpAnimation(pausedLabel,
                        (pausedLabel?.width ?: 0) / 2, (pausedLabel?.height ?: 0) / 2, 0, 0)
                    startActivity(i, options.toBundle())
                    getActivity()?.overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit)
                }
            }
        } else if (!place!!.isCoordinateOnly) {
            if (place!!.isCurrentLocation && !hasLocation && !hasFine) {
                PermissionRequestor.showRationale(activity, getString(R.string.location_rationale))
            }
            pausedLabel?.setText(R.string.no_location)
            pausedLabel?.setOnClickListener {
                if (place!!.isCurrentLocation)
                    LocationDialogFragment.show(activity, false)
                else {
                    // Passes the place's id as clock_luid so the dialog edits this place.
                    val i = Intent(getContext(), EditClockDialog::class.java).putExtra("clock_luid", place!!.placeId)
                    val options = ActivityOptions.makeScaleUpAnimation(pausedLabel,
                        (pausedLabel?.width ?: 0) / 2, (pausedLabel?.height ?: 0) / 2, 0, 0)
                    startActivity(i, options.toBundle())
                    getActivity()?.overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit)
                }
            }
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            orientationListener?.start()
            overlayView?.onResume()
            pausedView?.visibility = View.GONE
            val location = place!!.location
            if (location != null) {
                // The field is built from the place's coordinates and the current time; its
                // declination is used in updateOverlayOrientation.
                geomagneticField = GeomagneticField(location.latitude.toFloat(),
                    location.longitude.toFloat(),
                    location.altitude.toFloat(), System.currentTimeMillis())
            }
            overlayView?.updateCelestials(place!!)
        } else {
            // The first time, the permission is requested directly; after that, only the label's
            // click handler asks again.
            if (!cameraRationaleShown) {
                PermissionRequestor.requestPermission(activity, getString(R.string.ar_rationale_camera), Manifest.permission.CAMERA)
                cameraRationaleShown = true
            }
            pausedLabel?.setText(R.string.ar_rationale_camera)
            pausedLabel?.setOnClickListener { PermissionRequestor.requestPermission(activity, getString(R.string.ar_rationale_camera), Manifest.permission.CAMERA) }
        }
    }

    /** Accept post-processed orientation values and keep the screen on while the device moves. */
    private fun updateOverlayOrientation(azimuth: Float, tilt: Float, phonePitch: Float) {
        // Maps any angle into [0, 360). For example, -370 % 360 = -10, which becomes 350, and 725
        // becomes 5.
        fun normalizeAngle(angle: Float): Float {
            val adjustedAngle = angle % 360
            return if (adjustedAngle >= 0) adjustedAngle else adjustedAngle + 360
        }

        // Correct magnetic north to true north when the declination is known
        var azimuth = azimuth + (geomagneticField?.declination ?: 0f)
        var phonePitch = phonePitch
        var tilt = tilt

        if (BaseApplication.isGlass) {
            azimuth += 7f
            phonePitch -= 4f
            tilt -= 90f
        }

        // Only the azimuth is normalized; pitch and tilt go through raw. postInvalidate may be
        // called off the UI thread, such as from sensor callbacks.
        overlayView?.azimuth = normalizeAngle(azimuth)
        overlayView?.pitch = phonePitch
        overlayView?.tilt = tilt
        overlayView?.postInvalidate()

        // Occasionally toggle the keep-screen-on flag if user is moving phone/glass
        val bucket = ((azimuth + phonePitch + tilt).toInt()) / 5
        if (bucket == lastBucket)
            getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else {
            getActivity()?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            lastBucket = bucket
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        if (loggingConfig.enabled) Log.d(TAG, "onSizeChanged " + width + "x" +  height)
        val activity = activity as GlobeActivity
        // The fullscreen button shows only when fullscreen isn't disabled and, on API 24 and
        // later, the activity isn't in multi-window mode.
        if (!activity.fullscreenDisabled && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ||
                !activity.isInMultiWindowMode())) {
            fullscreenButton?.visibility = View.VISIBLE
        } else {
            fullscreenButton?.visibility = View.GONE
        }
        // Re-lays out the preview so it fits the new size.
        cameraPreview?.requestLayout()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        // Any slide stops the sensors; onDrawerOpened does not restart them, so they stay off
        // until onDrawerClosed.
        orientationListener?.stop()
    }

    override fun onDrawerClosed(drawerView: View) {
        orientationListener?.start()
    }

    override fun onDrawerOpened(drawerView: View) {}

    override fun onDrawerStateChanged(newState: Int) {}

    override fun onTimeChanged2(action: String, extras: Bundle) {
        // A time change can affect the place's location or the overlay, so the whole state is
        // checked again.
        refreshState()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (loggingConfig.enabled) Log.d(TAG, "onActivityCreated")
        getActivity()?.let {
            // Order matters here: OrientationListener's init reads preferences, so preferences
            // must be assigned first. Otherwise the gyro setting falls back to false.
            preferences = PrefsWrapper(it)
            orientationListener = OrientationListener(it)
        }
    }

    override fun onClick(view: View) {
        if (loggingConfig.enabled) Log.d(TAG, "onClick " + view)
        when (view.id) {
            // Clicks are ignored while the button is fully transparent.
            R.id.fullscreen -> if (view.alpha > 0) {
                (getActivity() as GlobeActivity).toggleFullscreen()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (loggingConfig.enabled) Log.d(TAG, "onCreate")
        // Keeps the fields, including cameraRationaleShown, across configuration changes.
        retainInstance = true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (loggingConfig.enabled) Log.d(TAG, "onCreateView")
        rootLayout = inflater.inflate(R.layout.ar_fragment, container, false) as SizedRelativeLayout
        // Size changes of the root arrive in onSizeChanged.
        rootLayout!!.sizeChangeListener = this
        overlayView = rootLayout!!.findViewById(R.id.camera_overlay) as OverlayView?
        overlayView?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // Touches on the overlay go to the gesture detector for the top-left corner check.
        overlayView?.setOnTouchListener { v, event -> gestureDetector.onTouchEvent(event) }
        pausedView = rootLayout!!.findViewById(R.id.paused)
        pausedLabel = rootLayout!!.findViewById(R.id.paused_label) as TextView?
        cameraPreview = rootLayout!!.findViewById(R.id.camera_view) as CameraPreview?
        fullscreenButton = rootLayout!!.findViewById(R.id.fullscreen) as ImageButton?
        if (fullscreenButton != null) {
            // On Nook the fullscreen button is hidden and never wired up.
            if (BaseApplication.isNook) {
                fullscreenButton!!.visibility = View.GONE
            } else {
                fullscreenButton!!.bringToFront()
                fullscreenButton!!.setOnClickListener(this)
                val params = fullscreenButton!!.layoutParams as RelativeLayout.LayoutParams
                // Places the button just right of the corner area used by the gesture detector.
                // For example, with size 40 and margin 16, marginStart is 40 + 32 = 72.
                params.marginStart = fullscreenButton!!.resources.getDimensionPixelOffset(R.dimen.gray_fab_size) +
                    fullscreenButton!!.resources.getDimensionPixelOffset(R.dimen.camera_field_margin) * 2
                // Counts as 0 when the fragment is detached.
                val zoneCount = activity?.let { UserDatabase.getInstance(it).countZones } ?: 0
                // In layout mode 1 with at most one zone, the button drops below the action bar
                // height and the activity's add button is hidden; otherwise the add button is
                // shown.
                if (GlobeActivity.getLayoutMode() == 1 && zoneCount <= 1) {
                    params.topMargin = fullscreenButton!!.resources.getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material)
                    activity?.findViewById<ImageButton>(R.id.add)?.visibility = View.GONE
                } else {
                    params.topMargin = fullscreenButton!!.resources.getDimensionPixelSize(R.dimen.camera_field_margin)
                    activity?.findViewById<ImageButton>(R.id.add)?.visibility = View.VISIBLE
                }
            }
        }
        return rootLayout as View
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe
    fun onEvent(event: PermissionRequestor.PermissionEvent) {
        // Only camera and fine-location results matter, and refreshState runs for both grants and
        // denials.
        if (event.permission == Manifest.permission.CAMERA || event.permission == Manifest.permission.ACCESS_FINE_LOCATION) {
            if (event.grantResult == PackageManager.PERMISSION_GRANTED) {
                // A new preview is created only if one existed. It is added at index 0 so it stays
                // behind the overlay and the other views.
                if (cameraPreview != null) {
                    rootLayout?.removeView(cameraPreview)
                    cameraPreview = CameraPreview(context)
                    rootLayout?.addView(cameraPreview, 0, RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT))
                }
            }
            refreshState()
        }
    }

    override fun onPause() {
        if (loggingConfig.enabled) Log.d(TAG, "onPause")
        // The paused view is skipped when the activity is finishing.
        if (getActivity() == null || !getActivity()!!.isFinishing) {
            // If the paused view is already visible, its reason text and click handler stay as
            // they are rather than being replaced by camera_paused.
            if (pausedView == null || pausedView!!.visibility != View.VISIBLE) {
                pausedView?.visibility = View.VISIBLE
                pausedLabel?.setText(R.string.camera_paused)
                pausedLabel?.setOnClickListener(null)
            }
        }
        overlayView?.onPause()
        orientationListener?.stop()

        // Resets the system UI flags, leaving fullscreen while the screen is away.
        getActivity()?.window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

        // Clears the flag so a paused screen is never held on.
        getActivity()?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onResume() {
        super.onResume()
        if (loggingConfig.enabled) Log.d(TAG, "onResume")
        (activity as? GlobeActivity)?.setToolbarTitle(R.string.ar_long_name)
        preferences?.putValue("last_activity", 3)

        // Runs before the time bus is registered, so the state is current before any time change
        // arrives.
        refreshState()
        timeChangeBus.register(getActivity())
    }

    override fun onStart() {
        super.onStart()
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        getActivity()?.findViewById<DrawerLayout>(R.id.drawer_layout)?.addDrawerListener(this)
    }

    override fun onStop() {
        getActivity()?.findViewById<DrawerLayout>(R.id.drawer_layout)?.removeDrawerListener(this)
        EventBus.getDefault().unregister(this)
        timeChangeBus.unregister(getActivity())
        super.onStop()
    }

    /**
     * As an inner class it reads the fragment's preferences and calls updateOverlayOrientation.
     */
    inner class OrientationListener(activity: FragmentActivity) :
        com.garvatec.android.OrientationListener(activity, OrientationMode.THREE_AXIS) {

        private var lastMagneticValues: FloatArray? = null
        private var lastAccelValues: FloatArray? = null
        /**
         * 4x4 matrices are used because remapCoordinateSystem needs input and output matrices of
         * the same size.
         */
        private val rotationMatrix = FloatArray(16)
        private val remappedMatrix = FloatArray(16)
        private val inclinationMatrix = FloatArray(16)
        private val orientationAngles = FloatArray(3)

        // Axes for remapping the device coordinate system
        private val axisX = SensorManager.AXIS_X
        /**
         * Passing AXIS_X and AXIS_Z to remapCoordinateSystem computes orientation as if the
         * device's Z axis were its Y axis. With the device held upright, azimuth then follows the
         * direction the back faces.
         */
        private val axisY = SensorManager.AXIS_Z

        /**
         * This is the filter state. It starts at 0, so early outputs ramp up from zero toward the
         * real angles.
         */
        private val smoothedAngles = floatArrayOf(0f, 0f, 0f)
        private val angles = floatArrayOf(0f, 0f, 0f)

        private var gyroscopeSensor: Sensor? = null
        private var accelerometerSensor: Sensor? = null

        init {
            // The default comes from GlobeUI; if preferences is still null, no rotation-vector
            // sensor is used.
            val gyroScopeEnabled = preferences?.getBoolean("camera_gyro", GlobeUI.configureSensorThreshold(activity)) ?: false
            gyroscopeSensor = if (gyroScopeEnabled) {
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            } else null
            // The accelerometer is used only when there is no rotation-vector sensor, and it stays
            // null if the feature is missing.
            if (gyroscopeSensor == null && FeatureUtils.hasFeature(activity, PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            }
        }

        /**
         * The parameters are passed in position order: the second becomes tilt and the third
         * becomes phonePitch.
         */
        override fun onOrientationChanged(azimuth: Float, pitch: Float, roll: Float) = updateOverlayOrientation(azimuth, pitch, roll)

        override fun stop() {
            super.stop()
            // Unregisters every sensor attached to this listener, whichever branch of start added
            // them.
            sensorManager.unregisterListener(this)
        }

        override fun start() {
            super.start()
            if (gyroscopeSensor != null) {
                // The last argument is the maximum report latency in microseconds.
                sensorManager.registerListener(this, gyroscopeSensor, SensorManager.SENSOR_DELAY_UI, 100)
            } else {
                sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI)
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI)
            }
        }

        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {
                Sensor.TYPE_ROTATION_VECTOR -> {
                    // At most four components are copied, and any IllegalArgumentException drops
                    // the event without touching the angles or the smoothing.
                    val rotation = FloatArray(4)
                    System.arraycopy(event.values, 0, rotation, 0, Math.min(event.values.size, 4))
                    try {
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotation)
                    } catch (e: IllegalArgumentException) {
                        return
                    }

                    SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix)
                    SensorManager.getOrientation(remappedMatrix, orientationAngles)

                    angles[0] = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                    angles[1] = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
                    angles[2] = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()

                    // Clearing these stops the accelerometer block below from overwriting the
                    // rotation-vector angles.
                    lastAccelValues = null
                    lastMagneticValues = null
                }

                Sensor.TYPE_ACCELEROMETER -> lastAccelValues = event.values.clone()
                Sensor.TYPE_MAGNETIC_FIELD -> lastMagneticValues = event.values.clone()
            }

            // Until both an accelerometer and a magnetic reading exist, the angles stay at their
            // last values, yet smoothing below still moves toward them on each event.
            if (lastAccelValues != null && lastMagneticValues != null) {
                SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, lastAccelValues, lastMagneticValues)
                SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix)
                SensorManager.getOrientation(remappedMatrix, orientationAngles)

                angles[0] = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                angles[1] = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
                angles[2] = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()
            }

            (0..2).forEach { idx ->
                // Adjust for angle wraparound by normalizing +/- 180
                while (Math.abs(angles[idx] - smoothedAngles[idx]) > 180) {
                    // The equal case can't occur here because the difference exceeds 180. For
                    // example, with smoothed 170 and new -175, the difference is 345, so the new
                    // value becomes 185, and the filter gives 0.05*185 + 0.95*170 = 170.75.
                    // Smoothed values may drift beyond ±180; the azimuth is normalized later.
                    if (angles[idx] > smoothedAngles[idx]) {
                        angles[idx] -= 360
                    } else if (angles[idx] < smoothedAngles[idx]) {
                        angles[idx] += 360
                    }
                }

                // Apply low-pass filter
                smoothedAngles[idx] = LPF_EMA_ALPHA * angles[idx] + (1 - LPF_EMA_ALPHA) * smoothedAngles[idx]
            }
            // Azimuth is the smoothed value at index 0, tilt is index 2 minus 90, and pitch is
            // index 1. With alpha 0.05, a step change reaches about 64% of its size after 20
            // events.
            updateOverlayOrientation(smoothedAngles[0], smoothedAngles[2] - 90, smoothedAngles[1])
        }
    }

    companion object {
        private const val TAG = "ARFragment"
        /**
         * Debug logs in this fragment are written only when this config is enabled.
         */
        private val loggingConfig = BaseApplication.loggingConfig

        @JvmStatic
        @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
        fun isArSupported(context: Context): Boolean {
            // Requires both a camera and a compass feature; permissions are not checked here.
            val pm = context.packageManager
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
        }
    }
}
