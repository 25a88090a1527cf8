/*
 * Checks the sunrise complication at chosen places. Each check points the shared DeviceLocation at
 * a place, has a Robolectric-built SunRiseProvider send a short-text update to a Host that records
 * it, and reads the time back as minutes after midnight. setUp pins the default zone to UTC and
 * the clock to 24-hour, so the text is HH:MM in UTC. tearDown puts back the saved location and
 * zone, because both are process-wide and would carry into other tests.
 */
package com.garvatec.android.complication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.provider.Settings;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import androidx.startup.AppInitializer;
import java.util.TimeZone;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SunRiseProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before setUp switches the default to UTC, so
     * tearDown can restore the real zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Location savedLocation;

    /** Keeps the last data sent, as the watch's complication host would. */
    static class Host extends ComplicationManager {
        /**
         * Starts at -1 so that, if no update arrives, the id check in sunriseMinutes fails instead
         * of passing by chance.
         */
        int id = -1;
        ComplicationData data;

        @Override
        public void updateComplicationData(int complicationId, ComplicationData data) {
            id = complicationId;
            this.data = data;
        }
    }

    @Before
    public void setUp() {
        // The Joda zone data has to be loaded before the provider can work out and format a local
        // time.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Read before any test overwrites it, so tearDown can put back the place the device had.
        savedLocation = DeviceLocation.getInstance(context).getLocation();
    }

    @After
    public void tearDown() {
        DeviceLocation.getInstance(context).setLocation(savedLocation);
        TimeZone.setDefault(zone);
    }

    /** The minutes after midnight (UTC) of the sunrise the provider shows at lat/lon. */
    private int sunriseMinutes(double lat, double lon) {
        // The provider takes its place from this shared DeviceLocation, so setting it here decides
        // where the sunrise is computed.
        DeviceLocation.getInstance(context).setLocation(LocationUtils.createLocationWithoutAltitude(lat, lon, "test"));
        Host host = new Host();
        Robolectric.setupService(SunRiseProvider.class).onComplicationUpdate(7, ComplicationData.TYPE_SHORT_TEXT, host);
        assertEquals(7, host.id);
        assertEquals(ComplicationData.TYPE_SHORT_TEXT, host.data.getType());
        assertEquals("\u2600 \u25B2", host.data.getShortTitle().getText(context, 0).toString());
        assertNotNull(host.data.getIcon());
        String time = host.data.getShortText().getText(context, 0).toString();
        assertTrue(time, time.matches("\\d\\d:\\d\\d"));
        // Turns the checked HH:MM text into minutes, e.g. "06:12" gives 6 * 60 + 12 = 372.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
    }

    @Test
    public void sunriseTimeIsComputedForTheDevicePlace() {
        // On the equator the sun rises near 06:00 local solar time all year (within the equation
        // of time, a quarter of an hour); 45° west is three hours later in UTC.
        int greenwich = sunriseMinutes(0, 0);
        // Accepts 06:00 ± 25 minutes, that is 335 to 385 minutes after midnight.
        assertTrue("sunrise at 0°,0° " + greenwich, Math.abs(greenwich - 6 * 60) <= 25);
        int west = sunriseMinutes(0, -45);
        // At 15° per hour, 45° is 180 minutes; the difference may be off by up to 3 minutes.
        assertEquals(180, west - greenwich, 3);
    }

    @Test
    public void withoutAPlaceTheTextSaysLoading() {
        // With no location set, the provider shows its loading text instead of a time.
        DeviceLocation.getInstance(context).setLocation(null);
        Host host = new Host();
        Robolectric.setupService(SunRiseProvider.class).onComplicationUpdate(1, ComplicationData.TYPE_SHORT_TEXT, host);
        assertEquals("Loading…", host.data.getShortText().getText(context, 0).toString());
    }
}
