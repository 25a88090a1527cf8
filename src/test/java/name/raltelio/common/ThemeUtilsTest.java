package name.raltelio.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.garvatec.android.license.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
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
