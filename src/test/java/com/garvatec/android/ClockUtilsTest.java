/*
 * Robolectric tests of ClockUtils' clock state and of ClockTimeFormatter. ClockUtils holds an
 * override time and a selected place id, set through the context, and getCurrentDateTime and
 * findFirstKnownLocation read them back. ClockTimeFormatter follows the system 12/24-hour setting.
 * Each test loads Joda zone data first, and the teardown clears the override and the selection so
 * no test inherits them from another.
 */
package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.provider.Settings;
import androidx.startup.AppInitializer;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import net.danlew.android.joda.JodaTimeInitializer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockUtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void loadZoneData() {
        // Joda-Time on Android needs its zone data provider initialized before named zones such as
        // Asia/Tokyo can be looked up.
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
    }

    @After
    public void reset() {
        ClockUtils.clearOverrideTime();
        ClockUtils.setSelectedId(context, null);
    }

    @Test
    public void theShownTimeIsTheOverrideInTheSelectedPlacesZone() {
        // An instant is the same in every zone, so the later checks compare its millis and the
        // zone separately; the shown value should be this instant, placed in the selected place's
        // zone.
        long noon = new DateTime(2024, 6, 1, 12, 0, DateTimeZone.UTC).getMillis();
        ClockUtils.setSelectedId(context, TestPlaces.save(context, null, "Asia/Tokyo", 35.68, 139.65).getPlaceId());
        ClockUtils.setOverrideTime(noon);
        assertFalse(ClockUtils.isTimeCurrent());
        DateTime shown = ClockUtils.getCurrentDateTime(context);
        assertEquals(noon, shown.getMillis());
        assertEquals("Asia/Tokyo", shown.getZone().getID());
        ClockUtils.clearOverrideTime();
        assertTrue(ClockUtils.isTimeCurrent());
        // Once the override is cleared, the override millis are expected to follow the wall clock;
        // 5000 ms of slack allows for a slow test run.
        assertTrue(Math.abs(ClockUtils.getOverrideTimeMillis() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void theFirstKnownLocationIsTheSelectedPlaceThenTheDevice() {
        // The device fix at 51.5, -0.12 is only the fallback: while Lima is selected, its latitude
        // -12.05 is expected, and after the selection is cleared the device's 51.5 comes back.
        DeviceLocation.getInstance(context).addPlace(
                new NamedPlace(null, LocationUtils.createLocationWithoutAltitude(51.5, -0.12, "test")));
        ClockUtils.setSelectedId(context, TestPlaces.save(context, null, "America/Lima", -12.05, -77.04).getPlaceId());
        assertEquals(-12.05, ClockUtils.findFirstKnownLocation(context).getLatitude(), 1e-6);
        ClockUtils.setSelectedId(context, null);
        Location first = ClockUtils.findFirstKnownLocation(context);
        assertEquals(51.5, first.getLatitude(), 1e-6);
    }

    @Test
    public void clockTimesFollowTheDevices12Or24HourSetting() {
        DateTime afternoon = new DateTime(2024, 6, 1, 13, 5, DateTimeZone.UTC);
        // A new formatter is built after each setting change, so each one sees the value just
        // written: 13:05 UTC prints as "13:05" under "24" and as "1:05 PM" under "12".
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("13:05", new ClockTimeFormatter(context).format(afternoon));
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals("1:05 PM", new ClockTimeFormatter(context).format(afternoon));
    }
}
