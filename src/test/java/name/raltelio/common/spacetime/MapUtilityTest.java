/*
 * Converts places to pixels and back on a 2048 × 1024 map in both the 'e' and 'm' projections, and
 * projects places onto a globe of radius 100 centred on 0°, 0°.
 */
package name.raltelio.common.spacetime;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.location.Location;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapUtilityTest {
    @Test
    public void locationToPixelAndBackInBothProjections() {
        PointF map = new PointF(2048, 1024);
        for (char projection : new char[] {'e', 'm'}) {
            float x = MapUtility.longitudeToX(map, 139.69);
            // Only the latitude depends on the projection; longitude maps the same way in both.
            float y = MapUtility.latitudeToY(map, 35.69, projection);
            assertEquals(139.69, MapUtility.xToLongitude(map, x), 1e-3);
            assertEquals(35.69, MapUtility.yToLatitude(map, y, projection), 1e-3);
        }
        // equirectangular: the equator is the middle row, 180°E the right edge
        assertEquals(512f, MapUtility.latitudeToY(map, 0, 'e'), 1e-3);
        assertEquals(2048f, MapUtility.longitudeToX(map, 180), 1e-3);
        // a pixel past the right edge wraps once
        assertEquals(-90.0, MapUtility.xToLongitude(map, 2048 * 1.25f), 1e-3);
    }

    @Test
    public void aPlaceOnTheGlobeLandsNorthUpEastRightOnTheScreen() {
        // 60° N, 90° E lies at x = 100 cos 60° = 50 and y = −100 sin 60° ≈ −86.6, because screen y
        // grows downward.
        PointF east = MapUtility.projectOnGlobe(at(0, 0), 100, at(60, 90), null, -1);
        assertEquals(50f, east.x, 0.1f);
        assertEquals(-86.6f, east.y, 0.1f);
        PointF north = MapUtility.projectOnGlobe(at(0, 0), 100, at(30, 0), null, -1);
        assertEquals(0f, north.x, 0.1f);
        assertEquals(-50f, north.y, 0.1f);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
