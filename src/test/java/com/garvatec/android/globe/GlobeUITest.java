package com.garvatec.android.globe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.time.Duration;
import name.raltelio.common.geo.LocationUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GlobeUI turns touches and zoom requests into its GlobeRenderer's angles and distance (no GL frames here). */
@RunWith(RobolectricTestRunner.class)
public class GlobeUITest {
    private final Application context = RuntimeEnvironment.getApplication();
    private GlobeUI ui;

    @Before
    public void setUp() {
        // A 1000 × 1000 view with a globe radius of 400 px, as GlobeFragment's view would give.
        ui = new GlobeUI(context) {
            @Override protected boolean usesHighQuality() { return true; }
            @Override public int getWidth() { return 1000; }
            @Override public int getHeight() { return 1000; }
            @Override protected Context getContext() { return context; }
            @Override public float getGlobeRadius() { return 400; }
        };
        ui.resumeRendering();
    }

    @After
    public void tearDown() {
        ui.pauseRendering();
    }

    private void touch(int action, long time, float x) {
        long down = SystemClock.uptimeMillis();
        ui.handleTouch(MotionEvent.obtain(down, down + time, action, x, 500, 0));
    }

    @Test
    public void draggingRightTurnsTheGlobeEastward() {
        assertEquals(0, ui.renderer.getCenter().getLongitude(), 0.1);
        touch(MotionEvent.ACTION_DOWN, 0, 500);
        touch(MotionEvent.ACTION_MOVE, 20, 540);
        touch(MotionEvent.ACTION_MOVE, 40, 600);
        touch(MotionEvent.ACTION_UP, 60, 600);
        // The land under the finger follows it to the right, so the view centre moves west.
        assertTrue(ui.renderer.xBaseline > 0);
        assertTrue(ui.renderer.getCenter().getLongitude() < 0);
    }

    @Test
    public void zoomChangesTheCameraDistanceWithinItsLimits() {
        assertEquals(2f, ui.renderer.cameraDistance, 1e-4);
        ui.zoomBy(1.25f);   // a pinch opening by a quarter
        assertEquals(1.6f, ui.renderer.cameraDistance, 1e-4);
        ui.zoomBy(4f);      // stops at the nearest distance
        assertEquals(1.25f, ui.renderer.cameraDistance, 1e-4);
        ui.zoomTo(ui.getZoom() * 0.67f);   // the zoom-out button, animated
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1.25f / 0.67f, ui.renderer.cameraDistance, 1e-3);
    }

    @Test
    public void southUpViewsStillCentreThePlaceLookedAt() {
        GlobeRenderer renderer = ui.renderer;
        Location place = LocationUtils.createLocationWithoutAltitude(40, 100, "test");
        renderer.lookAt(place);
        assertEquals(-100, renderer.xBaseline, 1e-4);
        assertEquals(-1, renderer.parseOrientation("south"));
        // Turned over, the baseline counts from the opposite meridian and the centre stays.
        assertEquals(280, renderer.xBaseline, 1e-4);
        assertEquals(40, renderer.getCenter().getLatitude(), 1e-4);
        assertEquals(100, renderer.getCenter().getLongitude(), 1e-4);
    }
}
