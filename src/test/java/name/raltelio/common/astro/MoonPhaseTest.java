package name.raltelio.common.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.Calendar;
import java.util.TimeZone;
import name.raltelio.common.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Moon phases of April 2024 (UTC): new moon on the 8th at 18:21 (the day of the total solar
 * eclipse), first quarter on the 15th at 19:13 and full moon on the 23rd at 23:49.
 */
@RunWith(RobolectricTestRunner.class)
public class MoonPhaseTest {
    private static final long NEW_MOON = utc(2024, Calendar.APRIL, 8, 18, 21);
    private static final long FIRST_QUARTER = utc(2024, Calendar.APRIL, 15, 19, 13);
    private static final long FULL_MOON = utc(2024, Calendar.APRIL, 23, 23, 49);

    @Test
    public void illuminatedFractionAtKnownPhases() {
        assertEquals(0.0, new MoonPhase(NEW_MOON).getFraction(), 0.001);
        assertEquals(1.0, new MoonPhase(FULL_MOON).getFraction(), 0.001);
        MoonPhase quarter = new MoonPhase(FIRST_QUARTER);
        assertEquals(0.25, quarter.phase, 0.003);
        assertEquals(0.5, quarter.getFraction(), 0.01);

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("First quarter", quarter.describe(context, MoonPhase.PhaseDescriptionType.TEXT_ONLY));
        assertEquals("The moon is 50% illuminated (First quarter)",
                quarter.describe(context, MoonPhase.PhaseDescriptionType.FULL_SENTENCE));
    }

    @Test
    public void nextFullAndPreviousNewMoonAreComputedWithoutPhaseTables() {
        // A context makes MoonPhaseEvent open astrocalc.db; with no phases_2024.txt asset it
        // falls back to the computed time.
        Context context = RuntimeEnvironment.getApplication();
        MoonPhaseEvent next = new MoonPhaseEvent(context, new MoonPhase(FIRST_QUARTER), 1);
        assertEquals(R.string.full_moon, next.getKind());
        assertEquals(FULL_MOON, next.getEventTime(), 10 * 60000L);

        MoonPhaseEvent previous = new MoonPhaseEvent(null, new MoonPhase(FIRST_QUARTER), -1);
        assertEquals(R.string.new_moon, previous.getKind());
        assertEquals(NEW_MOON, previous.getEventTime(), 10 * 60000L);
    }

    @Test
    public void aTotalLunarEclipseIsNamed() {
        // Full moon of 2025-03-14, totality around 06:58 UTC
        MoonPhase eclipsed = new MoonPhase(MoonPhase.findPhaseTime(0.5f, utc(2025, Calendar.MARCH, 14, 0, 0)));
        assertEquals(utc(2025, Calendar.MARCH, 14, 6, 55), eclipsed.time, 15 * 60000L);
        MoonPhase.SpecialNames names = eclipsed.getSpecialNames(RuntimeEnvironment.getApplication(), 0);
        assertTrue(names.toString(), names.contains(R.string.total_lunar_eclipse));
        // and the full moon before it, 2025-02-12, is not eclipsed
        MoonPhase plain = new MoonPhase(MoonPhase.findPhaseTime(0.5f, utc(2025, Calendar.FEBRUARY, 12, 0, 0)));
        assertTrue(plain.getSpecialNames(RuntimeEnvironment.getApplication(), 0).isEmpty());
    }

    static long utc(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }
}
