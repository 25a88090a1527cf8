/*
 * Shows a full-screen overlay that follows how the device is pointed. The inner sensor listener
 * turns rotation-vector readings, or paired accelerometer and magnetometer readings, into angles.
 * updateOrientation corrects those angles with magnetic declination and pushes them into the
 * OverlayView. onResume locks the screen orientation, builds the declination field or asks for
 * location updates, then starts the sensors and the overlay, and onPause reverses each step. The
 * navigation drawer pauses sensing while it moves and routes its items to other activities, or to
 * GlobeActivity modes by intent action. Location and place-name callbacks refresh the location
 * label and the menu.
 */
package com.garvatec.android.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garvatec.android.DateChanger;
import com.garvatec.android.DateDisplay;
import com.garvatec.android.LocationSettings;
import com.garvatec.android.MainSettingsActivity;
import com.garvatec.android.TerraTimeApp;
import com.garvatec.android.clock.BaseSensorListener;
import com.garvatec.android.globe.SensorSupport;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;
import com.google.android.material.navigation.NavigationView;

import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.FeatureUtils;
import name.raltelio.common.Utility;
import name.raltelio.common.spacetime.Geo;

public class CameraActivity extends AppCompatActivity
        implements View.OnClickListener, DrawerLayout.DrawerListener, NavigationView.OnNavigationItemSelectedListener,
        DeviceLocation.LocationListener, Geo.PlaceNameListener {

    private static final BaseApp.DebugSettings settings = TerraTimeApp.debugSettings;

    private OverlayView overlayView;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private TextView locationView;
    private View pausedView;

    private SharedPreferences preferences;
    private SensorOrientationListener sensorListener;
    /**
     * Stays null until a valid location is known; while it is null, the azimuth gets no
     * declination correction.
     */
    private GeomagneticField geomagneticField = null;
    /**
     * The 5-degree bucket of azimuth plus roll plus pitch last seen by updateOrientation; a change
     * in bucket is what keeps the screen awake.
     */
    private int lastHeadingBucket = 0;
    /**
     * True from the end of onResume until onPause; onDrawerClosed checks it so that closing the
     * drawer while paused does not restart the sensors.
     */
    private boolean resumed = false;

    @TargetApi(19)
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (settings.enabled)
            Log.i("CameraActivity","onCreate");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sensorListener = new SensorOrientationListener(this);
        // On the special device the overlay alone fills the window, and the drawer, navigation
        // view, location label and paused view stay null. That is why later code checks those
        // fields for null.
        if (BaseApp.isSpecialDevice) {
            overlayView = new OverlayView(this);
            setContentView(overlayView, new ViewGroup.LayoutParams(-1, -1));
        } else {
            setContentView(R.layout.camera_activity);
            overlayView = findViewById(R.id.camera_overlay);
            drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.a(this);
            locationView = findViewById(R.id.location);
            locationView.setOnClickListener(this);
            navigationView = findViewById(R.id.navigation_view);
            navigationView.setNavigationItemSelectedListener(this);
            pausedView = findViewById(R.id.paused);
        }
    }

    @TargetApi(19)
    @Override
    protected void onResume() {
        super.onResume();
        if (settings.enabled)
            Log.i("CameraActivity","onResume");
        // onPause resets the system UI to visible, so the immersive full-screen flags are applied
        // again on every resume.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        // Locks the screen to its current rotation so the overlay rotation keeps matching the
        // sensor axes, e.g. ROTATION_270 gives an overlay rotation of 180 and reverse landscape,
        // while ROTATION_90 falls to the default case: rotation 0 and landscape.
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (displayRotation) {
            case Surface.ROTATION_0:
                overlayView.rotation = 90;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_180:
                overlayView.rotation = 270;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                overlayView.rotation = 180;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                overlayView.rotation = 0;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
        if (pausedView != null)
            pausedView.setVisibility(View.GONE);
        // With a valid fix, the declination field is built at once from latitude, longitude,
        // altitude and the current time; otherwise updates are requested and onLocationChanged
        // builds it when a fix arrives.
        DeviceLocation loc = DeviceLocation.get(this);
        if (loc.isValid()) {
            geomagneticField = new GeomagneticField(
                    (float) loc.getLatitude(), (float) loc.getLongitude(),
                    (float) loc.getLocation().getAltitude(), System.currentTimeMillis());
        } else {
            DeviceLocation.requestUpdates(this, this, 2);
        }
        updateLocationText(loc);
        resumed = true;
        sensorListener.start();
        updateMenu();
        overlayView.start();
    }

    @Override
    public void onPause() {
        if (settings.enabled)
            Log.i("CameraActivity","onPause");
        // Undoes onResume: sensors, location updates and the overlay stop, then the system bars,
        // keep-screen-on and the orientation lock are released.
        resumed = false;
        sensorListener.stop();
        DeviceLocation.removeUpdates(this, this, 2);
        overlayView.stop();
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The paused view covers the frozen overlay only when the activity is merely paused, not
        // when it is finishing.
        if (pausedView != null && !isFinishing())
            pausedView.setVisibility(View.VISIBLE);
        super.onPause();
    }

    @Override
    public void onStop() {
        if (settings.enabled)
            Log.i("CameraActivity","onStop");
        super.onStop();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        if (settings.enabled)
            Log.d("CameraActivity","onKeyDown, keycode = "+keyCode);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks its sensor in the constructor, registers and unregisters through start and stop, and
     * feeds each computed orientation to updateOrientation. axisX and axisY remap the device frame
     * to X and Z, the usual remapping for a device held upright and looking through its back.
     */
    class SensorOrientationListener extends BaseSensorListener {
        /**
         * Latest raw readings, cloned from each event; both must be present before the fused path
         * runs.
         */
        float[] magnetometerValues = null;
        float[] accelerometerValues = null;
        float[] rotationMatrix = new float[16];
        float[] remappedMatrix = new float[16];
        float[] gyroRotationMatrix = new float[16];
        float[] orientationAngles = new float[3];
        private int axisX = SensorManager.AXIS_X;
        private int axisY = SensorManager.AXIS_Z;
        /**
         * Low-pass filter state in degrees; an exact zero in element 1 is taken to mean the filter
         * has not been seeded yet.
         */
        private float[] smoothedOrientation = {0,0,0};
        private Sensor accelerometer = null;
        private Sensor gyroscope = null;
        public SensorOrientationListener(AppCompatActivity activity) {
            super(activity);
            // Uses the rotation vector sensor when the "camera_gyro" preference is set, which
            // defaults to whether a gyro is present. Otherwise it falls back to the accelerometer,
            // and only if the device reports that feature.
            if (preferences.getBoolean("camera_gyro", SensorSupport.hasGyro(CameraActivity.this)))
                gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            else
                gyroscope = null;
            if (gyroscope == null) {
                if(FeatureUtils.hasFeature(CameraActivity.this,PackageManager.FEATURE_SENSOR_ACCELEROMETER))
                    accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            }
        }

        @TargetApi(19)
        @Override
        public void start() {
            super.start();
            if (gyroscope != null) {
                // sensorListener is the outer field holding this same object once onCreate has
                // assigned it. From API 19 the fourth argument allows batching with a maximum
                // report latency of 100 microseconds.
                if (BaseApp.sdkVersion < 19)
                    sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_UI);
                else
                    sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_UI, 100);
            } else {
                sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            }
        }

        @Override
        public void stop() {
            super.stop();
            sensorManager.unregisterListener(sensorListener);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    // Values are cloned because the framework may reuse the event object and its
                    // array between callbacks.
                    magnetometerValues = event.values.clone();
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerValues = event.values.clone();
                    break;
                case Sensor.TYPE_ROTATION_VECTOR: {
                        float[] values = new float[4];
                        // Only the first four rotation vector components feed the matrix: longer
                        // arrays are trimmed and shorter ones are zero-padded.
                        System.arraycopy(event.values, 0, values, 0, Math.min(event.values.length, values.length));
                        try {
                           SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
                        } catch (IllegalArgumentException e) {
                            // If the framework rejects the vector, this event is dropped and the
                            // overlay keeps its previous angles.
                            return;
                        }
                        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
                        SensorManager.getOrientation(remappedMatrix, orientationAngles);
                        // Unsmoothed. The overlay's pitch is the orientation roll minus 90 and its
                        // roll is the orientation pitch, so a reading of 90 degrees in element 2
                        // gives a pitch of 0.
                        updateOrientation((float) Math.toDegrees(orientationAngles[0]),
                                (float) Math.toDegrees(orientationAngles[2]) - 90f,
                                (float) Math.toDegrees(orientationAngles[1]));
                        // Clears any stored readings so the fused path only runs again with a
                        // fresh pair of accelerometer and magnetometer values.
                        accelerometerValues = magnetometerValues = null;
                        return;
                    }
                default:
                    break;
            }
            if (magnetometerValues != null && accelerometerValues != null) {
                // The second array receives the inclination matrix, which is not read afterwards.
                SensorManager.getRotationMatrix(rotationMatrix, gyroRotationMatrix, accelerometerValues, magnetometerValues);
                SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
                SensorManager.getOrientation(remappedMatrix, orientationAngles);
                // Seeds the filter with the first reading so it does not ramp up from zero.
                if (smoothedOrientation[1] == 0) {
                    smoothedOrientation[0] = (float) Math.toDegrees(orientationAngles[0]);
                    smoothedOrientation[1] = (float) Math.toDegrees(orientationAngles[1]);
                    smoothedOrientation[2] = (float) Math.toDegrees(orientationAngles[2]);
                }
                // Low-pass filter, unwrapping angles that cross the 180 degree boundary
                for (int i = 0; i < 3; i++) {
                    float deg = (float) Math.toDegrees(orientationAngles[i]);
                    // Example: smoothed is 170 and the new reading is -175. Since -175 is below
                    // 170 - 180 = -10, the reading becomes 185, and the result is 170*0.9 +
                    // 185*0.1 = 171.5, with no jump through zero.
                    if (deg > ((int) smoothedOrientation[i]) + 180)
                        deg -= 360;
                    else if (deg < ((int) smoothedOrientation[i]) - 180)
                        deg += 360;
                    smoothedOrientation[i] = (smoothedOrientation[i] * 0.9f + deg * 0.1f);
                }
                // Uses the same axis mapping as the rotation vector path.
                updateOrientation(smoothedOrientation[0], smoothedOrientation[2] - 90, smoothedOrientation[1]);
            }
        }
    }

    private void updateOrientation (float azimuth, float pitch, float roll) {
        if (geomagneticField != null) {
            // Declination turns the magnetic heading into a true heading.
            azimuth += geomagneticField.getDeclination();
        }
        if (BaseApp.isSpecialDevice) {
            azimuth += 7;
            roll -= 4;
            pitch -= 90;
        }
        // Only azimuth is wrapped into 0..360; pitch and roll are passed on as computed.
        overlayView.azimuth = normalizeAngle(azimuth);
        overlayView.roll = roll;
        overlayView.pitch = pitch;
        overlayView.postInvalidate();
        // Keep the screen on only while the device is moving
        int currentHeadingBucket = (int) (azimuth + roll + pitch) / 5;
        if (currentHeadingBucket == lastHeadingBucket) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            lastHeadingBucket = currentHeadingBucket;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // Sensing stops on every slide event, so the overlay freezes while the drawer moves or is
        // open.
        sensorListener.stop();
    }

    @Override
    public void onDrawerStateChanged(int newstate) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Restarts sensing only if the activity has not been paused in the meantime.
        if (resumed)
            sensorListener.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.location:
                startActivity(new Intent(this, LocationSettings.class));
                break;

        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        drawerLayout.f(Gravity.START);
        // The mode items only set an action and share the single GlobeActivity launch at the end;
        // the other items handle themselves and return early.
        String action = null;
        switch(menuItem.getItemId()) {
            case R.id.menu_globe:
                action = "com.garvatec.android.license.action.GLOBE_MODE";
                break;
            case R.id.menu_map:
                action = "com.garvatec.android.license.action.MAP_MODE";
                break;
            case R.id.menu_compass:
                action = "com.garvatec.android.license.action.COMPASS_MODE";
                break;
            case R.id.menu_clock:
                action = "com.garvatec.android.license.action.CLOCK_MODE";
                break;
            case R.id.menu_date:
                // Pauses sensing and the overlay before the date fragment opens. The date changer
                // gets locationHandler, whose message calls onResume to restart everything.
                onPause();
                DateChanger.DateChangerFragment dateChangerFragment = new DateChanger.DateChangerFragment();
                dateChangerFragment.dateChanger = findViewById(R.id.date_area);
                dateChangerFragment.dateChanger.dateChangeHandler = locationHandler;
                dateChangerFragment.a(getSupportFragmentManager(), "date_fragment");
                return true;
            case R.id.menu_location:
                startActivity(new Intent(this, LocationSettings.class));
                return true;
            case R.id.menu_settings:
                Intent settingsIntent = new Intent(this, MainSettingsActivity.class);
                if (Build.VERSION.SDK_INT < 16)
                    startActivity(settingsIntent);
                else
                    startActivity(settingsIntent,
                            ActivityOptions.makeScaleUpAnimation(navigationView,
                                    navigationView.getWidth()/2,
                                    (int) (navigationView.getHeight()*0.7),
                                    0, 0).toBundle());
                overridePendingTransition(R.anim.settings_enter, 0);
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutDialog.class));
                return true;
        }
        if (action != null) {
            startActivity(new Intent(action, null, this, GlobeActivity.class));
            return true;
        }
        // Items not matched above, such as the camera entry this screen already checks, are
        // reported as unhandled.
        return false;
    }

    @SuppressLint("StringFormatInvalid")
    private void updateMenu() {
        // The special device has no navigation view.
        if (navigationView == null)
            return;
        // Called on each resume and location change, so the date title and location name always
        // come from the current values.
        navigationView.setCheckedItem(R.id.menu_camera);
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.menu_date).setTitle(DateDisplay.getDateTitle());
        DeviceLocation loc = DeviceLocation.get(this);
        MenuItem locItem = menu.findItem(R.id.menu_location);
        locItem.setTitle(loc.isValid() ? loc.getDisplayName(this) : getString(R.string.no_location));
        menu.findItem(R.id.menu_help).setVisible(false);
        menu.findItem(R.id.menu_about).setTitle(getString(R.string.pref_about_title,getString(R.string.app_title)));
    }

    /* Hide the location for gps or network fixes, otherwise show the place name
     */
    private void updateLocationText(DeviceLocation loc) {
        if (locationView != null) {
            if (!loc.isValid()) {
                // Without a valid fix, a light gray loading text is shown in place of a place
                // name.
                locationView.setText(R.string.loading_ellipses);
                locationView.setTextColor(Color.LIGHT_GRAY);
                locationView.setVisibility(View.VISIBLE);
            } else {
                switch (loc.getProviderName()) {
                    case LocationManager.NETWORK_PROVIDER:
                    case LocationManager.GPS_PROVIDER:
                        locationView.setVisibility(View.GONE);
                        break;
                    default:
                        // Passes this activity as the listener, so onPlaceNameReady can run this
                        // method again once the name is available.
                        locationView.setText(Geo.getPlaceName(this, loc, this));
                        locationView.setTextColor(getResources().getColor(R.color.where_when));
                        locationView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPlaceNameReady(Context context, String location) {
        // Empty names are ignored. Otherwise the label is rebuilt from the current location on the
        // UI thread, since the callback may arrive on another thread.
        if (locationView == null || TextUtils.isEmpty(location))
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateLocationText(DeviceLocation.get(CameraActivity.this));
            }
        });
    }

    @Override
    public void onLocationChanged(DeviceLocation loc) {
        // Location updates stay active until onPause, and each new fix rebuilds the declination
        // field at the current time.
        geomagneticField = new GeomagneticField(
                (float) loc.getLatitude(), (float) loc.getLongitude(),
                (float) loc.getElevation(), System.currentTimeMillis());
        updateLocationText(loc);
        updateMenu();
    }

    /**
     * Receives the date changer's message after a new date is picked and resumes the activity,
     * undoing the onPause call made when the date fragment was opened.
     */
    @SuppressLint("HandlerLeak")
    private Utility.WeakActivityHandler<CameraActivity> locationHandler = new Utility.WeakActivityHandler<CameraActivity>(this) {
        /**
         * Subclasses must implement this to receive messages.
         *
         * @param activity current activity
         * @param msg      the new message
         */
        @Override
        protected void handleActivityMessage(CameraActivity activity, Message msg) {
            if (settings.enabled)
                Log.d("CameraActivity","postDateChangeHandler");
            activity.onResume();
        }
    };

    float normalizeAngle (float angle) {
        // Java's % keeps the sign of the dividend, so -370 gives -10, and adding 360 yields 350;
        // 725 gives 5.
        angle = angle % 360;
        if (angle < 0)
            angle += 360;
        return angle;
    }

}
