package com.garvatec.android.globe;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.map.MapDrawingListener;
import java.util.Calendar;
import java.util.TimeZone;
import name.raltelio.common.PrefsWrapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** GlobeGraphics draws the 2-D globe picture of the widgets on a real Canvas. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobeGraphicsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final PrefsWrapper prefs = new PrefsWrapper(context);

    @Before
    public void setUp() {
        // Land and night shading only: no city lights, clouds or ice to fetch.
        prefs.putValue("globe_sea", true);
        prefs.putValue("globe_citylights", false);
    }

    @After
    public void tearDown() {
        ClockUtils.clearOverrideTime();
    }

    private static long march20At(int hourUtc) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.clear();
        time.set(2024, Calendar.MARCH, 20, hourUtc, 0);
        return time.getTimeInMillis();
    }

    /** Draws a 200 px globe at the time over plain grey land, cached as projected for its centre. */
    private Bitmap drawGlobe(long time, String landCacheName) throws Exception {
        ClockUtils.setOverrideTime(time);
        GlobeGraphics.GlobeSpecs specs = new GlobeGraphics.GlobeSpecs(context, prefs, 200, 1);
        Bitmap land = Bitmap.createBitmap(198, 198, Bitmap.Config.ARGB_8888);
        Paint grey = new Paint(Paint.ANTI_ALIAS_FLAG);
        grey.setColor(Color.rgb(128, 128, 128));
        new Canvas(land).drawCircle(99, 99, 99, grey);
        specs.fileOps.saveBitmap(landCacheName, land);
        MapDrawingListener listener = new MapDrawingListener() {
            @Override public void onProgressUpdated() {}
            @Override public void onCompleted() {}
            @Override public void onIdle() {}
        };
        new GlobeGraphics(specs).draw(listener);
        assertTrue(listener.getProgress().success);
        return listener.getProgress().bitmap;
    }

    private static int brightness(Bitmap globe, int x) {
        return brightness(globe, x, 100);
    }

    private static int brightness(Bitmap globe, int x, int y) {
        int pixel = globe.getPixel(x, y);
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
    }

    @Test
    public void theLitSideFacesTheSunsLongitude() throws Exception {
        // Centred on 0°, 0° (no saved place); the land for a 198 px disc there in March is cached.
        // At 18:00 UTC on the equinox the sun stands over 90° W, to the left of the centre.
        Bitmap evening = drawGlobe(march20At(18), "surface_d_s_198_0_0_3.png");
        assertTrue(brightness(evening, 40) > brightness(evening, 160) + 100);
        // At 06:00 UTC it stands over 90° E, to the right.
        Bitmap morning = drawGlobe(march20At(6), "surface_d_s_198_0_0_3.png");
        assertTrue(brightness(morning, 160) > brightness(morning, 40) + 100);
    }

    @Test
    public void anEclipticGlobeTurnsTheEclipticPoleToTheTop() throws Exception {
        // At 06:00 UTC on the June solstice the sun stands over 23.4° N, 90° E, on the ecliptic.
        // North up, the day side reaches past the centre at the top; with the ecliptic pole up,
        // the terminator runs straight up and down through the centre.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.clear();
        time.set(2024, Calendar.JUNE, 20, 6, 0);
        Bitmap northUp = drawGlobe(time.getTimeInMillis(), "surface_d_s_198_0_0_6.png");
        assertTrue(brightness(northUp, 85, 30) > brightness(northUp, 85, 170) + 100);
        prefs.putValue("globe_orientation", "ecliptic_north");
        Bitmap ecliptic = drawGlobe(time.getTimeInMillis(), "surface_d_s_198_0_0_6.png");
        assertTrue(brightness(ecliptic, 115, 30) > brightness(ecliptic, 85, 30) + 100);
        assertTrue(brightness(ecliptic, 115, 170) > brightness(ecliptic, 85, 170) + 100);
    }

    @Test
    public void aGlobeCentredOnTheSunIsLitAllOver() throws Exception {
        prefs.putValue("globe_center", "sun");
        // At 18:00 UTC the centre is the sun's point near 0°, 90° W (rounded to 5° in the name).
        Bitmap globe = drawGlobe(march20At(18), "surface_d_s_198_0_-90_3.png");
        assertTrue(brightness(globe, 40) > 300 && brightness(globe, 100) > 300 && brightness(globe, 160) > 300);
    }
}
