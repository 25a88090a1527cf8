package com.garvatec.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.garvatec.android.poly.FixedZone;
import java.util.function.BooleanSupplier;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;

/** Test helpers: a place saved as the editor saves it, and a wait on the main looper. */
public final class TestPlaces {
    private TestPlaces() {}

    /** Saves a place with coordinates in the user database. */
    public static FixedZone save(Context context, String name, String zone, double lat, double lon) {
        FixedZone place = new FixedZone(context, null, zone,
                new NamedPlace(name, LocationUtils.createLocationWithoutAltitude(lat, lon, "test")));
        assertTrue(place.isValidFor(context));
        return place;
    }

    /** Runs the main looper, up to 5 s, until the condition holds; returns whether it does. */
    public static boolean settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }
}
