/*
 * Runs a Wear OS analog watch face whose pre-rendered face image depends on the device's location,
 * and draws the hands, dial layer and location status over that image. The service builds a
 * GoogleApiClient for fused location and one WatchFaceEngine; when the engine connects the client,
 * onConnected either asks for fine-location permission through a permission activity, whose answer
 * returns as an EventBus PermissionEvent, or starts low-power location updates. Each new fix is
 * stored in DeviceLocation and passed to updateImage, which re-renders the interactive and ambient
 * base bitmaps on a worker thread whenever the spec cache key changes. The service and engine
 * share lastLocation, statusText and permissionDenied: service callbacks write them and onDraw and
 * onTapCommand read them. The engine redraws through an EngineHandler tick loop while visible and
 * interactive, and through onTimeTick in ambient mode; preference changes are debounced and then
 * rebuild both clocks.
 */
package com.garvatec.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableKt;

import com.garvatec.android.clock.BaseClockGraphics;
import com.garvatec.android.clock.ClockSpecs;
import com.garvatec.android.complication.DayDateProvider;
import com.garvatec.android.license.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.lang.ref.WeakReference;
import java.util.TimeZone;

import de.greenrobot.event.EventBus;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;

public class ClockFace extends CanvasWatchFaceService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Every log call below that is gated on this config's enabled flag is skipped when logging is
     * off.
     */
    private static final BaseApplication.LoggingConfig debugConfig = BaseApplication.loggingConfig;

    /**
     * Most recently created engine. requestLocationUpdates and onLocationChanged call it directly,
     * so createEngine must have run first; onDestroy compares against it so that only the current
     * engine tears down the shared client.
     */
    private WatchFaceEngine engine;

    @Override
    public CanvasWatchFaceService.Engine onCreateEngine() {
        return createEngine();
    }

    /**
     * Drops any earlier client, removing its location listener if connected, before building a new
     * one, so only one client feeds this service. The new client is only built here; the engine's
     * onCreate connects it.
     */
    public WatchFaceEngine createEngine() {
        if (debugConfig.enabled)
            Log.i("ClockFace", "onCreateEngine: ");
        if (apiClient != null) {
            if (apiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            apiClient.disconnect();
        }
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        engine = new WatchFaceEngine();
        return engine;
    }

    /**
     * Shared by every engine; createEngine replaces it when a new engine is made.
     */
    private GoogleApiClient apiClient;
    /**
     * Null until a fix arrives or updateImage copies the location stored in DeviceLocation.
     */
    private Location lastLocation;
    /**
     * Chooses between the denied message and the acquiring message when onDraw rebuilds the status
     * text.
     */
    private boolean permissionDenied = false;
    /**
     * Null means onDraw must choose the message again and reflow its layout; it is cleared
     * whenever the permission state changes.
     */
    private String statusText = null;

    /**
     * Only an explicit PERMISSION_DENIED result leads to the permission request; any other result
     * starts updates. Clearing statusText makes the next interactive frame re-pick its message.
     */
    @Override
    public void onConnected(Bundle bundle) {
        if (debugConfig.enabled)
            Log.i("ClockFace", "onConnected");
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestLocationPermission();
            statusText = null;
        } else {
            requestLocationUpdates();
        }
    }

    /**
     * Suspension changes no state here.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * Registers on the EventBus before launching the activity, so the PermissionEvent it posts
     * reaches onEvent.
     */
    private void requestLocationPermission() {
        if (debugConfig.enabled)
            Log.i("ClockFace", "requestPermission");
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this))
            bus.register(this);
        // The activity starts through a PendingIntent fired by an exact ELAPSED_REALTIME alarm set
        // to 10 ms after boot, a time already past, so the alarm is due at once. Request code 0
        // with FLAG_UPDATE_CURRENT makes repeated requests reuse one PendingIntent with fresh
        // extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, PermissionRequestor.RequestActivity.class)
                .putExtra("permission_name", Manifest.permission.ACCESS_FINE_LOCATION)
                .putExtra("rationale", getString(R.string.location_rationale_wear))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME, 10, pi);
    }

    public void onEvent(final PermissionRequestor.PermissionEvent event) {
        if (debugConfig.enabled)
            Log.i("ClockFace", "onEvent (PermissionEvent)");
        // Events for any other permission are ignored.
        if (event.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (event.grantResult == PackageManager.PERMISSION_GRANTED) {
                permissionDenied = false;
                statusText = null;
                requestLocationUpdates();
                EventBus.getDefault().unregister(this);
            } else {
                // After a denial the service stays registered, so a later grant made through the
                // tap path still arrives here.
                permissionDenied = true;
                statusText = null;
            }
        }
    }

    /**
     * Needs the engine to exist. Seeds lastLocation from the last known fix, which may be null,
     * and redraws; updateImage then falls back to the stored DeviceLocation when it is still null.
     */
    private void requestLocationUpdates() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (debugConfig.enabled)
                Log.i("ClockFace", "requestLocation: last = " + lastLocation);
            engine.updateImage(false);
            // Removing the listener before adding it keeps repeated calls from tap, visibility or
            // grant from stacking requests. The request asks for low-power fixes about hourly,
            // accepting them as often as every 15 minutes.
            if (apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
                LocationRequest locationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                        .setInterval(3600000L)      // one hour
                        .setFastestInterval(900000L);  // fifteen minutes
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
        } else if (debugConfig.enabled)
            Log.w("ClockFace", "requestLocation denied");
    }

    /**
     * A fix the same as the last one, as judged by LocationUtils.isSameLocation, is dropped, so
     * repeated identical fixes never re-render. Each new fix is stored in DeviceLocation as an
     * unnamed place.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (debugConfig.enabled)
            Log.i("ClockFace", "onLocationChanged() called with: location = [" + location + "]");
        if (lastLocation == null || !LocationUtils.isSameLocation(location, lastLocation)) {
            DeviceLocation.getInstance(getBaseContext())
                    .addPlace(new NamedPlace(null, location));
            // The first fix passes force = true, so the face is re-rendered even when the spec
            // cache key has not changed.
            boolean firstFix = lastLocation == null;
            lastLocation = location;
            engine.updateImage(firstFix);
        }
    }

    /**
     * Failure is only logged; nothing here retries the connection.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("ClockFace", "onConnectionFailed() called with: connectionResult = [" + connectionResult.getErrorMessage() + "]");
    }

    /**
     * Holds the engine weakly so pending delayed messages cannot keep a destroyed engine alive.
     * Message 0 calls scheduleTick, which reposts message 0, forming the interactive frame loop
     * that updateTimer starts and stops.
     */
    private static class EngineHandler extends Handler {

        private final WeakReference<ClockFace.WatchFaceEngine> engineRef;

        private EngineHandler(ClockFace.WatchFaceEngine reference) {
            engineRef = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            ClockFace.WatchFaceEngine engine = engineRef.get();
            if (engine != null) {
                switch (msg.what) {
                    case 0:
                        engine.scheduleTick();
                        break;
                }
            }
        }
    }

    /**
     * Keeps separate specs and graphics for interactive and ambient drawing. Ambient hands are
     * cached as bitmaps, while interactive hands are drawn fresh each frame.
     */
    private class WatchFaceEngine extends CanvasWatchFaceService.Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The interactive and ambient pairs are rebuilt together by rebuildClocks; only
         * ambientSpecs carries the ambient, low-bit and burn-in flags.
         */
        private BaseClockGraphics interactiveClock;
        private ClockSpecs interactiveSpecs;
        private BaseClockGraphics ambientClock;
        private ClockSpecs ambientSpecs;

        /**
         * On a time or zone change, recomputes the offset used by the minute and hour math,
         * reloads the ambient place and redraws.
         */
        private final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (debugConfig.enabled)
                    Log.d("ClockFace", "timeChangeReceiver.onReceive");
                timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                ambientSpecs.loadPlace(ClockFace.this);
                updateImage(false);
            }
        };

        /**
         * Drives the tick loop; shares message code 0 with EngineHandler.handleMessage.
         */
        private final Handler tickHandler = new EngineHandler(this);

        private boolean ambientMode;

        /**
         * Guards against registering or unregistering the time receiver twice.
         */
        private boolean receiverRegistered = false;
        private SharedPreferences prefs;
        private ClockUtils.ClockPrefFilter settingsListener;
        /**
         * Ambient hand images pre-rendered at angle 0 by prepareHands and rotated about the pivot
         * at draw time.
         */
        private Bitmap minuteHandBitmap;
        private Bitmap hourHandBitmap;
        /**
         * The pivot sits at half the larger screen dimension on both axes.
         */
        private float pivotX;
        private float pivotY;
        /**
         * Shared length limit for both clocks' hands, reduced in onApplyWindowInsets to stay clear
         * of the bottom inset.
         */
        private float handRadius;
        /**
         * Drawn when ambientMode is true; it is either its own ambient rendering or the same
         * object as baseBitmap.
         */
        private Bitmap interactiveBitmap = null;
        /**
         * Face image drawn while interactive, produced by the worker thread in updateImage.
         */
        private Bitmap baseBitmap = null;
        /**
         * Its x value is subtracted when the base image is drawn; it is refreshed on each render
         * and each time tick.
         */
        private Point bitmapOffset;
        private Point screenSize = new Point();
        /**
         * Cache key of the last rendered face; a differing key makes updateImage render again.
         */
        private String lastImageName = null;
        private boolean squareScreen = true;
        // device's time zone, stated in ms.
        private long timeZoneOffset = 0;
        private ComplicationData complicationData = null;
        /**
         * Its doubled value is taken off the width given to the specs, and it is also the x/y
         * position of the base bitmap.
         */
        private int padding = 0;
        /**
         * Minus the hand bounds' left and bottom, so the hand's pivot point lands at these
         * coordinates inside its bitmap.
         */
        private int minuteOffsetX;
        private int minuteOffsetY;
        private int hourOffsetX;
        private int hourOffsetY;

        /**
         * Full-screen transparent layers holding the dial drawn by drawDial. The one for the mode
         * being entered is dropped on a mode change and rebuilt lazily in onDraw.
         */
        private Bitmap interactiveExtraBitmap, ambientExtraBitmap;

        /**
         * Recomputed on every draw from the current time; minuteOfHour includes the seconds as a
         * fraction.
         */
        private float minuteOfHour;
        private float secondOfMinute;
        private int hourOfDay;
        private long nowMs;
        /**
         * 50 ms for a smooth second hand, 1000 ms otherwise; the delay is whatever is left to the
         * next multiple of the interval.
         */
        private long refreshIntervalMs;
        private long refreshDelayMs;
        /**
         * Copied from the specs' hour format once a base image is drawn, otherwise 12; passed to
         * getHourHandAngle.
         */
        private int hourStyle;

        private Paint bitmapPaint;
        /**
         * Set only by onPropertiesChanged and never cleared there.
         */
        boolean burnInProtection;
        boolean lowBitAmbient;
        /**
         * Starts true, so the first onPropertiesChanged always prepares hands and renders,
         * whatever flags it carries.
         */
        private boolean needsRefresh = true;

        private WatchFaceStyle.Builder watchFaceStyle;

        /**
         * Cached layout of statusText, rebuilt only when it is set to null.
         */
        private StaticLayout statusLayout;
        /**
         * Top of the status text; onTapCommand uses it for its hit test.
         */
        private float textY;
        private TextPaint textPaint;

        private WatchFaceEngine() {
        }

        /**
         * Builds the style and both spec objects from the full display size. Both specs are
         * rebuilt with the real shape in onApplyWindowInsets, and the client connect at the end
         * leads to onConnected.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            if (debugConfig.enabled)
                Log.d("ClockFace", "onCreate: ");
            watchFaceStyle = new WatchFaceStyle.Builder(ClockFace.this)
                    .setCardPeekMode(1)
                    .setAmbientPeekMode(1)
                    .setBackgroundVisibility(0)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .setHotwordIndicatorGravity(Gravity.CENTER);
            setWatchFaceStyle(watchFaceStyle.build());
            settingsListener = new ClockUtils.ClockPrefFilter();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
            // Half of the larger dimension, e.g. a 400 x 400 display gives a pivot of 200 and a
            // hand radius of 175.
            pivotX = pivotY = Math.max(screenSize.x, screenSize.y) / 2.0f;
            handRadius = pivotX * 0.875f;
            interactiveSpecs = new ClockSpecs(getBaseContext(), screenSize.x, screenSize.y);
            ambientSpecs = new ClockSpecs(getBaseContext(), screenSize.x, screenSize.y);
            ambientSpecs.ambient = true;
            prefs = PreferenceManager.getDefaultSharedPreferences(ClockFace.this);
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Tell the phone when the stored API level differs from the current one
            if (Build.VERSION.SDK_INT != prefs.getInt("wear_api_level", 0)) {
                PrefSyncService.SyncController client = new PrefSyncService.SyncController(ClockFace.this.getBaseContext(),
                        prefs);
                // Only these two keys pass the filter, and the client is started before the edit
                // and stopped after it, so it only syncs this edit.
                client.filter = key -> key.equals("ping_from_wear") || key.equals("wear_api_level");
                client.start();
                prefs.edit()
                        .putBoolean("ping_from_wear", true)
                        .putInt("wear_api_level", Build.VERSION.SDK_INT)
                        .apply();
                client.stop();
            }
            // From API 24 on, the old date setting becomes the date complication, once
            if (squareScreen
                    && Build.VERSION.SDK_INT >= 24
                    && prefs.getBoolean("clock_date", false)) {
                // squareScreen is set only in onApplyWindowInsets, so until that runs it keeps its
                // initial true. Slot 0 gets the day/date provider as its default.
                setDefaultComplicationProvider(0,
                        new ComponentName(ClockFace.this, DayDateProvider.class),
                        4);
                prefs.edit().remove("clock_date").apply();
            }
            bitmapPaint = new Paint();
            timeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // Connecting here makes onConnected ask for permission or start updates.
            apiClient.connect();
        }

        /**
         * Removes the pending tick and debounced preference messages so neither runs after
         * destruction, and drops the service's EventBus registration.
         */
        @Override
        public void onDestroy() {
            if (debugConfig.enabled) Log.d("ClockFace", "onDestroy");
            tickHandler.removeMessages(0);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            prefChangeHandler.removeMessages(0);
            if (EventBus.getDefault().isRegistered(ClockFace.this))
                EventBus.getDefault().unregister(ClockFace.this);
            // Only the current engine disconnects, because createEngine may already have handed a
            // fresh client to a newer engine.
            if (engine == this && apiClient != null && apiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, ClockFace.this);
                apiClient.disconnect();
            }
            super.onDestroy();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            if (debugConfig.enabled) Log.d("ClockFace", "Engine.onApplyWindowInsets: " + insets);

            // Shape is only known from the insets, so both specs get it here.
            interactiveSpecs.isSquare = ambientSpecs.isSquare =
                    squareScreen = !insets.isRound();

            // Rebuilding before prepareHands means the hand bitmaps come from the graphics built
            // for the new shape.
            rebuildClocks();
            // Keeps the hands above the bottom inset, e.g. pivotX 200 with a 30 px inset gives
            // min(175, 170) = 170.
            handRadius = Math.min(handRadius, pivotX - insets.getSystemWindowInsetBottom());
            prepareHands();
            postInvalidate();
            // Declares complication slot 0 as the active one.
            setActiveComplications(0);
            // Before API 24 a square screen moves the hotword indicator to the bottom centre.
            if (squareScreen && Build.VERSION.SDK_INT < 24) {
                watchFaceStyle.setHotwordIndicatorGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                setWatchFaceStyle(watchFaceStyle.build());
            }
        }

        /**
         * Replaces both specs and graphics and copies shape, ambient and low-bit flags onto them.
         * From API 24 the built-in date is turned off, because the date then comes from the
         * complication.
         */
        private void rebuildClocks() {
            interactiveSpecs = new ClockSpecs(getBaseContext(), screenSize.x - padding * 2, screenSize.y);
            ambientSpecs = new ClockSpecs(getBaseContext(), screenSize.x - padding * 2, screenSize.y);

            interactiveSpecs.isSquare = ambientSpecs.isSquare = squareScreen;
            ambientSpecs.ambient = true;
            ambientSpecs.lowBitAmbient = lowBitAmbient;

            if (Build.VERSION.SDK_INT >= 24) {
                interactiveSpecs.showDate = ambientSpecs.showDate = false;
            }

            interactiveClock = interactiveSpecs.createGraphics();
            ambientClock = ambientSpecs.createGraphics();
            // Needs interactiveClock, so it must follow createGraphics.
            updateLocationStyle();

            ambientSpecs.burnInProtection = burnInProtection;
        }

        /**
         * Places the status bar where the clock asks once any location is known, and at the top
         * otherwise.
         */
        private void updateLocationStyle() {
            if (DeviceLocation.getInstance(ClockFace.this).hasLocation())
                watchFaceStyle.setStatusBarGravity(interactiveClock.getStatusGravity());
            else
                watchFaceStyle.setStatusBarGravity(Gravity.TOP);
            setWatchFaceStyle(watchFaceStyle.build());
        }

        /**
         * Both flags only switch on here. needsRefresh is OR-ed, so a flag that newly turns on, or
         * the initial true, triggers one prepareHands and render before it is cleared.
         */
        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            if (debugConfig.enabled) Log.d("ClockFace", "Engine.onPropertiesChanged");
            if (properties.getBoolean("burn_in_protection", false)) {
                needsRefresh |= !burnInProtection;
                if (needsRefresh) {
                    burnInProtection = true;
                    ambientSpecs.burnInProtection = true;
                }
            }
            if (properties.getBoolean("low_bit_ambient", false)) {
                needsRefresh |= !lowBitAmbient;
                ambientSpecs.lowBitAmbient = true;
                lowBitAmbient = true;
            }
            if (needsRefresh) {
                prepareHands();
                updateImage(false);
                needsRefresh = false;
            }
        }

        /**
         * Burn-in behaviour applies only when the device is in ambient mode and reported the flag.
         */
        private boolean isBurnInActive() {
            return isInAmbientMode() && burnInProtection;
        }

        private boolean isLowBitAmbientActive() {
            return isInAmbientMode() && lowBitAmbient;
        }

        /**
         * Gives both clocks the current hand radius, then renders the ambient hands once at angle
         * 0 into bitmaps sized from their bounds. Translating by the offsets puts the hand's pivot
         * at (offsetX, offsetY) in the bitmap; e.g. a left bound of -6 gives offset 6, and drawing
         * at pivotX - 6 puts that column on the pivot.
         */
        private void prepareHands() {
            if (debugConfig.enabled)
                Log.d("ClockFace", "prepareHands");

            if (interactiveClock != null)
                interactiveClock.maxRadius = handRadius;

            if (ambientClock != null) {
                ambientClock.maxRadius = handRadius;

                // Hands that are not static may depend on place data, so the ambient place is
                // loaded before rendering them.
                if (!ambientClock.staticHands)
                    ambientSpecs.loadPlace(ClockFace.this);

                Rect rect = ambientClock.getMinuteHandBounds();
                minuteOffsetX = -rect.left;
                minuteOffsetY = -rect.bottom;
                minuteHandBitmap = Bitmap.createBitmap(rect.right - rect.left, rect.top - rect.bottom, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(minuteHandBitmap);
                canvas.translate(minuteOffsetX, minuteOffsetY);
                ambientClock.drawMinuteHand(canvas, 0f);
                rect = ambientClock.getHourHandBounds();
                hourOffsetX = -rect.left;
                hourOffsetY = -rect.bottom;
                hourHandBitmap = Bitmap.createBitmap(rect.right - rect.left, rect.top - rect.bottom, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(hourHandBitmap);
                canvas.translate(hourOffsetX, hourOffsetY);
                ambientClock.drawHourHand(canvas, 0f);
            }
            // Bitmap filtering is turned off for low-bit ambient.
            bitmapPaint.setFilterBitmap(!lowBitAmbient);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            if (debugConfig.enabled) Log.d("ClockFace", "onAmbientModeChanged: " + inAmbientMode);
            // The layer for the mode being entered is dropped so onDraw re-renders it with current
            // text and icon.
            if (inAmbientMode)
                ambientExtraBitmap = null;
            else
                interactiveExtraBitmap = null;
            // Hands are regenerated only on a real change; repeated calls with the same mode skip
            // it.
            if (ambientMode != inAmbientMode) {
                ambientMode = inAmbientMode;
                prepareHands();
                invalidate();
            }
            // Restarts or stops the tick loop for the new mode, then re-picks the complication
            // icon, which depends on burn-in state.
            updateTimer();
            updateComplication();
        }

        /**
         * In ambient this tick is the only redraw source, so each tick invalidates once. E.g.
         * epoch 1,000,000,000 ms with a +3,600,000 ms offset gives 1,003,600,000 / 60000 = 16726,
         * and 16726 % 60 = 46.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // Minute within the local hour, 0 to 59, taken from epoch millis with the time zone
            // offset applied. At 0 the base image is rebuilt.
            long nowResetMinutes = (System.currentTimeMillis() + timeZoneOffset) / 60000L % 60;
            if (debugConfig.enabled)
                Log.d("ClockFace", "onTimeTick: " + nowResetMinutes);
            if (nowResetMinutes == 0)
                updateImage(false);
            // A new minute resets the cached minute and clears the seconds.
            if (nowResetMinutes != Math.floor(minuteOfHour)) {
                minuteOfHour = nowResetMinutes;
                secondOfMinute = 0f;
            }
            // Refreshes the offset from the clock on every tick.
            bitmapOffset = interactiveClock.getOffset();
            if (isInAmbientMode())
                invalidate();
        }

        /**
         * Draws, in order, the black background, the status message, the base image, the dial
         * layer and the hands.
         */
        @Override
        public void onDraw(Canvas canvas, Rect srcRect) {
            Bitmap bitmap;
            // The image is chosen from ambientMode, the field kept by onAmbientModeChanged.
            if (ambientMode)
                bitmap = interactiveBitmap;
            else
                bitmap = baseBitmap;
            canvas.drawColor(Color.BLACK);

            // Show location status
            if (!isInAmbientMode()
                    && (bitmap == null || lastLocation == null)) {
                // The paint is made once, with text sized at 6% of screen width; only its
                // anti-aliasing is updated on each frame.
                if (textPaint == null) {
                    textPaint = new TextPaint();
                    textPaint.setStyle(Paint.Style.FILL);
                    textPaint.setColor(ClockTypeHelper.TEXT_COLOR);
                    textPaint.setTextSize(screenSize.x * 0.06f);
                }
                textPaint.setAntiAlias(!isLowBitAmbientActive());
                if (statusText == null) {
                    statusText = permissionDenied ? getString(R.string.location_denied) : getString(R.string.acquiring);
                    statusLayout = null; // need to reflow now
                }
                // Inverted or 12-hour layouts put the text at 45% of the pivot height, others at
                // 120%.
                if (interactiveSpecs.inverted
                        || interactiveSpecs.hourFormat == 12)
                    textY = pivotY * 0.45f;
                else
                    textY = pivotY * 1.2f;
                if (statusLayout == null)
                    statusLayout = new StaticLayout(statusText, textPaint, (int) (screenSize.x * 0.6), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
                canvas.save();
                // Centres the layout horizontally, e.g. a 400 px screen gives a 240 px wide layout
                // drawn from x = 80.
                canvas.translate((screenSize.x - statusLayout.getWidth()) / 2f, textY);
                statusLayout.draw(canvas);
                canvas.restore();
            } else {
                statusText = null;
            }

            // Draw base image, figuring out the hour style on the fly
            if (bitmap != null
                    && bitmapOffset != null) {
                // hourStyle follows the specs only once an image and its offset exist.
                hourStyle = interactiveSpecs.hourFormat;
                canvas.drawBitmap(bitmap, padding - bitmapOffset.x, padding, null);
            } else
                hourStyle = 12; // 12-hour layout until an image is ready

            // E.g. nowMs 1,000,030,500 with zero offset gives second 10, minute 47 + 10/60 ≈ 47.17
            // and hour 277 % 24 = 13.
            nowMs = System.currentTimeMillis();
            secondOfMinute = nowMs / 1000L % 60;
            minuteOfHour = (nowMs + timeZoneOffset) / 60000L % 60 + secondOfMinute / 60f;
            hourOfDay = (int) ((nowMs + timeZoneOffset) / 3600000L % 24);

            // Ambient hands are the cached bitmaps rotated about the pivot; drawOrder 0 puts the
            // minute hand under the hour hand, any other value reverses that.
            if (isInAmbientMode()) {
                if (ambientClock.hasVisibleText()) {
                    if (ambientExtraBitmap == null)
                        updateExtraLayer();
                    canvas.drawBitmap(ambientExtraBitmap, 0, 0, null);
                }

                if (hourHandBitmap == null
                        || minuteHandBitmap == null)
                    prepareHands();

                // The same minute angle serves both draw orders.
                float degrees = ambientClock.toAngle(minuteOfHour);
                if (ambientClock.drawOrder == 0) {
                    if (ambientSpecs.showMinuteHand
                            && minuteHandBitmap != null) {
                        canvas.save();
                        canvas.rotate(degrees, pivotX, pivotY);
                        canvas.drawBitmap(minuteHandBitmap, pivotX - minuteOffsetX, pivotY - minuteOffsetY, bitmapPaint);
                        canvas.restore();
                    }
                    if (hourHandBitmap != null) {
                        canvas.save();
                        canvas.rotate(ambientClock.getHourHandAngle(hourOfDay, minuteOfHour, hourStyle), pivotX, pivotY);
                        canvas.drawBitmap(hourHandBitmap, pivotX - hourOffsetX, pivotY - hourOffsetY, bitmapPaint);
                        canvas.restore();
                    }
                } else {
                    if (hourHandBitmap != null) {
                        canvas.save();
                        canvas.rotate(ambientClock.getHourHandAngle(hourOfDay, minuteOfHour, hourStyle), pivotX, pivotY);
                        canvas.drawBitmap(hourHandBitmap, pivotX - hourOffsetX, pivotY - hourOffsetY, bitmapPaint);
                        canvas.restore();
                    }
                    if (ambientSpecs.showMinuteHand
                            && minuteHandBitmap != null) {
                        canvas.save();
                        canvas.rotate(degrees, pivotX, pivotY);
                        canvas.drawBitmap(minuteHandBitmap, pivotX - minuteOffsetX, pivotY - minuteOffsetY, bitmapPaint);
                        canvas.restore();
                    }
                }
                // release the bitmaps to minimize memory use
                if (!ambientClock.staticHands)
                    minuteHandBitmap = hourHandBitmap = null;
            }
            // Interactive
            else {
                // The interactive path draws the dial layer, the optional second hand, then both
                // hands drawn by the graphics around an origin moved to the pivot.
                if (interactiveClock.hasVisibleText()) {
                    if (interactiveExtraBitmap == null)
                        updateExtraLayer();
                    canvas.drawBitmap(interactiveExtraBitmap, 0, 0, null);
                }

                // The second hand is drawn before the hour and minute hands, so it sits beneath
                // them.
                if (interactiveSpecs.showSeconds)
                    interactiveClock.drawSecondHand(secondOfMinute, canvas, handRadius);

                // Despite its name, hourDeg holds the minute angle. When it is exactly 0, at the
                // top of the hour, the specs' time is reset.
                // Here 0 is the angle of minute 0, toAngle(0); hands that don't turn always
                // have it.
                float hourDeg = interactiveClock.toAngle(minuteOfHour);

                if (hourDeg == interactiveClock.toAngle(0))
                    interactiveSpecs.loadPlace(ClockFace.this);

                if (interactiveClock != null) {
                    canvas.save();
                    // Moves the origin to the pivot, so the graphics draw hands around (0, 0).
                    canvas.translate(pivotX, pivotY);
                    if (interactiveClock.drawOrder == 0) {
                        if (interactiveSpecs.showMinuteHand)
                            interactiveClock.drawMinuteHand(canvas, hourDeg);
                        interactiveClock.drawHourHand(canvas, interactiveClock.getHourHandAngle(hourOfDay, minuteOfHour, hourStyle));
                    } else {
                        interactiveClock.drawHourHand(canvas, interactiveClock.getHourHandAngle(hourOfDay, minuteOfHour, hourStyle));
                        if (interactiveSpecs.showMinuteHand)
                            interactiveClock.drawMinuteHand(canvas, hourDeg);
                    }
                    canvas.restore();
                }
            }
        }

        /**
         * Only the latest data is kept, for every slot id; updateComplication turns it into text
         * and icon.
         */
        @Override
        public void onComplicationDataUpdate(int watchFaceComplicationId, ComplicationData data) {
            super.onComplicationDataUpdate(watchFaceComplicationId, data);
            if (debugConfig.enabled)
                Log.d("ClockFace", "onComplicationDataUpdate() called with: watchFaceComplicationId = [" + watchFaceComplicationId + "], data = [" + data + "]");
            // Replaces any earlier data.
            complicationData = data;
            updateComplication();
        }

        /**
         * Only plain taps are handled.
         */
        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            switch (tapType) {
                case TAP_TYPE_TAP:
                    // A tap with no complication data makes the tap-action call throw; that
                    // exception is caught and logged.
                    if (interactiveClock.isComplicationTap(x, y)) {
                        try {
                            complicationData.getTapAction().send();
                        } catch (Exception e) {
                            Log.e("ClockFace", "On complication tap action error " + e);
                        }
                    } else if (textPaint != null
                            && !TextUtils.isEmpty(statusText)
                            && y > textY
                            && y < textY + textPaint.getTextSize() * 2) {
                        // Permission is checked again at tap time. If still denied the activity is
                        // started directly; otherwise updates are requested again.
                        permissionDenied = (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED);
                        if (permissionDenied) {
                            Intent intent = new Intent(getApplicationContext(), PermissionRequestor.RequestActivity.class)
                                    .putExtra("permission_name", Manifest.permission.ACCESS_FINE_LOCATION)
                                    .putExtra("rationale", getString(R.string.location_rationale_wear))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            try {
                                startActivity(intent);
                                // Clearing the text makes the next frame re-pick the message; it
                                // is kept when the activity cannot be found and a toast is shown
                                // instead.
                                statusText = null;
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(ClockFace.this, getString(R.string.action_na,
                                        getString(R.string.permissions)), Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            requestLocationUpdates();
                        }
                    }
                    break;
            }
        }

        /**
         * While visible: watch time changes, pass the zone ID to ClockTypeHelper, refresh the
         * image, and ask for location again when none is known. Hiding stops the receiver; both
         * paths then re-evaluate the tick loop.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (debugConfig.enabled) Log.d("ClockFace", "onVisibilityChanged: " + visible);
            if (visible) {
                registerTimeReceiver();
                ClockTypeHelper.setTimeZone(TimeZone.getDefault().getID());
                updateImage(false);
                if (lastLocation == null)
                    requestLocationUpdates();
            } else {
                unregisterTimeReceiver();
            }
            updateTimer();
        }

        /**
         * The flag is set before registering, so repeated visibility changes register only once.
         */
        private void registerTimeReceiver() {
            if (!receiverRegistered) {
                receiverRegistered = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                registerReceiver(timeChangeReceiver, filter);
            }
        }

        /**
         * Exceptions from unregistering are ignored; the flag is cleared first either way.
         */
        private void unregisterTimeReceiver() {
            if (receiverRegistered) {
                receiverRegistered = false;
                try {
                    unregisterReceiver(timeChangeReceiver);
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Removing any pending tick first keeps at most one loop running. The immediate message
         * starts scheduleTick, which keeps reposting while shouldTick holds.
         */
        private void updateTimer() {
            if (debugConfig.enabled)
                Log.d("ClockFace", "updateTimer: " + shouldTick());
            tickHandler.removeMessages(0);
            if (shouldTick())
                tickHandler.sendEmptyMessage(0);
        }

        /**
         * Runs one full rebuild after the debounce: clocks, hands, a forced render, then the dial
         * layer before API 24 or the complication text from API 24.
         */
        @SuppressLint("HandlerLeak")
        private Handler prefChangeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (debugConfig.enabled)
                    Log.d("ClockFace", "prefChangeHandler.handleMessage");
                rebuildClocks();
                prepareHands();
                updateImage(true);
                if (Build.VERSION.SDK_INT < 24)
                    updateExtraLayer();
                else
                    updateComplication();
                postInvalidate();
            }
        };

        /**
         * Keys accepted by settingsListener each restart a one-second timer, so a burst of changes
         * within a second leads to one rebuild.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (debugConfig.enabled)
                Log.d("ClockFace", "onSharedPreferenceChanged: " + key);
            if (settingsListener.accept(key)) {
                // Tiny wait so we can get more than one change event
                prefChangeHandler.removeMessages(0);
                prefChangeHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                // Is the new one a location stored in the preferences?
                if ((ClockFace.this.lastLocation == null
                        || "prefs".equals(ClockFace.this.lastLocation.getProvider()))
                        && (key.equals("latitude")
                        || key.equals("longitude"))) {
                    // Latitude or longitude keys matter only while there is no fix or the current
                    // fix came from the "prefs" provider.
                    DeviceLocation location = DeviceLocation.getInstance(ClockFace.this);
                    // Are we updated?
                    if (location.hasLocation()) {
                        // Ensure the base image and status are adjusted if needed
                        updateLocationStyle();
                        updateImage(false);
                    }
                }
            }
        }

        /**
         * Ticks run only while visible and interactive; ambient relies on onTimeTick.
         */
        private boolean shouldTick() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Invalidates, then reposts itself while shouldTick holds. A smooth second hand, shown but
         * not ticking, gets a 50 ms interval.
         */
        private void scheduleTick() {
            invalidate();

            if (shouldTick()) {
                // Smooth second hand gets a faster frame rate
                if (interactiveSpecs.showSeconds && !interactiveSpecs.isTicking())
                    refreshIntervalMs = 50L;
                else
                    refreshIntervalMs = 1000L;
                // Aligns frames to the interval, e.g. 1000 ms with now % 1000 = 370 gives a 630 ms
                // delay, so each frame lands on a whole second.
                refreshDelayMs =
                        refreshIntervalMs - (System.currentTimeMillis() % refreshIntervalMs);
                tickHandler.sendEmptyMessageDelayed(0, refreshDelayMs);
            }
        }


        /**
         * A null text becomes an empty string; otherwise the text is evaluated for the current
         * time.
         */
        private CharSequence formatComplicationText(ComplicationText text) {
            return text == null
                    ? ""
                    : text.getText(ClockFace.this, System.currentTimeMillis());
        }

        /**
         * Turns the complication data into customText and extraIcon on both specs, then redraws
         * the dial layer when refresh holds.
         */
        @TargetApi(23)
        private void updateComplication() {
            if (debugConfig.enabled)
                Log.d("ClockFace", "updateComplication: " + complicationData);
            boolean refresh = true;
            Bitmap icon = null;
            String complicationText = "";
            // With no data, a redraw happens only when the current mode's specs still hold custom
            // text to clear; the text then becomes null.
            if (complicationData == null) {
                if (isInAmbientMode())
                    refresh
                            = !TextUtils.isEmpty(ambientSpecs.customText);
                else
                    refresh
                            = !TextUtils.isEmpty(interactiveSpecs.customText);
                complicationText = null;
            } else {
                String subText = "";
                // Only the cases shown read text; for any other type both the text and the
                // subtitle stay empty.
                switch (complicationData.getType()) {
                    case 3:
                        complicationText = formatComplicationText(complicationData.getShortText()).toString();
                        subText = " " + formatComplicationText(complicationData.getShortTitle());
                        break;
                    case 4:
                        complicationText = formatComplicationText(complicationData.getLongText()).toString();
                        subText = " " + formatComplicationText(complicationData.getLongTitle());
                        break;
                }

                Icon iconFromDataApi = complicationData.getIcon();
                // In burn-in ambient the burn-in icon replaces the normal icon.
                if (isBurnInActive())
                    iconFromDataApi = complicationData.getBurnInProtectionIcon();
                if (iconFromDataApi != null) {
                    Drawable drawable = iconFromDataApi.loadDrawable(ClockFace.this);
                    icon = DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null);
                    // With an icon, text is cut to the clock's limit with an ellipsis, e.g. a
                    // limit of 6 keeps 5 characters plus the ellipsis.
                    int maxLen = interactiveClock.getComplicationMaxChars();
                    if (complicationText.length() > maxLen)
                        complicationText = complicationText.subSequence(0, maxLen - 1) + "\u2026";
                } else if (!isBurnInActive()
                        && !isLowBitAmbientActive()
                        && complicationData.getSmallImage() != null) {
                    Drawable drawable = complicationData.getSmallImage().loadDrawable(ClockFace.this);
                    icon = DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null);
                    complicationText = "";
                } else {
                    // Text plus subtitle is capped at 30 characters, e.g. 28 + 6 keeps 30 - 6 - 1
                    // = 23 characters, adds an ellipsis and the subtitle, for 30 in all.
                    if (complicationText.length() + subText.length() > 30)
                        complicationText =
                                complicationText.subSequence(0, 30 - subText.length() - 1) + "\u2026";
                    complicationText += subText;
                }
            }
            // Both specs always get the same text and icon.
            ambientSpecs.customText = interactiveSpecs.customText = complicationText;
            ambientSpecs.extraIcon = interactiveSpecs.extraIcon = icon;
            if (refresh) {
                updateExtraLayer();
                invalidate();
            }
        }

        /**
         * Creates each mode's full-screen layer once, clears it with SRC transparent so old dial
         * pixels do not remain, then draws that mode's dial.
         */
        private void updateExtraLayer() {
            if (debugConfig.enabled)
                Log.d("ClockFace", "updateExtraLayer");
            if (isInAmbientMode()) {
                if (ambientExtraBitmap == null)
                    ambientExtraBitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(ambientExtraBitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                ambientClock.drawDial(canvas);
            } else {
                if (interactiveExtraBitmap == null)
                    interactiveExtraBitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(interactiveExtraBitmap);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                interactiveClock.drawDial(canvas);
            }
        }

        /**
         * Loads the place into the specs and computes their cache key, then keeps lastLocation and
         * DeviceLocation in step in both directions. Renders only when forced, when the key
         * changed or when there is still no location.
         */
        private void updateImage(boolean force) {
            interactiveSpecs.loadPlace(ClockFace.this);
            final String thisName = interactiveSpecs.getCacheKey();
            if (debugConfig.enabled)
                Log.d("ClockFace", "updateImage: force = " + force + ", thisName = " + thisName);

            DeviceLocation localLocation = DeviceLocation.getInstance(ClockFace.this.getBaseContext());
            if (lastLocation == null) {
                lastLocation = localLocation.getLocation();
            } else {
                localLocation.addPlace(new NamedPlace(null, lastLocation));
            }

            updateLocationStyle();

            if (force
                    || !thisName.equals(lastImageName)
                    || lastLocation == null) {
                if (debugConfig.enabled)
                    Log.d("ClockFace", "updateImage running" + (force ? "" : ", lastName = " + lastImageName));
                // Rendering runs on a new thread, and onDraw draws a null bitmap as a 12-hour
                // blank until it finishes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (interactiveClock == null)
                            lastImageName = null;
                        else {
                            // The key is recorded before rendering, so a later call with the same
                            // key skips rendering even while this one is still running.
                            lastImageName = thisName;
                            if (debugConfig.enabled) Log.v("ClockFace", "updateImage: acquiring lock");
                            // Locking on the engine serialises concurrent renders; exceptions are
                            // only printed, leaving the earlier bitmaps in place.
                            synchronized (WatchFaceEngine.this) {
                                if (debugConfig.enabled) Log.v("ClockFace", "updateImage: lock acquired");
                                try {
                                    baseBitmap = interactiveClock.drawFace(false, true);
                                    bitmapOffset = interactiveClock.getOffset();
                                    ambientSpecs.loadPlace(ClockFace.this);
                                    // A separate ambient image is drawn only for low-bit, burn-in
                                    // or simple ambient; otherwise ambient mode shows the
                                    // interactive image.
                                    if (lowBitAmbient
                                            || burnInProtection
                                            || ambientSpecs.simpleAmbient) {
                                        interactiveBitmap = ambientClock.drawFace(false, true);
                                    } else
                                        interactiveBitmap = baseBitmap;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (debugConfig.enabled) Log.v("ClockFace", "updateImage: releasing lock");
                            } // synchronized
                            // postInvalidate is used because this runs off the UI thread.
                            postInvalidate();
                        }
                    }
                }).start();
            }
        }
    }
}
