/*
 * Robolectric tests of the clock screen, started by the CLOCK_MODE intent with Paris selected and
 * the shown time pinned to noon. The sunrise and sunset rows are parsed back into minutes of the
 * day and compared, within a minute, with Ephemeris.riseset for the same coordinates. Other tests
 * cover the next-day button, the place line opening the editor with delete, and a place without
 * coordinates. backToNow clears the pinned time and the selection so they don't carry into later
 * tests.
 */
package com.garvatec.android.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import androidx.startup.AppInitializer;
import com.garvatec.android.TestPlaces;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;
import com.garvatec.android.poly.EditClockDialog;
import com.garvatec.android.poly.FixedZone;
import java.util.Calendar;
import java.util.TimeZone;
import name.raltelio.common.Ephemeris;
import name.raltelio.common.geo.NamedPlace;
import net.danlew.android.joda.JodaTimeInitializer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockDataFragmentTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One zone shared by the expected times and the parsing helpers, so both count minutes in
     * Paris local time.
     */
    private static final DateTimeZone PARIS = DateTimeZone.forID("Europe/Paris");

    @Before
    public void loadZoneData() {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
    }

    @After
    public void backToNow() {
        ClockUtils.clearOverrideTime();
        // A null id clears the selected place.
        ClockUtils.setSelectedId(context, null);
    }

    /** Paris selected, the shown time 20 March 2026 at noon; the clock screen started. */
    private GlobeActivity clockScreenForParis() throws Exception {
        // The returned zone's place id becomes the selection the screen shows.
        FixedZone paris = TestPlaces.save(context, "Paris", "Europe/Paris", 48.86, 2.35);
        ClockUtils.setSelectedId(context, paris.getPlaceId());
        ClockUtils.setOverrideTime(new DateTime(2026, 3, 20, 12, 0, PARIS).getMillis());
        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class,
                new Intent("com.garvatec.android.license.action.CLOCK_MODE")).setup().get();
        // The rows fill in after setup returns, so TestPlaces.settle waits for a non-empty sunrise
        // row before the tests read it.
        assertTrue(TestPlaces.settle(() -> activity.findViewById(R.id.sunrise) != null
                && ((TextView) activity.findViewById(R.id.sunrise)).length() > 0));
        return activity;
    }

    /** The time in a row like "Sunrise 6:55", as minutes of the day. */
    private static int shownMinutes(GlobeActivity activity, int id, int label) {
        // Strips the row's label and spaces: "Sunrise 6:55" with the label "Sunrise" leaves
        // "6:55".
        String text = ((TextView) activity.findViewById(id)).getText().toString()
                .substring(activity.getString(label).length()).trim();
        // The pattern follows the device's 12- or 24-hour setting, so "6:55 AM" and "6:55" both
        // parse.
        LocalTime time = DateTimeFormat.forPattern(DateFormat.is24HourFormat(activity) ? "H:mm" : "h:mm a")
                .parseLocalTime(text);
        // Millis of the day divided by 60000 give minutes: 6:55 is 24,900,000 ms, which is 415.
        return time.getMillisOfDay() / 60000;
    }

    private static int ephemerisMinutes(long millis) {
        // The same minute-of-day in Paris, taken from an ephemeris instant, so both sides can be
        // compared.
        return new DateTime(millis, PARIS).getMinuteOfDay();
    }

    private static Ephemeris.RiseSetData parisSun(int day) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
        // clear() drops the current time fields, so set() gives exactly noon Paris time on the
        // requested March day.
        date.clear();
        date.set(2026, Calendar.MARCH, day, 12, 0, 0);
        // -0.833° is the sun altitude conventionally used for sunrise and sunset, allowing for
        // refraction and the sun's radius.
        return Ephemeris.riseset(48.86, 2.35, date, Math.toRadians(-0.833));
    }

    @Test
    public void theClockModeShowsTheSunriseAndSunsetOfTheSelectedPlace() throws Exception {
        GlobeActivity activity = clockScreenForParis();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof ClockDataFragment);
        assertEquals(activity.getString(R.string.clock), activity.getSupportActionBar().getTitle().toString());
        Ephemeris.RiseSetData sun = parisSun(20);
        // The one-minute delta absorbs rounding between the ephemeris and the displayed time.
        assertEquals(ephemerisMinutes(sun.rise), shownMinutes(activity, R.id.sunrise, R.string.sunrise), 1);
        assertEquals(ephemerisMinutes(sun.set), shownMinutes(activity, R.id.sunset, R.string.sunset), 1);
    }

    @Test
    public void nextDayShowsTheFollowingDay() throws Exception {
        GlobeActivity activity = clockScreenForParis();
        activity.findViewById(R.id.next_day).performClick();
        // The button moves the pinned time forward by one calendar day, still at noon.
        assertEquals(new DateTime(2026, 3, 21, 12, 0, PARIS).getMillis(), ClockUtils.getOverrideTimeMillis());
        Ephemeris.RiseSetData sun = parisSun(21);
        // Both rows are checked inside settle because they refresh after the click.
        assertTrue(TestPlaces.settle(() -> Math.abs(ephemerisMinutes(sun.set) - shownMinutes(activity, R.id.sunset, R.string.sunset)) <= 1
                && Math.abs(ephemerisMinutes(sun.rise) - shownMinutes(activity, R.id.sunrise, R.string.sunrise)) <= 1));
    }

    @Test
    public void tappingThePlaceLineOpensThePlacesEditorWithDelete() throws Exception {
        GlobeActivity activity = clockScreenForParis();
        activity.findViewById(R.id.location_area).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // The editor receives the selected place id as the "clock_luid" extra, with -1 meaning it
        // is missing.
        assertEquals(ClockUtils.getSelectedId().intValue(), editor.getIntExtra("clock_luid", -1));
        EditClockDialog dialog = Robolectric.buildActivity(EditClockDialog.class, editor).setup().get();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.neutral_button).getVisibility());
    }

    @Test
    public void choosingAPlaceWithoutCoordinatesShowsTheNoLocationPromptWithNoSunRows() throws Exception {
        GlobeActivity activity = clockScreenForParis();
        // Confirms that sun rows were showing before the switch, so their hiding below is a
        // change.
        assertTrue(activity.findViewById(R.id.dawn).isShown());
        // A NamedPlace with a null location gives a place that has a zone but no coordinates.
        FixedZone springfield = new FixedZone(context, null, "America/Chicago", new NamedPlace("Springfield", null));
        assertTrue(springfield.isValidFor(context));
        ClockUtils.setSelectedId(context, springfield.getPlaceId());
        TextView transit = activity.findViewById(R.id.solar_transit);
        // The solar-transit row turns into the no-location prompt once the new selection is picked
        // up.
        assertTrue(TestPlaces.settle(() -> transit.getText().toString().equals(activity.getString(R.string.no_location))));
        for (int row : new int[]{R.id.sunrise, R.id.dawn, R.id.dawn_delta, R.id.dusk, R.id.dusk_delta})
            assertFalse(activity.findViewById(row).isShown());
        // The prompt itself opens the editor for the place that has no coordinates.
        transit.performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(springfield.getPlaceId().intValue(), editor.getIntExtra("clock_luid", -1));
        EditClockDialog dialog = Robolectric.buildActivity(EditClockDialog.class, editor).setup().get();
        // The editor's coordinates text must not show NaN for a place without a location.
        assertFalse(((TextView) dialog.findViewById(R.id.coords)).getText().toString().contains("NaN"));
    }
}
