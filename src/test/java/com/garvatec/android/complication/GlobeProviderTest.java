package com.garvatec.android.complication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobeProviderTest {
    @Test
    public void drawnMapIsSentAsALargeImage() throws Exception {
        SunRiseProviderTest.Host host = new SunRiseProviderTest.Host();
        Robolectric.setupService(GlobeProvider.class).onComplicationUpdate(5, ComplicationData.TYPE_LARGE_IMAGE, host);
        for (int i = 0; i < 600 && host.data == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(5, host.id);
        assertEquals(ComplicationData.TYPE_LARGE_IMAGE, host.data.getType());
        assertNotNull(largeImage(host.data));
    }

    /** The stand-in's ComplicationData has no getter for the large image (no app class reads it). */
    static Object largeImage(ComplicationData data) throws ReflectiveOperationException {
        java.lang.reflect.Field field = ComplicationData.class.getDeclaredField("largeImage");
        field.setAccessible(true);
        return field.get(data);
    }
}
