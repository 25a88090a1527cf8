package name.raltelio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.garvatec.android.license.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsWrapperTest {
    @Test
    public void resourceDefaultAppliesOnlyWhileTheKeyIsAbsent() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsWrapper prefs = new PrefsWrapper(context);
        assertEquals("google", prefs.getStringRes("channel", R.string.channel_name));
        assertTrue(prefs.getBooleanRes("flag", R.bool.day_name_full));

        prefs.putValue("channel", "other");
        prefs.putValue("flag", false);
        assertEquals("other", prefs.getStringRes("channel", R.string.channel_name));
        assertFalse(prefs.getBooleanRes("flag", R.bool.day_name_full));
        // the same file as the app's default preferences
        assertEquals("other", BaseApplication.getPreferences(context).getString("channel", null));
    }
}
