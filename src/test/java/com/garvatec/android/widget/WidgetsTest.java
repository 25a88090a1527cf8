package com.garvatec.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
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
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import net.danlew.android.joda.JodaTimeInitializer;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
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
        ClockAdapterService.Companion.getZoneCache().clear();
        DigitalAdapterService.Companion.getClocks().clear();
    }

    private FixedZone save(String name, String label, String zone, double lat, double lon, long order) {
        FixedZone place = new FixedZone(context, null, zone,
                new NamedPlace(name, LocationUtils.createLocationWithoutAltitude(lat, lon, "test")));
        place.setLabel(label);
        place.setDisplayOrder(order);
        assertTrue(place.isValidFor(context));
        return place;
    }

    /** Lets the main looper and the background jobs run until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private View shownClock(int id) {
        ViewFlipper flipper = widgets.getViewFor(id).findViewById(R.id.flipper);
        return flipper.getCurrentView();
    }

    private String shownLabel(int id) {
        View clock = shownClock(id);
        return clock == null ? null : ((TextView) clock.findViewById(R.id.location)).getText().toString();
    }

    private Integer widgetRow(int id) {
        try (Cursor c = UserDatabase.Companion.getInstance(context).getReadableDatabase()
                .rawQuery("select location_id from clock_widget where _id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? (c.isNull(0) ? -1 : c.getInt(0)) : null;
        }
    }

    @Test
    public void clockWidgetForASavedPlaceShowsItsHandsAndLabel() throws InterruptedException {
        save("Paris, France", "Office", "Europe/Paris", 48.8566, 2.3522, -1000);
        int id = widgets.createWidget(ResizableClockWidget.class, R.layout.widget_clock_1up);
        await(() -> "Office".equals(shownLabel(id)));
        // the hands are drawn in place; the face is queued to ClockImageryWorker (WorkManager)
        assertNotNull(((ImageView) shownClock(id).findViewById(R.id.clock_hands)).getDrawable());
    }

    @Test
    public void nextAndPrevFlipTheOneUpWidget() throws InterruptedException {
        save("Lisbon, Portugal", "Home", "Europe/Lisbon", 38.7223, -9.1393, -3000);
        FixedZone tokyo = save("Tokyo, Japan", "Branch", "Asia/Tokyo", 35.6762, 139.6503, -2999);
        int id = widgets.createWidget(ResizableClockWidget.class, R.layout.widget_clock_1up);
        await(() -> "Home".equals(shownLabel(id)));

        widgets.getViewFor(id).findViewById(R.id.next_btn).performClick();
        await(() -> "Branch".equals(shownLabel(id)));
        assertEquals(tokyo.getPlaceId(), widgetRow(id));

        widgets.getViewFor(id).findViewById(R.id.prev_btn).performClick();
        await(() -> "Home".equals(shownLabel(id)));
    }

    @Test
    public void deletingAClockWidgetRemovesItsRow() throws InterruptedException {
        save("Paris, France", "Office", "Europe/Paris", 48.8566, 2.3522, -1000);
        int id = widgets.createWidget(ResizableClockWidget.class, R.layout.widget_clock_1up);
        await(() -> widgetRow(id) != null);
        new ResizableClockWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        await(() -> widgetRow(id) == null);
    }

    @Test
    public void digitalWidgetListsSavedPlacesWithTimesAndDayBadges() {
        // Kiritimati (UTC+14) and Honolulu (UTC-10) are always one calendar day apart
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        DateTimeZone.setDefault(DateTimeZone.forID("Pacific/Kiritimati"));
        com.garvatec.android.poly.LocalZone.Companion.delete(context); // the device's own zone is then the default one
        FixedZone honolulu = save("Honolulu, USA", "Beach", "Pacific/Honolulu", 21.3069, -157.8583, -1000);
        int id = widgets.createWidget(DigitalWidgetProvider.class, R.layout.widget_digital);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(DigitalAdapterService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        factory.onDataSetChanged();
        assertTrue(factory.getCount() >= 1); // the shared database may hold other tests' places too
        View row = null;
        for (int i = 0; i < factory.getCount(); i++) {
            View view = factory.getViewAt(i).apply(context, new FrameLayout(context));
            if (((TextView) view.findViewById(R.id.city)).getText().toString().equals(honolulu.getShortName(context, System.currentTimeMillis())))
                row = view;
        }
        assertNotNull(row);
        assertFalse(((TextView) row.findViewById(R.id.time)).getText().toString().isEmpty());
        assertEquals(View.VISIBLE, row.findViewById(R.id.icon).getVisibility());
        assertEquals(R.drawable.ic_calendar_minus1_white_18,
                shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
    }

    /** The shadow manager lacks updateAppWidget(ComponentName), with which the globe is pushed to every widget. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdateShadow extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ProviderUpdateShadow.class)
    public void globeWidgetGetsAGlobeImage() throws InterruptedException {
        int id = widgets.createWidget(ResizableGlobeWidget.class, R.layout.widget_globe);
        // the provider starts GlobeWidgetService for the widget, which draws the globe and pushes it
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null);
        assertEquals(GlobeWidgetService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(GlobeWidgetService.class, started[0]).create().get().onHandleIntent(started[0]);
        await(() -> ((ImageView) widgets.getViewFor(id).findViewById(R.id.globe_image)).getDrawable() != null);
        assertEquals(View.INVISIBLE, widgets.getViewFor(id).findViewById(R.id.loading).getVisibility());
    }
}
