/*
 * Drives GlobeActivity under Robolectric with native graphics. The tests cover which fragment an
 * intent action shows, the markers for places saved through TestPlaces on both the map layout and
 * the globe renderer, removing a place through EditClockDialog, fullscreen and the back key, the
 * wallpaper-redraw broadcast after a map layer changes, and globe zoom. The helpers look up the
 * fragment in R.id.main_fragment after flushing pending transactions, find a map marker by the
 * SavedPlace tag on the layout's direct children, and reach the GlobeRenderer through the globe
 * fragment's private "globe" field. Results that are not ready straight away are checked through
 * TestPlaces.settle with a condition.
 */
package com.garvatec.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import androidx.fragment.app.Fragment;
import androidx.startup.AppInitializer;
import com.garvatec.android.TestPlaces;
import com.garvatec.android.globe.GlobeRenderer;
import com.garvatec.android.map.MapFragment;
import com.garvatec.android.poly.EditClockDialog;
import com.garvatec.android.poly.FixedZone;
import dev.raltelio.chrono.SavedPlace;
import name.raltelio.common.BaseApplication;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobeActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void loadZoneData() {
        // Loads the Joda zone data before any place with a zone id such as Europe/Paris is saved
        // or shown.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
    }

    private static Fragment shown(GlobeActivity activity) {
        // A fragment committed while the activity is set up may not be attached yet, and
        // findFragmentById would then return null, so pending transactions are run first.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /**
     * Searches only the layout's direct children and returns the first whose tag is a SavedPlace
     * with that id, or null when there is none.
     */
    private static View markerOf(ViewGroup map, int placeId) {
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            if (child.getTag() instanceof SavedPlace && ((SavedPlace) child.getTag()).getPlaceId() == placeId) return child;
        }
        return null;
    }

    private static GlobeRenderer rendererOf(Fragment globe) throws Exception {
        // getDeclaredField only sees fields declared on the fragment's own runtime class, so it
        // throws NoSuchFieldException if the fragment is of another class.
        java.lang.reflect.Field ui = globe.getClass().getDeclaredField("globe");
        ui.setAccessible(true);
        return ((com.garvatec.android.globe.GlobeUI) ui.get(globe)).renderer;
    }

    /**
     * Builds a separate activity started with the GLOBE_MODE action; setup() takes it through
     * create, start and resume.
     */
    private static Fragment globeMode() {
        return shown(Robolectric.buildActivity(GlobeActivity.class,
                new Intent("com.garvatec.android.license.action.GLOBE_MODE")).setup().get());
    }

    @Test
    public void namedPlacesGetGlobeMarkers() throws Exception {
        int oslo = TestPlaces.save(context, "Oslo", "Europe/Oslo", 59.91, 10.75).getPlaceId();
        int sydney = TestPlaces.save(context, "Sydney", "Australia/Sydney", -33.87, 151.21).getPlaceId();
        GlobeRenderer renderer = rendererOf(globeMode());
        // Markers for the two places are added after the globe starts, so the condition is passed
        // to settle rather than checked once.
        assertTrue(TestPlaces.settle(() -> renderer.findMarker(oslo) != null && renderer.findMarker(sydney) != null));
    }

    @Test
    public void deletingAPlaceRemovesItsMapAndGlobeMarkersAtOnce() throws Exception {
        int paris = TestPlaces.save(context, "Paris", "Europe/Paris", 48.86, 2.35).getPlaceId();
        // Started without an action, the activity opens in map mode (see
        // startsInMapModeAndShowsAMarkerForASavedPlace).
        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class).setup().get();
        ViewGroup mapLayout = (ViewGroup) shown(activity).getView();
        assertTrue(TestPlaces.settle(() -> markerOf(mapLayout, paris) != null));
        // A second activity in globe mode, so markers for the same place exist on the map and on
        // the globe at the same time.
        GlobeRenderer renderer = rendererOf(globeMode());
        assertTrue(TestPlaces.settle(() -> renderer.findMarker(paris) != null));

        // Opens the editor for the saved place by passing its id as clock_luid; the neutral button
        // asks for confirmation, and the dialog's positive button confirms the removal.
        EditClockDialog editor = Robolectric.buildActivity(EditClockDialog.class,
                new Intent(context, EditClockDialog.class).putExtra("clock_luid", paris)).setup().get();
        editor.findViewById(R.id.neutral_button).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A single idle of the main looper is all the removal gets: both markers must be gone
        // after it, with no settle.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(markerOf(mapLayout, paris));
        assertNull(renderer.findMarker(paris));
    }

    @Test
    public void startsInMapModeAndShowsAMarkerForASavedPlace() throws Exception {
        FixedZone paris = TestPlaces.save(context, "Paris", "Europe/Paris", 48.86, 2.35);
        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class).setup().get();
        Fragment map = shown(activity);
        assertTrue(map instanceof MapFragment);
        assertEquals(activity.getString(R.string.map), activity.getSupportActionBar().getTitle().toString());
        ViewGroup mapLayout = (ViewGroup) map.getView();
        assertTrue(TestPlaces.settle(() -> markerOf(mapLayout, paris.getPlaceId()) != null));
        assertNotNull(mapLayout.findViewById(R.id.map).getBackground()); // the drawn map
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // Opening the map stores 1 under last_activity in the app preferences.
        assertEquals(1, BaseApplication.getPreferences(context).getInt("last_activity", -1));
    }

    @Test
    public void theIntentActionPicksTheMode() {
        String prefix = "com.garvatec.android.license.action.";
        // create() alone is enough here, because shown() runs the pending transactions that add
        // the fragment chosen for the action.
        GlobeActivity byMap = Robolectric.buildActivity(GlobeActivity.class, new Intent(prefix + "MAP_MODE")).create().get();
        assertEquals(GlobeActivity.mapFragmentName, shown(byMap).getClass().getName());
        GlobeActivity byGlobe = Robolectric.buildActivity(GlobeActivity.class, new Intent(prefix + "GLOBE_MODE")).create().get();
        assertEquals(GlobeActivity.globeFragmentName, shown(byGlobe).getClass().getName());
        String clock = "com.garvatec.android.clock.ClockDataFragment";
        GlobeActivity byCompass = Robolectric.buildActivity(GlobeActivity.class, new Intent(prefix + "COMPASS_MODE")).create().get();
        assertEquals(clock, shown(byCompass).getClass().getName());
        // The default of false means this only passes if COMPASS_MODE actually stored true.
        assertTrue(BaseApplication.getPreferences(context).getBoolean("compass_mode", false));
        Robolectric.buildActivity(GlobeActivity.class, new Intent(prefix + "CLOCK_MODE")).create();
        // The default is now true, so this only passes if CLOCK_MODE wrote false, not merely if
        // the key is absent.
        assertFalse(BaseApplication.getPreferences(context).getBoolean("compass_mode", true));
    }

    @Test
    public void theMapsFullscreenButtonTogglesFullscreenAndBackLeavesIt() {
        GlobeActivity activity = Robolectric.buildActivity(GlobeActivity.class).setup().get();
        View toolbar = activity.findViewById(R.id.toolbar);
        shown(activity).getView().findViewById(R.id.fullscreen).performClick();
        assertTrue(activity.fullscreen);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Back first leaves fullscreen; the activity must not finish on this press.
        activity.onBackPressed();
        assertFalse(activity.fullscreen);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aChangedMapLayerAsksTheWallpaperToRedrawOnStop() {
        ActivityController<GlobeActivity> controller = Robolectric.buildActivity(GlobeActivity.class).setup();
        MapFragment map = (MapFragment) shown(controller.get());
        map.onMenuItemClick(new RoboMenuItem(R.id.menu_clouds));
        // The default of false means the clouds item must have stored true.
        assertTrue(BaseApplication.getPreferences(context).getBoolean("clouds", false));
        // The redraw request is checked only after pause and stop, the order in which the system
        // leaves an activity.
        controller.pause().stop();
        assertTrue(shadowOf(context).getBroadcastIntents().stream()
                .anyMatch(i -> "com.garvatec.android.action.MAP_UPDATE_ON_DEMAND".equals(i.getAction())));
    }

    @Test
    public void globeModeShowsTheGlobeWithItsRendererAndZooms() throws Exception {
        Fragment globe = globeMode();
        assertTrue(globe instanceof com.garvatec.android.globe.GlobeFragment);
        ViewGroup container = globe.getView().findViewById(R.id.globe_container);
        assertTrue(container.getChildAt(0) instanceof android.opengl.GLSurfaceView);
        GlobeRenderer renderer = rendererOf(globe);
        // Read before the click; the change may be animated, so the smaller distance is awaited
        // through settle.
        float before = renderer.cameraDistance;
        globe.getView().findViewById(R.id.zoom_in).performClick();
        assertTrue(TestPlaces.settle(() -> renderer.cameraDistance < before));
    }
}
