/*
 * Turns motion-sensor readings into smoothed azimuth, pitch and roll in degrees and hands them to
 * a subclass through onOrientationChanged. The init block uses the rotation-vector sensor when the
 * camera_gyro preference is on and the device has one. Otherwise it uses the accelerometer and
 * magnetometer, each only if the device reports that feature. start registers whichever sensors
 * were chosen and stop unregisters them. Each event goes through a rotation matrix, an axis remap
 * chosen by mode and screen size, conversion to degrees, unwrapping and low-pass filtering. A low
 * accuracy report can show a calibration dialog, tracked in companion state that all instances
 * share.
 */
package com.garvatec.android

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.garvatec.android.globe.GlobeUI
import com.garvatec.android.license.R
import kotlin.math.abs
import name.raltelio.common.BaseApplication
import name.raltelio.common.FeatureUtils
import name.raltelio.common.ui.TitledDialogBuilder

abstract class OrientationListener(private val context: Context, private val mode: OrientationMode) : SensorEventListener {
    protected val sensorManager: SensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Activity hosts get the fastest sampling rate; any other context gets the slower UI rate.
     */
    private val sensorDelay = if (context is Activity) SensorManager.SENSOR_DELAY_FASTEST else SensorManager.SENSOR_DELAY_UI
    /**
     * Both matrices are 4x4 and are reused on every event, so no array is allocated per reading.
     */
    private val rotationMatrix = FloatArray(16)
    private val remappedMatrix = FloatArray(16)
    private val orientationAngles = FloatArray(3)
    private val isTabletLazy = lazy { context.resources.getBoolean(R.bool.is_large) }
    private val isTablet by isTabletLazy

    /**
     * Phones outside THREE_AXIS remap with (AXIS_Y, AXIS_X), swapping the device axes; tablets
     * keep (X, Y); THREE_AXIS always uses (X, Z).
     */
    private val axisX = if (mode == OrientationMode.THREE_AXIS || isTablet) SensorManager.AXIS_X else SensorManager.AXIS_Y
    private val axisY = when {
        mode == OrientationMode.THREE_AXIS -> SensorManager.AXIS_Z
        isTablet -> SensorManager.AXIS_Y
        else -> SensorManager.AXIS_X
    }
    /**
     * Added to the azimuth only in the non-THREE_AXIS output, so phones report the heading shifted
     * by -90°.
     */
    private val tiltOffset = if (isTablet) 0f else -90f
    /**
     * Weight of each new reading in the moving average: 5% per event in THREE_AXIS, 10% otherwise.
     */
    private val smoothing = if (mode == OrientationMode.THREE_AXIS) 0.05f else 0.1f
    /**
     * Starts at zero, so the first outputs ramp from 0° toward the real orientation.
     */
    private val smoothedAngles = floatArrayOf(0f, 0f, 0f)
    private val angles = floatArrayOf(0f, 0f, 0f)

    // Fallback sensor data (used when TYPE_ROTATION_VECTOR unavailable)
    private var geomagnetic: FloatArray? = null
    /**
     * Each stays null until its sensor reports; the fused path below runs only when both are set.
     */
    private var gravity: FloatArray? = null

    private var rotationSensor: Sensor? = null
    private var accelerometer: Sensor? = null
    private var compass: Sensor? = null

    /**
     * Unregisters this listener from every sensor at once.
     */
    open fun stop() {
        if (debugConfig.enabled) Log.d("CompassListener", "onPause")
        sensorManager.unregisterListener(this)
    }

    /**
     * The final argument is the maximum report latency in microseconds for each registration.
     */
    open fun start() {
        if (debugConfig.enabled) Log.d("CompassListener", "onResume")
        rotationSensor?.let { rv ->
            sensorManager.registerListener(this, rv, sensorDelay, 100)
        } ?: run {
            sensorManager.registerListener(this, accelerometer, sensorDelay, 100)
            sensorManager.registerListener(this, compass, sensorDelay, 100)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        if (debugConfig.enabled) Log.i("CompassListener", "onAccuracyChanged: $accuracy")
        // Any accuracy below HIGH counts as needing calibration.
        if (accuracy < SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            if (!calibrationShown && !BaseApplication.DEBUG && context is FragmentActivity) {
                // If show throws IllegalStateException, calibrationShown stays false, so a later
                // low-accuracy report tries again.
                try {
                    val calibrationFragment = CalibrationFragment()
                    calibrationFragment.show(context.supportFragmentManager, "calibration_fragment")
                    calibrationShown = true
                } catch (_: IllegalStateException) {
                }
            }
        } else {
            // Dismiss dialog when accuracy returns to high
            if (calibrationDialog?.isShowing == true) {
                calibrationDialog?.dismiss()
                calibrationDialog = null
            }
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // The values are copied because the framework may reuse the event's arrays.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
            Sensor.TYPE_ROTATION_VECTOR -> {
                val rv = FloatArray(4)
                // Only the first four components are copied; if the conversion throws
                // IllegalArgumentException, the event is dropped and the angles keep their
                // previous values.
                System.arraycopy(event.values, 0, rv, 0, minOf(event.values.size, 4))
                try {
                    SensorManager.getRotationMatrixFromVector(rotationMatrix, rv)
                } catch (_: IllegalArgumentException) {
                    return
                }
                SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix)
                SensorManager.getOrientation(remappedMatrix, orientationAngles)

                angles[0] = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                angles[1] = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
                angles[2] = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()

                // Rotation vector supersedes magnetic/gravity readings
                geomagnetic = null
                // Clearing both stops the fused branch below from overwriting the angles of this
                // event.
                gravity = null
            }
        }

        // Without a rotation vector, combine accelerometer and magnetometer readings
        geomagnetic?.let { mgf ->
            gravity?.let { gf ->
                SensorManager.getRotationMatrix(rotationMatrix, null, gf, mgf)
                // Runs on every accelerometer or magnetometer event once both readings exist.
                SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix)
                SensorManager.getOrientation(remappedMatrix, orientationAngles)

                angles[0] = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
                angles[1] = Math.toDegrees(orientationAngles[1].toDouble()).toFloat()
                angles[2] = Math.toDegrees(orientationAngles[2].toDouble()).toFloat()
            }
        }

        // Bring each angle within 180° of its smoothed value, then low-pass filter
        for (i in 0..2) {
            // Unwraps across the ±180° seam. For example, smoothed 170 and new -175: -175 becomes
            // 185, and with smoothing 0.1 the result is 0.9·170 + 0.1·185 = 171.5.
            while (abs(angles[i] - smoothedAngles[i]) > 180) {
                if (angles[i] > smoothedAngles[i]) {
                    angles[i] -= 360f
                } else if (angles[i] < smoothedAngles[i]) {
                    angles[i] += 360f
                }
            }
            // Exponential moving average; the smoothed values are never wrapped back into ±180°.
            smoothedAngles[i] = (1 - smoothing) * smoothedAngles[i] + smoothing * angles[i]
        }

        if (mode == OrientationMode.THREE_AXIS) {
            // Passes index 2 minus 90 as pitch and index 1 as roll.
            onOrientationChanged(smoothedAngles[0], smoothedAngles[2] - 90, smoothedAngles[1])
        } else {
            // Only the azimuth is passed on; pitch and roll are always zero.
            onOrientationChanged(smoothedAngles[0] + tiltOffset, 0f, 0f)
        }
    }

    abstract fun onOrientationChanged(azimuth: Float, pitch: Float, roll: Float)

    /**
     * Stores its dialog in the companion so onAccuracyChanged can dismiss it once accuracy returns
     * to HIGH.
     */
    class CalibrationFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            if (debugConfig.enabled) Log.d("CompassListener", "CalibrationFragment.onCreateDialog")
            val builder = TitledDialogBuilder(requireActivity())
            builder.setNegativeButton(R.string.cancel, null)
            builder.setCancelable(false)
            builder.setMessage(R.string.calibration_message)
            val dialog = builder.create()
            calibrationDialog = dialog
            return dialog
        }

        override fun onDestroyView() {
            // Identity check, so a newer fragment's dialog is never cleared.
            if (calibrationDialog === dialog) calibrationDialog = null
            super.onDestroyView()
        }
    }

    fun getContext(): Context {
        return context
    }

    companion object {
        private var calibrationDialog: AlertDialog? = null
        private var calibrationShown = false
        /**
         * Read once and shared by every listener and fragment.
         */
        private val debugConfig = BaseApplication.loggingConfig
    }

    init {
        val pref = BaseApplication.getPreferences(context)
        // Once true, it stays true for the process; the hide_calibration preference suppresses the
        // dialog from the start.
        calibrationShown = calibrationShown || pref.getBoolean("hide_calibration", false)

        // If the preference is unset, its default comes from GlobeUI.configureSensorThreshold.
        val useGyroTracking = pref.getBoolean("camera_gyro", GlobeUI.configureSensorThreshold(context))
        rotationSensor = if (useGyroTracking) sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) else null

        // Each fallback sensor stays null when its hardware feature is missing.
        if (rotationSensor == null) {
            if (FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            }
            if (FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS)) {
                compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            }
        }
    }
}
