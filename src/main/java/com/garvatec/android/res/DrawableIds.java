package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * Drawable resources used by the map classes.
 */
public final class DrawableIds {
	public static final int sun = R.drawable.noon_sun_classic;
}
