/*
 * Checks that the globe complication delivers a large image map twice as wide as it is high. Land
 * and sea are told apart by colour, and the sea along the middle row must show a day/night
 * brightness contrast. The image arrives asynchronously, so the test pumps the main looper and
 * polls until the host has data.
 */
package com.garvatec.android.complication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobeProviderTest {
    @Test
    public void theLargeImageIsTheMapWithLandSeaAndTheNightSide() throws Exception {
        SunRiseProviderTest.Host host = new SunRiseProviderTest.Host();
        Robolectric.setupService(GlobeProvider.class).onComplicationUpdate(5, ComplicationData.TYPE_LARGE_IMAGE, host);
        // At most 600 rounds of 50 ms, about 30 seconds, ending as soon as data arrives.
        for (int i = 0; i < 600 && host.data == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(5, host.id);
        assertEquals(ComplicationData.TYPE_LARGE_IMAGE, host.data.getType());
        Bitmap map = ((Icon) largeImage(host.data)).getBitmap();
        int w = map.getWidth(), h = map.getHeight();
        // The height must be half the width.
        assertEquals(w / 2, h);
        // The placeholder surface has land (green, or lit orange by night) at 0° 0° amid the sea (blue)
        int land = map.getPixel(w / 2, h / 2), sea = map.getPixel(2, h / 2);
        // Land is a pixel where blue is below the larger of red and green; sea is the reverse.
        assertTrue(Color.blue(land) < Math.max(Color.red(land), Color.green(land)));
        assertTrue(Color.blue(sea) > Math.max(Color.red(sea), Color.green(sea)));
        // The sea is lit on the day side and dark on the night side
        int darkest = Integer.MAX_VALUE, brightest = 0;
        for (int x = 0; x < w; x++) {
            int color = map.getPixel(x, h / 2);
            // Only blue-dominant pixels, meaning sea, count toward the darkest and brightest
            // values.
            if (Color.blue(color) > Math.max(Color.red(color), Color.green(color))) {
                darkest = Math.min(darkest, brightness(color));
                brightest = Math.max(brightest, brightness(color));
            }
        }
        // The darkest sea must be under half the brightest: 100 against 300 passes.
        assertTrue(darkest < brightest / 2);
    }

    private static int brightness(int color) {
        // Adds the three channels, giving a value from 0 to 765.
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    /** The stand-in's ComplicationData has no getter for the large image (no app class reads it). */
    static Object largeImage(ComplicationData data) throws ReflectiveOperationException {
        // Reads the private largeImage field through reflection, with setAccessible lifting the
        // access check.
        java.lang.reflect.Field field = ComplicationData.class.getDeclaredField("largeImage");
        field.setAccessible(true);
        return field.get(data);
    }
}
