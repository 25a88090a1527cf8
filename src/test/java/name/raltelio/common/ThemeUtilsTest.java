package name.raltelio.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.garvatec.android.license.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until TerraTimeApp is in the build
public class ThemeUtilsTest {
    @Test
    public void resolvesAttrOnlyWhenTheAppThemeSetsIt() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.DefaultTheme);
        int colorPrimary = androidx.appcompat.R.attr.colorPrimary;
        assertEquals(colorPrimary, ThemeUtils.resolveThemeAttr(context, colorPrimary, -1));
        assertEquals(-1, ThemeUtils.resolveThemeAttr(context, R.attr.isLightTheme, -1));
    }
}
