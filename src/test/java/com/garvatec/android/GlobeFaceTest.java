package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.wearable.watchface.CanvasWatchFaceService;
import androidx.startup.AppInitializer;
import name.raltelio.common.PrefsWrapper;
import net.danlew.android.joda.JodaTimeInitializer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The globe watch face and its settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h320dp")
public class GlobeFaceTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aFrameShowsTheGlobeOverTheStars() throws Exception {
        AppInitializer.getInstance(context).initializeComponent(JodaTimeInitializer.class);
        PrefsWrapper prefs = new PrefsWrapper(context);
        // A globe lit all over (no night side), and the dim ambient style: one map to load.
        prefs.putValue("globe_shadow", false);
        prefs.putValue("globe_citylights", false);
        prefs.putValue("globe_ambient", "dim");
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(GlobeFace.class).onCreateEngine();
        engine.onCreate(null);
        engine.onTimeTick();  // the first tick loads the map
        // On a 320 px screen the globe is 288 px across, 16 px from the edges.
        Bitmap frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        int stars = Color.rgb(10, 14, 40);
        int tries = 0;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            engine.onDraw(new Canvas(frame), null);
        } while (frame.getPixel(160, 160) == stars && ++tries < 600);
        assertEquals(stars, frame.getPixel(2, 2));
        assertEquals(stars, frame.getPixel(20, 20));  // the corner of the map square, off the disc
        assertTrue(frame.getPixel(160, 160) != stars && Color.alpha(frame.getPixel(160, 160)) == 255);
    }

    @Test
    public void turningTheNightOffKeepsTheDayOnAndLocksIt() {
        GlobeFaceSettings activity = Robolectric.setupActivity(GlobeFaceSettings.class);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings_fragment");
        CheckBoxPreference night = (CheckBoxPreference) fragment.findPreference("globe_shadow");
        CheckBoxPreference day = (CheckBoxPreference) fragment.findPreference("globe_day");
        day.setChecked(false);
        night.setChecked(false);  // as a click does, before the screen hears of it
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), night);
        assertTrue(day.isChecked());
        assertFalse(day.isEnabled());
        assertFalse(((CheckBoxPreference) fragment.findPreference("globe_citylights")).isEnabled());
    }
}
