/*
 * Robolectric tests of the clock watch face and its settings screen. A test starts the face's
 * engine, draws frames into 320 by 320 bitmaps and checks them by counting white, lit or changed
 * pixels, retrying until the face's background work shows on screen. Location fixes go straight
 * into the face through onLocationChanged. Any test that changes the DeviceLocation singleton puts
 * its saved location back in a finally block, and tearDown clears the selected place. The
 * permission test follows the request from the face's alarm through RequestActivity and the
 * EventBus back to the face.
 */
package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;
import androidx.startup.AppInitializer;
import de.greenrobot.event.EventBus;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The clock watch face and its settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp")
public class ClockFaceTest {
    /**
     * DeviceLocation keeps one instance per process, so a test that moves the device must restore
     * the location before the next test runs.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Loads Joda's time-zone data, which the face needs for zones such as Europe/Paris.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
    }

    @After
    public void tearDown() {
        // Keeps a place that one test selected from leaking into the next test.
        ClockUtils.setSelectedId(context, null);
    }

    /** The face's engine, created and laid out as the watch does. */
    private static CanvasWatchFaceService.Engine started(ClockFace face) {
        // The engine is built, created with its surface and then given window insets, in that
        // order, as the watch does it.
        CanvasWatchFaceService.Engine engine = face.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onApplyWindowInsets(new WindowInsets.Builder().build());
        return engine;
    }

    private static Bitmap frame(CanvasWatchFaceService.Engine engine) {
        // 320 by 320 pixels matches the w320dp-h320dp qualifier on the class.
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        engine.onDraw(new Canvas(bitmap), new Rect(0, 0, 320, 320));
        return bitmap;
    }

    /** Columns with a near-white pixel between rows top and bottom */
    private static int whiteColumns(Bitmap bitmap, int top, int bottom) {
        // Counts each column at most once: the break stops at the first pixel in the column above
        // 200 on all three channels. So a column with ten white pixels still adds 1.
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = top; y < bottom; y++) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200) {
                    count++;
                    break;
                }
            }
        return count;
    }

    private static int litPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if ((bitmap.getPixel(x, y) & 0xffffff) != 0) count++;
        return count;
    }

    /** Draws frames (for up to 30 s) until one passes the check. */
    private static Bitmap frameWhen(CanvasWatchFaceService.Engine engine, Predicate<Bitmap> check) throws InterruptedException {
        Bitmap frame = frame(engine);
        // 300 tries at 100 ms make the 30 s limit. Each try sleeps in real time for work on other
        // threads, then moves the paused main looper on by 100 ms so that posted messages run.
        for (int i = 0; i < 300 && !check.test(frame); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame = frame(engine);
        }
        // Fails the test when the last frame still doesn't pass the check.
        assertTrue(check.test(frame));
        return frame;
    }

    private static int changed(Bitmap a, Bitmap b) {
        int count = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++)
                if (a.getPixel(x, y) != b.getPixel(x, y)) count++;
        return count;
    }

    @Test
    public void faceShowsTheStatusUntilTheDeviceIsPlacedThenTheClock() throws Exception {
        DeviceLocation device = DeviceLocation.getInstance(context);
        Location saved = device.getLocation();
        device.setLocation(null);
        // No (white) minute hand over the status text
        BaseApplication.getPreferences(context).edit().putBoolean("minute_hand", false).commit();
        try {
            ClockFace face = Robolectric.setupService(ClockFace.class);
            CanvasWatchFaceService.Engine engine = started(face);

            // "Finding your location…", in two lines below the center of the 24-hour dial
            Bitmap status = frame(engine);
            // The text lies between rows 185 and 260 and is over 50 columns wide. Nothing white
            // appears above or below that band, and less than a quarter of the frame (25600
            // pixels) is lit.
            assertTrue(whiteColumns(status, 185, 260) > 50);
            assertEquals(0, whiteColumns(status, 0, 185) + whiteColumns(status, 260, 320));
            assertTrue(litPixels(status) < 320 * 320 / 4);

            // A saved place is shown, and the device is there: the clock image takes the frame
            ClockUtils.setSelectedId(context, TestPlaces.save(context, "Paris", "Europe/Paris", 48.8566, 2.3522).getPlaceId());
            // hasLocation being true afterwards shows that the face handed the fix on to
            // DeviceLocation.
            face.onLocationChanged(LocationUtils.createLocationWithoutAltitude(48.8566, 2.3522, "fused"));
            assertTrue(device.hasLocation());
            // The clock is taken to be up once more than half the frame (51200 pixels) is lit.
            frameWhen(engine, clock -> litPixels(clock) > 320 * 320 / 2);
            engine.onDestroy();
        } finally {
            device.setLocation(saved);
        }
    }

    @Test
    public void aMoveReplacesTheDevicePlace() {
        DeviceLocation device = DeviceLocation.getInstance(context);
        Location saved = device.getLocation();
        try {
            ClockFace face = Robolectric.setupService(ClockFace.class);
            CanvasWatchFaceService.Engine engine = started(face);
            // Paris and then New York: the second fix is at a different place, so it replaces the
            // first rather than being dropped as the same location.
            face.onLocationChanged(LocationUtils.createLocationWithoutAltitude(48.8566, 2.3522, "fused"));
            face.onLocationChanged(LocationUtils.createLocationWithoutAltitude(40.7128, -74.006, "fused"));
            // The tolerance of 0.001 degrees is about 110 m in latitude.
            assertEquals(40.7128, device.getLocation().getLatitude(), 1e-3);
            engine.onDestroy();
        } finally {
            device.setLocation(saved);
        }
    }

    @Test
    public void choosingNoonAtTheTopThenTwelveHoursRedrawsTheDial() throws Exception {
        DeviceLocation device = DeviceLocation.getInstance(context);
        Location saved = device.getLocation();
        try {
            ClockFace face = Robolectric.setupService(ClockFace.class);
            CanvasWatchFaceService.Engine engine = started(face);
            ClockUtils.setSelectedId(context, TestPlaces.save(context, "Paris", "Europe/Paris", 48.8566, 2.3522).getPlaceId());
            face.onLocationChanged(LocationUtils.createLocationWithoutAltitude(48.8566, 2.3522, "fused"));
            // The frame drawn with the default orientation, used as the baseline for the next
            // check.
            Bitmap midnightOnTop = frameWhen(engine, frame -> litPixels(frame) > 320 * 320 / 2);
            // As the face's settings screen stores the choices
            BaseApplication.getPreferences(context).edit().putString("clock_orientation", "noon").commit();
            // The face must redraw with no further call from the test, until over a tenth of the
            // pixels (10240) differ from the baseline.
            Bitmap noonOnTop = frameWhen(engine, frame -> changed(frame, midnightOnTop) > 320 * 320 / 10);
            BaseApplication.getPreferences(context).edit().putString("clocktype", "12").commit();
            frameWhen(engine, frame -> changed(frame, noonOnTop) > 320 * 320 / 10);
            engine.onDestroy();
        } finally {
            device.setLocation(saved);
        }
    }

    /** Public, as EventBus calls its onEvent by reflection. */
    public static class Answers {
        final List<PermissionRequestor.PermissionEvent> answers = new ArrayList<>();
        public void onEvent(PermissionRequestor.PermissionEvent event) { answers.add(event); }
    }

    @Test
    public void facesPermissionRequestReachesTheFace() {
        ClockFace face = Robolectric.setupService(ClockFace.class);
        CanvasWatchFaceService.Engine engine = started(face);
        // Without the location permission the face has the request screen started by an alarm
        face.onConnected(null);
        // Reads the intent held by the next alarm's PendingIntent.
        Intent request = shadowOf(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PermissionRequestor.RequestActivity.class.getName(), request.getComponent().getClassName());
        // The face stays on the EventBus while it waits for an answer.
        assertTrue(EventBus.getDefault().isRegistered(face));

        // Cancel on the rationale answers the face as a denial and closes the screen
        Answers listener = new Answers();
        EventBus.getDefault().register(listener);
        // setup runs onCreate with no saved state, so the rationale dialog is shown.
        PermissionRequestor.RequestActivity declined = Robolectric.buildActivity(PermissionRequestor.RequestActivity.class, request).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the queued main-thread work, so the cancel listener's denial is posted before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().unregister(listener);
        // Exactly one event, since the request carries one permission.
        assertEquals(1, listener.answers.size());
        assertEquals(PackageManager.PERMISSION_DENIED, listener.answers.get(0).grantResult);
        assertTrue(declined.isFinishing());
        // A denial leaves the face registered.
        assertTrue(EventBus.getDefault().isRegistered(face));

        // A fresh screen from the same intent, this time answered with OK.
        PermissionRequestor.RequestActivity activity = Robolectric.buildActivity(PermissionRequestor.RequestActivity.class, request).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // The permission is granted before the result is delivered by hand, so the face finds it
        // held when the event arrives.
        shadowOf(context).grantPermissions(asked);
        activity.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant reaches the face, which then stops listening
        assertFalse(EventBus.getDefault().isRegistered(face));
        // RequestActivity finishes once it has posted the results.
        assertTrue(activity.isFinishing());
        engine.onDestroy();
    }

    @Test
    public void twelveHourClockFixesTheOrientationAtNoon() {
        ClockFaceSettings activity = Robolectric.buildActivity(ClockFaceSettings.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings_fragment");
        Preference clockType = fragment.findPreference("clocktype");
        Preference orientation = fragment.findPreference("clock_orientation");
        assertTrue(orientation.isEnabled());
        // With the default clock type, the orientation can be changed and shows midnight.
        assertEquals(context.getString(R.string.midnight), orientation.getSummary());

        // Calls the clock type's change listener directly, as a user's choice would. A true result
        // accepts the "12" value.
        assertTrue(clockType.getOnPreferenceChangeListener().onPreferenceChange(clockType, "12"));
        assertFalse(orientation.isEnabled());
        assertEquals(context.getString(R.string.noon), orientation.getSummary());
        // The clock type's summary shows the chosen value.
        assertEquals("12", clockType.getSummary());
    }
}
