/*
 * Drives the place list screen. Dragging one saved place below another must change both the
 * adapter and the saved order. The add menu must start the clock editor, and tapping a row must
 * select that place and close the screen. Places are saved straight to the process-wide database,
 * so order() reads the saved sequence and keeps only the ids under test.
 */
package com.garvatec.android.poly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.AppInitializer;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.R;
import com.garvatec.android.poly.touch.ItemTouchCallback;
import java.util.ArrayList;
import java.util.List;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LocationMgmtTest {
    private final android.content.Context context = RuntimeEnvironment.getApplication();

    @Before
    public void loadZoneData() {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        // without the current-location clock of other tests (a process-wide singleton)
        UserDatabase.Companion.getInstance(context).deleteZone(0);
    }

    private FixedZone save(String name, String zone, long order) {
        // Saves a place at 0° 0° with the given display order; isValidFor writes it and assigns
        // its id.
        FixedZone place = new FixedZone(context, null, zone,
                new NamedPlace(name, LocationUtils.createLocationWithoutAltitude(0, 0, "test")));
        place.setDisplayOrder(order);
        assertTrue(place.isValidFor(context));
        return place;
    }

    /** The saved order of the given places (the database is shared by the tests of the process). */
    private List<Integer> order(Integer... of) {
        List<Integer> ids = new ArrayList<>();
        try (Cursor c = UserDatabase.Companion.getInstance(context).queryAllZones()) {
            while (c.moveToNext()) ids.add(c.getInt(c.getColumnIndexOrThrow("_id")));
        }
        // retainAll keeps the cursor's order and drops the ids not asked for, e.g. [7, 3, 9]
        // filtered by (3, 7) gives [7, 3].
        ids.retainAll(List.of(of));
        return ids;
    }

    @Test
    public void draggingAPlaceBelowAnotherSavesTheNewOrder() {
        // Consecutive display orders put Lima before Oslo before the drag.
        int lima = save("Lima", "America/Lima", 4_000_000_000_000L).getPlaceId();
        int oslo = save("Oslo", "Europe/Oslo", 4_000_000_000_001L).getPlaceId();
        LocationMgmtActivity activity = Robolectric.buildActivity(LocationMgmtActivity.class).setup().get();
        // Lets the list load its places on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        LocationMgmtFragment fragment = (LocationMgmtFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getRecyclerView();
        LocationMgmtAdapter adapter = fragment.getAdapter();
        // Measure and layout give the RecyclerView a 480 × 4000 frame so that it creates rows;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder limaRow = list.findViewHolderForAdapterPosition(adapter.positionOf(lima));
        RecyclerView.ViewHolder osloRow = list.findViewHolderForAdapterPosition(adapter.positionOf(oslo));

        // a long press picks the row up; it is moved onto the other one and let go
        limaRow.itemView.performLongClick();
        // A long press marks the row as picked up by activating it.
        assertTrue(limaRow.itemView.isActivated());
        ItemTouchCallback drag = new ItemTouchCallback(adapter);
        // onMove moves Lima onto Oslo's position, and clearView ends the drag.
        drag.onMove(list, limaRow, osloRow);
        drag.clearView(list, limaRow);

        // Lima now sits directly below Oslo in the adapter.
        assertEquals(adapter.positionOf(lima), adapter.positionOf(oslo) + 1);
        // The saved order matches what the adapter shows.
        assertEquals(List.of(oslo, lima), order(lima, oslo));
    }

    @Test
    public void theMenuAddsAPlaceAndATapChoosesOne() {
        int tokyo = save("Tokyo", "Asia/Tokyo", 4_000_000_000_002L).getPlaceId();
        LocationMgmtActivity activity = Robolectric.buildActivity(LocationMgmtActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportActionBar());
        RoboMenu menu = new RoboMenu(activity);
        // Fills the menu as the action bar would; selecting Add must start the editor.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_add));
        assertEquals(EditClockDialog.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        LocationMgmtFragment fragment = (LocationMgmtFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = fragment.getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        // Tapping a row selects that place and finishes the activity.
        list.findViewHolderForAdapterPosition(fragment.getAdapter().positionOf(tokyo)).itemView.performClick();
        assertEquals(Integer.valueOf(tokyo), ClockUtils.getSelectedId());
        assertTrue(activity.isFinishing());
    }
}
