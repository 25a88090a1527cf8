/*
 * Checks that the face complication sends a square large image of the clock face with its hands at
 * the pinned time. The default time zone, the DeviceLocation singleton and the override time are
 * all set before the update and restored in the finally block, because they are process-wide and
 * would otherwise leak into other tests. largeImage reads the image through reflection.
 */
package com.garvatec.android.complication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.support.wearable.complications.ComplicationData;
import androidx.startup.AppInitializer;
import com.garvatec.android.ClockUtils;
import java.util.TimeZone;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import net.danlew.android.joda.JodaTimeInitializer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void clockFaceWithTheShownTimesHandsIsSentAsALargeImage() throws Exception {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to UTC so that the pinned 03:00 UTC matches the 03:00 the probes
        // below expect.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The current location is kept so the finally block can put it back.
        Location saved = DeviceLocation.getInstance(context).getLocation();
        DeviceLocation.getInstance(context).setLocation(LocationUtils.createLocationWithoutAltitude(48.2, 16.4, "test"));
        ClockUtils.setOverrideTime(new DateTime(2026, 6, 1, 3, 0, DateTimeZone.UTC).getMillis());
        try {
            SunRiseProviderTest.Host host = new SunRiseProviderTest.Host();
            Robolectric.setupService(FaceProvider.class).onComplicationUpdate(3, ComplicationData.TYPE_LARGE_IMAGE, host);
            assertEquals(3, host.id);
            assertEquals(ComplicationData.TYPE_LARGE_IMAGE, host.data.getType());
            Bitmap face = ((BitmapDrawable) ((Icon) largeImage(host.data)).loadDrawable(context)).getBitmap();
            // The expected side is the smaller display dimension.
            int size = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
            assertEquals(size, face.getWidth());
            assertEquals(size, face.getHeight());
            // 03:00 on a bare dial: the hour hand points right, the minute hand up, nothing left or down
            int c = size / 2, r = size * 3 / 10;
            // Non-zero alpha to the right and above marks the two hands; zero alpha to the left
            // and below shows the dial is bare there.
            assertNotEquals(0, Color.alpha(face.getPixel(c + r, c)));
            assertNotEquals(0, Color.alpha(face.getPixel(c, c - r)));
            assertEquals(0, Color.alpha(face.getPixel(c - r, c)));
            assertEquals(0, Color.alpha(face.getPixel(c, c + r)));
        } finally {
            ClockUtils.clearOverrideTime();
            DeviceLocation.getInstance(context).setLocation(saved);
            TimeZone.setDefault(zone);
        }
    }

    /** The stand-in's ComplicationData has no getter for the large image (no app class reads it). */
    static Object largeImage(ComplicationData data) throws ReflectiveOperationException {
        // Reads the private field directly; setAccessible lifts the access check.
        java.lang.reflect.Field field = ComplicationData.class.getDeclaredField("largeImage");
        field.setAccessible(true);
        return field.get(data);
    }
}
