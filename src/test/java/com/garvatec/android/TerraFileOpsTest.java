/*
 * Checks that a map layer LayerOwnership does not mark as owned is loaded from the built-in
 * images. The result is the small placeholder bitmap, and no name reaches the drawing listener.
 */
package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import com.garvatec.android.map.MapDrawingListener;
import name.raltelio.common.FileOperations;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric decode real bitmaps, so the asserted width is the decoded
 * image's true width.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerraFileOpsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void unownedLayersComeFromTheBuiltInImages() {
        // Precondition for the rest of the test: the id -5 must not be owned.
        assertFalse(LayerOwnership.get(context).isOwned(-5));
        // The callbacks do nothing; only getNames() is read afterwards.
        MapDrawingListener listener = new MapDrawingListener() {
            @Override public void onProgressUpdated() {}
            @Override public void onCompleted() {}
            @Override public void onIdle() {}
        };
        Bitmap surface = new TerraFileOps(context).loadLayer2(context, "surface_e_512_256_3.jpg",
                new FileOperations.DecodeOptions(), listener);
        assertEquals(64, surface.getWidth()); // the placeholder image: nothing cached, nothing fetched
        assertTrue(listener.getNames().isEmpty());
    }
}
