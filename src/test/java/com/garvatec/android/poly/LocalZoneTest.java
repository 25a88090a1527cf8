/*
 * Covers three things: the current-location clock following the device location to a new zone, the
 * zone lookup falling back to a second service and returning null where neither answers, and the
 * built-in zone list. Network lookups go to a local stub that is set up before each test and
 * stopped after it.
 */
package com.garvatec.android.poly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import androidx.startup.AppInitializer;
import dev.raltelio.chrono.SavedPlace;
import java.util.List;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import name.raltelio.common.geo.TimeZoneLookup;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.WebServicesStub;

@RunWith(RobolectricTestRunner.class)
public class LocalZoneTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private WebServicesStub stub;

    @Before
    public void setUp() throws Exception {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        stub = new WebServicesStub();
        stub.start(0);
        stub.useAsProxy();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static Location at(double lat, double lon) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamped with the current time, so the fix carries a current timestamp.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void localZoneFollowsTheDeviceLocationToItsZone() throws Exception {
        // Location permissions are granted so that the local zone can receive device fixes.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the current-location clock as saved before, in London
        new FixedZone(context, 0, "Europe/London",
                new NamedPlace("London", LocationUtils.createLocationWithoutAltitude(51.5072, -0.1276, "test"))).isValidFor(context);
        LocalZone zone = LocalZone.get(context);
        assertEquals("Europe/London", zone.getTimeZone().getID());

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Feeds a Tokyo fix; the zone changes only after an asynchronous lookup.
        shadowOf(locationManager).simulateLocation(at(35.6762, 139.6503));
        // Up to 100 rounds of 50 ms, about 5 s, draining the main looper each time.
        for (int i = 0; i < 100 && !"Asia/Tokyo".equals(LocalZone.Companion.getTimeZone(context).getID()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("Asia/Tokyo", LocalZone.Companion.getTimeZone(context).getID());
        // The stored location follows the fix to within 1e-3 degrees.
        assertEquals(35.6762, zone.getLocation().getLatitude(), 1e-3);
    }

    @Test
    public void zoneLookupFallsBackAndGivesUpWithoutAnAnswer() {
        // The GeoNames host is made to fail, so the second service must answer.
        stub.setUnavailable("api.geonames.org", true);
        // the app's own server answers when the first service fails
        assertEquals("America/Sao_Paulo", TimeZoneLookup.lookupTimeZone(at(-23.5505, -46.6333)));
        // open ocean: neither service knows a zone
        assertNull(TimeZoneLookup.lookupTimeZone(at(-40.0, -130.0)));
    }

    @Test
    public void staticDatabaseListsZonesAndNamesThem() {
        StaticDatabase db = StaticDatabase.Companion.getInstance(context);
        List<SavedPlace> zones = db.getZones();
        // More than 100 entries is a rough floor for a full zone list.
        assertTrue(zones.size() > 100);
        boolean tokyo = false;
        for (SavedPlace place : zones) {
            // Every built-in zone carries a negative id.
            assertTrue(place.getPlaceId() < 0);
            tokyo |= "Asia/Tokyo".equals(place.getTimeZone().getID());
        }
        assertTrue(tokyo);
        assertFalse(db.getZoneName("Asia/Kolkata", System.currentTimeMillis(), java.util.TimeZone.LONG).isEmpty());
        // An unknown zone id gives null instead of a name.
        assertNull(db.getZoneName("Not/AZone", 0, java.util.TimeZone.LONG));
    }
}
