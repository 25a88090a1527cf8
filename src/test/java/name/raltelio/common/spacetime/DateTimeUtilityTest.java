/*
 * Formats elapsed times and relative dates with the application's resources. The second test
 * writes the date_display preference first and then applies it through the shared
 * DateTimeUtility.INSTANCE before it formats any dates, so its expected words depend on that
 * order.
 */
package name.raltelio.common.spacetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Resources;
import name.raltelio.common.spacetime.DateTimeUtility.AbbreviationType;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilityTest {
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;

    @Test
    public void elapsedTextRoundsAndSplitsUnits() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        assertEquals("2 hours, 5 minutes", DateTimeUtility.formatElapsed(2 * HOUR + 5 * MINUTE, r, AbbreviationType.ABBREV_NONE, false));
        // 25 hours splits into 1 day and 1 hour.
        assertEquals("1 day, 1 hour", DateTimeUtility.formatElapsed(25 * HOUR, r, AbbreviationType.ABBREV_NONE, false));
        // A negative span is printed by its size.
        assertEquals("2h", DateTimeUtility.formatElapsed(-2 * HOUR, r, AbbreviationType.ABBREV_ALL, false));
        // 20 s is under a minute, so it is shown as <1 minute rather than 0.
        assertEquals("<1 minute", DateTimeUtility.formatElapsed(20_000L, r, AbbreviationType.ABBREV_NONE, false));
        // 3725 s = 62 min 5 s; the minutes are not folded into hours.
        assertEquals("62 min, 5 s", DateTimeUtility.formatMinutesSeconds(3725, r).toString());
    }

    @Test
    public void relativeDatesFollowTheDisplaySetting() {
        Context context = RuntimeEnvironment.getApplication();
        DateTimeZone zone = DateTimeZone.getDefault();
        long now = System.currentTimeMillis();
        assertNull(DateTimeUtility.formatDate(context, now, zone, false)); // today, by default
        // This is the file name Android uses for the default shared preferences.
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("date_display", "ynt").commit();
        DateTimeUtility.INSTANCE.applySettings(new name.raltelio.common.PrefsWrapper(context));
        assertEquals("Tomorrow", DateTimeUtility.formatDate(context, now + 24 * HOUR, zone, false));
        assertEquals("Yesterday", DateTimeUtility.formatDate(context, now - 24 * HOUR, zone, false));
    }
}
