/*
 * Gathers boolean resource ids under constant names for the clock and globe code. Each field holds
 * an id, not a boolean, so callers read the value from the resources at run time, where
 * configuration qualifiers can give it a different value per device.
 */
package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * Boolean resources used by the clock faces.
 */
public final class BoolIds {
	/** Leave out the morning/evening label of 12-hour faces */
	public static final int HIDE_PRE_MI = R.bool.clock_hide_am_pm;

	// Globe preference defaults
	public static final int GLOBE_ACCEL = R.bool.pref_globe_accel_default;
	public static final int GLOBE_EW = R.bool.pref_globe_ew_default;
	public static final int GLOBE_CLOUDS = R.bool.pref_globe_clouds_default;
	public static final int GLOBE_SHADOW = R.bool.pref_globe_shadow_default;
	public static final int GLOBE_CITYLIGHTS = R.bool.pref_globe_citylights_default;
	public static final int GLOBE_ICE = R.bool.pref_globe_ice_default;
	public static final int GLOBE_STARS = R.bool.pref_globe_stars_default;
	public static final int GLOBE_SUN = R.bool.pref_globe_sun_default;
	public static final int GLOBE_MOON = R.bool.pref_globe_moon_default;
	public static final int GLOBE_WALLPAPER = R.bool.pref_globe_wallpaper_default;
	public static final int LARGE_MEMORY_OVERRIDE = R.bool.large_memory_override;
}
