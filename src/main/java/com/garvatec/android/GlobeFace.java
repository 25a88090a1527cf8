/*
 * Runs a canvas watch face that draws a rendered globe over a star background, with one
 * complication line on top. The service creates an engine together with a Google API client. Once
 * connected, the client starts low-power fused location updates, first asking for fine location
 * through a PermissionRequestor activity and an EventBus reply when the globe is centred on the
 * device and the permission is missing. Fixes go into the shared DeviceLocation and trigger
 * updateMap, which rebuilds the base and ambient detail maps at most every 30 minutes unless
 * forced. Rendering goes through MapGraphics with callbacks that chain the two maps, and
 * preference changes are debounced before a full redraw.
 */
package com.garvatec.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatec.android.license.R;
import com.garvatec.android.globe.GlobeGraphics;
import com.garvatec.android.map.MapDrawingListener;
import com.garvatec.android.map.MapGraphics;
import com.garvatec.android.map.MapRenderer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import androidx.core.graphics.drawable.DrawableKt;
import de.greenrobot.event.EventBus;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.BitmapUtility;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.geo.NamedPlace;

public class GlobeFace extends CanvasWatchFaceService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final BaseApplication.LoggingConfig debugFlags = BaseApplication.loggingConfig;

    private SharedPreferences prefs;
    private Resources resources;
    private GlobeFaceEngine engine;
    private GoogleApiClient apiClient;
    private Location lastLocation;

    @Override
    public CanvasWatchFaceService.Engine onCreateEngine() {
        return createEngine();
    }

    /**
     * Each new engine gets a fresh API client, disconnecting any earlier one; the engine's
     * onCreate connects it, which leads to onConnected.
     */
    public GlobeFaceEngine createEngine() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        resources = getResources();
        if (apiClient != null) releaseApiClient();
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();
        engine = new GlobeFaceEngine();
        return engine;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (debugFlags.enabled) Log.i("GlobeFace", "onConnected");
        // The permission is requested only when the globe is centred on the device and it is
        // denied; otherwise updates start directly, and startLocationUpdates checks the grant
        // again itself.
        if ("device".equals(prefs.getString("globe_center", resources.getString(R.string.pref_globe_center_default)))
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestLocationPermission();
        } else {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    /**
     * Updates are removed only on a connected client, since the fused API needs a connection;
     * disconnect is called either way.
     */
    private void releaseApiClient() {
        if (apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
        }
        apiClient.disconnect();
    }

    private void requestLocationPermission() {
        if (debugFlags.enabled) Log.i("GlobeFace", "requestPermission");
        EventBus eventBus = EventBus.getDefault();
        // Registration lets onEvent receive the PermissionRequestor reply; the isRegistered check
        // avoids registering twice when permission is asked again.
        if (!eventBus.isRegistered(this)) eventBus.register(this);
        // A watch face service cannot show a dialog itself, so a PendingIntent for the request
        // activity is fired by an exact alarm. A trigger time of 10 ms of elapsed realtime is
        // already in the past, so the alarm goes off at once.
        PendingIntent permissionIntent = PendingIntent.getActivity(this,
                0,
                new Intent(this, PermissionRequestor.RequestActivity.class)
                        .putExtra("permission_name",
                                Manifest.permission.ACCESS_FINE_LOCATION)
                        .putExtra("rationale",
                                getString(R.string.location_rationale_wear))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE))
               .setExact(AlarmManager.ELAPSED_REALTIME, 10, permissionIntent);
    }

    @SuppressWarnings("unused")
    public void onEvent(PermissionRequestor.PermissionEvent event) {
        if (debugFlags.enabled) Log.i("GlobeFace", "onEvent (PermissionEvent)");
        // The bus is left only after a grant, so a denial or an event for another permission keeps
        // the service listening.
        if (event.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                && event.grantResult == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
            EventBus.getDefault().unregister(this);
        }
    }

    private void startLocationUpdates() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The last known fix is shown at once with a forced redraw, without waiting for the
            // first update.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (debugFlags.enabled) Log.i("GlobeFace", "requestLocation: last = " + lastLocation);
            engine.updateMap(true);
            if (apiClient.isConnected()) {
                // Low power priority with a one hour interval and a 15 minute fastest interval.
                LocationRequest request = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                        .setInterval(60L * 60 * 1000)  // 1 hour, in millisecond
                        .setFastestInterval(15 * 60 * 1000);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            }
        } else {
            if (debugFlags.enabled) Log.w("GlobeFace", "requestLocation denied");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (debugFlags.enabled) Log.i("GlobeFace", String.format("onLocationChanged() called with: location = [%s]", location));
        // A new fix is ignored unless LocationUtils counts it as a new place; the very
        // first fix is always used. Clearing the place makes the raw coordinates govern. The map
        // is forced only for the first fix; after that MAX_MAP_AGE decides.
        if (lastLocation == null || !LocationUtils.isSameLocation(location, lastLocation)) {
            DeviceLocation.getInstance(getBaseContext()).addPlace(new NamedPlace(null, location));
            if (lastLocation != null) lastLocation = location;  // else updateMap writes the old fix back
            engine.updateMap(lastLocation==null);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.w("GlobeFace", String.format("onConnectionFailed() called with: connectionResult = [%s]", connectionResult.getErrorMessage()));
    }

    /**
     * In milliseconds: 1000 * 60 * 30 = 1,800,000.
     */
    private static final int MAX_MAP_AGE = 1000 * 60 * 30;  // 30 minutes

    @SuppressLint("HandlerLeak")
    private class GlobeFaceEngine extends CanvasWatchFaceService.Engine
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private ClockUtils.CombinedPrefFilter prefKeyFilter;

        /**
         * Non-null while a render for that map is still pending; each callback sets its own map to
         * null on completion and then starts the other one if it is set.
         */
        private MapRenderer normalMap, detailMap;
        private Bitmap starsBitmap, baseMapBitmap, detailBitmap, ditherBitmap;
        /**
         * Starting at Integer.MIN_VALUE makes the first age check in updateMap pass without a
         * forced call.
         */
        private long lastMapUpdate = Integer.MIN_VALUE;
        private Point screenSize = new Point();
        private String ambientStyle = "outline";
        private int mapSize;

        private int complicationColor = Color.WHITE;
        private ComplicationData complicationData = null;
        private View complicationView;
        private TextView complicationText;
        /**
         * Set by updateComplication from the screen width minus icon height and padding;
         * onTapCommand compares a tap's y coordinate against it.
         */
        private float complicationX;
        private Icon complicationIcon, ambientIcon;
        private boolean lowBitAmbient, burnInProtection;

        private LayoutInflater inflater;
        private WatchFaceStyle.Builder styleBuilder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            if (debugFlags.enabled) Log.d("GlobeFace", "onCreate");
            DisplayMetrics dm = resources.getDisplayMetrics();
            screenSize = new Point(dm.widthPixels, dm.heightPixels);
            // The measure specs keep the real display size, before screenSize may be made square
            // below, so updateComplication can still tell a screen that is shorter than it is
            // wide.
            widthSpec = View.MeasureSpec.makeMeasureSpec(screenSize.x, View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(screenSize.y, View.MeasureSpec.EXACTLY);
            // A square screen gets a map at 90% of its width, for example 320 becomes 288 with a
            // 16 pixel offset. For 320x290 the map is 320 - 2*30 = 260, screenSize becomes 320x320
            // and both offsets are (320-260)/2 = 30.
            if (screenSize.x == screenSize.y) {
                mapSize = (int) (screenSize.x * 0.9);
            } else {
                int hypotenuse = Math.max(screenSize.x, screenSize.y);
                mapSize = hypotenuse
                        - 2*(hypotenuse - Math.min(screenSize.x, screenSize.y));
                screenSize.y = screenSize.x = hypotenuse;
            }
            mapOffsetX = (screenSize.x - mapSize)/2;
            mapOffsetY = (screenSize.y - mapSize)/2;

            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // Decides which preference keys count as changes for this face in
            // onSharedPreferenceChanged.
            prefKeyFilter = new ClockUtils.CombinedPrefFilter();
            prefs.registerOnSharedPreferenceChangeListener(this);
            ambientStyle = prefs.getString("globe_ambient", ambientStyle);
            styleBuilder = new WatchFaceStyle.Builder(GlobeFace.this)
                    .setCardPeekMode(1)
                    .setBackgroundVisibility(0)
                    .setStatusBarGravity(Gravity.END|Gravity.TOP)
                    .setAcceptsTapEvents(true)
                    .setShowSystemUiTime(true);
            setWatchFaceStyle(styleBuilder.build());
            // Connecting here leads to onConnected on the service, which starts location tracking.
            apiClient.connect();

            // Slot 0 is the only complication this face asks for, matching the slot the settings
            // screen edits.
            int[] watchFaceComplicationIds = {0};
            setActiveComplications(watchFaceComplicationIds);
        }

        @Override
        public void onDestroy() {
            if (debugFlags.enabled) Log.d("GlobeFace", "onDestroy");
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            // Removing the pending debounce message keeps handleMessage from redrawing after the
            // engine is gone.
            prefChangeHandler.removeMessages(0);
            // createEngine replaces the shared client, so only the engine currently held in the
            // field releases it.
            if (engine == this) releaseApiClient();
            if (EventBus.getDefault().isRegistered(GlobeFace.this))
                EventBus.getDefault().unregister(GlobeFace.this);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            burnInProtection = properties.getBoolean("burn_in_protection", false);
            lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
        }

        private boolean isLowBitAmbientEnabled() {
            return isInAmbientMode() && lowBitAmbient;
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            updateMap(false);
            updateComplication(false);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // A forced update is needed only when the bitmap for the new mode has never been made:
            // the detail map for ambient, the base map for interactive.
            if (inAmbientMode && detailBitmap==null || !inAmbientMode && baseMapBitmap==null) {
                updateMap(true);
            }
            updateComplication(false);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (debugFlags.enabled) {
                Log.d("GlobeFace", "onVisibilityChanged " + visible);
            }
            // While visible, a time change from the system refreshes the map through the age
            // check; the receiver is dropped when hidden.
            if (visible) {
                updateMap(false);
                registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
            } else {
                unregisterReceiver(timeReceiver);
            }
        }

        private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (debugFlags.enabled) Log.d("GlobeFace", "timeReceiver.onReceive, action="+intent.getAction());
                updateMap(false);
            }
        };

        @Override
        public void onPeekCardPositionUpdate(Rect rect) {
            super.onPeekCardPositionUpdate(rect);
            // A zero-height peek card rect means no card is showing, so the hotword indicator goes
            // top-end; otherwise it moves to the bottom.
            int gravity = rect.height()==0
                    ? Gravity.END|Gravity.TOP : Gravity.BOTTOM;
            invalidate();
            styleBuilder.setHotwordIndicatorGravity(gravity);
            setWatchFaceStyle(styleBuilder.build());
        }

        private int mapOffsetX;
        private int mapOffsetY;

        private int widthSpec, heightSpec;

        @TargetApi(23)
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            if (debugFlags.enabled) Log.v("GlobeFace", "onDraw");

            // Layers are drawn in order: stars, or black in ambient mode; the base map; then in
            // ambient either the dither overlay for the dim style or the detail map for the
            // outline style; and last the complication view.
            if (!isInAmbientMode() && starsBitmap != null) {
                canvas.drawBitmap(starsBitmap, 0, 0, null);
            } else {
                canvas.drawColor(Color.BLACK);
            }
            // The base map is skipped in low-bit ambient, and in ambient for any style other than
            // dim.
            if (!isLowBitAmbientEnabled() && (!isInAmbientMode() || ambientStyle.equals("dim")) && baseMapBitmap!=null) {
                canvas.drawBitmap(baseMapBitmap, mapOffsetX, mapOffsetY, null);
            }

            if (isInAmbientMode()) {
                if (ambientStyle.equals("dim")) {
                    if (ditherBitmap != null) {
                        canvas.drawBitmap(ditherBitmap, 0, 0, null);
                    }
                } else if (detailBitmap != null) {
                    canvas.drawBitmap(detailBitmap, mapOffsetX, mapOffsetY, null);
                }
            }

            if (complicationView != null && complicationView.getVisibility() == View.VISIBLE) {
                complicationView.draw(canvas);
            }
            super.onDraw(canvas, bounds);
        }

        @Override
        public void onComplicationDataUpdate(int watchFaceComplicationId, ComplicationData complicationData) {
            super.onComplicationDataUpdate(watchFaceComplicationId, complicationData);
            if (debugFlags.enabled) Log.d("GlobeFace", "onComplicationDataUpdate() called with: watchFaceComplicationId = [" + watchFaceComplicationId + "], data = [" + complicationData + "]");
            this.complicationData = complicationData;
            updateComplication(true);
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            Log.d("GlobeFace", "OnTapCommand()");
            switch (tapType) {
                case TAP_TYPE_TAP:
                    // A plain tap fires the complication's tap action only when a complication
                    // text view exists and the tap's y is at least complicationX.
                    if (complicationData != null && complicationText != null && y >= complicationX) {
                        try {
                            complicationData.getTapAction().send();
                        } catch (Exception e) {
                            Log.e("GlobeFace", "On complication tap action error " + e);
                        }
                    }
                    break;
            }
        }

        private String formatComplicationText(ComplicationText complicationText) {
            // A null ComplicationText gives an empty string, so string joins below never see null.
            return complicationText == null ? ""
                    : complicationText.getText(getBaseContext(), System.currentTimeMillis()).toString();
        }

        @TargetApi(23)
        private void updateComplication(boolean doText) {
            if (debugFlags.enabled) {
                Log.d("GlobeFace", "updateComplication: " + complicationData);
            }
            if (complicationData == null) {
                // Without data the view is dropped and onDraw skips it.
                complicationView = null;
            } else {
                if (doText) {
                    // build text
                    int type = complicationData.getType();
                    String text = "";
                    // Short text with title gives text and title with a space, e.g. "5°" and "NYC"
                    // become "5° NYC". Long text gives "Next: Meeting" with title "Next", or just
                    // "Meeting" with no title. Other types leave the text empty.
                    switch (type) {
                        case ComplicationData.TYPE_SHORT_TEXT:
                            text = formatComplicationText(complicationData.getShortText()) + " "
                                    + formatComplicationText(complicationData.getShortTitle());
                            break;
                        case ComplicationData.TYPE_LONG_TEXT:
                            String tempText = formatComplicationText(complicationData.getLongText());
                            String titleText = formatComplicationText(complicationData.getLongTitle());
                            text = TextUtils.isEmpty(titleText) ? tempText : titleText + ": " + tempText;
                    }

                    complicationView = inflater.inflate(R.layout.globe_complication_data, null);
                    if (resources.getBoolean(R.bool.is_round)) {
                        ((RelativeLayout) complicationView).setGravity(Gravity.CENTER_HORIZONTAL); // center text on round screens
                    }
                    complicationText = (TextView) complicationView.findViewById(R.id.normal_text);
                    complicationText.setText(text);
                    if (debugFlags.enabled)
                        Log.v("GlobeFace", "updateComplication: text = [" + text + "]");
                    complicationIcon = complicationData.getIcon();
                    // The ambient icon is the burn-in protection icon when that is set, else a
                    // bitmap copy of the normal icon made before the tint below is applied, else
                    // the small image.
                    if (burnInProtection) {
                        ambientIcon = complicationData.getBurnInProtectionIcon();
                    } else if (complicationIcon != null) {
                        Drawable drawable = complicationIcon.loadDrawable(getBaseContext());
                        ambientIcon = Icon.createWithBitmap(DrawableKt.toBitmap(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), null));
                    } else {
                        ambientIcon = complicationData.getSmallImage();
                    }
                    // Tinting comes after the copy above so the ambient version stays untinted.
                    // With no icon the small image is used instead.
                    if (complicationIcon != null) {
                        complicationIcon.setTint(complicationColor);
                    } else {
                        complicationIcon = complicationData.getSmallImage();
                    }
                }
                // Nothing to show, neither icon nor text, hides the view so onDraw skips it.
                if (complicationIcon == null && TextUtils.isEmpty(complicationText.getText())) {
                    complicationView.setVisibility(View.GONE);
                } else {
                    complicationView.setVisibility(View.VISIBLE);
                    final ImageView icon = (ImageView) complicationView.findViewById(R.id.icon);
                    icon.setImageIcon(isInAmbientMode() ? ambientIcon : complicationIcon);
                    icon.setVisibility(complicationIcon==null ? View.GONE : View.VISIBLE);
                    if (isInAmbientMode()) {
                        complicationView.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        complicationText.setTextColor(complicationColor);
                    }
                    // Extra side and bottom padding is used on round screens shorter than they are
                    // wide, and whenever the text is empty.
                    if (resources.getBoolean(R.bool.is_round)
                            && View.MeasureSpec.getSize(heightSpec) < View.MeasureSpec.getSize(widthSpec)
                            || TextUtils.isEmpty(complicationText.getText())) {
                        complicationView.setPadding(
                                resources.getDimensionPixelOffset(R.dimen.globe_complication_padding),
                                0,
                                resources.getDimensionPixelOffset(R.dimen.globe_complication_padding),
                                resources.getDimensionPixelOffset(R.dimen.globe_complication_padding_flat)
                        );
                    }
                    // The view is never attached to a window, so it must be measured and laid out
                    // by hand before onDraw can draw it onto the canvas.
                    complicationView.measure(widthSpec, heightSpec);
                    complicationView.layout(0, 0, screenSize.x, screenSize.y);
                    complicationX = screenSize.x - (icon.getLayoutParams().height
                            + resources.getDimensionPixelOffset(R.dimen.globe_complication_padding));
                }
            }
            invalidate();
        }

        /**
         * Holds the result of the ambient outline render. When it finishes it starts any pending
         * base map render, so only one map renders at a time.
         */
        private class DetailMapCallback extends MapDrawingListener {
            @Override
            public void onProgressUpdated() {
            }

            @Override
            public void onCompleted() {
                if (debugFlags.enabled) Log.d("GlobeFace", "onCompletion");
                // A failed or invalid result keeps the previous detail bitmap on screen.
                if (getProgress().success && BitmapUtility.isValid(getProgress().bitmap)) {
                    detailBitmap = getProgress().bitmap;
                    invalidate();  // trigger onDraw
                }
                detailMap = null;
                // Now that detailed map is done, if there's a normal map, update that too
                if (normalMap!=null) {
                    MapGraphics.requestMap(normalMap, new BaseMapCallback());
                }
            }

            @Override
            public void onIdle() {
                // Re-requests the pending detail map whenever the renderer reports idle.
                if (detailMap != null) MapGraphics.requestMap(detailMap, this);
            }
        }

        /**
         * Shows partial base map bitmaps while they arrive, then the final one. When it finishes
         * it starts any pending detail map render.
         */
        private class BaseMapCallback extends MapDrawingListener {
            @Override
            public void onProgressUpdated() {
                if (BitmapUtility.isValid(getProgress().bitmap)) {
                    baseMapBitmap = getProgress().bitmap;
                    invalidate();  // trigger onDraw
                }
            }

            @Override
            public void onCompleted() {
                if (debugFlags.enabled) Log.d("GlobeFace", "onCompletion");
                if (getProgress().success) {
                    if (BitmapUtility.isValid(getProgress().bitmap)) {
                        baseMapBitmap = getProgress().bitmap;
                        invalidate();  // trigger onDraw
                    }
                }
                normalMap = null;
                // Now that normal map is done, if there's a detailed map, update that too
                if (detailMap != null) {
                    MapGraphics.requestMap(detailMap, new DetailMapCallback());
                }
            }

            @Override
            public void onIdle() {
                if (normalMap != null) MapGraphics.requestMap(normalMap, this);
            }
        }

        private void updateMap(boolean force) {
            // A stored fix is pushed into DeviceLocation so the renderer sees it. With none yet,
            // the field is filled from DeviceLocation, which may return null.
            DeviceLocation location = DeviceLocation.getInstance(getBaseContext());
            if (lastLocation == null) {
                lastLocation = location.getLocation();
            } else {
                location.addPlace(new NamedPlace(null, lastLocation));
            }

            // Redraws happen when forced or when more than MAX_MAP_AGE has passed; the absolute
            // value also covers a clock set backwards. For example, 31 minutes after the last
            // update, 1,860,000 > 1,800,000, so the maps are rebuilt.
            if (force || Math.abs(System.currentTimeMillis() - lastMapUpdate) > MAX_MAP_AGE) {
                if (debugFlags.enabled) Log.v("GlobeFace", "updateImage running");
                lastMapUpdate = System.currentTimeMillis();
                if (starsBitmap==null) {
                    starsBitmap = BitmapFactory.decodeResource(resources, R.drawable.stars);
                }

                // The base map is always rebuilt. The ambient style is read again here so a
                // changed preference takes effect on the next update.
                normalMap = new GlobeGraphics.GlobeSpecs(getBaseContext(), null, mapSize, 12);
                ambientStyle = prefs.getString("globe_ambient", ambientStyle);
                if (ambientStyle.equals("outline")) {
                    // Option 16: the outline surface, without the colour filter.
                    detailMap = new GlobeGraphics.GlobeSpecs(getBaseContext(), null, mapSize, 4 | 16);
                    detailMap.layers = 81;  // surface, night and day only
                    detailMap.cacheFilter = new MapRenderer.CacheFilter(detailMap);
                    ditherBitmap = null;
                } else {
                    detailBitmap = null;
                    detailMap = null;
                    if (ditherBitmap == null) {
                        Bitmap ditherOrig = BitmapFactory.decodeResource(getResources(), R.drawable.dither);
                        ditherBitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ALPHA_8);
                        new Canvas(ditherBitmap).drawBitmap(ditherOrig, 0, 0, null);
                    }
                }
                // The map for the current mode is rendered first; its callback then starts the
                // other map if one is pending.
                if (isInAmbientMode() && detailMap!=null) {
                    MapGraphics.requestMap(detailMap, new DetailMapCallback());
                } else {
                    MapGraphics.requestMap(normalMap, new BaseMapCallback());
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (debugFlags.enabled) Log.d("GlobeFace", "onSharedPreferenceChanged: "+key);
            // Null keys and keys the filter rejects cause no redraw.
            if (key != null && prefKeyFilter.accept(key)) {
                prefChangeHandler.removeMessages(0);
                // Each accepted change cancels the pending message and restarts the one second
                // delay, so three changes 200 ms apart give a single update about one second after
                // the last.
                prefChangeHandler.sendEmptyMessageDelayed(0, 1000);  // debounce
            }
        }

        private Handler prefChangeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (debugFlags.enabled) Log.d("GlobeFace", "prefChangeHandler.handleMessage");
                updateMap(true);
                // Complications exist only from API 24, so the complication view is rebuilt only
                // there.
                if (Build.VERSION.SDK_INT >= 24) {
                    updateComplication(true);
                }
            }
        };
    }
}
