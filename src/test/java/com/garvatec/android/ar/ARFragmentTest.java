/*
 * Robolectric tests of the sky view, which the launcher opens from its camera menu item. They
 * cover the paused label when the camera permission is missing, the sun drawn at the centre of the
 * overlay, the sensors chosen when the gyroscope preference is off, the preview being rebuilt
 * after a late camera grant, the feature check, and the location dialog opened from the menu and
 * from a corner tap. Before each test, savePlace pins the clock to a fixed instant, saves Paris as
 * a fixed zone and registers a back camera, and clearTime removes the pinned time afterwards.
 * arMode drives a fresh activity to the AR fragment, and centreOf renders an overlay and reads its
 * middle pixel.
 */
package com.garvatec.android.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.startup.AppInitializer;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;
import com.garvatec.android.poly.FixedZone;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ARFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same Location saves the Paris zone and computes the expected sun position, so both
     * describe the same observer.
     */
    private final Location paris = LocationUtils.createLocationWithoutAltitude(48.86, 2.35, "test");
    /**
     * A fixed instant keeps the expected sun azimuth and altitude the same on every run.
     */
    private static final long MILLIS = 1710950400000L; // 2024-03-20 16:00 UTC
    /**
     * Compared exactly, including alpha, with the overlay's centre pixel, which needs the native
     * graphics mode set on the class.
     */
    private static final int SUN = 0xfffcda6f; // the centre of the sun icon

    @Before
    public void savePlace() {
        // Loads the Joda-Time zone data before FixedZone or the clock code resolve any zone ID.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        // Asserting the save here makes a bad place fail in setup, not later in a confusing
        // sky-view assertion.
        assertTrue(new FixedZone(context, null, "Europe/Paris", new NamedPlace("Paris", paris)).isValidFor(context));
        // Stays pinned until clearTime, so every test in the class sees the same instant.
        ClockUtils.setOverrideTime(MILLIS);
        // Registers back-camera info with the camera shadow so that a camera lookup under
        // Robolectric finds one facing back.
        Camera.CameraInfo back = new Camera.CameraInfo(); // Robolectric's back camera
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
    }

    @After
    public void clearTime() {
        ClockUtils.clearOverrideTime();
    }

    /** Starts the launcher and picks the AR view from its menu. */
    private static Fragment arMode() {
        // setup() takes the activity through create, start and resume, so its menu handler can
        // swap fragments.
        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_camera));
        // Commits the fragment swap synchronously, and the idle call then runs anything posted to
        // the main looper, so the AR view exists before it is looked up.
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static int centreOf(View overlay) {
        // ARGB_8888 keeps full colour and alpha, so getPixel can be compared exactly with SUN.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        // Integer halving picks the centre; a 480 by 800 view is sampled at (240, 400).
        return bitmap.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2);
    }

    @Test
    public void withCameraAndLocationTheOverlayShowsTheSunAtItsAzimuth() {
        // All three permissions are granted before arMode, so the fragment starts with the camera
        // path active.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Fragment ar = arMode();
        assertTrue(ar instanceof ARFragment);
        assertEquals(View.GONE, ar.getView().findViewById(R.id.paused).getVisibility());

        // the device looks at the sun's azimuth and altitude for Paris at that time
        AstroCalc.SunPosition sun = new AstroCalc.SunPosition(MILLIS, paris);
        OverlayView overlay = ar.getView().findViewById(R.id.camera_overlay);
        // SunPosition gives radians, and toDegrees turns them into the degree units the overlay
        // fields take.
        overlay.azimuth = (float) Math.toDegrees(sun.azimuth());
        // Pitch takes the negated altitude: a sun 30° above the horizon gives a pitch of -30.
        overlay.pitch = -(float) Math.toDegrees(sun.altitude());
        assertEquals(SUN, centreOf(overlay));
        // turned away from it, the centre shows no sun
        overlay.azimuth = (overlay.azimuth + 90) % 360;
        assertNotEquals(SUN, centreOf(overlay));
    }

    @Test
    public void withoutTheCameraPermissionItShowsThePausedLabel() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only the camera is denied, so the label tested here is the camera rationale.
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        Fragment ar = arMode();
        assertEquals(View.VISIBLE, ar.getView().findViewById(R.id.paused).getVisibility());
        assertEquals(context.getString(R.string.ar_rationale_camera),
                ((TextView) ar.getView().findViewById(R.id.paused_label)).getText().toString());
    }

    @Test
    public void withTheGyroscopeUntickedSkyViewTurnsWithTheAccelerometerAndMagnetometer() {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // commit() writes synchronously, so the fragment reads false when it is created.
        BaseApplication.getPreferences(context).edit().putBoolean("camera_gyro", false).commit();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
        // All three sensor types exist. With the gyroscope preference off, the listener must
        // register on the accelerometer and the magnetometer but not on the rotation vector.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD),
                rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(gravity);
        sensors.addSensor(field);
        sensors.addSensor(rotation);
        OverlayView overlay = arMode().getView().findViewById(R.id.camera_overlay);
        // The first registered listener is taken to be the fragment's, and the next line checks
        // its type.
        SensorEventListener listener = sensors.getListeners().get(0);
        assertTrue(listener instanceof ARFragment.OrientationListener);
        assertTrue(sensors.hasListener(listener, gravity) && sensors.hasListener(listener, field));
        assertFalse(sensors.hasListener(listener, rotation));
        // Held upright with the camera looking east: gravity along the device's y axis, north to its left
        for (int i = 0; i < 200; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{0, 9.81f, 0}).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(field, new float[]{-20, -40, 0}).build());
        }
        assertEquals(90, overlay.azimuth, 5);
    }

    @Test
    public void aFirstCameraGrantFromSkyViewsPromptRebuildsThePreview() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(context).denyPermissions(Manifest.permission.CAMERA);
        Fragment ar = arMode();
        // Keeps the first preview so identity can show a new one replaced it.
        View preview = ar.getView().findViewById(R.id.camera_view);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the click, so the request has been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(ar.getActivity()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        // The shadow grant comes before the callback, so any permission check made during the
        // callback sees the camera granted.
        shadowOf(context).grantPermissions(asked);
        ar.getActivity().onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The root's first child must be a CameraPreview that is a different object from the one
        // kept before.
        View rebuilt = ((ViewGroup) ar.getView()).getChildAt(0);
        assertTrue(rebuilt instanceof CameraPreview);
        assertNotSame(preview, rebuilt);
        assertEquals(View.GONE, ar.getView().findViewById(R.id.paused).getVisibility());
    }

    @Test
    public void arIsSupportedWithACameraAndACompass() {
        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class).setup().get();
        // The feature flags are set after the activity is built, and each isArSupported call reads
        // them anew. Turning the compass off alone makes the result false.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        assertTrue(ARFragment.isArSupported(activity));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, false);
        assertFalse(ARFragment.isArSupported(activity));
    }

    @Test
    public void myLocationOpensFromTheMainMenuAndTheSkyViewsCorner() {
        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when some handler took the menu item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_location, 0));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("GeoDialogFragment"));

        // a tap in the sky view's top-left corner, through the view tree as a device delivers it
        Fragment ar = arMode();
        // A down and an up at (10, 10), 50 ms apart, make a tap; dispatching it at the fragment's
        // root sends it through the whole view tree.
        ar.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ar.getView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The dialog is looked up in the parent fragment manager, which is where the fragment's
        // host keeps it.
        assertNotNull(ar.getParentFragmentManager().findFragmentByTag("GeoDialogFragment"));
    }
}
