package com.garvatec.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import name.raltelio.common.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until TerraTimeApp is in the build
public class MapRendererTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void layerFlagsAndCacheKeyComeFromThePreferences() {
        SharedPreferences prefs = BaseApplication.getPreferences(context);
        // defaults: surface, day, night and the flat sea, with place markers and their labels
        MapRenderer renderer = new MapRenderer(context, null, 0, 7, 720, 360, 0);
        assertEquals(1 | 2 | 16 | 64 | 512 | 1024, renderer.layers);
        assertEquals(1024, renderer.outputWidth); // the largest image, halved to within twice the asked width
        String size = "map_e_" + renderer.outputWidth + "_" + renderer.outputHeight + "_";
        assertEquals(size + "L653_fc_", renderer.getCacheKey());
        assertTrue(renderer.getFullCacheKey().toString().startsWith(size + "L653_fc_"));

        prefs.edit().putBoolean("sea", true).putBoolean("clouds", true).putBoolean("labels", false)
                .putBoolean("shadow", false).commit();
        assertTrue(renderer.refresh(false)); // the key changed
        assertEquals(1 | 8 | 64 | 512, renderer.layers);
        assertEquals(size + "L249_fc_", renderer.getCacheKey());
    }
}
