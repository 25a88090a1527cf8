/*
 * Drives a GlobeRenderer from touch gestures, device orientation sensors and animations, and draws
 * place labels for it; subclasses supply view size, context, globe radius and render quality.
 * Touches pass through handleTouch to gesture and scale detectors: scrolls turn pixel motion into
 * angle steps that applySpin smooths and rotateBy adds to the renderer's baselines, flings hand
 * the smoothed velocity to a SpinTask thread that decays it, and pinches change the camera
 * distance. OrientationSensor averages rotation-vector or accelerometer plus compass readings,
 * fixes a baseline after a set number of events, then writes offsets into the renderer's angles.
 * Rotation takes effect only between resumeRendering and pauseRendering, since paused starts true.
 * GlobeMarker lays out a label bitmap per saved place, caches its textures and hit-tests taps.
 */
package com.garvatec.android.globe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.garvatec.android.ClockTimeFormatter;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.poly.LocalZone;

import dev.raltelio.chrono.SavedPlace;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.FeatureUtils;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.GlUtils;
import name.raltelio.common.TexturedQuad;
import name.raltelio.common.Utils;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.spacetime.MapUtility;
import name.raltelio.common.VersionedDisplay;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

public abstract class GlobeUI implements Closeable {


    /**
     * The redraw guards in rotateBy and onSensorChanged fire only once more than 20 ms have passed
     * since this stamp; while it holds its initial Long.MAX_VALUE, the difference is negative for
     * positive nanoTime readings, so those guards stay quiet until a stamp is stored.
     */
    protected static long lastEventNanos = Long.MAX_VALUE;
    /**
     * Minimum change in degrees that the rotation-vector path needs before it updates a smoothed
     * angle; configureSensorThreshold may raise or lower it per manufacturer.
     */
    private static double sensorThreshold = 0.2;
    @SuppressLint("DefaultLocale")
    private static final String MANUFACTURER = Build.MANUFACTURER.toLowerCase();
    public Location location;
    /**
     * Holds -1, 0 or 1, the sign of the parsed orientation preference; it multiplies horizontal
     * spin and vertical drag, so 0 would freeze both.
     */
    public int orientationSign;
    int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
    protected Resources resources;
    protected PrefsWrapper preferences;
    private Bitmap crosshairBitmap;
    public boolean accelEnabled;
    /**
     * Read in the constructor to decide whether the rotation-vector sensor is looked up at all.
     */
    volatile boolean gyroEnabled;
    protected boolean nsEnabled;
    protected boolean ewEnabled;
    protected boolean autoRotation;
    /**
     * Velocity below which SpinTask treats an axis as stopped; with auto-rotation it equals
     * restingSpin, so the horizontal spin settles at that rate instead of stopping.
     */
    protected float spinThreshold;
    protected float restingSpin = 0.0f;
    public volatile GlobeRenderer renderer;
    private static String LOG_TAG = "GlobeUI";
    private static final BaseApplication.LoggingConfig DEBUG_FLAGS = BaseApplication.loggingConfig;
    /**
     * Starts true, so rotateBy ignores all input and SpinTask exits at once until resumeRendering
     * clears it.
     */
    protected volatile boolean paused = true;
    private boolean sunCentered = false;
    /**
     * Largest allowed camera distance, set once in the constructor from the renderer's detail
     * distance.
     */
    float maxZoom;
    /**
     * -1 marks that no earlier touch point exists; onScroll skips its movement maths until both
     * are set.
     */
    private float lastTouchX = -1, lastTouchY = -1;
    /**
     * Volatile because the UI thread and SpinTask threads both write these through applySpin.
     */
    private volatile float spinVelocityX = 0, spinVelocityY = 0;
    private Thread spinThread;
    /**
     * Read by SpinTask's loop, which ends when a finger is down and either navigation axis is
     * enabled.
     */
    private volatile boolean touching = false;
    private SensorManager sensorManager;
    private OrientationSensor orientationSensor;
    private ClockTimeFormatter timeFormatter;
    protected float baseSpinRate;
    private DisplayMetrics displayMetrics;
    private VersionedDisplay screenInfo;
    GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    protected boolean zoomEnabled = true;
    private AnimatorSet spinAnimator = null;
    @SuppressWarnings("FieldCanBeLocal")
    private Animator zoomAnimator = null;
    /**
     * Duration in ms for zoomTo; values under 500 use linear rather than accelerate-decelerate
     * timing.
     */
    long animationDuration = 250;
    /**
     * Smallest allowed camera distance; updateMinZoom can lower it below 1.25 for small screens.
     */
    protected float minZoom = 1.25f;
    private Sensor accelerometer = null, compass = null, gyroscope = null;
    /**
     * Pointer count from the previous event; when it changes, handleTouch resets the last touch
     * point so adding or lifting a finger does not register as a jump.
     */
    private int pointerCount = 0;
    /**
     * The animator queries its interpolator on every frame, so this hook runs shouldRedraw(false)
     * once per frame before delegating; with sensors off that copies targetRollOffset into
     * rollOffset.
     */
    Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator() {
        @Override
        public float getInterpolation(float input) {
            shouldRedraw(false);
            return super.getInterpolation(input);
        }
    };
    private Interpolator linearInterpolator = new LinearInterpolator() {
        @Override
        public float getInterpolation(float input) {
            shouldRedraw(false);
            return super.getInterpolation(input);
        }
    };

    @SuppressLint("HandlerLeak")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected GlobeUI(Context context) {

        if (DEBUG_FLAGS.enabled)
            Log.d(LOG_TAG, "constructor");

        // Renderer subclass that calls back onFrameDrawn after each frame it draws.
        renderer = new GlobeRenderer(context, usesHighQuality()) {
            @Override
            public void onDrawFrame(GL10 gl) {
                super.onDrawFrame(gl);
                GlobeUI.this.onFrameDrawn();
            }
        };

        preferences = new PrefsWrapper(context);

        resources = context.getResources();
        crosshairBitmap = BitmapFactory.decodeResource(resources,
                com.garvatec.android.license.R.drawable.crosshair_24dp_enabled);

        // GestureDetector builds a Handler in its constructor, which needs a Looper on the current
        // thread, so one is prepared here when absent.
        if (Looper.myLooper() == null)
            Looper.prepare();

        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // With a detail distance of 2, for example, maxZoom is about 2.985.
        maxZoom = renderer.detailDistance / 0.67f;

        screenInfo = VersionedDisplay.getInstance(context);
        displayMetrics = new DisplayMetrics();
        screenInfo.getMetrics(displayMetrics);

        timeFormatter = new ClockTimeFormatter(context);

        // 0.07 divided by the shorter screen side in inches; a 1080 px side at 420 dpi is about
        // 2.571 in, giving a base rate of about 0.0272.
        baseSpinRate = 0.07f
                / ((float) Math.min(screenInfo.getWidth(), screenInfo.getHeight()) /
                displayMetrics.densityDpi);

        // loadPreferences reads baseSpinRate when auto-rotation is on, so it must follow the line
        // above; both preference loads must precede the sensor lookup, which reads gyroEnabled.
        loadPreferences();
        loadOrientation();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Hardware sensor configuration
        if (gyroEnabled && FeatureUtils.hasFeature(context,
                PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            // The rotation-vector sensor is kept in gyroscope; accelerometer and compass are
            // fetched only when it is missing, so OrientationSensor registers for one path or the
            // other.
            gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        if (gyroscope == null) {
            if (FeatureUtils.hasFeature(context,
                    PackageManager.FEATURE_SENSOR_ACCELEROMETER))
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (FeatureUtils.hasFeature(context,
                    PackageManager.FEATURE_SENSOR_COMPASS))
                compass = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        // OrientationSensor's constructor reads screenInfo, so this must come after the display
        // metrics are set.
        orientationSensor = new OrientationSensor(context);

    }

    protected abstract boolean usesHighQuality();

    /**
     * Adds the deltas to the renderer's baselines only while not paused, and reports
     * shouldRedraw's answer only when more than 20 ms have passed since lastEventNanos, otherwise
     * false. Every marker's cached distance is set to -1 so getDistance recomputes it from the new
     * center.
     */
    private boolean rotateBy(float xAngle, float yAngle, float zAngle) {
        boolean redrew = false;
        if (!paused && renderer != null) {
            if (xAngle != 0) renderer.xBaseline += xAngle;
            if (zAngle != 0) renderer.zBaseline += zAngle;
            if (yAngle != 0) renderer.yBaseline += yAngle;

            // (30 / 1.5) * 1000000 ns is 20 ms.
            if (System.nanoTime() - lastEventNanos > (30 / 1.5) * 1000000) {
                redrew = shouldRedraw(true);
            }
            for (GlobeMarker marker : renderer.getMarkers()) {
                marker.distanceKm = -1.0f;
            }
        }
        return redrew;
    }

    /**
     * Blends each new step half-and-half with the previous velocity, then rotates by the result; a
     * zero or NaN step zeroes that axis at once. Example: previous 4 and step 2 give 3. The
     * horizontal part is multiplied by orientationSign before rotateBy.
     */
    private void applySpin(float xAngle, float yAngle) {
        if (renderer == null) {
            spinVelocityY = spinVelocityX = 0;
            return;
        }
        // exponential smoothing
        if (Float.isNaN(xAngle) || xAngle == 0) {
            spinVelocityX = 0;
        } else {
            spinVelocityX = 0.5f * xAngle + 0.5f * spinVelocityX;
        }
        if (Float.isNaN(yAngle) || yAngle == 0) {
            spinVelocityY = 0;
        } else {
            spinVelocityY = 0.5f * yAngle + 0.5f * spinVelocityY;
        }
        rotateBy(orientationSign * spinVelocityX, spinVelocityY, 0);
    }

    /**
     * Divides the camera distance by the factor, so factors above 1 move closer, then clamps it to
     * [minZoom, maxZoom]; e.g. distance 2 and factor 1.6 give 1.25, which the default minZoom
     * keeps. A distance whose 4d - 0.7 falls within 0.27241 of criticalDistance is then scaled
     * down by 1 - 0.27241 / criticalDistance.
     */
    private void applyZoom(float factor) {
        float limit = maxZoom;
        renderer.cameraDistance = Math.max(minZoom, Math.min(limit,
                renderer.cameraDistance / factor));
        if (Math.abs(4 * renderer.cameraDistance - 0.7f - GlobeRenderer.criticalDistance) < 0.27241f) {
            renderer.cameraDistance *= (1 - 0.27241f / GlobeRenderer.criticalDistance);
        }
        if (DEBUG_FLAGS.enabled)
            Log.v(LOG_TAG, "doZoom " + factor + " giving " + renderer.cameraDistance);
        shouldRedraw(true);
    }

    /**
     * Adjusts the threshold only on devices reporting a gyroscope: 0.25 for lge, 0.10 for samsung,
     * otherwise the 0.2 default remains. Returns true in every case.
     */
    public static boolean configureSensorThreshold(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE))
            if (MANUFACTURER.equals("lge")) {
                sensorThreshold = 0.25;
            } else if (MANUFACTURER.equals("samsung")) {
                sensorThreshold = 0.10;
            } else if (BaseApplication.isAmazonHoneycombPlus) {
            }
        return true;
    }

    /**
     * Subtracts the sensor's xAngle so the target is in baseline space, then shifts it by whole
     * turns until it lies within 180 degrees of xBaseline, so the animation takes the short way:
     * xBaseline 170 and target -170 differ by 340, so the target becomes 190. Longitude, latitude
     * and yAngle (back to 0) animate together. A running zoom animator is cancelled and replayed
     * inside the set, which then lasts 500 ms instead of 1500 ms.
     */
    private void spinTo(PointF target) {
        target.x -= renderer.xAngle;
        while (Math.abs(renderer.xBaseline - target.x) > 180) {
            target.x += 360 * Math.signum(renderer.xBaseline - target.x);
        }
        if (DEBUG_FLAGS.enabled)
            Log.d(LOG_TAG, "spinTo 2, target = " + target);
        long duration;
        List<Animator> animators = new ArrayList<>(4);
        if (zoomAnimator != null && zoomAnimator.isRunning()) {
            zoomAnimator.cancel();
            animators.add(zoomAnimator);
            duration = 500;
        } else {
            duration = 1500;
        }
        animators.add(ObjectAnimator.ofFloat(renderer, "xBaseline",
                renderer.xBaseline,
                target.x));
        animators.add(ObjectAnimator.ofFloat(renderer, "yBaseline",
                renderer.yBaseline,
                target.y));
        animators.add(ObjectAnimator.ofFloat(renderer, "yAngle",
                renderer.yAngle,
                0));
        if (accelEnabled) {
            // Only the stored preference is switched off here; accelEnabled itself keeps its value
            // until loadPreferences reads the preference again.
            preferences.putValue("globe_accel", false);
        }
        if (spinAnimator != null) spinAnimator.cancel();
        spinAnimator = new AnimatorSet();
        spinAnimator.playTogether(animators);
        spinAnimator.setDuration(duration);
        spinAnimator.setInterpolator(accelerateInterpolator);
        spinAnimator.start();
    }

    /**
     * Replaces the spinThread reference with a new thread each call; ACTION_DOWN in handleTouch
     * interrupts whichever thread is held there.
     */
    private void startSpin(float vX, float vY) {
        spinThread = new Thread(new SpinTask(vX, vY));
        spinThread.start();
    }

    /**
     * Sensors run only while the camera is at least 1.125 away; closer zoom stops them.
     * resumeRendering uses the same bound.
     */
    protected void updateSensors() {
        if (!accelEnabled || renderer == null) return;
        if (renderer.cameraDistance < 1 + 1.0f / 8) {
            stopSensors();
        } else {
            startSensors();
        }
    }

    /**
     * The zero rotateBy runs the redraw check and marks marker distances stale without moving the
     * globe.
     */
    void resetView() {
        renderer.resetAngles();
        reset();
        rotateBy(0, 0, 0);
    }

    /**
     * Screen radius in pixels of the visible globe; a globe radius of 400 at camera distance 2
     * gives 250.
     */
    float getTapRadius() {
        return 1.25f * getGlobeRadius() / Math.abs(renderer.cameraDistance);
    }

    public abstract int getWidth();

    public abstract int getHeight();

    protected abstract Context getContext();

    public abstract float getGlobeRadius();

    /**
     * Rebuilds only once at least one GL surface exists.
     */
    public void refreshRenderer() {
        if (renderer != null && GlobeRenderer.surfaceCount > 0) {
            renderer.rebuild();
            renderer.requestRender();
        }
    }

    /**
     * Needs the renderer to parse the preference string, so it must run after the renderer is
     * built.
     */
    public void loadOrientation() {
        String orientationPref = preferences.getString("globe_orientation",
                resources.getString(com.garvatec.android.license.R.string.pref_globe_orientation_default));
        orientationSign = (int) Math.signum(
                renderer.parseOrientation(orientationPref));
    }

    /**
     * Reads all navigation and view settings; called from the constructor and again on each resume
     * so changed settings apply.
     */
    public void loadPreferences() {
        // Navigation settings
        ewEnabled = preferences.getBoolean("globe_ew", resources.getBoolean(com.garvatec.android.license.R.bool.pref_globe_ew_default));
        nsEnabled = preferences.getBoolean("globe_ns", resources.getBoolean(com.garvatec.android.license.R.bool.pref_globe_ns_default));
        accelEnabled = preferences.getBoolean("globe_accel", resources.getBoolean(com.garvatec.android.license.R.bool.pref_globe_accel_default));
        gyroEnabled = preferences.getBoolean("globe_gyro", true);
        autoRotation = preferences.getBoolean("globe_auto_rotation", resources.getBoolean(com.garvatec.android.license.R.bool.pref_globe_auto_rotation_default));
        if (autoRotation) {
            spinThreshold = restingSpin = baseSpinRate;
        } else {
            spinThreshold = 0.2f;
            restingSpin = 0.0f;
        }
        // View settings
        sunCentered = ("sun".equals(preferences.getString("globe_center", resources.getString(com.garvatec.android.license.R.string.pref_globe_center_default))));
    }

    /**
     * Zoom is the inverse of camera distance. Kept for ObjectAnimator, which finds the "zoom"
     * property through this getter and setZoom by reflection.
     */
    @Keep
    public float getZoom() {
        return 1 / renderer.cameraDistance;
    }

    /**
     * paused is set first so rotateBy and SpinTask's loop condition see it for the rest of
     * teardown. The draw lock is tried without blocking; renderer.onPause runs either way, and the
     * lock is released only when this call took it.
     */
    public void pauseRendering() {
        if (DEBUG_FLAGS.enabled)
            Log.d(LOG_TAG, "onPause");
        paused = true;
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // ignore
        }
        EventBus.getDefault().unregister(this);
        boolean acquired = renderer.drawLock.tryAcquire();
        try {
            renderer.onPause();
        } finally {
            if (acquired) renderer.drawLock.release();
        }
        if (accelEnabled) {
            stopSensors();
        }
    }


    /**
     * Reloads preferences, starts sensors when enabled and zoomed out far enough, resumes the
     * renderer and joins the event bus before clearing paused. With auto-rotation a SpinTask at
     * restingSpin starts; it is not kept in spinThread, so it ends only on pause or a navigating
     * touch.
     */
    public void resumeRendering() {
        if (DEBUG_FLAGS.enabled)
            Log.d(LOG_TAG, "onResume");
        loadPreferences();
        // Set up the sensor listeners
        if (accelEnabled && renderer.cameraDistance >= 1 + 1.0f / 8)
            startSensors();
        reset();
        renderer.onResume();
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // no-op / ignored
        }
        paused = false;
        if (autoRotation) {
            new Thread(new SpinTask(restingSpin, 0)).start();
        } else if (!accelEnabled) {
            // Without auto-rotation or sensors, the tiny yAngle change and shouldRedraw nudge the
            // view once after resuming.
            renderer.yAngle += 0.01f;
            shouldRedraw(true);
        }
    }

    @SuppressWarnings("deprecation")
    public boolean handleTouch(MotionEvent event) {
        int x = (int) event.getX(), y = (int) event.getY();

        if (DEBUG_FLAGS.enabled)
            Log.v(LOG_TAG, "onTouchEvent x:" + x + " y:" + y);
        if (renderer == null) return false;

        // Calculate whether the tap was on the planet, and cancel if not
        double p = Math.hypot((x - getWidth() / 2.0f),
                (y - getHeight() / 2.0f));
        if (p > getTapRadius()) {
            event.setAction(MotionEvent.ACTION_UP);
        }
        // getAction keeps pointer-index bits for secondary pointers, so only plain down, up and
        // cancel match here.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch zeroes the smoothed spin, interrupts the fling thread and cancels
                // spin and zoom animations so the globe stops under the finger.
                touching = true;
                if (event.getPointerCount() == 1) {
                    lastTouchX = x;
                    lastTouchY = y;
                }
                applySpin(0, 0);
                if (spinThread != null) {
                    spinThread.interrupt();
                    spinThread = null;
                }
                if (spinAnimator != null) {
                    spinAnimator.cancel();
                    spinAnimator = null;
                }
                if (zoomAnimator != null) {
                    zoomAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                touching = false;
                lastTouchX = lastTouchY = -1;
                break;
        }
        if (event.getPointerCount() != pointerCount) {
            lastTouchX = x;
            lastTouchY = y;
        }
        pointerCount = event.getPointerCount();
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    void stopSensors() {
        orientationSensor.stopListening();
    }

    /**
     * Returns true when sensors are off, when a rotation is reported, or once the sensor baseline
     * is complete; with sensors off it also copies the target roll into rollOffset.
     */
    public boolean shouldRedraw(boolean rotated) {
        if (!accelEnabled) {
            renderer.rollOffset = renderer.targetRollOffset;
        }
        // Don't rotate until the sensor baseline is established
        return !accelEnabled
                || rotated
                || orientationSensor.sampleCount >= orientationSensor.baselineSamples;
    }

    /**
     * Only logs here; resetView and resumeRendering call it after their own steps.
     */
    public void reset() {
        if (DEBUG_FLAGS.enabled)
            Log.d(LOG_TAG, "reset");
    }

    void startSensors() {
        orientationSensor.startListening();
    }

    /**
     * Sets the location; uses a default if passed null
     *
     * @param location Location to set, or null to use default
     */
    public void setLocation(Location location) {
        if (location == null) {
            if (sunCentered && renderer != null) {
                if (renderer.sun == null) renderer.rebuild();
                location = renderer.sun.getLocation();
            } else
                location = ClockUtils.findFirstKnownLocation(getContext());
        }
        this.location = location;
        if (renderer != null) {
            // With auto-rotation only the latitude baseline is set, leaving longitude to the spin.
            if (autoRotation)
                renderer.yBaseline = (float) location.getLatitude();
            else {
                // A zero altitude on the caller's Location is overwritten with the current camera
                // distance before lookAt, so the view keeps its zoom; this changes the passed
                // object.
                if (location.getAltitude() == 0) {
                    location.setAltitude(renderer.cameraDistance);
                }
                renderer.lookAt(location);
            }
        }
    }

    /**
     * Called through the event bus while registered between resume and pause.
     */
    @Subscribe
    public void onEvent(GLGlobe.MapChangedEvent event) {
        shouldRedraw(true);
    }

    /**
     * minZoom is the shorter screen side in dp divided by size, capped at 1.25: 1080 px at density
     * 2.625 is about 411 dp, and size 500 gives about 0.823. The current distance is then clamped
     * into the new range.
     */
    void updateMinZoom(float size) {
        minZoom = Math.min(1.25f,
                Math.min(screenInfo.getWidth(),
                        screenInfo.getHeight()) / size / displayMetrics.density);
        renderer.cameraDistance = Math.max(minZoom, Math.min(maxZoom, renderer.cameraDistance));
    }

    /**
     * Converts a location into a spin target: positive hemispheres aim at minus the longitude,
     * others at 180 plus it. When the hemisphere's magnitude exceeds 1, latitude is shifted by the
     * sun's latitude minus 90, weighted by the cosine of the longitude gap: a sun latitude of 20
     * at the same longitude adds 70 degrees.
     */
    void applyLocation(Location location) {
        if (location == null) return;
        float targetY = (float) location.getLatitude();
        float targetX = (float) location.getLongitude();

        int hemisphere = renderer.getHemisphere();
        if (Math.abs(hemisphere) > 1) {
            Location withSunLatitude = new AstroCalc.SunPosition(ClockUtils.getOverrideTimeMillis(), null).getLocation();
            float sunOffset = (float) (withSunLatitude.getLatitude() - 90.0);
            targetY = (float) (targetY - sunOffset
                    * Math.cos(Math.toRadians(withSunLatitude.getLongitude() -
                            targetX)));
        }
        if (hemisphere > 0) {
            spinTo(new PointF(-targetX, targetY));
        } else {
            spinTo(new PointF(180 + targetX, targetY));
        }
    }

    /**
     * Called by the zoom animator with values of 1 / distance; applyZoom divides the distance by
     * value times distance, leaving 1 / value before clamping, so a value of 0.5 sets distance 2.
     */
    @Keep
    public void setZoom(float value) {
        if (DEBUG_FLAGS.enabled) {
            Log.v(LOG_TAG, "setZoom() called with: value = [" + value + "]");
        }
        applyZoom(value * renderer.cameraDistance);
    }

    /**
     * Factors of zero or below are ignored; after zooming, sensors start or stop depending on the
     * new distance.
     */
    public void zoomBy(float factor) {
        if (renderer != null && factor > 0) {
            if (DEBUG_FLAGS.enabled)
                Log.d(LOG_TAG, "zoomBy " + factor + " -> " + renderer.cameraDistance);
            applyZoom(factor);
            updateSensors();
        }
    }


    /**
     * Animates the zoom to the given level.
     *
     * @param target Dimensionless zoom level
     */
    void zoomTo(float target) {
        if (DEBUG_FLAGS.enabled)
            Log.d(LOG_TAG, "zoomTo() called with: target = [" + target + "]");
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
        zoomAnimator = ObjectAnimator.ofFloat(this, "zoom",
                getZoom(), target);
        zoomAnimator.setDuration(animationDuration);
        if (animationDuration < 500L) {
            zoomAnimator.setInterpolator(linearInterpolator);
        } else
        zoomAnimator.setInterpolator(accelerateInterpolator);
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                updateSensors();
            }
        });
        zoomAnimator.start();
    }

    @Override
    public void close() {
    }

    protected void onFrameDrawn() {
    }

    protected class GestureListener
            extends GestureDetector.SimpleOnGestureListener {

        /**
         * The fling velocities are ignored; the spin continues from the velocity smoothed over the
         * recent scroll steps.
         */
        @Override
        public boolean onFling(
                MotionEvent event1,
                MotionEvent event2,
                float x,
                float y) {
            if (ewEnabled || nsEnabled) startSpin(spinVelocityX, spinVelocityY);
            return true;
        }

        /**
         * Maps the previous and current touch points to globe locations, using coordinates
         * relative to the corner of a square of side twice the tap radius centered on the view.
         * Horizontal steps come from the longitude difference and vertical steps from the pixel
         * drag along the screen rotation, each scaled by zoom before applySpin.
         */
        @Override
        public boolean onScroll(
                MotionEvent e1,
                MotionEvent e2,
                float sx,
                float sy) {
            float x = e2.getX();
            float y = e2.getY();
            if (DEBUG_FLAGS.enabled)
                Log.v(LOG_TAG, "onScroll     x:" + x + " y:" + y);
            if (lastTouchX > -1 && lastTouchY > -1) {
                Location src = LocationUtils.createLocationWithoutAltitude(renderer.centerLatitude, renderer.centerLongitude,
                        "screen");
                // Without north-south navigation the previous y is matched to the current one, so
                // vertical motion adds nothing.
                if (!nsEnabled) {
                    lastTouchY = y;
                }

                float radius = getTapRadius();
                int centerX = getWidth() / 2;
                int centerY = getHeight() / 2;
                Location lastLoc = MapUtility.pixelToLocation(
                        (int) (lastTouchX - (centerX - radius)),
                        (int) (lastTouchY - (centerY - radius)),
                        renderer.screenRotation,
                        radius,
                        src);
                Location newLoc = MapUtility.pixelToLocation(
                        (int) (x - (centerX - radius)),
                        (int) (y - (centerY - radius)),
                        renderer.screenRotation,
                        radius,
                        src);
                float sin_Y = 0,
                        sin_X = 0;
                // Requires both points to map to the globe, but uses the raw pixel drag: at
                // density 3 the divisor is 1.5, so a 30 px drag at rotation 0 gives 20, and at or
                // beyond the detail distance 20 / 250 = 0.08 degrees.
                if (nsEnabled && !Double.isNaN(lastLoc.getLatitude()) && !Double.isNaN(newLoc.getLatitude())) {
                    double angle = Math.toRadians(renderer.screenRotation);
                    sin_Y = (float) (
                            (y - lastTouchY) * Math.cos(angle)
                                    + (x - lastTouchX) * Math.sin(angle))
                            / Math.max(1f, displayMetrics.density / 2);
                    sin_Y *= orientationSign;
                    if (renderer.cameraDistance >= renderer.detailDistance) {
                        sin_Y *= 1 / 250f;
                    } else {
                        sin_Y *= renderer.cameraDistance / 8;
                    }
                }
                if (ewEnabled) {
                    if (!Double.isNaN(lastLoc.getLongitude()) && !Double.isNaN(newLoc.getLongitude())) {
                        // Below the detail distance the distance factors cancel, leaving 0.8 times
                        // the longitude change: 10 degrees gives 8. At or beyond it the step is
                        // the change times distance over 50.
                        sin_X = (float) Utils.normalizeDegrees(newLoc.getLongitude() - lastLoc.getLongitude()) * renderer.cameraDistance;
                        // Scale to zoom level
                        if (renderer.cameraDistance >= renderer.detailDistance) {
                            sin_X *= 1 / 50f;
                        } else {
                            sin_X = sin_X * 0.8f / renderer.cameraDistance;
                        }
                        // Clamp the step size
                        if (sin_X != 0) {
                            sin_X = Math.signum(sin_X)
                                    * Math.min(20, Math.abs(sin_X));
                        }
                    }
                }
                if (ewEnabled || nsEnabled) applySpin(sin_X, sin_Y);
            }
            lastTouchX = x;
            lastTouchY = y;
            return true;
        }
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Pinch factors above 1 come from spreading fingers and move the camera closer.
            if (zoomEnabled) zoomBy(detector.getScaleFactor());
            return true;
        }
    }

    /**
     * distanceKm below zero marks the cached distance stale; rotateBy sets -1 on every marker
     * after each turn.
     */
    class GlobeMarker {
        Bitmap bitmap;
        private volatile float distanceKm;
        private volatile TexturedQuad screenTexture;
        private final TextPaint textPaint;
        private final Paint boxPaint;
        final Point size = new Point();
        float baseAlpha = 1.0f, maxAlpha = 1.0f;
        private volatile TexturedQuad bitmapTexture;
        /**
         * Reset to this resource colour when deselected and set to white when selected.
         */
        int color = resources.getColor(com.garvatec.android.license.R.color.unselected_marker);
        SavedPlace place;
        private boolean selected = false;

        GlobeMarker(SavedPlace place) {
            if (place != null) this.place = place;

            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setColor(Color.WHITE);
            // 28 times the ratio of one sp to one dp, so the label follows the font scale; the
            // constructor ends by building the label bitmap.
            textPaint.setTextSize(28.0f
                    * resources.getDimension(com.garvatec.android.license.R.dimen.one_sp)
                    / resources.getDimension(com.garvatec.android.license.R.dimen.one_dp));
            boxPaint = new Paint();
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(resources.getColor(com.garvatec.android.license.R.color.text_box_background));
            layoutLabel();
        }

        /**
         * Recomputes kilometres from the renderer's current center only when the cache is marked
         * stale.
         */
        double getDistance() {
            if (distanceKm < 0)
                distanceKm = renderer.getCenter().distanceTo(place.getLocation()) / 1000;
            return distanceKm;
        }

        Integer getPlaceId() {
            return place.getPlaceId();
        }

        /**
         * Builds a new texture when none exists or when its stored image hash differs from
         * bitmap.hashCode(), releasing the old one first; returns the current texture, possibly
         * null, when gl or bitmap is missing.
         */
        TexturedQuad getBitmapTexture(GL10 gl) {
            if (gl != null && bitmap != null) {
                if (bitmapTexture == null
                        || bitmapTexture.getImageHash() != bitmap.hashCode()) {
                    releaseTexture(gl);
                    bitmapTexture = new TexturedQuad(gl, bitmap);
                }
            }
            return bitmapTexture;
        }

        @Override
        public String toString() {
            return place.toString();
        }

        /**
         * Built once per marker from the shared crosshair bitmap on first call with a GL context.
         */
        TexturedQuad getScreenTexture(GL10 gl) {
            if (gl != null && screenTexture == null) {
                screenTexture = new TexturedQuad(gl, crosshairBitmap);
                if (DEBUG_FLAGS.enabled)
                    Log.v(LOG_TAG, "creating markerScreen, gl = "
                            + gl + ", textureID = " + screenTexture.getTextures()[0]
                            + ", location = " + place);
            }
            return screenTexture;
        }

        /**
         * Animates baseAlpha through setBaseAlpha, which requests a redraw on each step.
         */
        void fadeOut(long duration) {
            ObjectAnimator.ofFloat(this, "baseAlpha",
                    baseAlpha, 0.0f).
                    setDuration(duration).start();
        }

        boolean isSelected() {
            return selected;
        }

        /**
         * Deletes the GL texture names; needs a GL context, otherwise the texture is kept.
         */
        void releaseTexture(GL10 gl) {
            if (bitmapTexture != null && gl != null) {
                GlUtils.deleteTextures(gl, bitmapTexture.getTextures());
                bitmapTexture = null;
            }
        }

        /**
         * Acts only on a real change, so repeated calls with the same value do not redraw.
         */
        void setSelected(boolean selected) {
            if (selected != this.selected) {
                this.selected = selected;
                if (selected) {
                    color = Color.WHITE;
                } else {
                    color = resources.getColor(com.garvatec.android.license.R.color.unselected_marker);
                }
                shouldRedraw(false);
            }
        }

        public void fadeIn(long duration) {
            ObjectAnimator.ofFloat(this, "baseAlpha",
                    baseAlpha, 1.0f).
                    setDuration(duration).start();
        }

        /**
         * Projects the place onto the screen, turns it by the view rotation and shifts it to the
         * view center. A tap within the tap_radius dimension returns its distance; otherwise the
         * label rectangle, 1.5 times the label width and height, is tested above or below the
         * point. A label of 100 x 60 gives a box 75 px either side and 90 px high. Returns null on
         * a miss or with no location.
         */
        Float getTapDistance(float x, float y) {
            if (place == null || !place.getNamedPlace().hasLocation()) return null;
            // North up (or unknown) projects with orientation -1, south up with 1; the point is
            // then turned by the globe's roll on the screen.
            PointF myCoords = MapUtility.projectOnGlobe(renderer.getCenter(),
                    getTapRadius(),
                    place.getLocation(),
                    null,
                    renderer.getHemisphere() < 0 ? 1 : -1);
            double turn = Math.toRadians(-renderer.getViewRotation());
            // Standard 2D rotation of the projected offset by the angle turn.
            myCoords.set((float) (myCoords.x * Math.cos(turn) - myCoords.y * Math.sin(turn)),
                    (float) (myCoords.x * Math.sin(turn) + myCoords.y * Math.cos(turn)));
            myCoords.x += getWidth() / 2f;
            myCoords.y += getHeight() / 2f;
            if (DEBUG_FLAGS.enabled)
                Log.d(LOG_TAG, "tapDistance " + getPlaceId() + ", myCoords = " + myCoords.x + ", " + myCoords.y);
            float distance = (float) Math.hypot(x - myCoords.x,
                    y - myCoords.y);
            if (distance < resources.getDimension(com.garvatec.android.license.R.dimen.tap_radius)) {
                return distance;
            }
            PointF dims = new PointF(size.x * 1.5f / 2f, size.y * 1.5f);
            RectF myTapArea;
            // The box sits above the point when the latitude's sign differs from the negated
            // hemisphere sign, otherwise below it.
            if (Math.signum(place.getLocation().getLatitude())
                    != -Math.signum(renderer.getHemisphere())
                    ) {
                myTapArea = new RectF(
                        myCoords.x - dims.x,
                        myCoords.y - dims.y,
                        myCoords.x + dims.x,
                        myCoords.y);
            } else {
                myTapArea = new RectF(
                        myCoords.x - dims.x,
                        myCoords.y,
                        myCoords.x + dims.x,
                        myCoords.y + dims.y);
            }
            if (myTapArea.contains(x, y))
                return (float) Math.hypot(x - myTapArea.centerX(),
                        y - myTapArea.centerY());
            return null;
        }

        /**
         * Builds the label text: name (or the local label for the current location), time at the
         * place, and an optional day line. When the override date differs from today a numeric
         * date is shown; otherwise a day difference of -1 or 1 shows yesterday or tomorrow and
         * others a signed count, e.g. " +2" plus the day abbreviation.
         */
        void layoutLabel() {
            String extraText = null;
            int lineCount = 1;
            LocalDate today = new LocalDate();
            LocalDate customDate = new LocalDate(ClockUtils.getOverrideTimeMillis(),
                    LocalZone.Companion.getTimeZone(getContext()));
            DateTime now = new DateTime(ClockUtils.getOverrideTimeMillis(),
                    place.getTimeZone());
            String timeString = timeFormatter.format(now);
            float textWidth = textPaint.measureText(timeString);
            if (!customDate.equals(today)) {
                extraText = net.danlew.android.joda.DateUtils.formatDateTime(getContext(),
                        now,
                        DateUtils.FORMAT_NUMERIC_DATE);
            } else {
                int dayDiff = Days.daysBetween(today, now.toLocalDate()).getDays();
                if (dayDiff == -1) {
                    extraText = resources.getString(com.garvatec.android.license.R.string.yesterday);
                } else if (dayDiff == 1) {
                    extraText = resources.getString(com.garvatec.android.license.R.string.tomorrow);
                } else if (dayDiff != 0) {
                    extraText = String.format(Locale.getDefault(),
                            " %+1d%s",
                            dayDiff,
                            resources.getString(com.garvatec.android.license.R.string.day_abbrev));
                }
            }
            if (extraText != null) {
                lineCount++;
                timeString += "\n" + extraText;
                textWidth = Math.max(textWidth, textPaint.measureText(extraText));
            }
            String postamble = place.getNamedPlace().getName();
            if (TextUtils.isEmpty(postamble)) {
                if (place.isCurrentLocation()) {
                    postamble = resources.getString(com.garvatec.android.license.R.string.local);
                } else {
                    postamble = "";
                }
            }
            if (!TextUtils.isEmpty(postamble)) {
                lineCount++;
                textWidth = Math.max(textWidth, textPaint.measureText(postamble));
                postamble += "\n";
            }
            Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
            // Width is the widest line; height is line count times the font's full line height,
            // rounded up.
            size.x = (int) Math.ceil(textWidth);
            size.y = (int) Math.ceil(lineCount *
                    (textMetrics.bottom - textMetrics.top));
            StaticLayout textLayout = new StaticLayout(
                    postamble + timeString,
                    textPaint,
                    size.x,
                    Layout.Alignment.ALIGN_CENTER,
                    1.0f,
                    0.0f,
                    false);
            // Three dp of padding in pixels around the text.
            final float PAD = 3 * displayMetrics.density;
            // The bitmap is replaced and drawn under the marker's monitor. It is square, label
            // width plus padding on each side, with the box centered vertically; translating by
            // half the width-height gap centers the text in it.
            synchronized (this) {
                bitmap = Bitmap.createBitmap(size.x + (int) (2 * PAD),
                        size.x + (int) (2 * PAD),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The float-coordinate drawRoundRect overload exists only from Lollipop, so older
                // versions draw a plain rectangle.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    canvas.drawRect(0,
                            (bitmap.getHeight() - size.y) / 2f,
                            bitmap.getWidth(),
                            (bitmap.getHeight() + size.y) / 2f,
                            boxPaint);
                else {
                    canvas.drawRoundRect(0,
                            (bitmap.getHeight() - size.y) / 2f,
                            bitmap.getWidth(),
                            (bitmap.getHeight() + size.y) / 2f,
                            1.5f * PAD, 1.5f * PAD, boxPaint);
                }
                canvas.translate(PAD, PAD + (size.x - size.y) / 2f);
                textLayout.draw(canvas);
            }
            shouldRedraw(false);
        }

        /**
         * Kept for the fade animators, which set "baseAlpha" by reflection.
         */
        @Keep
        void setBaseAlpha(float value) {
            this.baseAlpha = value;
            shouldRedraw(false);
        }
    }

    /**
     * gravity and geomagnetic start non-null so the accelerometer path can compute before both
     * sensors report; the first rotation-vector event nulls them, which turns that path off for
     * good.
     */
    protected class OrientationSensor implements SensorEventListener {
        private int axis;
        float[] geomagnetic = {1, 1, 1};
        float[] gravity = {1, 0, 0};
        private float[] rotationMatrix = new float[16];
        private float[] remappedMatrix = new float[16];
        private float[] rotationVector = new float[4];
        private float[] orientation = new float[3];
        private float[] smoothedAngles = {0, 0, 0};
        private float currentAngle;
        private float baselineYaw = 0, baselinePitch = 0;
        /**
         * Events counted before the baseline yaw and pitch are fixed; until then shouldRedraw
         * reports false while sensors are on.
         */
        private int baselineSamples = 32;
        private int sampleCount = 0;
        private float smoothing = 0.1f;
        private float lastTimestamp;
        private boolean stopped = true;
        private boolean moving = false;
        private int remapX = SensorManager.AXIS_X;
        private int remapY = SensorManager.AXIS_Z;
        /**
         * 0 includes azimuth when a compass exists; 1 skips it, leaving the smoothed yaw and thus
         * xAngle at zero.
         */
        private int startAxis;
        private boolean hasCompass;

        /**
         * Landscape Amazon devices from Honeycomb on remap to the negative axes; older Amazon
         * devices take their baseline from the first event.
         */
        @TargetApi(Build.VERSION_CODES.FROYO)
        OrientationSensor(Context context) {
            // Compass available
            hasCompass = FeatureUtils.hasFeature(context, PackageManager.FEATURE_SENSOR_COMPASS);
            if (hasCompass) {
                startAxis = 0;
            } else {
                startAxis = 1;
            }
            if (BaseApplication.isAmazon) {
                if (BaseApplication.isAmazonHoneycombPlus) {
                    if (screenInfo.getWidth() > screenInfo.getHeight()) {
                        remapX = SensorManager.AXIS_MINUS_X;
                        remapY = SensorManager.AXIS_MINUS_Z;
                    }
                } else {
                    baselineSamples = 1;
                }
            }
        }

        /**
         * The stopped flag keeps register and unregister paired, so repeated starts or stops do
         * nothing.
         */
        private synchronized void stopListening() {
            if (!stopped) {
                stopped = true;
                sensorManager.unregisterListener(orientationSensor);
            }
        }

        /**
         * Prefers the rotation-vector sensor; otherwise registers the accelerometer and compass
         * that exist with slower smoothing. With none available, accelEnabled is turned off for
         * this session only.
         */
        private synchronized void startListening() {
            if (stopped) {
                stopped = false;
                if (gyroscope != null) {
                    sensorManager.registerListener(orientationSensor, gyroscope,
                            sensorDelay);
                } else if (accelerometer != null || compass != null) {
                    if (accelerometer != null) {
                        sensorManager.registerListener(orientationSensor, accelerometer,
                                sensorDelay);
                    }
                    if (compass != null) {
                        sensorManager.registerListener(orientationSensor, compass,
                                sensorDelay);
                    }
                    orientationSensor.smoothing = 0.05f;
                } else {
                    accelEnabled = false;
                }
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (accelEnabled && renderer != null) {
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        gravity = event.values.clone();
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        geomagnetic = event.values.clone();
                        break;
                    case Sensor.TYPE_ROTATION_VECTOR:
                        // At most four values are copied, and an IllegalArgumentException from the
                        // conversion drops the event.
                        System.arraycopy(event.values, 0,
                                rotationVector, 0, Math.min(event.values.length, 4));
                        try {
                            SensorManager.getRotationMatrixFromVector(rotationMatrix,
                                    rotationVector);
                        } catch (IllegalArgumentException e) {
                            return;
                        }
                        SensorManager.remapCoordinateSystem(rotationMatrix, remapX, remapY,
                                remappedMatrix);
                        SensorManager.getOrientation(remappedMatrix, orientation);
                        // Per axis, changes below sensorThreshold are ignored, the first reading
                        // seeds the average, and later ones blend in by the smoothing factor. An
                        // azimuth jump over 270 degrees moves the average by a full turn first:
                        // average 179 and reading -179 make the average -181, then 0.1 x -179 +
                        // 0.9 x -181 = -180.8.
                        for (axis = startAxis; axis < 3; axis++) {
                            currentAngle = (float) Math.toDegrees(orientation[axis]);
                            if (Math.abs(currentAngle - smoothedAngles[axis]) < sensorThreshold) {
                                continue;
                            }

                            if (smoothedAngles[axis] == 0) {
                                smoothedAngles[axis] = currentAngle;
                            } else {
                                if (axis == 0 &&
                                        Math.abs(currentAngle - smoothedAngles[axis]) > 270) {
                                    smoothedAngles[axis] +=
                                            360 * Math.signum(currentAngle - smoothedAngles[axis]);
                                }
                                smoothedAngles[axis] = smoothing * currentAngle +
                                        (1 - smoothing) * smoothedAngles[axis];
                                moving = true;
                            }
                        }
                        if ((Math.abs(event.values[0]) + Math.abs(event.values[1])) < 0.0872665) {
                            moving = false;
                        }
                        if (lastTimestamp == 0)
                            gravity = geomagnetic = null;
                        lastTimestamp = event.timestamp;
                        break;
                }
                // Accelerometer and compass path: seeds all three averages while the pitch average
                // is zero, pulls each reading to within 180 degrees of the truncated average, and
                // blends azimuth by 0.1 and the others by 0.05.
                if (geomagnetic != null && gravity != null) {
                    SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
                    SensorManager.remapCoordinateSystem(rotationMatrix, remapX, remapY, remappedMatrix);
                    SensorManager.getOrientation(remappedMatrix, orientation);
                    if (smoothedAngles[1] == 0) {
                        smoothedAngles[0] = (float) Math.toDegrees(orientation[0]);
                        smoothedAngles[1] = (float) Math.toDegrees(orientation[1]);
                        smoothedAngles[2] = (float) Math.toDegrees(orientation[2]);
                    }
                    for (axis = startAxis; axis < 3; axis++) {
                        currentAngle = (float) Math.toDegrees(orientation[axis]);
                        if (currentAngle > (int) smoothedAngles[axis] + 180)
                            currentAngle -= 360;
                        else if (currentAngle < (int) smoothedAngles[axis] - 180)
                            currentAngle += 360;

                        smoothing = (axis == 0) ? 0.1f : 0.05f;
                        smoothedAngles[axis] = smoothing * currentAngle +
                                (1 - smoothing) * smoothedAngles[axis];
                        moving = (Math.abs(gravity[1]) > 0.0872665);
                    }
                }
                // The first baselineSamples events only count; on the last one the current yaw and
                // pitch become the baseline. After that the renderer angles are offsets from it,
                // and roll is scaled by the cosine of pitch: roll 40 with zero offset at pitch 60
                // gives 20.
                if (sampleCount < baselineSamples) {
                    sampleCount++;
                    if (sampleCount == baselineSamples) {
                        baselineYaw = smoothedAngles[0];
                        baselinePitch = smoothedAngles[1];
                        if (DEBUG_FLAGS.enabled)
                            Log.d(LOG_TAG, "Baseline established at "
                                    + baselineYaw + ", " + baselinePitch);
                    }
                } else {
                    renderer.xAngle = (smoothedAngles[0] - baselineYaw);
                    renderer.yAngle = (smoothedAngles[1] - baselinePitch);
                    renderer.zAngle = (float) (Utils.normalizeDegrees(smoothedAngles[2] + renderer.rollOffset) * Math.cos(Math.toRadians(smoothedAngles[1])));
                    if (moving && System.nanoTime() - lastEventNanos > (30 / 1.5) * 1000000) {
                        shouldRedraw(true);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }


    }

    /**
     * Decays a spin every 30 ms: each pass applies the velocity, then multiplies the horizontal
     * part by 0.92 and the vertical by 0.736. Without auto-rotation, starting at 1.0 with
     * threshold 0.2, the horizontal part falls below it after 20 passes, about 600 ms; the task
     * ends once both parts are below. With auto-rotation the horizontal part is held at
     * restingSpin, so only pause, interrupt or a navigating touch ends it.
     */
    private class SpinTask implements Runnable {

        float velocityX, velocityY;

        SpinTask(float x, float y) {
            velocityX = x;
            velocityY = y;
        }

        @Override
        public void run() {
            if (DEBUG_FLAGS.enabled)
                Log.d(LOG_TAG, "New spin task:" + new PointF(velocityX, velocityY));
            long stamp = System.nanoTime();
            boolean settled = false;
            while (!GlobeUI.this.paused
                    && (!Thread.interrupted())
                    && !(GlobeUI.this.touching
                    && (GlobeUI.this.ewEnabled
                    || GlobeUI.this.nsEnabled))) {
                applySpin(velocityX, velocityY);
                velocityX *= 0.92f;
                velocityY = velocityY * 0.92f * 0.8f;// slower effect for up-down
                boolean stop =
                        (!autoRotation && Math.abs(velocityX) < spinThreshold);
                if (autoRotation && Math.abs(velocityX) < spinThreshold) {
                    velocityX = restingSpin;
                }
                if (Math.abs(velocityY) < spinThreshold)
                    velocityY = 0;
                if (stop && velocityY == 0) {
                    settled = true;
                    break;
                }
                long stamp2 = System.nanoTime();
                if (stamp2 >= stamp) {
                    try {
                        Thread.sleep(30);
                        stamp = stamp2;
                    } catch (InterruptedException e) {
                        if (DEBUG_FLAGS.enabled)
                            Log.i(LOG_TAG, "Spin task interrupted");
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
            if (DEBUG_FLAGS.enabled && !settled)
                Log.d(LOG_TAG, "Bailing out of spin task: " +
                        (GlobeUI.this.touching ? "touching" : "paused"));
            // Zeroes the smoothed velocities once the loop ends by settling, pausing, touch or an
            // interrupt seen in the loop condition.
            applySpin(0, 0);
            if (DEBUG_FLAGS.enabled)
                Log.d(LOG_TAG, "Finishing spin task: " + new PointF(velocityX, velocityY));
        }
    }
}
