/*
 * Renders clock faces for saved places into native bitmaps and checks their pixels, sunrise
 * positions and dial angles. show saves and selects a place, writes the style preference and pins
 * the time, and only then builds ClockSpecs. render draws the face, copies it and layers the hands
 * on the copy. The pixel helpers sample every second row and column, so counts are on a quarter of
 * the pixels, and the thresholds are fractions of that sample count.
 */
package com.garvatec.android.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import androidx.startup.AppInitializer;
import com.garvatec.android.TestPlaces;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.poly.FixedZone;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApplication;
import net.danlew.android.joda.JodaTimeInitializer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps
public class ClockFacesTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
    }

    @After
    public void tearDown() {
        ClockUtils.clearOverrideTime();
        ClockUtils.setSelectedId(context, null);
    }

    /** Selects a saved place and shows it at a local time, in a style, as the clock screen does. */
    private ClockSpecs show(String name, String zone, double lat, double lon, DateTime localTime, char style) {
        FixedZone place = TestPlaces.save(context, name, zone, lat, lon);
        ClockUtils.setSelectedId(context, place.getPlaceId());
        BaseApplication.getPreferences(context).edit().putString("clock_style", String.valueOf(style)).commit();
        // withZoneRetainFields keeps the wall-clock fields and reads them in the place's zone, so
        // a DateTime at 12:00 means noon at that place, whatever the JVM's default zone.
        ClockUtils.setOverrideTime(localTime.withZoneRetainFields(DateTimeZone.forID(zone)).getMillis());
        return new ClockSpecs(context, 400);
    }

    /** The face with the hands (or, for the wave, the sun, moon and time) over it, as the dial view layers them. */
    private Bitmap render(ClockSpecs specs) {
        BaseClockGraphics graphics = specs.createGraphics();
        Bitmap face = graphics.drawFace(false, true);
        assertNotNull(face);
        // A mutable ARGB_8888 copy takes the hands without changing the face bitmap itself.
        Bitmap dial = face.copy(Bitmap.Config.ARGB_8888, true);
        graphics.drawHands(new Canvas(dial), null);
        return dial;
    }

    private static int opaquePixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2)
            for (int x = 0; x < bitmap.getWidth(); x += 2)
                if (bitmap.getPixel(x, y) >>> 24 == 0xff) count++;
        return count;
    }

    private static int differingPixels(Bitmap a, Bitmap b) {
        int count = 0;
        for (int y = 0; y < a.getHeight(); y += 2)
            for (int x = 0; x < a.getWidth(); x += 2)
                if (a.getPixel(x, y) != b.getPixel(x, y)) count++;
        return count;
    }

    @Test
    public void eachStyleDrawsTheFaceOfThePlaceAtNoonAndMidnight() {
        for (char style : new char[] {'c', 'm', 'w', 'o'}) {
            ClockSpecs noonSpecs = show("Paris", "Europe/Paris", 48.8566, 2.3522, new DateTime(2024, 6, 21, 12, 0), style);
            assertEquals(style, noonSpecs.style);
            Bitmap noon = render(noonSpecs);
            Bitmap midnight = render(show("Paris", "Europe/Paris", 48.8566, 2.3522, new DateTime(2024, 6, 21, 0, 0), style));

            // Matches the two-pixel stepping: a 400 by 400 bitmap gives 40,000 samples.
            int samples = noon.getWidth() * noon.getHeight() / 4;
            // More than half the samples must be fully opaque.
            assertTrue(style + " draws most of its face", opaquePixels(noon) > samples / 2);
            // At least 1% of the samples must change between noon and midnight.
            assertTrue(style + " differs between noon and midnight", differingPixels(noon, midnight) > samples / 100);
        }
    }

    @Test
    public void polarNightHasNoSunriseOnTheFace() {
        ClockSpecs tromso = show("Tromsø", "Europe/Oslo", 69.6492, 18.9553, new DateTime(2024, 12, 21, 12, 0), 'c');
        // The sun stays below the rise/set altitude at midday, so Tromsø has no sunrise that day.
        assertTrue(tromso.getSun().altitude() < AstroCalc.SUN_RISE_SET_ALT);
        ClockSpecs.FaceCoords sunrise = tromso.new FaceCoords(AstroCalc.SunPosition.class,
                AstroCalc.SUN_RISE_SET_ALT, tromso.getSun().observerTime, tromso.radius, 2);
        assertFalse(sunrise.isVisible());
        // A rise that is not visible reports a zero offset.
        assertEquals(0, sunrise.getOffsetMillis());

        // Paris on the same day: the sun rises at about 08:42 and sets at about 16:56
        ClockSpecs paris = show("Paris", "Europe/Paris", 48.8566, 2.3522, new DateTime(2024, 12, 21, 12, 0), 'c');
        // The Paris rise and set are built the same way as Tromsø's, with the last argument 2 for
        // the rise and 3 for the set.
        ClockSpecs.FaceCoords parisRise = paris.new FaceCoords(AstroCalc.SunPosition.class,
                AstroCalc.SUN_RISE_SET_ALT, paris.getSun().observerTime, paris.radius, 2);
        ClockSpecs.FaceCoords parisSet = paris.new FaceCoords(AstroCalc.SunPosition.class,
                AstroCalc.SUN_RISE_SET_ALT, paris.getSun().observerTime, paris.radius, 3);
        assertTrue(parisRise.isVisible());
        // Compares local minutes of the day with a five-minute tolerance: 08:42 is 522.
        assertEquals(8 * 60 + 42, new DateTime(parisRise.getTime(), paris.getZone()).getMinuteOfDay(), 5);
        assertEquals(16 * 60 + 56, new DateTime(parisSet.getTime(), paris.getZone()).getMinuteOfDay(), 5);
        // On the 24-hour face midnight is at the top and the clock turns clockwise: 08:42 is past 90°
        assertEquals(360 * (8 * 60 + 42) / 1440f, parisRise.getAngle(), 2);
    }

    @Test
    public void theOuroborosDialShowsHalfADay() {
        ClockSpecs afternoon = show("Paris", "Europe/Paris", 48.8566, 2.3522, new DateTime(2024, 3, 30, 15, 0), 'o');
        assertEquals(12, afternoon.hourFormat);
        // In the afternoon, the window runs from noon (dayStart plus 12 hours) to the end of the
        // day.
        assertEquals(afternoon.dayStart + 12 * 3600000L, afternoon.windowStart);
        assertEquals(afternoon.dayEnd, afternoon.windowEnd);
        // The next day the clocks go forward: its face angles count the hour that is skipped
        ClockSpecs classic = show("Paris", "Europe/Paris", 48.8566, 2.3522, new DateTime(2024, 3, 31, 15, 0), 'c');
        // The day on which the clocks go forward lasts 23 hours.
        assertEquals(23 * 3600000L, classic.dayEnd - classic.dayStart);
        // 225° is 15/24 of a turn, so the angle follows the wall clock rather than the 14 hours
        // that have actually passed.
        assertEquals(225f, classic.angleAt(classic.getTimeMillis()), 0.01f);
        // and its afternoon half still starts at noon, so 15:00 is a quarter turn
        ClockSpecs shortDay = show("Paris", "Europe/Paris", 48.8566, 2.3522, new DateTime(2024, 3, 31, 15, 0), 'o');
        // The window starts at local noon on the short day.
        assertEquals(new DateTime(2024, 3, 31, 12, 0, DateTimeZone.forID("Europe/Paris")).getMillis(), shortDay.windowStart);
        // Three hours into a twelve-hour half is 360 × 3 / 12, which is 90°.
        assertEquals(90f, shortDay.angleAt(shortDay.getTimeMillis()), 0.01f);
    }

    @Test
    public void withoutAPlaceEveryStyleDrawsItsDialWithoutTheSunAndMoon() {
        ClockUtils.setSelectedId(context, null); // and no current location is stored
        for (char style : new char[] {'c', 'm', 'w', 'o'}) {
            for (boolean compass : new boolean[] {false, true}) {
                BaseApplication.getPreferences(context).edit().putString("clock_style", String.valueOf(style))
                        .putBoolean("compass_mode", compass).commit();
                // Without a selected place, specs report invalid, yet still carry the compass
                // preference.
                ClockSpecs specs = new ClockSpecs(context, 300);
                assertFalse(specs.isValid());
                assertEquals(compass, specs.isCompassEnabled());
                BaseClockGraphics graphics = specs.createGraphics();
                // No pixel checks here: each style and compass setting must draw its face, hands
                // and labels without throwing.
                Canvas canvas = new Canvas(graphics.drawFace(false, true).copy(Bitmap.Config.ARGB_8888, true));
                graphics.drawHands(canvas, null);
                graphics.drawLabels(canvas, 0);
            }
        }
        // Removes the compass flag so later tests read the default.
        BaseApplication.getPreferences(context).edit().remove("compass_mode").commit();
    }
}
