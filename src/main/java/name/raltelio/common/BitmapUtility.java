package name.raltelio.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;

/** Null-safe helpers for bitmaps, and theme colours. */
public final class BitmapUtility {
	private BitmapUtility() {
	}

	/** True for a bitmap that exists and has not been recycled. */
	public static boolean isValid(Bitmap bitmap) {
		return bitmap != null && !bitmap.isRecycled();
	}

	/** True for a valid bitmap that has pixels to draw. */
	public static boolean isUsable(Bitmap bitmap) {
		return isValid(bitmap) && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
	}

	/** Recycles a valid bitmap and returns null, for {@code bitmap = recycle(bitmap)}. */
	public static Bitmap recycle(Bitmap bitmap) {
		if (isValid(bitmap)) bitmap.recycle();
		return null;
	}

	/** Sets the density (dpi) a valid bitmap is drawn at; a density of 0 or less is ignored. */
	public static void setDensity(Bitmap bitmap, int densityDpi) {
		if (isValid(bitmap) && densityDpi > 0) bitmap.setDensity(densityDpi);
	}

	/** Same as {@link #setDensity}. */
	public static void applyDensity(Bitmap bitmap, int densityDpi) {
		setDensity(bitmap, densityDpi);
	}

	/**
	 * The colour a theme attribute, such as android.R.attr.textColorSecondary, gives; the default
	 * colour of a colour state list, or grey when the theme lacks the attribute.
	 */
	public static int getThemeColor(Context context, int attrId) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attrId});
		try {
			return values.getColor(0, Color.GRAY);
		} finally {
			values.recycle();
		}
	}
}
