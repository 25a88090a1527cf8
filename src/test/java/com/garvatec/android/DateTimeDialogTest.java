/*
 * Drives DateTimeDialog through Robolectric. An Intent carries a place id under "zone" and an
 * instant under "name.raltelio.common.date_time_value", and the activity hosts a
 * DateTimeZoneFragment tagged "date_time_fragment". The tests click that fragment's zone, date and
 * time preferences and their picker dialogs, then press the positive button, which writes
 * ClockUtils' selected id and override time. The zone list's entries may not be set when setup
 * returns, so each test polls them with TestPlaces.settle before use. The teardown clears the
 * override the dialog leaves behind.
 */
package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.startup.AppInitializer;
import com.garvatec.android.license.R;
import com.garvatec.android.poly.FixedZone;
import java.util.Arrays;
import net.danlew.android.joda.JodaTimeInitializer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DateTimeDialogTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void loadZoneData() {
        // Named zones such as Europe/Paris and Australia/Sydney need Joda's zone data loaded
        // before any test builds a DateTime in them.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
    }

    @After
    public void backToNow() {
        // Pressing the dialog's positive button sets a global override time, which would otherwise
        // leak into later tests.
        ClockUtils.clearOverrideTime();
    }

    @Test
    public void setsTheChosenZoneAndTime() throws Exception {
        FixedZone osaka = TestPlaces.save(context, "Osaka", "Asia/Tokyo", 34.69, 135.50);
        FixedZone lyon = TestPlaces.save(context, "Lyon", "Europe/Paris", 45.76, 4.84);
        long shown = new DateTime(2024, 3, 10, 12, 0, DateTimeZone.UTC).getMillis(); // 21:00 in Osaka
        Intent intent = new Intent(context, DateTimeDialog.class).putExtra("zone", osaka.getPlaceId())
                .putExtra("name.raltelio.common.date_time_value", shown);
        DateTimeDialog dialog = Robolectric.buildActivity(DateTimeDialog.class, intent).setup().get();
        DateTimeZoneFragment fragment = (DateTimeZoneFragment) dialog.getSupportFragmentManager().findFragmentByTag("date_time_fragment");
        ListPreference zones = fragment.findPreference("zone");
        // settle returns whether the condition came true, so a zone list that never fills fails
        // here rather than as a null entry array later.
        assertTrue(TestPlaces.settle(() -> zones.getEntryValues() != null));
        // The list's values are place ids as strings, and the place passed in the intent is
        // expected to be preselected.
        assertEquals(String.valueOf(osaka.getPlaceId()), zones.getValue());
        // With an explicit instant in the intent, the "current time" choice is expected to be
        // unchecked.
        assertFalse(fragment.currentPref.isChecked());

        // choose Lyon (Paris time), then 09:15 on the time picker
        pick(zones, lyon);
        // The time preference opens a TimePickerDialog, and ShadowDialog hands back the most
        // recent dialog.
        fragment.findPreference("time").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Lyon is already chosen, so 09:15 is read in Paris time: on 10 March 2024 Paris is UTC+1,
        // giving 08:15 UTC, which is what the later assertion builds.
        picker.updateTime(9, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only this button commits the choices: it stores both the selected place and the override
        // time, then finishes the activity.
        fragment.getView().findViewById(R.id.positive_button).performClick();

        assertEquals(lyon.getPlaceId(), ClockUtils.getSelectedId());
        assertEquals(new DateTime(2024, 3, 10, 9, 15, DateTimeZone.forID("Europe/Paris")).getMillis(),
                ClockUtils.getOverrideTimeMillis());
        assertTrue(dialog.isFinishing());
    }

    /** Taps the place's row in the zone list's dialog. */
    private static void pick(ListPreference zones, FixedZone place) {
        // The click opens the list's AlertDialog, and idling the main looper lets it be shown
        // before its ListView is read.
        zones.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row index is the place id's position among the entry values, which matches the order
        // of the dialog's rows; -1 would mean the place is missing.
        int row = Arrays.asList(zones.getEntryValues()).indexOf(String.valueOf(place.getPlaceId()));
        rows.performItemClick(rows, row, row);
        // A second idle runs the change handling that the item click posts, so the fragment holds
        // the new zone when the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlaceWhoseLabelSpansTwoLinesIsTheOneSelected() throws Exception {
        // The label contains a newline, so the test checks that the row picked by id still selects
        // Lyon whatever the label looks like.
        FixedZone lyon = TestPlaces.save(context, "Lyon\nRh\u00f4ne", "Europe/Paris", 45.76, 4.84);
        DateTimeZoneFragment fragment = open(TestPlaces.save(context, "Osaka", "Asia/Tokyo", 34.69, 135.50), DateTime.now());
        pick(fragment.findPreference("zone"), lyon);
        fragment.getView().findViewById(R.id.positive_button).performClick();
        assertEquals(lyon.getPlaceId(), ClockUtils.getSelectedId());
    }

    /**
     * Opens the dialog on a place and an instant, then waits for the zone list, so tests can start
     * clicking right away.
     */
    private DateTimeZoneFragment open(FixedZone place, DateTime shown) throws Exception {
        Intent intent = new Intent(context, DateTimeDialog.class).putExtra("zone", place.getPlaceId())
                .putExtra("name.raltelio.common.date_time_value", shown.getMillis());
        DateTimeDialog dialog = Robolectric.buildActivity(DateTimeDialog.class, intent).setup().get();
        DateTimeZoneFragment fragment = (DateTimeZoneFragment) dialog.getSupportFragmentManager().findFragmentByTag("date_time_fragment");
        assertTrue(TestPlaces.settle(() -> ((ListPreference) fragment.findPreference("zone")).getEntryValues() != null));
        return fragment;
    }

    @Test
    public void theRowsShowThePlacesTime() throws Exception {
        DateTime shown = new DateTime(2026, 12, 16, 18, 0, DateTimeZone.UTC); // 05:00 on the 17th in Sydney
        DateTimeZoneFragment fragment = open(TestPlaces.save(context, "Sydney", "Australia/Sydney", -33.87, 151.21), shown);
        // Both summaries are expected in the place's own zone, using Joda's medium date and short
        // time styles, so the date rolls past the UTC one.
        DateTime there = shown.withZone(DateTimeZone.forID("Australia/Sydney"));
        assertEquals(DateTimeFormat.mediumDate().print(there), fragment.findPreference("date").getSummary().toString());
        assertEquals(DateTimeFormat.shortTime().print(there), fragment.findPreference("time").getSummary().toString());
    }

    @Test
    public void aDateInTheDaylightSavingGapKeepsTheTime() throws Exception {
        DateTimeZone osloZone = DateTimeZone.forID("Europe/Oslo");
        DateTime shown = new DateTime(2025, 3, 29, 2, 30, osloZone);
        DateTimeZoneFragment fragment = open(TestPlaces.save(context, "Oslo", "Europe/Oslo", 59.91, 10.75), shown);
        fragment.findPreference("date").performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so 2 is March.
        picker.updateDate(2025, 2, 30); // 02:30 doesn't exist in Oslo that day
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Moving 02:30 onto a day where that hour doesn't exist is expected to leave the instant
        // unchanged, and the date summary still shows 29 March.
        assertEquals(shown.getMillis(), fragment.getInstant().getMillis());
        assertEquals(DateTimeFormat.mediumDate().print(shown), fragment.findPreference("date").getSummary().toString());
    }
}
