package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * Drawable resources used by the clock faces and the map.
 */
public final class DrawableIds {
	public static final int CENTER_CAP = R.drawable.center_cap;
	public static final int CIRCLE_FILLED = R.drawable.circle_filled;
	public static final int CIRCLE_OUTLINE = R.drawable.circle_outline;
	/** Marks sunrise and sunset on the face */
	public static final int horizonMarker = R.drawable.horizon_marker;
	public static final int sunIcon = R.drawable.sun_icon;
	public static final int centerIcon = R.drawable.center_icon;
	public static final int centerIconMirrored = R.drawable.center_icon_mirrored;
	public static final int arcTexture = R.drawable.arc_texture;
	public static final int backgroundTexture = R.drawable.background_texture;
	public static final int sun = R.drawable.noon_sun_classic;
	/** The earth image the globe can show before its map layers are drawn */
	public static final int EARTH_MAP = R.drawable.earth_map;
}
