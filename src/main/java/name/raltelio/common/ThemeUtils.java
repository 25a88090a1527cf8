package name.raltelio.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class ThemeUtils {

	/**
	 * Attempt to resolve a given theme's attribute to a resource identifier.
	 * @param context Context within which the desired theme is loaded.
	 * @param themeAttr An integer referencing the theme attribute, such as android.R.attr.navigationBarColor.
	 * @param defVal A value returned when the theme doesn't resolve the attribute to a resource.
	 * @return themeAttr if the theme includes the given resource, defVal otherwise
	 */
	public static int resolveThemeAttr(Context context, int themeAttr, int defVal) {
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		// Passing true follows references, so resourceId holds the final resource.
		theme.resolveAttribute(themeAttr, typedValue, true);

		// Returns the attribute id, not the resolved resource id. A zero resourceId means the
		// attribute is missing or resolves to an inline value.
		return (typedValue.resourceId != 0) ? themeAttr : defVal;
	}
}
