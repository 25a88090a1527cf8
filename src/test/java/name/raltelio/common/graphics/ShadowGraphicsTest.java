/*
 * Draws the day-night shadow for one instant on a 360 × 180 equirectangular map and reads single
 * pixels from it: the day side must be fully transparent and the night side must be at the
 * drawer's alpha.
 */
package name.raltelio.common.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.util.Calendar;
import java.util.TimeZone;
import name.raltelio.common.FileOperations;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowGraphicsTest {
    @Test
    public void dayNightMapAtTheEquinoxIsLitAroundGreenwichAtNoon() throws Exception {
        // 2024-03-20 12:00 UTC: the sun stands near 0° N, 2° E; one pixel per degree, x = 0 at 180° W
        Calendar noon = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        noon.clear();
        noon.set(2024, Calendar.MARCH, 20, 12, 0);
        ShadowGraphics.ShadowMapDrawer drawer = new ShadowGraphics.ShadowMapDrawer(360, 180, 'e',
                new FileOperations(RuntimeEnvironment.getApplication(), null));
        Bitmap shadow = drawer.createShadow(noon.getTimeInMillis());
        assertEquals(360, shadow.getWidth());
        assertEquals(0, Color.alpha(shadow.getPixel(180, 90)));   // 0°, 0°: the sun overhead
        // At one degree per pixel, x = longitude + 180 and y = 90 − latitude, which here gives
        // (240, 50).
        assertEquals(0, Color.alpha(shadow.getPixel(180 + 60, 90 - 40)));   // 60° E, 40° N: afternoon
        // At 175° W the sun's meridian near 2° E is 177° away, so it is local midnight there.
        assertEquals(drawer.alpha, Color.alpha(shadow.getPixel(5, 90)));   // 175° W: midnight
        // 110° E is about 108° from the sun, past the 90° of the terminator at the equinox.
        assertEquals(drawer.alpha, Color.alpha(shadow.getPixel(180 + 110, 90)));   // 110° E: night
    }
}
