/*
 * Gives the saved-place, clock face, progress, zone picker and globe code named int constants,
 * each holding one string resource id; the class keeps no state and has no methods, so every field
 * is read directly.
 */
package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * String resources used by the saved-place classes.
 */
public final class StringIds {
	public static final int saveFailed = R.string.save_failed;
	public static final int utc = R.string.utc;
	public static final int currentLocation = R.string.current_location;

	// Clock faces: compass points clockwise from north, and the dial's word labels
	public static final int face_label_1 = R.string.compass_n;
	/**
	 * Label k of this run names the point (k − 1) × 45° clockwise from north, so face_label_3 is
	 * east at 90° and face_label_8 is northwest at 315°.
	 */
	public static final int face_label_2 = R.string.compass_ne;
	public static final int face_label_3 = R.string.compass_e;
	public static final int face_label_4 = R.string.compass_se;
	public static final int face_label_5 = R.string.compass_s;
	public static final int face_label_6 = R.string.compass_sw;
	public static final int face_label_7 = R.string.compass_w;
	public static final int face_label_8 = R.string.compass_nw;
	/**
	 * The SIX constants hold the noon strings and the TWELVE constants the midnight strings, each
	 * in a long and a short form.
	 */
	public static final int SIX_LABEL_LONG = R.string.noon;
	public static final int SIX_LABEL_SHORT = R.string.noon_short;
	public static final int TWELVE_LABEL_LONG = R.string.midnight;
	public static final int TWELVE_LABEL_SHORT = R.string.midnight_short;
	public static final int MORNING = R.string.morning;
	public static final int EVENING = R.string.evening;
	/**
	 * The am string labels the inner ring and the pm string labels the outer ring.
	 */
	public static final int innerRingLabel = R.string.am;
	public static final int outerRingLabel = R.string.pm;
	/**
	 * The interval and map projection preferences take their default values from string resources,
	 * unlike the moon-path default, which is a constant in code.
	 */
	public static final int interval_default = R.string.pref_interval_default;
	public static final int map_projection_default = R.string.pref_map_projection_default;
	public static final int progressSurface = R.string.progress_surface;
	public static final int progressSea = R.string.progress_sea;
	public static final int progressIce = R.string.progress_ice;
	public static final int progressCityLights = R.string.progress_city_lights;
	public static final int progressShadow = R.string.progress_shadow;
	public static final int progressShading = R.string.progress_shading;
	public static final int progressClouds = R.string.progress_clouds;
	public static final int progressCloudsDone = R.string.progress_clouds_done;
	public static final int progressQueued = R.string.progress_queued;
	public static final int progressWaiting = R.string.progress_waiting;
	public static final int statusInterrupted = R.string.status_interrupted;

	// Zone picker
	public static final int selectZone = R.string.select_zone;
	public static final int zoneOffsetFormat = R.string.zone_offset_format;

	// Globe
	public static final int ORIENTATION_DEFAULT = R.string.pref_globe_orientation_default;
	public static final int GLOBE_CENTER_DEFAULT = R.string.pref_globe_center_default;
	public static final int TOAST_HINT = R.string.globe_hint;
}
