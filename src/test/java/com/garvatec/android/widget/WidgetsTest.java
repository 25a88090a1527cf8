/*
 * Places widgets of each kind through Robolectric's widget manager and checks what they show and
 * how they react. Places are saved straight to the process-wide database with chosen display
 * orders, and await drives the main looper's clock and real time until the widgets' asynchronous
 * updates land. widgetRow reads a widget's stored place, and digitalList and digitalRow rebuild
 * the digital widget's list as a home screen would. ProviderUpdateShadow fills in two manager
 * calls the stock shadow lacks and records list reload notices for the tests that use it. setUp
 * clears static caches and the selection, and tearDown waits out the delayed relay of a saved
 * place.
 */
package com.garvatec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import com.garvatec.android.license.R;
import com.garvatec.android.poly.FixedZone;
import com.garvatec.android.poly.UserDatabase;
import dev.raltelio.chrono.SavedPlace;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's widget manager: it creates widgets and returns their rendered views.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Before
    public void setUp() {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        com.garvatec.android.ClockUtils.setSelectedId(context, null); // a selection left by another test

        try {
            AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        } catch (IllegalStateException alreadyInitialized) {
            // WorkManager is one per process
        }
        // the app's own process, where WorkManager schedules work
        org.robolectric.shadows.ShadowApplication.setProcessName(context.getApplicationInfo().processName);
        // These caches are static and live across tests; emptying them makes each test load from
        // the database.
        ClockAdapterService.Companion.getZoneCache().clear();
        DigitalAdapterService.Companion.getClocks().clear();
        ProviderUpdateShadow.reloaded.clear();
    }

    /** Lets the widgets' relay of a place saved here (TimeChangeBus, a second later) land in this test, not the next. */
    @After
    public void tearDown() throws InterruptedException {
        // Slightly over one second, so the relay that comes a second later is due.
        Thread.sleep(1100);
        // Runs that relay now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FixedZone save(String name, String label, String zone, double lat, double lon, long order) {
        FixedZone place = new FixedZone(context, null, zone,
                new NamedPlace(name, LocationUtils.createLocationWithoutAltitude(lat, lon, "test")));
        place.setLabel(label);
        // Widgets list places by display order, so this decides the place's position.
        place.setDisplayOrder(order);
        assertTrue(place.isValidFor(context));
        return place;
    }

    /** Lets the main looper and the background jobs run until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 100 ms, about 30 s; on a timeout the final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // idleFor advances the looper's fake clock so that delayed messages come due, and the
            // sleep gives background jobs real time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private View shownClock(int id) {
        // getViewFor returns the view built from the widget's latest RemoteViews; the flipper
        // holds the clock pages.
        ViewFlipper flipper = widgets.getViewFor(id).findViewById(R.id.flipper);
        return flipper.getCurrentView();
    }

    private String shownLabel(int id) {
        View clock = shownClock(id);
        // Null while the flipper has no current page yet.
        return clock == null ? null : ((TextView) clock.findViewById(R.id.location)).getText().toString();
    }

    private Integer widgetRow(int id) {
        try (Cursor c = UserDatabase.Companion.getInstance(context).getReadableDatabase()
                .rawQuery("select location_id from clock_widget where _id = ?", new String[]{String.valueOf(id)})) {
            // Null means no row for the widget, -1 a row with no place, and any other value the
            // place's id.
            return c.moveToFirst() ? (c.isNull(0) ? -1 : c.getInt(0)) : null;
        }
    }

    /** The digital widget's list as the home screen gets it from DigitalAdapterService, loaded. */
    private RemoteViewsService.RemoteViewsFactory digitalList(int id) {
        // setupService creates the service, and the factory serves the list for this widget id.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(DigitalAdapterService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The factory's rows are empty until onDataSetChanged loads them.
        factory.onDataSetChanged();
        return factory;
    }

    /** The row of the digital list that shows the place, or null. */
    private View digitalRow(RemoteViewsService.RemoteViewsFactory factory, FixedZone place) {
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row's RemoteViews are applied into a throwaway parent so its texts can be read.
            View view = factory.getViewAt(i).apply(context, new FrameLayout(context));
            // The row is matched by the place's short name at the current time.
            if (((TextView) view.findViewById(R.id.city)).getText().toString().equals(place.getShortName(context, System.currentTimeMillis())))
                return view;
        }
        return null;
    }

    @Test
    public void clockWidgetForASavedPlaceShowsItsHandsAndLabel() throws InterruptedException {
        save("Paris, France", "Office", "Europe/Paris", 48.8566, 2.3522, -1000);
        int id = widgets.createWidget(ResizableClockWidget.class, R.layout.widget_clock_1up);
        // The widget shows the place's label, not its name.
        await(() -> "Office".equals(shownLabel(id)));
        // the hands are drawn in place; the face is queued to ClockImageryWorker (WorkManager)
        assertNotNull(((ImageView) shownClock(id).findViewById(R.id.clock_hands)).getDrawable());
    }

    @Test
    public void nextAndPrevFlipTheOneUpWidget() throws InterruptedException {
        // Lisbon at -3000 sorts before Tokyo at -2999, and the widget is expected to open on
        // Lisbon.
        save("Lisbon, Portugal", "Home", "Europe/Lisbon", 38.7223, -9.1393, -3000);
        FixedZone tokyo = save("Tokyo, Japan", "Branch", "Asia/Tokyo", 35.6762, 139.6503, -2999);
        int id = widgets.createWidget(ResizableClockWidget.class, R.layout.widget_clock_1up);
        await(() -> "Home".equals(shownLabel(id)));

        widgets.getViewFor(id).findViewById(R.id.next_btn).performClick();
        await(() -> "Branch".equals(shownLabel(id)));
        // The widget's row now stores Tokyo's id, so the flip is saved.
        assertEquals(tokyo.getPlaceId(), widgetRow(id));

        widgets.getViewFor(id).findViewById(R.id.prev_btn).performClick();
        await(() -> "Home".equals(shownLabel(id)));
    }

    @Test
    public void deletingAClockWidgetRemovesItsRow() throws InterruptedException {
        save("Paris, France", "Office", "Europe/Paris", 48.8566, 2.3522, -1000);
        int id = widgets.createWidget(ResizableClockWidget.class, R.layout.widget_clock_1up);
        // The row exists once the widget has been set up.
        await(() -> widgetRow(id) != null);
        // Delivers the deletion broadcast straight to a new provider instance.
        new ResizableClockWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        await(() -> widgetRow(id) == null);
    }

    @Test
    public void aDeletedPlaceLeavesTheClockWidgetsPlaces() {
        FixedZone paris = save("Paris, France", "Office", "Europe/Paris", 48.8566, 2.3522, -1000);
        // Fills the cache first, so the second load must drop the deleted place from it.
        ClockAdapterService.Companion.loadZones(context, null);
        assertTrue(UserDatabase.Companion.getInstance(context).deleteZone(paris.getPlaceId()));
        ClockAdapterService.Companion.loadZones(context, null);
        // the database is one per process: other tests' places stay
        assertEquals(UserDatabase.Companion.getInstance(context).getCountZones(), ClockAdapterService.Companion.getZoneCache().size());
        // None of the cached places is Paris.
        for (SavedPlace place : ClockAdapterService.Companion.getZoneCache().values())
            assertNotEquals(paris.getPlaceId(), place.getPlaceId());
    }

    @Test
    public void digitalWidgetListsSavedPlacesWithTimesAndDayBadges() {
        // Kiritimati (UTC+14) and Honolulu (UTC-10) are always one calendar day apart
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        // Java's and Joda's default zones are set alike.
        DateTimeZone.setDefault(DateTimeZone.forID("Pacific/Kiritimati"));
        com.garvatec.android.poly.LocalZone.Companion.delete(context); // the device's own zone is then the default one
        FixedZone honolulu = save("Honolulu, USA", "Beach", "Pacific/Honolulu", 21.3069, -157.8583, -1000);
        int id = widgets.createWidget(DigitalWidgetProvider.class, R.layout.widget_digital);
        View row = digitalRow(digitalList(id), honolulu); // the shared database may hold other tests' places too
        assertNotNull(row);
        assertFalse(((TextView) row.findViewById(R.id.time)).getText().toString().isEmpty());
        // Honolulu is 24 hours behind Kiritimati, so its date is the day before and the minus-one
        // badge shows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());
        assertEquals(R.drawable.ic_calendar_minus1_white_18,
                shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    /**
     * The shadow manager lacks updateAppWidget(ComponentName), with which the globe is pushed to every widget,
     * and notifyAppWidgetViewDataChanged, with which a home screen is told to reload a widget's list (kept here).
     */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdateShadow extends ShadowAppWidgetManager {
        /**
         * Ids from every notifyAppWidgetViewDataChanged call, in order and with repeats kept;
         * static so that the test can read what the shadow recorded.
         */
        static final List<Integer> reloaded = new ArrayList<>();

        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Pushes the views to each widget id the provider has.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // Additions happen under the list's lock.
            synchronized (reloaded) {
                for (int id : ids) reloaded.add(id);
            }
        }
    }

    @Test
    @Config(shadows = ProviderUpdateShadow.class)
    public void placedClockWidgetsShowTheNewMinuteWhenTheirRefreshFires() throws InterruptedException {
        // The 12-hour setting makes the digital rows use "h:mm", which the last check expects.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        FixedZone paris = save("Paris, France", "Office", "Europe/Paris", 48.8566, 2.3522, 5000); // after other tests' places
        int clock = widgets.createWidget(ResizableClockWidget.class, R.layout.widget_clock_1up);
        int stack = widgets.createWidget(StackWidgetProvider.class, R.layout.widget_clock_stack);
        AppWidgetProviderInfo stackInfo = new AppWidgetProviderInfo(); // the system keeps it, createWidget doesn't
        stackInfo.provider = new ComponentName(context, StackWidgetProvider.class);
        // The stored provider info lets the manager look up the stack widget by its provider.
        widgets.putWidgetInfo(stack, stackInfo);
        int digital = widgets.createWidget(DigitalWidgetProvider.class, R.layout.widget_digital);
        await(() -> shownClock(clock) != null && ProviderUpdateShadow.reloaded.contains(digital)); // the new place reached them
        // Kept only for an identity check: a redraw must set a different drawable.
        Object hands = ((ImageView) shownClock(clock).findViewById(R.id.clock_hands)).getDrawable();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> refreshes = new ArrayList<>();
        // Keeps only the alarms whose intent targets a class in the widget package.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().startsWith("com.garvatec.android.widget."))
                refreshes.add(alarm);
        assertEquals(3, refreshes.size()); // one for each provider, every minute
        // The first alarm repeats every 60 000 ms, one minute.
        assertEquals(60000L, refreshes.get(0).getIntervalMs());
        // Cleared so that only reloads caused by the fired alarms count.
        ProviderUpdateShadow.reloaded.clear();
        for (ShadowAlarmManager.ScheduledAlarm alarm : refreshes) alarms.fireAlarm(alarm);
        // The clock widget proves its refresh by a new hands drawable, while the stack and digital
        // widgets prove theirs by a reload notice.
        await(() -> ProviderUpdateShadow.reloaded.containsAll(List.of(stack, digital))
                && ((ImageView) shownClock(clock).findViewById(R.id.clock_hands)).getDrawable() != hands);
        TextView time = digitalRow(digitalList(digital), paris).findViewById(R.id.time);
        // The refreshed digital row shows the current Paris time in the same 12-hour format.
        assertEquals(DateTimeFormat.forPattern("h:mm").print(new DateTime(DateTimeZone.forID("Europe/Paris"))), time.getText().toString());
    }

    @Test
    @Config(shadows = ProviderUpdateShadow.class)
    public void aNewlySavedPlaceAppearsInTheDigitalList() throws InterruptedException {
        // Saved before the widget is created, so the first count already includes it.
        save("Lima, Peru", "Lima", "America/Lima", -12.0464, -77.0428, 5000); // after other tests' places
        int id = widgets.createWidget(DigitalWidgetProvider.class, R.layout.widget_digital);
        RemoteViewsService.RemoteViewsFactory list = digitalList(id);
        int count = list.getCount();
        // Cleared so that only the reload caused by the next save counts.
        ProviderUpdateShadow.reloaded.clear();
        FixedZone nairobi = save("Nairobi, Kenya", "Safari", "Africa/Nairobi", -1.2921, 36.8219, 5001);
        await(() -> ProviderUpdateShadow.reloaded.contains(id)); // the home screen is told to reload the list
        // Reloads the rows as the home screen would after the notice.
        list.onDataSetChanged();
        // Exactly one more row, the new place.
        assertEquals(count + 1, list.getCount());
        assertNotNull(digitalRow(list, nairobi));
    }

    @Test
    @Config(shadows = ProviderUpdateShadow.class)
    public void globeWidgetGetsAGlobeImage() throws InterruptedException {
        int id = widgets.createWidget(ResizableGlobeWidget.class, R.layout.widget_globe);
        // the provider starts GlobeWidgetService for the widget, which draws the globe and pushes it
        Intent[] started = new Intent[1];
        // peekNextStartedService leaves the intent queued, so it can be read again.
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null);
        assertEquals(GlobeWidgetService.class.getName(), started[0].getComponent().getClassName());
        // Builds the service and runs its handler on this thread with the intent that started it.
        Robolectric.buildService(GlobeWidgetService.class, started[0]).create().get().onHandleIntent(started[0]);
        await(() -> ((ImageView) widgets.getViewFor(id).findViewById(R.id.globe_image)).getDrawable() != null);
        // The loading view is hidden once the globe image is pushed.
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.loading).getVisibility());
    }
}
