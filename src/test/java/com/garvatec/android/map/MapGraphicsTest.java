package com.garvatec.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import androidx.startup.AppInitializer;
import com.garvatec.android.ClockUtils;
import net.danlew.android.joda.JodaTimeInitializer;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until TerraTimeApp is in the build
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapGraphicsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void showTheCurrentTime() {
        ClockUtils.clearOverrideTime();
    }

    /** Composes the map for the shown time, off the main thread as the wallpaper does. */
    private Bitmap mapAt(DateTime time) throws InterruptedException {
        ClockUtils.setOverrideTime(time.getMillis());
        MapRenderer renderer = new MapRenderer(context, null, 0, 1, 360, 180, 1);
        MapDrawingListener listener = new MapDrawingListener() {
            @Override public void onProgressUpdated() {}
            @Override public void onCompleted() {}
            @Override public void onIdle() {}
        };
        Thread drawing = new Thread(() -> MapGraphics.requestMap(renderer, listener));
        drawing.start();
        drawing.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.getProgress().success);
        Bitmap map = listener.getProgress().bitmap;
        assertEquals(renderer.outputWidth, map.getWidth());
        assertEquals(renderer.outputHeight, map.getHeight());
        return map;
    }

    private static float brightness(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3f;
    }

    @Test
    public void theNightSideDarkensAPlaceAtMidnightButNotAtNoon() throws Exception {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        DateTime noon = new DateTime(2024, 3, 20, 12, 0, DateTimeZone.UTC);
        Bitmap day = mapAt(noon), night = mapAt(noon.plusHours(12));
        // 0° N, 0° E sits in the middle of the map
        int x = day.getWidth() / 2, y = day.getHeight() / 2;
        assertTrue(brightness(day.getPixel(x, y)) > 60);
        assertTrue(brightness(night.getPixel(x, y)) < brightness(day.getPixel(x, y)) / 2);
    }
}
