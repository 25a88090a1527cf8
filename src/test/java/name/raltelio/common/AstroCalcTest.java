/*
 * Each test builds sun positions at fixed UTC instants from utc and at places from place, then
 * compares them with hand-derived values within tolerances of hundredths of a degree or a minute
 * or two. Transit, rise and set come from LocalContact, which takes the SunPosition class, a
 * target angle in radians, a start time, a place and a mode. The rise and set searches start from
 * the transit's observerTime. The tests share only static constants, so they can run in any order.
 */
package name.raltelio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import java.util.Calendar;
import java.util.TimeZone;
import name.raltelio.common.astro.LocalContact;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sun from AstroCalc, LocalContact and Ephemeris, checked against values derived without
 * them: the solstice and equinox instants of 2024, noon altitude = 90° - latitude + declination,
 * and the half-day arc cos H = (sin h0 - sin φ sin δ) / (cos φ cos δ) with h0 = -0.833°.
 */
@RunWith(RobolectricTestRunner.class)
public class AstroCalcTest {
    /** June solstice 2024-06-20 20:51 UTC; March equinox 2024-03-20 03:06 UTC. */
    private static final long SOLSTICE = utc(2024, Calendar.JUNE, 20, 20, 51);
    private static final long EQUINOX = utc(2024, Calendar.MARCH, 20, 3, 6);
    /**
     * At the June solstice the sun's declination equals the obliquity of the ecliptic, so this one
     * value is the expected declination in every test set on 20 or 21 June.
     */
    private static final double OBLIQUITY = 23.436;

    @Test
    public void sunStandsOverTheTropicAtTheSolsticeAndOverTheEquatorAtTheEquinox() {
        // No observer is passed because only geocentric values are checked; the test expects
        // getLocation's latitude to equal the declination.
        AstroCalc.SunPosition solstice = new AstroCalc.SunPosition(SOLSTICE, null);
        assertEquals(OBLIQUITY, Math.toDegrees(solstice.decl), 0.02);
        assertEquals(OBLIQUITY, solstice.getLocation().getLatitude(), 0.02);
        assertEquals(90.0, Math.toDegrees(solstice.lonEcl), 0.02);

        AstroCalc.SunPosition equinox = new AstroCalc.SunPosition(EQUINOX, null);
        assertEquals(0.0, Math.toDegrees(equinox.decl), 0.02);
        assertEquals(0.0, Utils.normalizeDegrees(Math.toDegrees(equinox.lonEcl)), 0.03);
    }

    @Test
    public void transitAltitudeIsNinetyLessLatitudePlusDeclination() {
        Location greenwich = place(51.4769, -0.0005);
        LocalContact transit = new LocalContact(AstroCalc.SunPosition.class, Math.PI / 2,
                utc(2024, Calendar.JUNE, 21, 12, 0), greenwich, 4);
        double declination = Math.toDegrees(transit.getPosition().decl);
        assertEquals(OBLIQUITY, declination, 0.02);
        // At Greenwich, 51.4769° N, this gives 90 − 51.4769 + 23.436 ≈ 61.96°.
        assertEquals(90.0 - 51.4769 + declination, Math.toDegrees(transit.getPosition().altitude()), 0.05);
        // 12:00 less the equation of time, which is -1.9 min on 21 June 2024
        assertEquals(utc(2024, Calendar.JUNE, 21, 12, 2), transit.getTime(), 60000L);
        assertEquals(0.0, Utils.normalizeDegrees(Math.toDegrees(transit.getPosition().hourAngle())), 0.01);
    }

    @Test
    public void riseAndSetAtFortyNorthOnTheSolstice() {
        Location place = place(40.0, 0.0);
        double h0 = Math.toRadians(-0.833), phi = Math.toRadians(40.0), delta = Math.toRadians(OBLIQUITY);
        // cos H = (−0.01454 − 0.6428 × 0.3977) / (0.7660 × 0.9175) ≈ −0.384, so H ≈ 112.6°.
        double halfArc = Math.acos((Math.sin(h0) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta)));
        // The earth turns one degree in 240000 ms (4 min), so 2 × 112.6° gives about 54.05 million
        // ms.
        long expectedLength = Math.round(2 * Math.toDegrees(halfArc) * 240000.0); // 15 h 0.9 min

        // As ClockDataFragment: the transit, then the rise (6) and the set (7, bit 1) around it
        LocalContact transit = new LocalContact(AstroCalc.SunPosition.class, Math.PI / 2,
                utc(2024, Calendar.JUNE, 20, 12, 0), place, 0);
        // Both searches start from the transit's observerTime, so the rise is expected before it
        // and the set after it.
        LocalContact rise = new LocalContact(AstroCalc.SunPosition.class, h0, transit.getPosition().observerTime, place, 6);
        LocalContact set = new LocalContact(AstroCalc.SunPosition.class, h0, transit.getPosition().observerTime, place, 7);
        assertTrue(rise.getTime() < transit.getTime() && transit.getTime() < set.getTime());
        assertEquals(expectedLength, set.getTime() - rise.getTime(), 2 * 60000L);
        // The midpoint of rise and set falls on the transit because the declination barely changes
        // over the day, which keeps the arc symmetric.
        assertEquals(transit.getTime(), (rise.getTime() + set.getTime()) / 2, 60000L);
        assertEquals(-0.833, Math.toDegrees(rise.getPosition().altitude()), 0.05);
        // rising in the north-east, setting in the north-west
        assertEquals(360.0 - Math.toDegrees(rise.getPosition().azimuth()), Math.toDegrees(set.getPosition().azimuth()), 0.5);
        // With the azimuths mirrored about north, an azimuth under 90° puts the rise north of
        // east, as a positive declination at 40° N requires.
        assertTrue(Math.toDegrees(rise.getPosition().azimuth()) < 90.0);

        // The older hourly-step search agrees to the minute
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(utc(2024, Calendar.JUNE, 20, 12, 0));
        // riseset takes degrees for the place, a Calendar for the day and h0 in radians, and it
        // reports times in milliseconds.
        Ephemeris.RiseSetData riseSet = Ephemeris.riseset(40.0, 0.0, day, h0);
        assertTrue(riseSet.risep && riseSet.setp);
        assertEquals(rise.getTime(), riseSet.rise, 2 * 60000L);
        assertEquals(set.getTime(), riseSet.set, 2 * 60000L);
    }

    @Test
    public void polarDayHasNoSunset() {
        Location longyearbyen = place(78.22, 15.65);
        long midsummer = utc(2024, Calendar.JUNE, 21, 12, 0);
        double h0 = Math.toRadians(-0.833);
        AstroCalc.SunPosition sun = new AstroCalc.SunPosition(midsummer, longyearbyen);
        // Here cos H = (−0.0145 − 0.9789 × 0.3977) / (0.2041 × 0.9175) ≈ −2.16, which is below −1,
        // so no hour angle exists and the test expects negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, sun.localHourAngle(h0, 78.22), 0.0);

        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(midsummer);
        Ephemeris.RiseSetData riseSet = Ephemeris.riseset(78.22, 15.65, day, h0);
        assertFalse(riseSet.risep);
        assertFalse(riseSet.setp);
        assertEquals(1, riseSet.allday);

        // The midnight sun: at the lower transit it still stands latitude + declination - 90° high
        LocalContact nadir = new LocalContact(AstroCalc.SunPosition.class, -Math.PI / 2, midsummer + 43200000L, longyearbyen, 4);
        // Twelve hours after noon the altitude is 78.22 + 23.436 − 90 ≈ 11.66°.
        assertEquals(78.22 + OBLIQUITY - 90.0, Math.toDegrees(nadir.getPosition().altitude()), 0.1);
    }

    @Test
    public void aSunriseSoughtInPolarNightOrPolarDayIsARisingSun() {
        long[] days = {utc(2024, Calendar.DECEMBER, 21, 12, 0), utc(2024, Calendar.JUNE, 21, 12, 0)};
        // Two days and two latitudes give four cases: polar night at 69.65° N in December and at
        // 69.65° S in June, and polar day in the other two.
        for (int i = 0; i < 2; i++) {
            for (double latitude : new double[]{69.65, -69.65}) {
                Location place = place(latitude, 18.96);
                long t = new AstroCalc.SunPosition().transitionTime(
                        new AstroCalc.Transition(AstroCalc.NAME_RISE, AstroCalc.SUN_RISE_SET_ALT), place, days[i], true);
                // Whatever instant transitionTime returns, the sun must stand higher 600000 ms (10
                // min) later.
                assertTrue(latitude + " " + i, new AstroCalc.SunPosition(t + 600000L, place).altitude()
                        > new AstroCalc.SunPosition(t, place).altitude());
            }
        }
    }

    static long utc(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes the seconds and milliseconds, so each instant falls exactly on the minute;
        // month is the 0-based Calendar constant.
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }

    static Location place(double latitude, double longitude) {
        Location result = new Location("test");
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        return result;
    }
}
