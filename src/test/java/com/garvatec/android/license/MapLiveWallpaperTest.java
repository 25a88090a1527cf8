/*
 * Tests the map and globe live wallpapers without a window. show() creates an engine, attaches a
 * wrapper object to it, then feeds it the create, surface-size and visibility calls in that order.
 * awaitBitmap then reads a private bitmap field while idling the main looper, until a bitmap other
 * than a given one appears. The tests check the first drawing, the redraws after the settings
 * close or after an alarm fires, that alarms are cancelled once the engine is hidden, and which
 * wallpaper the WallpaperManager reports as active after setWallpaperComponent is called.
 */
package com.garvatec.android.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import androidx.preference.PreferenceFragmentCompat;
import androidx.startup.AppInitializer;
import com.garvatec.android.map.MapWallpaperSettings;
import java.lang.reflect.Field;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

/** The map and globe live wallpapers and the map wallpaper's settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLiveWallpaperTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The zone data is loaded before the engines work with local times.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        ResolveInfo home = new ResolveInfo(); // a launcher to answer the HOME intent
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "launcher.pkg";
        home.activityInfo.name = "launcher.pkg.Home";
        // The entry matches only an intent with action MAIN and category HOME, as built here.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /** Attaches the engine as the system would, short of a window: a non-preview engine wrapper. */
    static void attach(WallpaperService.Engine engine) throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        Class<?> wrapperClass = Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper");
        // allocateInstance creates the wrapper without running any of its constructors, so every
        // field it has keeps its default value.
        Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        Field f = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        f.setAccessible(true);
        // mIWallpaperEngine is set directly, because no system call attaches the engine in this
        // test.
        f.set(engine, wrapper);
    }

    /** Creates the engine, gives it a 480x800 surface and shows it. */
    static WallpaperService.Engine show(WallpaperService service) throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        attach(engine);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // The order matches a real attach: create, then a 480 by 800 surface, then visibility. The
        // globe test depends on the 480 px width.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, 0, 480, 800);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /** Waits up to 20 s for the named field of the object to hold a bitmap other than [old]. */
    static Bitmap awaitBitmap(Object owner, Class<?> type, String name, Bitmap old) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // 200 tries of 100 ms give the 20 s limit. Idling before each read runs the work that
        // drawing posts to the main thread. On timeout the method returns null, and the callers'
        // assertNotNull fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap b = (Bitmap) f.get(owner);
            // The comparison is by identity, so only a new Bitmap object counts as a redraw; a
            // redraw into the same object would not be seen.
            if (b != null && b != old) return b;
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    public void mapEngineDrawsAWorldMapAndRedrawsWhenItsSettingsClose() throws Exception {
        MapLiveWallpaper service = Robolectric.setupService(MapLiveWallpaper.class);
        show(service);
        Bitmap map = awaitBitmap(service, MapLiveWallpaper.class, "mapBitmap", null);
        assertNotNull(map);
        // The width must be twice the height, within 0.01, e.g. 720 by 360.
        assertEquals(2.0, map.getWidth() / (double) map.getHeight(), 0.01); // the whole world, 360° by 180°

        ActivityController<MapWallpaperSettings> settings = Robolectric.buildActivity(MapWallpaperSettings.class).setup();
        settings.get().getSupportFragmentManager().executePendingTransactions();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentByTag("MapWallpaperSettings");
        // Each key is also the message of its assertion, so a failure names the preference that is
        // missing.
        for (String key : new String[]{"map_projection", "map_center", "day", "shadow", "citylights", "sun", "interval"})
            assertNotNull(key, fragment.findPreference(key));
        settings.pause().stop(); // leaving the settings asks the wallpaper to redraw
        assertNotNull(awaitBitmap(service, MapLiveWallpaper.class, "mapBitmap", map));
    }

    @Test
    public void globeEngineDrawsTheGlobeForTheScreenWidth() throws Exception {
        GlobeLiveWallpaper service = Robolectric.setupService(GlobeLiveWallpaper.class);
        WallpaperService.Engine engine = show(service);
        // The bitmap field belongs to the engine's own class, so that class, not the service's, is
        // passed for the lookup.
        Bitmap globe = awaitBitmap(engine, engine.getClass(), "globeBitmap", null);
        assertNotNull(globe);
        assertEquals(480, globe.getWidth()); // the globe for the width (or, when it can't be drawn, the message)
    }

    @Test
    public void globeEngineRedrawsOnItsSchedule() throws Exception {
        WallpaperService.Engine engine = show(Robolectric.setupService(GlobeLiveWallpaper.class));
        Bitmap globe = awaitBitmap(engine, engine.getClass(), "globeBitmap", null);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With no interval set, the engine schedules a repeating alarm every
        // AlarmManager.INTERVAL_HOUR.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs()); // the default interval
        alarms.fireAlarm(alarm);
        // Firing the alarm by hand must produce a new bitmap object, not the one drawn first.
        assertNotNull(awaitBitmap(engine, engine.getClass(), "globeBitmap", globe));
        engine.onVisibilityChanged(false);
        // Hiding the engine cancels its schedule, leaving no alarms at all.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /** The system's (hidden) call that sets a live wallpaper. */
    private void setWallpaper(Class<?> service) throws Exception {
        // setWallpaperComponent requires this permission, so it is granted to the test application
        // first.
        shadowOf(context).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT"); // the system's
        WallpaperManager.class.getMethod("setWallpaperComponent", ComponentName.class)
                .invoke(WallpaperManager.getInstance(context), new ComponentName(context, service));
    }

    @Test
    public void activeWallpaperFollowsTheWallpaperManager() throws Exception {
        // No wallpaper is set at the start, so both checks are false. Each setWallpaper call then
        // makes exactly one of them true.
        assertFalse(MapLiveWallpaper.isWallpaperActive(context));
        assertFalse(GlobeLiveWallpaper.isCurrentWallpaper(context));
        setWallpaper(MapLiveWallpaper.class);
        assertTrue(MapLiveWallpaper.isWallpaperActive(context));
        assertFalse(GlobeLiveWallpaper.isCurrentWallpaper(context));
        setWallpaper(GlobeLiveWallpaper.class);
        assertFalse(MapLiveWallpaper.isWallpaperActive(context));
        assertTrue(GlobeLiveWallpaper.isCurrentWallpaper(context));
    }
}
