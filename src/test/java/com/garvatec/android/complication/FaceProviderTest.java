package com.garvatec.android.complication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.location.Location;
import android.support.wearable.complications.ComplicationData;
import androidx.startup.AppInitializer;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void clockFaceIsSentAsALargeImage() throws Exception {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        Location saved = DeviceLocation.getInstance(context).getLocation();
        DeviceLocation.getInstance(context).setLocation(LocationUtils.createLocationWithoutAltitude(48.2, 16.4, "test"));
        try {
            SunRiseProviderTest.Host host = new SunRiseProviderTest.Host();
            Robolectric.setupService(FaceProvider.class).onComplicationUpdate(3, ComplicationData.TYPE_LARGE_IMAGE, host);
            assertEquals(3, host.id);
            assertEquals(ComplicationData.TYPE_LARGE_IMAGE, host.data.getType());
            assertNotNull(largeImage(host.data));
        } finally {
            DeviceLocation.getInstance(context).setLocation(saved);
        }
    }

    /** The stand-in's ComplicationData has no getter for the large image (no app class reads it). */
    static Object largeImage(ComplicationData data) throws ReflectiveOperationException {
        java.lang.reflect.Field field = ComplicationData.class.getDeclaredField("largeImage");
        field.setAccessible(true);
        return field.get(data);
    }
}
