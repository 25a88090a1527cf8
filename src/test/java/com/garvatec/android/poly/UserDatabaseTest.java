/*
 * Exercises saving, loading, reordering and deleting places in the user database, and the bus
 * event sent when a place is saved. Places are built unsaved and written by isValidFor, which
 * assigns their id. The database is process-wide, so counts and orders are compared against the
 * count and ids taken within each test.
 */
package com.garvatec.android.poly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import androidx.startup.AppInitializer;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadZoneData() {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
    }

    private FixedZone place(String name, String zone, double lat, double lon) {
        // A null id marks the place as new; saving it gives it an id.
        return new FixedZone(context, null, zone,
                new NamedPlace(name, LocationUtils.createLocationWithoutAltitude(lat, lon, "test")));
    }

    /** The saved order of the given places. */
    private List<Integer> order(Integer... of) {
        List<Integer> ids = new ArrayList<>();
        try (Cursor c = UserDatabase.Companion.getInstance(context).queryAllZones()) {
            while (c.moveToNext()) ids.add(c.getInt(c.getColumnIndexOrThrow("_id")));
        }
        // Keeps the cursor's order for just the given ids, e.g. [5, 2, 8] filtered by (2, 5) gives
        // [5, 2].
        ids.retainAll(List.of(of));
        return ids;
    }

    @Test
    public void savesLoadsReordersAndDeletesPlaces() {
        UserDatabase db = UserDatabase.Companion.getInstance(context); // one per process: counts are relative
        int before = db.getCountZones();
        FixedZone paris = place("Paris, France", "Europe/Paris", 48.8566, 2.3522);
        paris.setLabel("Office");
        paris.setDisplayOrder(1);
        FixedZone tokyo = place("Tokyo, Japan", "Asia/Tokyo", 35.6762, 139.6503);
        tokyo.setDisplayOrder(2);
        assertTrue(paris.isValidFor(context));
        assertTrue(tokyo.isValidFor(context));
        // Each first save adds one row, so the count grows by two.
        assertEquals(before + 2, db.getCountZones());

        GeoZone loaded = db.loadZone(context, paris.getPlaceId());
        assertEquals("Office", loaded.getLabel());
        assertEquals("Europe/Paris", loaded.getTimeZone().getID());
        assertEquals(48.8566, loaded.getLocation().getLatitude(), 1e-3);
        // Display order 1 puts Paris before Tokyo at order 2.
        assertEquals(List.of(paris.getPlaceId(), tokyo.getPlaceId()), order(paris.getPlaceId(), tokyo.getPlaceId()));

        tokyo.setDisplayOrder(0);
        // Saving again updates the row: the count ends at before + 1 after one delete, so no row
        // is added here.
        assertTrue(tokyo.isValidFor(context));
        assertEquals(List.of(tokyo.getPlaceId(), paris.getPlaceId()), order(paris.getPlaceId(), tokyo.getPlaceId()));

        // True here because the row existed.
        assertTrue(db.deleteZone(paris.getPlaceId()));
        assertNull(db.loadZone(context, paris.getPlaceId()));
        assertEquals(before + 1, db.getCountZones());
    }

    @Test
    public void savingAPlaceTellsTheBusListeners() {
        List<Integer> changed = new ArrayList<>();
        TimeChangeBus bus = new TimeChangeBus((action, extras) -> {
            // Keeps the clock_luid of each CLOCK_CHANGED event and ignores other actions.
            if ("app.terratime.action.CLOCK_CHANGED".equals(action)) changed.add(extras.getInt("clock_luid"));
        }, 0);
        bus.register(context);
        FixedZone quito = place("Quito, Ecuador", "America/Guayaquil", -0.1807, -78.4678);
        assertTrue(quito.isValidFor(context));
        // The event reaches the listener only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(quito.getPlaceId()), changed);

        bus.unregister(context);
        // The result is not checked; only whether an event arrives matters.
        quito.isValidFor(context);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one entry: after unregister, the second save goes unheard.
        assertEquals(1, changed.size());
    }
}
