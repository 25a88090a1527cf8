/*
 * A custom RelativeLayout that shows one clock dial as stacked image layers: face, hands, sun/moon
 * markers and compass chrome, all inflated from one layout. Settings, time broadcasts and size
 * changes each rebuild the ClockSpecs in the specs field, and then applyCompassMode, updateFace
 * and updateHands redraw the layers. The bitmaps are built off the UI thread by FaceTask and
 * HandsTask, which hand their results back through applyFace and applyHands. In compass mode the
 * shared heading field is fed by the orientation sensor (smoothed), by drag gestures or by the
 * static RotateHandler easing loop, and setHeading turns it into a rotation or a horizontal map
 * offset. The owning activity must call onResume and onPause in pairs so the listeners are
 * registered and removed.
 */
package com.garvatec.android.clock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.OrientationListener;
import com.garvatec.android.OrientationMode;
import com.garvatec.android.PrefSyncService;
import com.garvatec.android.license.R;
import com.garvatec.android.map.ScaledTiledDrawable;
import com.garvatec.android.poly.TimeChangeBus;

import java.lang.ref.WeakReference;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.FeatureUtils;
import name.raltelio.common.Utils;
import name.raltelio.common.spacetime.TimeChangeReceiver;
import name.raltelio.common.ui.RotatedImageView;
import name.raltelio.common.ui.SizeChangeListener;
import name.raltelio.common.VersionedDisplay;

/**
 * This class draws the dial for a single Daylight Clock.
 */
public class GarvaTec extends RelativeLayout implements View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener, TimeChangeReceiver.TimeChangeListener {

    private static final BaseApplication.LoggingConfig DEBUG = BaseApplication.loggingConfig;

    public ClockSpecs specs = null;
    public BaseClockGraphics faceDrawer = null;

    private RotatedImageView faceView;
    private ImageView handsView;
    private RotatedImageView markersView;
    private ImageView compassView;
    public TextView loadingText;

    private AppCompatActivity activity;
    private SharedPreferences prefs;
    private PrefSyncService.PrefFilter prefSyncKeys;
    private GestureDetector gestureDetector;
    private OrientationListener compassListener;
    /**
     * Registered in onResume and unregistered in onPause; time broadcasts arrive through
     * onTimeChanged2.
     */
    private TimeChangeBus timeChangeBus = new TimeChangeBus(this, 0xffff);
    public SizeChangeListener sizeListener = null;
    public GeomagneticField geomagneticField = null;
    /**
     * Debounce delay in milliseconds for preference changes; handlePrefMessage sets it back to
     * 1000 after each reload.
     */
    public long refreshDelay = 1000;
    private Bitmap faceBitmap = null;
    private Bitmap handsBitmap = null;
    /**
     * Current dial angle in degrees. It is not kept in 0..360, because smoothHeading unwraps
     * values past that range.
     */
    private float heading = 0;
    /**
     * While true, smoothHeading drops incoming sensor readings so they cannot overwrite a heading
     * that is being applied.
     */
    private boolean headingBusy = false;
    private int orientationOffset; // deviceRotation
    boolean hasCompassSensor;

    /**
     * Edge length of the square dial, taken as the smaller of the view's width and height in
     * onSizeChanged; 0 until the first layout.
     */
    int size = 0;

    public GarvaTec(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Runs on the UI thread. Messages posted with what = 0 by onSharedPreferenceChanged end up
     * here after the debounce delay.
     */
    private Handler prefHandler = new Handler(this::handlePrefMessage);

    /**
     * Reloads the existing specs in place. Invalid specs fall back to a 12-hour format and only
     * the hands are redrawn. Returning false lets the Handler also run its own handleMessage.
     */
    private boolean handlePrefMessage(Message msg) {
        if (DEBUG.enabled) Log.d("GarvaTec", "prefChangeHandler.handleMessage");
        specs.load(getContext());
        if (specs.isValid()) {
            applyCompassMode(false);
        } else {
            specs.setHourFormat("12");
            updateHands();
        }
        refreshDelay = 1000;
        return false;

    }

    /**
     * A time or time-zone change may alter the specs key, so the specs are rebuilt first, and then
     * both layers are redrawn.
     */
    @Override public void onTimeChanged2(String action, Bundle extras) {
        if (DEBUG.enabled) Log.d("GarvaTec", "onTimeChanged, action = " + action);
        reloadSpecs();
        updateFace();
        updateHands();
    }

    private void init(@NonNull Context context) {
        if (DEBUG.enabled) Log.d("GarvaTec", "init");
        // The context must be an AppCompatActivity, because the inflater, gesture detector and
        // isFinishing checks all rely on it; any other context throws ClassCastException here.
        activity = (AppCompatActivity) context;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        layoutInflater.inflate(R.layout.daylight_clock, this, true);

        faceView = (RotatedImageView) findViewById(R.id.clock_face);
        faceView.setScaleType(ImageView.ScaleType.CENTER);
        handsView = (ImageView) findViewById(R.id.clock_hands);
        markersView = (RotatedImageView) findViewById(R.id.sun_moon_markers);
        compassView = (ImageView) findViewById(R.id.compass_chrome);
        loadingText = (TextView) findViewById(R.id.clock_loading);

        prefSyncKeys = new ClockUtils.CombinedPrefFilter();

        prefs = BaseApplication.getPreferences(activity);

        // The compass listener exists only on devices with a compass sensor, so every later use of
        // compassListener is guarded by hasCompassSensor.
        if (hasCompassSensor = FeatureUtils.hasFeature(activity, PackageManager.FEATURE_SENSOR_COMPASS)) {
            compassListener = new OrientationListener(activity, OrientationMode.COMPASS) {
                @Override
                public void onOrientationChanged(float azimuth, float pitch, float roll) {
                    smoothHeading(azimuth);
                }
            };
        }
        setFocusableInTouchMode(true);
        // Placeholder specs with size 0. Real specs come from reloadSpecs once onSizeChanged knows
        // the size.
        specs = new ClockSpecs(activity, 0);
    }

    /**
     * Switches the layers between the normal dial and compass mode. forceUpdate is true when the
     * specs key changed or the mode was toggled; it rebuilds faceDrawer and the bitmaps from
     * scratch. Does nothing until the specs have a positive width and height.
     */
    public void applyCompassMode(boolean forceUpdate) {
        if (DEBUG.enabled) {
            Log.d("GarvaTec", "applyCompassMode, value = " + getCompassMode());
        }
        if (specs.width <= 0 || specs.height <= 0) return;
        if (forceUpdate) {
            clearHands();
            this.faceDrawer = specs.createGraphics();
        }
        if (!getCompassMode()) {
            if (forceUpdate) {
                resetFace();
            }
            markersView.setVisibility(View.INVISIBLE);
            updateHands();
            if (hasCompassSensor) {
                compassListener.stop();
            }
        } else {
            if (forceUpdate) {
                loadingText.setText(null);
                faceView.setImageBitmap(null);
            }
            // Blank hands bitmap; setHeading() draws the overlay into it
            handsBitmap = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
            handsView.setImageBitmap(handsBitmap);
            // Static compass chrome
            Bitmap compassBitmap = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
            // Relies on faceDrawer already having been created by an earlier forced call.
            faceDrawer.drawBackground(new Canvas(compassBitmap));
            compassView.setImageBitmap(compassBitmap);
            if (hasCompassSensor) {
                compassListener.start();
            }
            // The display rotation is added to sensor headings in smoothHeading, so the dial stays
            // aligned when the screen is rotated.
            orientationOffset = (int) Utils.normalizeDegrees(VersionedDisplay.getInstance(getContext()).getRotationDegrees());
            Location location = specs.getLocation();
            if (location != null) {
                if (forceUpdate) {
                    // The starting heading is 180 when exactly one of these holds: the location is
                    // south of the equator, or flipForSouth is set. If both or neither hold it is
                    // 0. For example, latitude -33 with flipForSouth false gives 180.
                    if (hasCompassSensor && Utils.xorBoolean(
                            location.getLatitude() < 0, specs.flipForSouth)) {
                        heading = 180;
                    } else {
                        heading = 0;
                    }
                }
                if (hasCompassSensor) {
                    // The field is built for the current location and time so setHeading and
                    // RotateHandler can correct magnetic headings by its declination.
                    geomagneticField = new GeomagneticField((float) location.getLatitude(),
                            (float) location.getLongitude(), (float) location.getAltitude(),
                            System.currentTimeMillis());
                }
            }
        }
        updateFace();
        // Dragging replaces the sensor only for map-style dials on devices without a compass. The
        // detector is created lazily, before the listener is attached, so onTouch never sees it
        // null.
        if (getCompassMode() && !hasCompassSensor && specs.isMapStyle()) {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(activity, new GestureListener());
            }
            setOnTouchListener(this);
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Static and shared by all instances; each message carries its clock in msg.obj.
     */
    public static Handler rotateHandler = new RotateHandler();

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            Log.d("GarvaTec", "onScroll: " + distanceX);
            // Converts horizontal drag into degrees as a fraction of the dial width. With
            // faceDrawer.size 800, a 50-pixel scroll adds 50/800*360 = 22.5 degrees.
            heading += (distanceX / faceDrawer.size * 360);
            setHeading(heading);
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.d("GarvaTec", "onFling() called with: e1 = [" + e1 + "], e2 = [" + e2 + "], velocityX = [" + velocityX + "], velocityY = [" + velocityY + "]");
            return true;
        }
    }


    /**
     * Shows a gray placeholder: a box for style 'w', otherwise a disc. It clears the loading text
     * and markers and recycles the cached faceBitmap.
     */
    public void resetFace() {
        loadingText.setText(null);
        markersView.setImageBitmap(null);
        faceBitmap = BitmapUtility.recycle(faceBitmap);

        Drawable image = specs.style == 'w' ? getResources().getDrawable(R.drawable.gray_box) : getResources().getDrawable(R.drawable.gray_disc);
        if (specs.width > 0 && specs.height > 0) {
            Bitmap faceBitmap = Bitmap.createBitmap(specs.height, specs.height, Bitmap.Config.ARGB_8888);
            image.setBounds(0, 0, specs.width, specs.height);
            Canvas canvas = new Canvas(faceBitmap);
            specs.createGraphics().drawBackground(canvas);
            image.draw(canvas);
        }
        faceView.setImageDrawable(image);
        invalidate();
    }

    /**
     * Detaches the hands image before recycling the bitmap, so the view never draws a recycled
     * bitmap.
     */
    public void clearHands() {
        handsView.setImageBitmap(null);
        handsBitmap = BitmapUtility.recycle(handsBitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (DEBUG.enabled) Log.v("GarvaTec", "onSizeChanged " + w + "x" + h);
        boolean done = false;
        // Forces the view square by setting the larger layout dimension to the smaller one. For
        // 1080x1500, size becomes 1080 and the layout height is set to 1080.
        if (w < h) {
            size = w;
            getLayoutParams().height = w;
            // When the size matches the current specs, the existing specs are only reloaded, and
            // no redraw or pivot update happens.
            if (size == specs.width) {
                specs.load(activity);
                done = true;
            }
        } else {
            size = h;
            getLayoutParams().width = h;
            if (size == specs.width) {
                specs.load(activity);
                done = true;
            }
        }
        if (!done) {
            reloadSpecs();
            setRotateCenter(faceView);
            setRotateCenter(markersView);
            if (sizeListener != null) sizeListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    // Compass mode is re-applied from scratch only when the specs key changed
    public void reloadSpecs() {
        String oldKey = specs == null ? "" : specs.getKey();
        specs = new ClockSpecs(activity, size);
        if (specs.isUsable()) {
            // Unusable specs skip compass handling and show only the placeholder face with no
            // hands.
            applyCompassMode(!oldKey.equals(specs.getKey()));
        } else {
            resetFace();
            clearHands();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Stops a scrolling parent from taking over the drag once a gesture starts, so
            // horizontal scrolls reach the GestureListener.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public void onPause() {
        if (DEBUG.enabled) Log.d("GarvaTec", "onPause");
        timeChangeBus.unregister(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // The sensor listener only runs in compass mode, so it is stopped only in that mode.
        if (hasCompassSensor && getCompassMode()) compassListener.stop();
    }

    public void onResume() {
        if (DEBUG.enabled) {
            Log.d("GarvaTec", "onResume");
        }
        // Before the first layout, width is 0 and nothing is redrawn; onSizeChanged handles that
        // case later.
        if (specs.width > 0) {
            if (specs.isValid()) {
                specs.load(activity);
                applyCompassMode(true);
            } else {
                reloadSpecs();
            }
        }
        // Listeners are registered after the redraw, so changes made during the redraw are not
        // handled again.
        prefs.registerOnSharedPreferenceChangeListener(this);
        timeChangeBus.register(getContext());
    }

    public boolean getCompassMode() {
        // Specs are the source of truth once they exist; the stored preference is read only when
        // specs is null.
        return specs != null ? specs.isCompassEnabled() : prefs.getBoolean("compass_mode", false);
    }

    public void setCompassMode(boolean compassMode) {
        // When leaving compass mode in the southern hemisphere (the test is flipped by
        // flipForSouth), the 180 degrees added on entry is taken off again, so a heading of 180
        // becomes 0.
        if (getCompassMode() && !compassMode && specs.getLocation() != null) {
            if (Utils.xorBoolean(specs.flipForSouth,
                    specs.getLocation().getLatitude() < 0)) { // In southern hemisphere
                heading -= 180;
            }
        }
        prefs.edit().putBoolean("compass_mode", compassMode).apply();
        specs.setCompassEnabled(compassMode);
        applyCompassMode(true);
    }

    boolean isRelevantKey(String key) {
        // Accepts the synced preference keys plus "rim" and "clock_date"; all other keys are
        // ignored.
        return prefSyncKeys.accept(key) || "rim".equals(key) || "clock_date".equals(key);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (isRelevantKey(key)) {
            if (DEBUG.enabled) Log.d("GarvaTec", "onSharedPreferenceChanged, key = [" + key + "]");
            // Debounces bursts of edits: each relevant change cancels the pending reload and
            // schedules a new one, so several changes within refreshDelay lead to a single
            // handlePrefMessage.
            prefHandler.removeMessages(0);
            prefHandler.sendEmptyMessageDelayed(0, refreshDelay);
        }
    }

    // Rotate the view around the clock's center
    public void setRotateCenter(RotatedImageView iView) {
        iView.pivotX = specs.centerX;
        iView.pivotY = specs.centerY;
    }

    public void reload(boolean showProgress) {
        // The placeholder and loading text stay visible until FaceTask delivers a face through
        // applyFace, which clears them.
        if (showProgress) {
            resetFace();
            loadingText.setText(R.string.loading_ellipses);
        }
        reloadSpecs();
    }

    /**
     * Starts an async face build when the size is known, and then applies the current heading
     * right away instead of waiting for the build.
     */
    public void updateFace() {
        if (DEBUG.enabled) Log.d("GarvaTec", "updateFace started for size " + size);
        if (size > 0 && specs != null) {
            new FaceTask(this).execute();
        } else {
            resetFace();
        }
        // Keep sensor updates from changing the heading meanwhile
        if (getCompassMode()) headingBusy = true;
        if (getCompassMode()) {
            // Cancels any easing messages still queued, because compass mode takes over the
            // heading.
            rotateHandler.removeMessages(0);
            setHeading(heading);
            compassView.setVisibility(View.VISIBLE);
            headingBusy = false;
            updateHands();
        } else {
            compassView.setVisibility(GONE);
            // Outside compass mode, a dial that is not map style starts the RotateHandler easing
            // loop toward its resting angle, passing this clock as msg.obj.
            if (hasCompassSensor && !specs.isMapStyle()) {
                Message msg = Message.obtain(rotateHandler);
                msg.obj = this;
                msg.sendToTarget();
            }
        }
        faceView.invalidate();
    }

    /**
     * Hands are always rebuilt in the background, even when specs are invalid; HandsTask then
     * falls back to the 12-hour format.
     */
    public void updateHands() {
        if (DEBUG.enabled) Log.d("GarvaTec", "updateHands...");
        if (specs == null) return;
        new HandsTask(this).execute();
    }

    /**
     * Low-pass filter for sensor headings: 10 percent new reading, 90 percent old. With heading
     * 350 and a reading of 10, the reading unwraps to 370 and heading becomes 370*0.1 + 350*0.9 =
     * 352. With heading 10 and a reading of 350, the reading becomes -10 and heading becomes 8.
     */
    void smoothHeading(float newHeading) {
        if (headingBusy) return;
        headingBusy = true;
        // Unwrap so the new heading is within 180 degrees of the current one
        if (newHeading > (int)heading+180) newHeading -= 360;
        else if (newHeading < (int)heading-180) newHeading += 360;
        // The display-rotation offset is added only in compass mode, so the easing loop outside
        // compass mode works with the raw angle.
        newHeading = (newHeading +
                (getCompassMode() ? orientationOffset : 0));
        heading = newHeading * 0.1f + heading * 0.9f;
        setHeading(heading);
        headingBusy = false;
    }

    /**
     * Applies an angle, corrected by the declination when enabled, to the views. Map-style dials
     * stay upright and slide horizontally; all other dials rotate the face and markers by -angle.
     */
    public void setHeading(float angle) {
        if (hasCompassSensor & specs.useDeclination && this.geomagneticField != null) {
            angle += this.geomagneticField.getDeclination();
        }
        if (specs.isMapStyle()) {
            RotatedImageView theFace = this.faceView;
            markersView.rotation = theFace.rotation = 0;
            try {
                // The angle becomes a horizontal pixel offset of the repeating map. With
                // faceDrawer.size 800 and Utils.positiveDegrees(angle) returning 90, x =
                // 800*90/-360 = -200. The face offset then becomes centerX - 200, while the
                // markers shift by -200 alone.
                int x = (int)((double) faceDrawer.size * Utils.positiveDegrees(angle) / -360d);
                ((ScaledTiledDrawable) this.faceView.getBackground()).offsetX = (int) (specs.centerX + (float) x);
                this.faceView.invalidate();
                ((ScaledTiledDrawable)markersView.getBackground()).offsetX = x;
                markersView.invalidate();
            } catch (Exception e) {
                if (DEBUG.enabled)
                    Log.w("GarvaTec", "setHeading: " + e.getMessage());
                return;
            }
            // In map style the compass overlay is redrawn from scratch into the hands bitmap for
            // each new angle.
            handsBitmap.eraseColor(Color.TRANSPARENT);
            faceDrawer.drawOverlay(new Canvas(handsBitmap), angle);
            handsView.setImageBitmap(handsBitmap);
            this.faceView.invalidate();
        } else {
            RotatedImageView theFace = this.faceView;
            markersView.rotation = theFace.rotation = -angle;
            markersView.invalidate();
            if (getCompassMode()) {
                markersView.rotation = theFace.rotation;
                markersView.invalidate();
            }
            faceView.invalidate();
        }
    }

    private static class RotateHandler extends Handler {
        // Eases the clock back toward its unrotated (or declination-corrected) position
        @Override
        public void handleMessage(Message msg) {
            // Reads the clock to ease from msg.obj; every message this handler receives must carry
            // one.
            GarvaTec dClock = (GarvaTec) msg.obj;
            if (DEBUG.enabled) {
                Log.d("GarvaTec", "rotateClockHandler, old value = " + dClock.heading);
            }
            // The resting angle is 0, or minus the declination when declination correction is
            // enabled and a field exists.
            float newAngle = 0;
            GeomagneticField gmf;
            if (dClock.specs.useDeclination && (gmf = dClock.geomagneticField) != null) {
                newAngle += -gmf.getDeclination();
            }
            // Snaps to the target once it is within 0.1 degree, modulo 360, and otherwise takes
            // one smoothing step and reposts itself after 20 ms. With a target of 0, heading
            // 359.95 gives (720.05 % 360) = 0.05 and snaps, while heading 0.15 gives 0.25 and
            // keeps easing. Invalid specs snap at once.
            if (!dClock.specs.isValid() || (Math.abs(dClock.heading + 360.1 - newAngle) % 360) <= .2) {
                dClock.setHeading(newAngle);
            } else {
                dClock.smoothHeading(newAngle);
                Message msg2 = Message.obtain();
                msg2.obj = dClock;
                sendMessageDelayed(msg2, 20);
            }
        }
    }

    /**
     * Static subclass of AsyncTask to avoid memory leaks
     */
    @SuppressLint("StaticFieldLeak")
    private static class FaceTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Specs are taken on the UI thread when the task is created, so a later resize can be
         * detected in onPostExecute by comparing heights.
         */
        final ClockSpecs specs;
        BaseClockGraphics graphics;
        final WeakReference<GarvaTec> clockRef;

        FaceTask(GarvaTec clock) {
            clockRef = new WeakReference<>(clock);
            if (clock == null || clock.size <= 0) {
                this.specs = null;
            } else {
                specs = new ClockSpecs(clock.getContext(), clock.size);
                if (!specs.isValid()) specs.setHourFormat("12");
            }
        }

        @Override
        protected Bitmap doInBackground(Void... nothings) {
            if (DEBUG.enabled) Log.d("GarvaTec", "UpdateFaceTask executing");
            if (clockRef.get() != null && specs != null) {
                graphics = specs.createGraphics();
                try {
                    // On IllegalStateException the error is logged and null is returned, so
                    // applyFace shows the placeholder face.
                    return graphics.createFace();
                } catch (IllegalStateException e) {
                    Log.e("GarvaTec", "UpdateFaceTask: drawFace() failed", e);
                }
            }
            return null;
        }


        @Override
        protected void onPostExecute(final Bitmap result) {
            GarvaTec view = clockRef.get();
            if (view == null) return;
            // The result is dropped when the view's height no longer matches the snapshot, because
            // a newer task for the new size will follow.
            if (specs == null || view.specs.height != specs.height) {
                if (DEBUG.enabled) Log.i("GarvaTec", "UpdateFaceTask: size changed");
            } else {
                view.applyFace(graphics, result);
            }
        }
    }

    /**
     * Installs a finished face bitmap on the UI thread. It does nothing once the activity is
     * finishing, and a null bitmap falls back to the placeholder.
     */
    private void applyFace(BaseClockGraphics usedGraphics, Bitmap bitmap) {
        if (activity != null && activity.isFinishing()) return; // too late

        if (bitmap == null) {
            resetFace();
        } else {
            if (specs.isMapStyle()) {
                // Map faces are tiled horizontally so setHeading can scroll them endlessly by
                // changing offsetX. The starting offset comes from the graphics that drew the
                // face.
                BitmapDrawable bd = new ScaledTiledDrawable(this.getResources(), bitmap);
                ((ScaledTiledDrawable) bd).setTileModeX(Shader.TileMode.REPEAT);
                ((ScaledTiledDrawable) bd).offsetX = -usedGraphics.getOffset().x;
                faceView.setBackground(bd);
                // With SRC mode each draw replaces pixels instead of blending. When roundedCorners
                // is set, a rounded rect is filled in the background color. Then a fully
                // transparent band is painted from y = rotation to height - rotation. For height
                // 600 and rotation 50, rows 50 to 550 are cleared, which leaves only the top and
                // bottom strips.
                if (specs.useShading && usedGraphics.rotation > 0) {
                    Bitmap destBitmap = Bitmap.createBitmap(specs.width, specs.height, Bitmap.Config.ARGB_8888);
                    Canvas destCanvas = new Canvas(destBitmap);

                    Paint destPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    PorterDuff.Mode mode = PorterDuff.Mode.SRC;
                    destPaint.setXfermode(new PorterDuffXfermode(mode));
                    if (specs.roundedCorners) {
                        destPaint.setColor(usedGraphics.getBackgroundColor());
                        RectF rRect = new RectF(0, 0, specs.width, specs.height);
                        destCanvas.drawRoundRect(rRect, usedGraphics.rotation + usedGraphics.progress, usedGraphics.rotation + usedGraphics.progress, destPaint);
                    }
                    destPaint.setColor(0);
                    destCanvas.drawRect(0, usedGraphics.rotation, specs.width, specs.height - usedGraphics.rotation, destPaint);
                    faceView.setImageBitmap(destBitmap);
                } else {
                    faceView.setImageBitmap(null);
                }
            } else {
                faceView.setBackgroundResource(0);
                faceView.setImageBitmap(bitmap);
            }
            // A new face is at its default position, so the current heading is applied to it
            // again.
            if (getCompassMode()) {
                setHeading(heading);
            }
        }
        faceView.invalidate();
    }

    /**
     * Static subclass of AsyncTask to avoid memory leaks
     */
    @SuppressLint("StaticFieldLeak")
    private static class HandsTask extends AsyncTask<Void, Bitmap, Void> {
        /**
         * As in FaceTask, this snapshot lets onProgressUpdate drop results built for a size that
         * is no longer current.
         */
        final ClockSpecs specs;
        final WeakReference<GarvaTec> clockRef;

        HandsTask(GarvaTec clock) {
            clockRef = new WeakReference<>(clock);
            if (clock == null || clock.size <= 0) {
                this.specs = null;
            } else {
                specs = new ClockSpecs(clock.getContext(), clock.size);
                if (!specs.isValid()) specs.setHourFormat("12");
            }
        }

        @Override
        protected Void doInBackground(Void... nothings) {
            if (DEBUG.enabled) Log.d("GarvaTec", "UpdateHandsTask executing");
            GarvaTec view = clockRef.get();
            if (view != null && specs != null) {
                BaseClockGraphics canvas = specs.createGraphics();
                // Outside compass mode it draws the dial text and hands into one bitmap. In
                // compass mode it draws only the two label sets, at canvas.size by the specs
                // height.
                if (!view.getCompassMode()) {
                    Bitmap handTemp = null;
                    int i = 1;
                    // On OutOfMemoryError it retries at half, then quarter resolution. With width
                    // 1000 it tries 1000, 500 and then 250 pixels. If all three fail, i is 8,
                    // handTemp stays null, and onProgressUpdate ignores the result.
                    while (i <= 4) {
                        try {
                            handTemp = Bitmap.createBitmap(specs.width / i, specs.width / i, Bitmap.Config.ARGB_8888);
                            break;
                        } catch (OutOfMemoryError e) {
                            i *= 2;
                            Log.w("GarvaTec", "OOM in UpdateHandsTask; dropping back to scale of " + i);
                        }
                    }
                    if (handTemp != null) {
                        Canvas drawCanvas = new Canvas(handTemp);
                        // Scales the drawing down to the smaller bitmap, and the density is raised
                        // to match (i = 2 gives 320), so the bitmap still displays at full size.
                        float scale = 1 / (float)i;
                        drawCanvas.scale(scale, scale);
                        if (canvas.hasVisibleText()) {
                            canvas.drawDial(drawCanvas);
                        }
                        canvas.drawHands(drawCanvas, null);
                        BitmapUtility.setDensity(handTemp, i * 160);
                        Canvas handCanvas = new Canvas(handTemp);
                        canvas.drawBackground(handCanvas);
                    }

                    publishProgress(handTemp);
                } else {
                    Bitmap labels = Bitmap.createBitmap(canvas.size, specs.height, Bitmap.Config.ARGB_8888);
                    Canvas labelsCanvas = new Canvas(labels);
                    canvas.drawLabels(labelsCanvas, 0);
                    canvas.drawLabels(labelsCanvas, 1);
                    publishProgress(labels);
                }
                // Releases the file resources held by the graphics object, whichever branch ran.
                ClockSpecs.release(canvas.fileOps);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap ... bitmaps) {
            // Ignores null bitmaps, such as those left after repeated OutOfMemoryError.
            if (bitmaps.length == 0 || bitmaps[0] == null) return;
            GarvaTec view = clockRef.get();
            if (view == null) return;
            if (specs == null || view.specs.height != specs.height) {
                if (DEBUG.enabled) Log.i("GarvaTec", "UpdateHandsTask: size changed");
            } else {
                view.applyHands(bitmaps[0]);
            }
        }
    }

    /**
     * Routes a finished bitmap by mode: the hands view outside compass mode, the markers view
     * inside it. Map style uses a horizontally repeating background that setHeading scrolls.
     */
    private void applyHands(Bitmap bitmap) {
        if (DEBUG.enabled) Log.d("GarvaTec", "applyHands: " + bitmap);
        if (activity != null && activity.isFinishing()) return; // too late

        if (!specs.isCompassEnabled()) {
            handsBitmap = bitmap;
            handsView.setImageBitmap(handsBitmap);
            handsView.setVisibility(View.VISIBLE);
        } else {
            if (specs.isMapStyle()) {
                ScaledTiledDrawable bd = new ScaledTiledDrawable(this.getResources(), bitmap);
                bd.setTileModeX(Shader.TileMode.REPEAT);
                markersView.setBackground(bd);
                markersView.setImageBitmap(null);
            } else {
                markersView.setBackground(null);
                markersView.setImageBitmap(faceBitmap = bitmap);
            }
            markersView.setVisibility(View.VISIBLE);
        }
        invalidate();
    }
}
