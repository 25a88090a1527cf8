/*
 * Drives the clock editor activity through four cases: a typed city with one match, warnings for a
 * blank city or a blank zone, a city with two matches, and deleting a saved place together with
 * its alarms. Name and zone lookups go to a local web-service stub, which is made the proxy before
 * each test and stopped after it. Lookups finish asynchronously, so idleUntil alternates draining
 * the main looper with short sleeps until the screen shows the result. The user database is shared
 * by the whole process, so counts are compared with the value taken at the start of each test.
 */
package com.garvatec.android.poly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.startup.AppInitializer;
import com.garvatec.android.TestPlaces;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.R;
import dev.raltelio.alarm.AlarmProvider;
import dev.raltelio.chrono.SavedPlace;
import java.util.List;
import java.util.function.BooleanSupplier;
import name.raltelio.common.BuildConfigReader;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;
import stubs.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class EditClockDialogTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final UserDatabase db = UserDatabase.Companion.getInstance(context); // one per process: counts are relative
    private WebServicesStub stub;

    @Before
    public void setUp() throws Exception {
        // Joda's zone data is loaded before the editor builds any zoned times.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        // Robolectric shadows only the listener form of the platform's name lookup: the blocking form
        // the app calls would wait for a service that isn't there, so the web services answer here.
        ShadowGeocoder.setIsPresent(false);
        stub = new WebServicesStub();
        stub.start(0);
        // Routes the app's web requests to the stub, so the lookups below are answered by it.
        stub.useAsProxy();
    }

    @After
    public void tearDown() {
        // Stopped after every test so that the next setUp can start a fresh stub.
        stub.stop();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms, about 10 s; the loop does not fail on a timeout, and
        // the caller's asserts do.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more drain, so work posted by the last background step also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditClockDialog open(Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist and
        // respond to clicks; callers here pass a null intent to add a new place.
        return Robolectric.buildActivity(EditClockDialog.class, intent).setup().get();
    }

    private static void search(EditClockDialog dialog, String city) {
        ((TextView) dialog.findViewById(R.id.city)).setText(city);
        // The click only starts the lookup; its results arrive later, hence the idleUntil calls
        // after each search.
        dialog.findViewById(R.id.city_search).performClick();
    }

    @Test
    public void addsAClockForATypedCity() throws Exception {
        // Taken first because the shared database may already hold other tests' places.
        int before = db.getCountZones();
        EditClockDialog dialog = open(null);
        search(dialog, "Akureyri"); // one match: GeoNames through the stub, then its zone
        TextView zone = dialog.findViewById(R.id.zone);
        // The zone text fills only after both the city and its zone have been looked up.
        idleUntil(() -> zone.getText().length() > 0);
        dialog.findViewById(R.id.positive_button).performClick();

        assertTrue(dialog.isFinishing());
        assertEquals(before + 1, db.getCountZones());
        // Saving also makes the new place the selected clock.
        SavedPlace saved = ClockUtils.getSelectedRecord(context);
        assertEquals("Atlantic/Reykjavik", saved.getTimeZone().getID());
        assertTrue(saved.getNamedPlace().getName().startsWith("Akureyri"));
        assertEquals(65.69, saved.getLocation().getLatitude(), 0.01);
    }

    @Test
    public void blankZoneOrCityAsksFirstAndSavesNothing() {
        int before = db.getCountZones();
        EditClockDialog dialog = open(null);
        TextView city = dialog.findViewById(R.id.city);
        // A city with no zone chosen: OK must stop with a warning that names this city.
        city.setText("Atlantis");
        dialog.findViewById(R.id.positive_button).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialog.getString(R.string.blank_zone_warning, "Atlantis"), shadowOf(warning).getMessage().toString());
        // Dismissed so that the next getLatestDialog returns the zone picker.
        warning.dismiss();

        // a zone from the picker, then the city cleared
        city.setText(null);
        // Clicking the zone field opens the zone picker list.
        dialog.findViewById(R.id.zone).performClick();
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<SavedPlace> zones = StaticDatabase.Companion.getInstance(context).getZones();
        int tokyo = 0;
        while (!"Asia/Tokyo".equals(zones.get(tokyo).getTimeZone().getID())) tokyo++;
        View row = picker.getListView().getAdapter().getView(tokyo, null, picker.getListView());
        // Each row shows the zone's UTC offset; Tokyo is nine hours ahead.
        assertTrue(((TextView) row.findViewById(R.id.descr)).getText().toString().contains("(UTC+9:00)"));
        picker.getListView().performItemClick(null, tokyo, tokyo);
        TextView zone = dialog.findViewById(R.id.zone);
        assertFalse(zone.getText().toString().isEmpty());
        // Clearing the city again leaves a zone without a place, which raises the second warning.
        city.setText(null);
        dialog.findViewById(R.id.positive_button).performClick();
        warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialog.getString(R.string.blank_location_warning, zone.getText()), shadowOf(warning).getMessage().toString());

        // Neither warning closes the editor or saves a row.
        assertFalse(dialog.isFinishing());
        assertEquals(before, db.getCountZones());
    }

    @Test
    public void geocodingSeveralMatchesLetsOnePick() throws Exception {
        EditClockDialog dialog = open(null);
        // Cancel on the list ends that search, and the next one shows the list again
        search(dialog, "Portland");
        // Waits until the match list is the latest dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits until the cancelled list is gone before searching again.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        search(dialog, "Portland");
        // The second search must show a fresh list rather than the cancelled one.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int maine = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Picks the match in Maine by its admin area code; maine stays -1 if none matches.
            if ("ME".equals(((Address) list.getAdapter().getItem(i)).getAdminArea())) maine = i;
        }
        // The stub answers Portland with exactly two matches.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, maine, maine);
        TextView zone = dialog.findViewById(R.id.zone);
        idleUntil(() -> zone.getText().length() > 0);
        // Choosing the Maine match leads to the New York zone, shown by its long name at the
        // current time.
        assertEquals(StaticDatabase.Companion.getInstance(context).getZoneName("America/New_York", System.currentTimeMillis(), java.util.TimeZone.LONG),
                zone.getText().toString());
    }

    @Test
    public void deletesAPlaceAndItsAlarms() throws Exception {
        String authority = BuildConfigReader.APPLICATION_ID + ".alarm";
        // Registers the alarm provider under the app's own authority so the alarm content URIs
        // resolve in the test.
        Robolectric.setupContentProvider(AlarmProvider.class, authority);
        FixedZone oslo = TestPlaces.save(context, "Oslo", "Europe/Oslo", 59.9139, 10.7522);
        int id = oslo.getPlaceId();
        ContentValues alarm = new ContentValues();
        // An alarm row tied to the place's id, which deleting the place must remove too.
        alarm.put("geozone_id", id);
        context.getContentResolver().insert(AlarmProvider.ALARM_CONTENT_URI, alarm);
        Uri placeAlarms = ContentUris.withAppendedId(AlarmProvider.ZONE_CONTENT_URI, id);
        try (Cursor alarms = context.getContentResolver().query(placeAlarms, null, null, null, null)) {
            // One alarm for this place before the delete.
            assertEquals(1, alarms.getCount());
        }

        // clock_luid opens the editor on the saved place instead of a new one.
        EditClockDialog dialog = open(new Intent(context, EditClockDialog.class).putExtra("clock_luid", id));
        assertEquals("Oslo", ((TextView) dialog.findViewById(R.id.city)).getText().toString());
        // The neutral button asks to delete, and the confirmation's positive button carries the
        // deletion out.
        dialog.findViewById(R.id.neutral_button).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper, so work posted by the deletion has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(db.loadZone(context, id));
        try (Cursor alarms = context.getContentResolver().query(placeAlarms, null, null, null, null)) {
            assertEquals(0, alarms.getCount());
        }
        assertTrue(dialog.isFinishing()); // CLOCK_DELETED closes the editor of that place
    }
}
