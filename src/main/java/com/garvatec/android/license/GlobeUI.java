/*
 * Turns touch drags, pinches, trackball motion, D-pad keys and device orientation sensors into
 * rotation and zoom of a globe drawn by a GlobeRenderer. Each input path turns its motion into
 * degree offsets, and deltaRotation adds them to the renderer's x, y and z baselines, while the
 * sensor listener writes the renderer's x, y and z angles directly. Both paths share the renderer
 * fields, the lastRender time, the renderer.rendering semaphore and flags such as isPaused,
 * touching and initializing. isPaused starts true, so input has no effect until onResume has run;
 * onPause stops spinning and unregisters the sensor listener. Subclasses supply the view size
 * through getWidth and getHeight and can override onDrawFrame to act after each frame.
 */
package com.garvatec.android.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Calendar;

import javax.microedition.khronos.opengles.GL10;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Geo;
import name.raltelio.common.SharedPreferencesCompat;
import name.raltelio.common.Utility;
import name.raltelio.common.VersionedBuild;
import name.raltelio.common.VersionedDisplay;
import name.raltelio.common.VersionedSensorManager;
import name.raltelio.common.WrapMultitouch;
import name.raltelio.common.WrapPackageManager;

/**
 * Methods common to user interaction with the Daylight Clock globe
 */
public abstract class GlobeUI {
    private static String TAG = "GlobeUI";
    private static final boolean DOLOG = false;
    /**
     * Read and lowercased once when the class loads, then compared with lowercase names to pick
     * the sensor defaults.
     */
    private static final String MANUFACTURER = VersionedBuild.getInstance().manufacturer.toLowerCase();

    public volatile GlobeRenderer renderer = null;
    protected Resources resources;
    protected SharedPreferences settings;
    /**
     * When true, deltaRotation and the sensor listener only approve a render after
     * renderer.rendering.tryAcquire succeeds; rotateTo turns this off for the length of its
     * animation.
     */
    protected boolean useSemaphore = BaseApp.PLATFORM_VERSION >= 5;
    /**
     * Milliseconds of the last render, checked against REFRESH_INTERVAL to throttle rendering; the
     * starting 0 lets the first check pass.
     */
    protected long lastRender = 0;
    public WrapMultitouch.WrapScaleGestureDetector scaleDetector;
    protected int sensorDelay = SensorManager.SENSOR_DELAY_GAME;
    /**
     * While set, every requestRender call first zeroes all six renderer angles and baselines.
     */
    public volatile boolean showingAMessage = false;
    /**
     * Starts true, so deltaRotation ignores input until onResume clears it; it also ends Spinner
     * threads and the baseline loop in rotateTo.
     */
    public volatile boolean isPaused = true;
    public Location savedLocation;
    public volatile boolean rotateGyro;
    protected boolean centerOnSun = false;

    /**
     * Input scale factors turn raw deltas into degrees of rotation; the trackball and D-pad paths
     * also divide by renderer.scale.
     */
    private static final float TRACKBALL_SCALE_FACTOR = 36.0f;
    private static final float EW_TOUCH_SCALE_FACTOR = 0.8f;
    private static final float EW_MOON_TOUCH_SCALE_FACTOR = 0.02f;
    private static final float NS_TOUCH_SCALE_FACTOR = 0.30f;
    private static final float NS_MOON_TOUCH_SCALE_FACTOR = 0.035f;
    private static final float SPIN_FACTOR = 0.5f;
    private static final float DPAD_SCALE_FACTOR = 10.0f;
    /**
     * Weights of a new sample in exponential smoothing; the compass weight of 0.06 lets a new
     * heading move the smoothed value only 6% of the way.
     */
    private static final float ACCEL_SMOOTHING_FACTOR = 0.2f;
    private static final float COMPASS_SMOOTHING_FACTOR = 0.06f;
    /**
     * The level below which an inertial spin stops, and the baseSpin value when auto rotation is
     * on.
     */
    private static final float MIN_INERTIAL_SPIN = 0.005f;
    /**
     * 30 ms gives about 33 renders per second.
     */
    protected static final int REFRESH_INTERVAL = 30; // FPS = 1000/thisValue
    /**
     * 35 ms gives about 28 spin frames per second; onPause also sleeps this long so the last spin
     * frame can finish.
     */
    private static final int FRAME_INTERVAL = 35; // FPS = 1000/thisValue

    public volatile boolean rotateAccel;
    public volatile boolean rotateEW;
    public volatile boolean rotateNS;
    public volatile boolean rotateAuto;
    /**
     * A Configuration orientation (portrait or landscape), read in onResume and used only to remap
     * trackball axes.
     */
    private volatile int screenOrientation;
    /**
     * Holds -1, 0 or 1, the sign of what renderer.setGlobeOrientation returns; it flips N-S and
     * spin deltas and selects the vertical limits in deltaRotation.
     */
    protected int orientationFactor;
    private String rawOrientation;

    public static final float DEFAULT_ZOOM_SCALE = 1.0f;
    /**
     * Static and recomputed in each onResume from the display density, so the lower bound follows
     * the current screen.
     */
    public static float minZoomScale = DEFAULT_ZOOM_SCALE;
    /**
     * zoomBy clamps renderer.scale to this value; only at exactly this scale do the touch paths
     * use the smaller moon factors.
     */
    public static final float MAX_ZOOM_SCALE = (GlobeRenderer.MOON_DISTANCE + 1.5f) / 4.0f;
    public static final int REALITY = 0;
    public static final int ECLIPTIC_NORTH = 2;
    public static final int ECLIPTIC_SOUTH = -2;
    public static final int TERRESTRIAL_NORTH = 1;
    public static final int TERRESTRIAL_SOUTH = -1;

    private Context appContext;
    private GlobeSensorListener listener;
    private DisplayMetrics metrics;

    /**
     * Order matters: settings are read first, the renderer must exist before loadOrientation uses
     * it, and the sensors are looked up before reset.
     */
    protected GlobeUI(Context theContext, Bitmap globeImage, final int depth, final boolean globeInForeground) {
        appContext = theContext.getApplicationContext();
        listener = new GlobeSensorListener(appContext);
        resources = appContext.getResources();
        settings = PreferenceManager.getDefaultSharedPreferences(appContext);

        // Sets the rotation flags and, as a side effect of getDefaultRotateGyro, the static
        // gyroSlop.
        loadRotationSettings();
        // constructed only for its side effects, before the renderer exists
        new AstroCalc.MoonPhase(appContext, Calendar.getInstance(), true);

        // Catching Throwable rather than Exception also covers Errors, so any failure leaves
        // multitouchAvailable false and onTouchEvent then counts a single pointer.
        try {
            WrapMultitouch.WrapScaleGestureDetector.checkAvailable();
            scaleDetector = new WrapMultitouch.WrapScaleGestureDetector(appContext, new ScaleListener());
            multitouchAvailable = true;
        } catch (Throwable t) {
            // scale gestures not supported
            multitouchAvailable = false;
        }
        renderer = new GlobeRenderer(theContext, globeImage, depth, globeInForeground) {
            // adds a post-render hook
            @Override
            public void onDrawFrame(GL10 gl) {
                super.onDrawFrame(gl);
                // Runs after the superclass has drawn the frame, giving subclasses a per-frame
                // callback.
                GlobeUI.this.onDrawFrame();
            }
        };
        metrics = new DisplayMetrics();
        // Must follow the renderer's creation because loadOrientation calls
        // renderer.setGlobeOrientation.
        loadOrientation();
        sensorManager = VersionedSensorManager.getInstance(appContext);
        // rotationSensor stays null below API 9 or without such a sensor, and onResume then falls
        // back to the accelerometer and compass.
        if (BaseApp.PLATFORM_VERSION>=9) {
            // API 9+
            rotationSensor=sensorManager.getSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        // Each sensor is only looked up when the device declares that feature; otherwise the field
        // stays null.
        if (WrapPackageManager.hasSystemFeature(appContext, "android.hardware.sensor.accelerometer")) {
            accelSensor = sensorManager.getSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (WrapPackageManager.hasSystemFeature(appContext, "android.hardware.sensor.compass")) {
            magSensor = sensorManager.getSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        reset();
    }

    /**
     * Each flag requires the one before it, so the result is the resource default only when the
     * device has an accelerometer and a compass, plus a gyroscope if it is a Samsung; for example,
     * a Samsung without a gyroscope always gets false.
     */
    public static boolean getDefaultRotateAccel(Context ctx) {
        // Samsung devices additionally need a gyroscope
        boolean dependGyro = MANUFACTURER.equals("samsung");
        boolean hasGyro = !dependGyro
                || WrapPackageManager.hasSystemFeature(ctx, "android.hardware.sensor.gyroscope");
        boolean hasAccel = hasGyro
                && WrapPackageManager.hasSystemFeature(ctx, "android.hardware.sensor.accelerometer");
        boolean hasMag = hasAccel
                && WrapPackageManager.hasSystemFeature(ctx, "android.hardware.sensor.compass");
        return hasMag ? ctx.getResources().getBoolean(R.bool.pref_globe_accel_default) : false;
    }
    /**
     * Degrees of change below which a rotation-vector reading is ignored; it stays 0 except on the
     * two manufacturers set in getDefaultRotateGyro, and with 0 every reading passes the filter.
     */
    private static double gyroSlop = 0.0;
    /**
     * Without API 8 and a gyroscope the answer is false and gyroSlop is left unchanged; otherwise
     * the slop is set, and gyro rotation defaults on only for three manufacturers or when
     * BaseApp.IS_BB.
     */
    public static boolean getDefaultRotateGyro(Context ctx) {
        boolean hasGyro = BaseApp.PLATFORM_VERSION >= 8
                && WrapPackageManager.hasSystemFeature(ctx, "android.hardware.sensor.gyroscope");
        if (!hasGyro)
            return false;
        // Gyro is available; sensor slop depends on the manufacturer
        if (MANUFACTURER.equals("lge")) {
            gyroSlop = 0.25;
        } else if (MANUFACTURER.equals("samsung")) {
            gyroSlop = 0.1;
        }
        return MANUFACTURER.equals("lge")
                || MANUFACTURER.equals("samsung")
                || MANUFACTURER.equals("asus")
                || BaseApp.IS_BB;
    }

    /**
     * Gates rendering: it returns force when called within REFRESH_INTERVAL of lastRender, false
     * while accelerometer rotation is still initializing, and true otherwise.
     */
    public boolean requestRender(final boolean force) {
        if (showingAMessage) {
            renderer.xAngle = renderer.xBaseline =
                    renderer.yAngle = renderer.yBaseline =
                            renderer.zAngle = renderer.zBaseline = 0f;
        }
        // For example, lastRender at 1000 ms and a call at 1020 ms gives 20 ≤ 30, so the caller's
        // force value is returned.
        if (System.currentTimeMillis() - lastRender <= REFRESH_INTERVAL) {
            Log.w(TAG, "bailing out of requestRender: rendering is already underway. How'd we get here?");
            return force;
        }
        // initializing stays true until the sensor listener has counted sampleSize events after
        // its reset.
        if (rotateAccel && initializing) {
            // sensors are still settling
            return false;
        }
        return true;
    }

    /**
     * The preference string goes to the renderer, and only the sign of its numeric result is kept,
     * in orientationFactor.
     */
    public void loadOrientation() {
        rawOrientation = settings.getString("globe_orientation",
                resources.getString(R.string.pref_globe_orientation_default));
        orientationFactor = (int) Math.signum(renderer.setGlobeOrientation(rawOrientation));
    }

    /**
     * Called from the constructor and from each onResume, so changes to the preferences take
     * effect on the next resume.
     */
    public void loadRotationSettings() {
        rotateEW =
                settings.getBoolean("globe_ew", resources.getBoolean(R.bool.pref_globe_ew_default));
        rotateNS = settings.getBoolean("globe_ns",
                resources.getBoolean(R.bool.pref_globe_ns_default));
        // On first run the computed default is written back, so later runs read the stored value
        // instead of probing the hardware again.
        if (settings.contains("globe_accel")) {
            // previously defined
            rotateAccel = settings.getBoolean("globe_accel", false);
        } else {
            // first run
            rotateAccel = getDefaultRotateAccel(appContext);
            SharedPreferencesCompat.apply(settings.edit().putBoolean("globe_accel", rotateAccel));
        }
        if (settings.contains("globe_gyro")) {
            // previously defined; the default is still computed for its gyro slop
            getDefaultRotateGyro(appContext);
            rotateGyro = settings.getBoolean("globe_gyro", false);
        } else {
            // first run
            rotateGyro = getDefaultRotateGyro(appContext);
            SharedPreferencesCompat.apply(settings.edit().putBoolean("globe_gyro", rotateGyro));
        }
        rotateAuto = settings.getBoolean("globe_auto_rotation",
                resources.getBoolean(R.bool.pref_globe_auto_rotation_default));
        // Spinner decays toward this value, so without auto rotation a released spin dies out.
        baseSpin = (rotateAuto ? MIN_INERTIAL_SPIN : 0.f);
        // Calling equals on the literal avoids a NullPointerException if the stored string is
        // null.
        centerOnSun = "sun".equals(settings.getString("globe_center",
                resources.getString(R.string.pref_globe_center_default)));
    }

    /**
     * Empty hook, called after every frame by the renderer subclass built in the constructor.
     */
    protected void onDrawFrame() {
    }

    /**
     * @param newLocation null means default renderer location
     */
    public void setLocation(Location newLocation) {
        // A null location falls back in turn to the sun's position, the stored device location,
        // then the latitude and longitude from resources.
        if (newLocation == null) {
            if (centerOnSun) {
                newLocation = renderer.sunPos.getLocation();
            } else {
                newLocation = DeviceLocation.getInstance(appContext).getLocation(); // stored
                if (newLocation == null) {
                    // revert to coded default
                    newLocation = Geo.newLocation(
                            resources.getInteger(R.integer.default_latitude),
                            resources.getInteger(R.integer.default_longitude),
                            "default"
                    );
                }
            }
        }
        if (renderer != null) {
            // An altitude of exactly 0 is replaced by the current renderer.scale before the
            // renderer gets the location.
            if (newLocation.getAltitude() == 0d) {
                newLocation.setAltitude(renderer.scale);
            }
            // put (new) location into the renderer's member variable
            renderer.setLocation(newLocation);
            requestRender(true);
        }
        // Stored even when there is no renderer yet.
        savedLocation = newLocation;
        // Seeds the smoothed sensor values so accelerometer rotation starts at this place: with
        // longitude 30, X becomes -30 when orientationFactor is positive, 210 when it is negative,
        // and stays unchanged when it is 0.
        if (rotateAccel && newLocation != null) {
            listener.smoothedValues[GlobeSensorListener.Y_INDEX] = (float) newLocation.getLatitude();
            if (orientationFactor > 0) {
                listener.smoothedValues[GlobeSensorListener.X_INDEX] = - (float) newLocation.getLongitude();
            } else if (orientationFactor < 0) {
                listener.smoothedValues[GlobeSensorListener.X_INDEX] = 180f + (float) newLocation.getLongitude();
            }
        }
    }

    /**
     * Cached globe radius in pixels; 0 means not yet computed, and cX and cY are the view centre.
     */
    private int radius = 0;
    private int cX;
    private int cY;
    /**
     * -1 means no previous touch point, which stops ACTION_MOVE from computing a delta.
     */
    private int prevX = -1;
    private int prevY = -1;
    /**
     * Pointer count of the previous touch event; a change resets the previous point so the gesture
     * does not jump.
     */
    private int prevCount = 1;
    private float baseSpin = 0f;
    /**
     * The smoothed spin from applySpin, which a Spinner continues from when the finger lifts.
     */
    private volatile float prevSpin = 0f;
    /**
     * True while a finger is on the globe; it stops any running Spinner.
     */
    private volatile boolean touching = false;

    private volatile boolean initializing = true;

    /**
     * True while the current or previous event had more than one pointer, and cleared on release;
     * while set, one-finger spin and N-S moves are not applied.
     */
    private boolean multitouching = false;
    private boolean multitouchAvailable = false;

    @SuppressWarnings("all")
    public abstract int getWidth();

    @SuppressWarnings("all")
    public abstract int getHeight();

    /**
     * Computed once: 43% of the smaller view side, e.g. a 480x800 view gives radius 206 and centre
     * (240, 400); a zero-size view leaves radius 0, so it is computed again on the next call.
     */
    public final float getRadius() {
        if (radius == 0) {
            // getWidth() may return 0 until layout is complete
            radius = (int) (Math.min(getWidth(), getHeight()) * .43);
            cX = getWidth() / 2;
            cY = getHeight() / 2;
        }
        return radius;
    }

    public void onResume() {

        // Some displays report 0 dpi, so density times 160 stands in; density 1.5 gives 240.
        renderer.display.getMetrics(metrics);
        if ((int) metrics.xdpi == 0) {
            metrics.xdpi = metrics.density * 160f;
        }
        if ((int) metrics.ydpi == 0) {
            metrics.ydpi = metrics.density * 160f;
        }

        // Density 1 gives a minimum of 0.8, density 2 gives 0.4, and density 0.5 gives 1.0, capped
        // at DEFAULT_ZOOM_SCALE; the current scale is then raised to at least this minimum.
        minZoomScale = (float) Math.min(1.2f - 0.4f * metrics.density, DEFAULT_ZOOM_SCALE);
        renderer.scale = (float) Math.max(renderer.scale, minZoomScale);

        screenOrientation = resources.getConfiguration().orientation; // note: this is not the same as renderer.screenRotation

        loadRotationSettings();

        // The rotation vector sensor is used when gyro rotation is on and available; otherwise the
        // accelerometer and compass are used with a smoothing factor of 0.2; with neither,
        // accelerometer rotation is turned off.
        if (rotateAccel) {
            listener.reset();
            if (rotateGyro && rotationSensor != null) {
                sensorManager.registerListener(listener, rotationSensor, sensorDelay);
            } else if (accelSensor != null || magSensor != null) {
                if (accelSensor != null)
                    sensorManager.registerListener(listener, accelSensor, sensorDelay);
                if (magSensor != null)
                    sensorManager.registerListener(listener, magSensor, sensorDelay);
                listener.smoothingFactor = ACCEL_SMOOTHING_FACTOR;
            } else {
                // no sensor to drive the rotation
                rotateAccel = false;
            }
        }

        // The listener only works while the renderer reports this flag.
        renderer.setRotateAccel(rotateAccel);
        // dispatch to renderer.onResume()
        renderer.onResume();
        if (rotateAuto) {
            new Thread(new Spinner(2 * baseSpin)).start();
        }
        if (!rotateAccel) {
            renderer.yAngle += 0.01f; // crude force trigger
            requestRender(true);
        }
        // Clears only this object's flag after the renderer was given the earlier value, turning
        // off the requestRender initialization check and the setLocation seeding.
        if (renderer.scale < 1f)
            rotateAccel = false;
        // Cleared last, so deltaRotation only accepts input once the renderer and sensors are set
        // up.
        isPaused = false;

    }

    /**
     * Ensure any background processes are stopped
     */
    public void onPause() {
        // Set first so Spinner loops, rotateTo and deltaRotation stop before the renderer pauses.
        isPaused = true;
        try {
            Thread.sleep(FRAME_INTERVAL); // wait for final spin frame to complete
        } catch (InterruptedException e) {
        }
        // The renderer pauses while holding the semaphore if it was free, and only a permit taken
        // here is released.
        final boolean acquired = renderer.rendering.tryAcquire();
        try {
            renderer.onPause();
        } finally {
            if (acquired) {
                renderer.rendering.release();
            }
        }
        // The listener may have been registered in onResume even if rotateAccel was cleared later.
        sensorManager.unregisterListener(listener);
    }

    /**
     * Trackball motion is rotated by the renderer's z angle so it follows the screen; in landscape
     * with accelerometer rotation the axes are swapped, with signs chosen by whether
     * screenRotation is above 90.
     */
    public boolean onTrackballEvent(final MotionEvent event) {
        boolean processed = true;
        if (renderer == null) {
            processed = false;

        } else {
            float newX;
            float newY;
            final float radZ = (float) Math.toRadians(renderer.zAngle);
            final float sinZ = FloatMath.sin(radZ);
            final float cosZ = FloatMath.cos(radZ);

            if (rotateAccel && screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (renderer.screenRotation <= 90) {
                    newX = event.getY() * cosZ - event.getX() * sinZ;
                    newY = event.getX() * cosZ - event.getY() * sinZ;
                } else {
                    newX = event.getY() * cosZ + event.getX() * sinZ;
                    newY = event.getX() * cosZ + event.getY() * sinZ;
                }
            } else {
                // correct trackball motion for device rotation
                newX = event.getX() * cosZ - event.getY() * sinZ;
                newY = event.getY() * cosZ + event.getX() * sinZ;
            }

            // At zAngle 0 and scale 1, an x motion of 0.1 becomes 0.1 × 36 = 3.6 degrees on the x
            // baseline.
            deltaRotation(newX * TRACKBALL_SCALE_FACTOR / renderer.scale, orientationFactor * newY * TRACKBALL_SCALE_FACTOR / renderer.scale, 0);

        }
        return processed;
    }

    /**
     * Each D-pad press moves 10 / renderer.scale degrees, e.g. 5 at scale 2, flipped by
     * orientationFactor; D-pad keys return true and all other keys return false.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        float newX = 0f;
        float newY = 0f;
        if (renderer != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    newY = DPAD_SCALE_FACTOR / renderer.scale;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    newY = -DPAD_SCALE_FACTOR / renderer.scale;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    newX = -DPAD_SCALE_FACTOR / renderer.scale;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    newX = DPAD_SCALE_FACTOR / renderer.scale;
                    break;
                default:
                    break;
            }
            if (newX != 0f || newY != 0f) {
                deltaRotation(orientationFactor * newX, orientationFactor * newY, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Two-pointer events go only to the scale detector; one-pointer events inside the zoomed globe
     * outline drive N-S tilt and E-W spin, and lifting a single finger starts an inertial Spinner.
     */
    public boolean onTouchEvent(final MotionEvent event) {
        boolean processed = true;

        if (renderer == null) {
            processed = false;

        } else {
            int curX = (int) event.getX();
            int curY = (int) event.getY();

            int count = 1;
            if (multitouchAvailable) {
                WrapMultitouch.WrapMotionEvent wme = new WrapMultitouch.WrapMotionEvent(event);
                count = wme.getPointerCount();
                multitouching = (count > 1 || prevCount > 1);

                // Returns before prevCount is updated at the end, but prevCount is set to 2 here
                // so the next one-pointer event sees the change.
                if (count == 2) {
                    scaleDetector.onTouchEvent(event);
                    prevCount = 2;
                    return true;
                }
                if (count != prevCount) {
                    prevX = curX;
                    prevY = curY;
                }
            }
            // rendered globe radius is not constant as globe is zoomed
            float zoom = (float) Math.pow(10, Math.abs(Math.log10(renderer.scale)));
            int scaledRadius = (int) (getRadius() * zoom);

            // Distance of the touch from the view centre, compared with the zoomed radius.
            double r = Math.hypot(curX - cX, curY - cY);
            int action = event.getAction();
            // Touches outside the zoomed globe outline, other than the release of a touch that
            // reached the globe, fall through to the default case, yet prevCount still updates.
            if (r > scaledRadius && !(touching && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL))) {
                // touches outside the globe are ignored
                action = MotionEvent.ACTION_OUTSIDE;
            }
            switch (action) {
                // Passing NaN to applySpin zeroes prevSpin, so a new touch stops any carried spin.
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    applySpin(Float.NaN);
                    prevX = curX;
                    prevY = curY;
                    break;
                // A Spinner is not started after a two-finger gesture, so pinching does not fling
                // the globe.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touching = false;
                    if (!multitouching) {
                        new Thread(new Spinner(prevSpin)).start();
                    }
                    multitouching = false; // reset on ACTION_UP or CANCEL
                    prevX = prevY = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touching = true;
                    // Only moves with the same pointer count as before and a known previous point
                    // produce rotation.
                    if (count == prevCount && prevX > -1 && prevY > -1) {
                        // "standard" pan and spin
                        float deltaY = 0f;
                        // stitch together a vertical and horizontal component
                        if (prevX > 0 && prevY > 0 && (multitouching || rotateNS)) {
                            // The vertical drag is rotated by zFinal, then weighted by acos(r /
                            // scaledRadius) / (3 × zoom); at the centre acos(0) ≈ 1.571, giving
                            // 0.524 per pixel at zoom 1, and near the rim the weight falls toward
                            // 0.
                            double radZ = Math.toRadians(renderer.zFinal);
                            float y = (float) ((curY - prevY) * Math.cos(radZ) + (curX - prevX) * Math.sin(radZ));
                            deltaY = (float) (orientationFactor * Math.acos(r / scaledRadius) / (3f * zoom) * y);
                            // The exact equality only holds when the scale sits at the clamped
                            // maximum.
                            if (renderer.scale == MAX_ZOOM_SCALE)
                                deltaY = deltaY * NS_MOON_TOUCH_SCALE_FACTOR;
                            else
                                deltaY = deltaY * NS_TOUCH_SCALE_FACTOR;
                        }
                        float deltaZ = 0f;
                        if (multitouching || rotateEW) {
                            // Both touch points are mapped, relative to the corner of the globe's
                            // bounding square, to coordinates on the globe around the current
                            // screen centre; the E-W delta is the difference of their longitudes,
                            // brought into ±180.
                            Location center = Geo.newLocation(renderer.yFinal, renderer.xFinal, "screen");
                            Location prevCoords = Geo.inflateCoords(
                                    prevX - (cX - scaledRadius),
                                    prevY - (cY - scaledRadius),
                                    renderer.zFinal,
                                    scaledRadius,
                                    center
                            );
                            Location newCoords = Geo.inflateCoords(
                                    curX - (cX - scaledRadius),
                                    curY - (cY - scaledRadius),
                                    renderer.zFinal,
                                    scaledRadius,
                                    center
                            );
                            // A NaN longitude from either point leaves deltaZ at 0.
                            if (!Double.isNaN(prevCoords.getLongitude()) && !Double.isNaN(newCoords.getLongitude())) {
                                // Away from the moon the scale cancels, so a 10 degree longitude
                                // change gives 8; at maximum zoom it is 10 × scale × 0.02.
                                deltaZ = (float) Utility.normalizeDegrees180(newCoords.getLongitude() - prevCoords.getLongitude()) * renderer.scale;
                                if (renderer.scale == MAX_ZOOM_SCALE)
                                    deltaZ *= EW_MOON_TOUCH_SCALE_FACTOR;
                                else {
                                    deltaZ *= EW_TOUCH_SCALE_FACTOR;
                                    deltaZ /= renderer.scale;
                                }
                            }
                            if (!multitouching) {
                                // Clamped to ±20 degrees before smoothing, so a fast flick cannot
                                // start a runaway spin.
                                deltaZ = Math.signum(deltaZ) * Math.min(20f, Math.abs(deltaZ)); // clamp rotation speed
                                applySpin(deltaZ);
                                prevSpin = deltaZ;
                            }
                        }
                        if (!multitouching) {
                            // The E-W delta went into applySpin as x rotation; only the N-S delta
                            // is applied here, as y.
                            deltaRotation(0f, deltaY, 0f);
                        }
                    }
                    prevX = curX;
                    prevY = curY;
                    // Each handled move waits 20 ms before returning, spacing out rotation
                    // updates.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    break;
                default:
                    break;
            }
            // Recorded for every action, including touches outside the globe.
            prevCount = count;
        }
        return processed;
    }

    /**
     * Clears the map, resets the sensor state, then sends a zero rotation so deltaRotation can
     * request a render.
     */
    public void clearMap() {
        renderer.clearMap();
        reset();
        deltaRotation(0f, 0f, 0f);
    }

    /**
     * Only affects the sensor listener when accelerometer rotation is on.
     */
    public void reset() {
        if (rotateAccel) {
            listener.reset();
        }
    }

    /**
     * Update the globe to gradually rotate in the direction of the spin
     *
     * @param spin degrees to rotate globe
     */
    public void applySpin(final float spin) {
        // A NaN spin or a missing renderer zeroes the carried spin without rotating.
        if (renderer == null || Float.isNaN(spin)) {
            prevSpin = 0f;
        } else {
            // Averages the new spin with the previous one: a previous 4 and a new 10 give 7.
            prevSpin = SPIN_FACTOR * spin + (1 - SPIN_FACTOR) * prevSpin;
            // basic call is to xBaseline, the ever-increasing baseline angle
            deltaRotation(orientationFactor * prevSpin, 0f, 0f);
        }
    }

    /**
     * factor above 1 lowers the scale: scale 1 with factor 2 becomes 0.5, then is clamped to
     * between minZoomScale and MAX_ZOOM_SCALE; factors of 0 or less are ignored.
     */
    public void zoomBy(float factor) {
        if (renderer != null && factor > 0f) {
            try {
                // Blocks until the semaphore is free; if interrupted it logs and carries on.
                renderer.rendering.acquire();
            } catch (InterruptedException e) {
                Log.w(TAG, "Unable to acquire semaphore from GlobeRenderer");
                // but proceed anyway
            }
            renderer.scale = (float) Math.max(minZoomScale,
                    Math.min(MAX_ZOOM_SCALE, renderer.scale / factor)
            );
            // When the derived distance lands within 0.27241 of MOON_DISTANCE, the scale is shrunk
            // by the factor 1 − 0.27241 / MOON_DISTANCE.
            float scale = renderer.scale * 4f - 0.7f;
            float diff = Math.abs(scale - GlobeRenderer.MOON_DISTANCE);
            // keep the view plane from cutting through the moon
            if (diff < 0.27241f) {
                renderer.scale *= 1f - 0.27241f / GlobeRenderer.MOON_DISTANCE;
            }
            // Waits out the rest of REFRESH_INTERVAL since lastRender, ending early if
            // interrupted.
            while (System.currentTimeMillis() - lastRender < REFRESH_INTERVAL) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            requestRender(true);
        }
    }

    /**
     * Blocks the caller while it animates: the angles move to the target 0.25 degrees every 4 ms,
     * then the baselines walk back to zero through deltaRotation.
     */
    public void rotateTo(float toX, float toY, float toZ) {
        // The semaphore check is off for the whole animation so each step can request a render,
        // and the old setting is restored at the end.
        final boolean oldUseS = useSemaphore;
        useSemaphore = false;
        // Bringing x angles into ±180 makes the walk take the short way; toY is used as given.
        toX = (float) Utility.normalizeDegrees180(toX);
        renderer.xAngle = (float) Utility.normalizeDegrees180(renderer.xAngle);
        renderer.xBaseline = (float) Utility.normalizeDegrees180(renderer.xBaseline);
        renderer.zAngle = (float) Utility.normalizeDegrees180(renderer.zAngle);

        // step the angles towards the target
        while (Math.abs(renderer.xAngle - toX) > 0.5 || Math.abs(renderer.yAngle - toY) > 0.5 || Math.abs(renderer.zAngle - toZ) > 0.5) {
            // A step of 0.25 below the 0.5 tolerance means each angle settles; going from 10 to 0
            // takes 38 steps before the values are snapped to the target.
            renderer.xAngle -= Math.signum(renderer.xAngle - toX) * 0.25f;
            renderer.yAngle -= Math.signum(renderer.yAngle - toY) * 0.25f;
            renderer.zAngle -= Math.signum(renderer.zAngle - toZ) * 0.25f;
            requestRender(true);

            try {
                Thread.sleep(4);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        renderer.xAngle = toX;
        renderer.yAngle = toY;
        renderer.zAngle = toZ;
        requestRender(true);

        // step the baselines back to zero
        while (Math.abs(renderer.xBaseline) > 0.5 || Math.abs(renderer.yBaseline) > 0.5 || Math.abs(renderer.zBaseline) > 0.5) {
            // Remembered so the loop can see when deltaRotation's vertical limit stops yBaseline
            // from moving.
            final float oldYBaseline = renderer.yBaseline;
            deltaRotation(Math.signum(renderer.xBaseline) * -0.25f,
                    Math.signum(renderer.yBaseline) * -0.25f,
                    Math.signum(renderer.zBaseline) * -0.25f
            );
            // Ends on pause, or when yBaseline is still above 0.5 but did not change, which would
            // otherwise loop forever.
            if (isPaused || (Math.abs(oldYBaseline) > 0.5 && renderer.yBaseline == oldYBaseline)) {
                break;
            }
            try {
                Thread.sleep(4);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        deltaRotation(0f, 0f, 0f);
        requestRender(true);

        useSemaphore = oldUseS;
    }

    /**
     * Adds deltas to the renderer baselines and may request a render; when paused or without a
     * renderer it does nothing and returns false.
     */
    public boolean deltaRotation(final float deltaX, final float deltaY, final float deltaZ) {
        boolean result = false;
        if (!isPaused && renderer != null) {
            if (deltaX != 0)
                renderer.xBaseline += deltaX;

            if (deltaY != 0f) {
                // limit the vertical rotation range
                if (orientationFactor < 0) {
                    // The limit tests the current yFinal, not the value after the change, so one
                    // step can go past it; a negative orientationFactor allows changes only while
                    // yFinal is between -280 and -80, and otherwise between -100 and 100.
                    if (renderer.yFinal < -80 && renderer.yFinal > -280) {
                        renderer.yBaseline += deltaY;
                    }
                } else {
                    if (renderer.yFinal > -100 && renderer.yFinal < 100) {
                        renderer.yBaseline += deltaY;
                    }
                }
            }
            if (deltaZ != 0)
                renderer.zBaseline += deltaZ;
            // A render is requested only after REFRESH_INTERVAL has passed and, when useSemaphore
            // is on, only if a permit is free; the result is requestRender's answer, or false.
            if (System.currentTimeMillis() - lastRender > REFRESH_INTERVAL) {
                if (useSemaphore && !renderer.rendering.tryAcquire()) {
                    result = false;

                } else {
                    result = requestRender(true);
                }
            }
        }
        return result;
    }

    // define a subclass to be the specific scale listener needed
    private class ScaleListener extends WrapMultitouch.WrapOnScaleGestureListener {

        /**
         * Passes each scale step to zoomBy.
         */
        @Override
        public boolean onScale(final float scaleFactor, final float xcenter, final float ycenter) {
            zoomBy(scaleFactor);
            return true;
        }

    }

    /**
     * Continues a spin after release on its own thread: each frame applies the spin, then sets
     * spin = baseSpin + 0.95 × spin.
     */
    private class Spinner implements Runnable {
        float spin;

        Spinner(final Float onRelease) {
            spin = onRelease;
        }

        @Override
        public void run() {
            long baseTime = System.currentTimeMillis();
            long thisTime;
            // With baseSpin 0, a spin of 1 drops below 0.005 after 104 frames, about 3.6 s; with
            // auto rotation on (baseSpin 0.005), spin tends to 0.1 and never gets within 0.005 of
            // baseSpin, so the loop runs until a touch or a pause.
            while (Math.abs(spin - baseSpin) >= MIN_INERTIAL_SPIN
                    && !touching
                    && !isPaused
            ) {
                applySpin(spin);
                spin = baseSpin + 0.95f * spin;
                thisTime = System.currentTimeMillis();
                // Sleeps only the rest of the frame: if the work took 5 ms, it sleeps 30.
                if (thisTime - baseTime < FRAME_INTERVAL) {
                    try {
                        Thread.sleep(FRAME_INTERVAL - Math.max(0, thisTime - baseTime));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                baseTime = System.currentTimeMillis();
            }
        }
    }

    private VersionedSensorManager sensorManager = null;
    private Sensor accelSensor = null,
            magSensor = null,
            rotationSensor = null;

    /**
     * Turns sensor readings into the renderer's x, y and z angles, from the rotation vector sensor
     * or from the accelerometer and compass combined, after subtracting baselines captured while
     * initializing.
     */
    private class GlobeSensorListener implements SensorEventListener {

        /**
         * Non-null starting values let the combined path run from the first event; the first
         * rotation vector event sets both to null, turning that path off.
         */
        float[] mags = {1f, 1f, 1f}, accels = {1f, 0f, 0f};
        /**
         * 16 floats hold the 4x4 rotation matrices used by the SensorManager calls.
         */
        private float R[] = new float[16];
        private float outR[] = new float[16];
        private static final int MATRIX_SIZE = 16;
        /**
         * Azimuth, pitch and roll in radians from SensorManager.getOrientation; index 0 drives x,
         * 1 drives y and 2 drives z.
         */
        private float[] rawValues = new float[3];
        private float[] smoothedValues = {0f, 0f, 0f};
        private static final int X_INDEX = 0;
        private static final int Y_INDEX = 1;
        private static final int Z_INDEX = 2;
        /**
         * 0 until the first rotation vector event is seen.
         */
        private float timestamp;

        private float lonBaseline = 0f;

        private float latBaseline = 0f;
        private float compBaseline = 0f;
        private int i;
        private float normalize;
        /**
         * Number of events that must arrive after reset before initializing clears; 1 when
         * BaseApp.IS_KINDLE.
         */
        private int sampleSize = 10;
        private int count = 0;
        private float smoothingFactor = 1.0f;
        /**
         * Starting at index 1 without a compass skips the azimuth axis.
         */
        private boolean hasCompass = true;
        private int startIndex = 0;
        /**
         * Degrees of change ignored in the combined path; it stays 1.0 without a compass.
         */
        private double accelSlop = 1.0;
        private boolean needRender = false;

        public GlobeSensorListener(Context context) {
            hasCompass = WrapPackageManager.hasSystemFeature(context, "android.hardware.sensor.compass");
            if (hasCompass) {
                startIndex = 0;
            } else {
                startIndex = 1;
            }
            if (BaseApp.IS_KINDLE)
                sampleSize = 1;
        }

        /**
         * compBaseline takes the negated display rotation, so a display turned 90 degrees makes
         * zAngle equal roll + 90.
         */
        public void reset() {
            count = 0;
            initializing = true;
            smoothedValues[X_INDEX] = smoothedValues[Y_INDEX] = smoothedValues[Z_INDEX] = 0;
            @SuppressWarnings("deprecation")
            VersionedDisplay display=VersionedDisplay.getInstance(appContext);
            compBaseline = -display.getRotationDegrees();
        }

        @Override
        public void onSensorChanged(final SensorEvent event) {

            // Readings are ignored unless the renderer has accelerometer rotation on.
            if ((renderer != null) && renderer.getRotateAccel()) {
                // ignore the first samples while the sensors settle
                if (initializing) {
                    count++;
                    // With sampleSize 10, initializing clears on the 10th event.
                    initializing = count < sampleSize;
                }
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        accels = event.values.clone();
                        break;
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        mags = event.values.clone();
                        break;
                    case Sensor.TYPE_ROTATION_VECTOR:
                        // The axes are remapped so X stays X and Z takes Y's place before the
                        // angles are extracted.
                        sensorManager.getRotationMatrixFromVector(R, event.values);
                        SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
                        SensorManager.getOrientation(outR, rawValues);
                        // rotation vector sensor
                        for (i = startIndex; i < 3; i++) {
                            normalize = (float) Math.toDegrees(rawValues[i]);
                            // Changes smaller than gyroSlop are skipped; larger ones are blended
                            // in with smoothingFactor.
                            if (!(Math.abs(normalize - smoothedValues[i]) < gyroSlop)) {
                                smoothedValues[i] = (normalize * smoothingFactor) + (smoothedValues[i] * (1.0f - smoothingFactor));
                                needRender = true;
                            }
                        }
                        if (timestamp == 0f) {
                            // first event: ignore accelerometer and compass from now on
                            accels = null;
                            mags = null;
                            // timestamp value set below
                        } else if (initializing) {
                            // Each event during initialization moves the baselines, so the view
                            // starts at zero offset.
                            latBaseline = smoothedValues[Y_INDEX]; // if zero initially, setLocation() will follow any non-zero Lat
                            lonBaseline = smoothedValues[X_INDEX];
                        }
                        timestamp = event.timestamp;
                        break;
                    default:
                        break;
                }
                if (mags != null && accels != null) {
                    // The accelerometer and compass readings are combined, then remapped and
                    // converted the same way as in the rotation vector path.
                    SensorManager.getRotationMatrix(R, null, accels, mags);
                    SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
                    SensorManager.getOrientation(outR, rawValues);
                    // A pitch of exactly 0, as after reset or setLocation at latitude 0, seeds
                    // every axis with the raw reading so smoothing does not glide slowly from
                    // zero.
                    if (smoothedValues[Y_INDEX] == 0f) {
                        // initialize any axes...
                        smoothedValues[X_INDEX] = (float) Math.toDegrees(rawValues[X_INDEX]);
                        smoothedValues[Y_INDEX] = (float) Math.toDegrees(rawValues[Y_INDEX]);
                        smoothedValues[Z_INDEX] = (float) Math.toDegrees(rawValues[Z_INDEX]);
                    }
                    for (i = startIndex; i < 3; i++) {
                        normalize = (float) Math.toDegrees(rawValues[i]);
                        // Brings the reading within 180 degrees of the smoothed value: smoothed
                        // 170 and raw -175 gives -175 < -10, so it becomes 185 and smoothing does
                        // not swing the long way round.
                        if (normalize > (int) (smoothedValues[i]) + 180) {
                            normalize -= 360f;
                        } else if (normalize < (int) (smoothedValues[i]) - 180) {
                            normalize += 360f;
                        }
                        // Azimuth is smoothed with 0.06 and pitch and roll with 0.2; this also
                        // overwrites smoothingFactor for later events.
                        smoothingFactor = (i == X_INDEX) ? COMPASS_SMOOTHING_FACTOR : ACCEL_SMOOTHING_FACTOR;
                        if (hasCompass) {
                            // ignore more jitter as the pitch grows
                            accelSlop = 3 + 4 * Math.abs(rawValues[Y_INDEX]);
                        }

                        // accelSlop is 3 + 4 × |pitch in radians|, e.g. 5 degrees at a pitch of
                        // 0.5.
                        if (!(Math.abs(normalize - smoothedValues[i]) < accelSlop)) {
                            smoothedValues[i] = (normalize * smoothingFactor) + (smoothedValues[i] * (1.0f - smoothingFactor));
                            needRender = true;
                        }
                    }
                    // The longitude baseline is the negated heading, unlike the rotation vector
                    // path.
                    if (initializing) {
                        latBaseline = smoothedValues[Y_INDEX]; // if zero initially, setLocation() will follow any non-zero Lat
                        lonBaseline = -smoothedValues[X_INDEX]; // initial baseline longitude is showing rotation from 0
                    }
                }

                // Written on every event, even while initializing, but the render below waits for
                // initialization to end.
                renderer.xAngle = smoothedValues[X_INDEX] - lonBaseline;
                renderer.yAngle = smoothedValues[Y_INDEX] - latBaseline;
                renderer.zAngle = smoothedValues[Z_INDEX] - compBaseline;

                // Requests a render only after initialization, once REFRESH_INTERVAL has passed
                // and, when useSemaphore is on, only if a permit is free.
                if (needRender && !initializing
                        && System.currentTimeMillis() - lastRender > REFRESH_INTERVAL
                        && (!useSemaphore || renderer.rendering.tryAcquire())) {
                    requestRender(true);
                }
            }
        }

        /**
         * Accuracy changes are ignored for all sensor types.
         */
        @Override
        public void onAccuracyChanged(final Sensor sensor, final int a) {
            switch (sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // accuracy changes are not used
                    break;
            }
        }
    }

}
