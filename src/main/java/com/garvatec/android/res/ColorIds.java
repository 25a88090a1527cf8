/*
 * Names the clock faces' color resource ids as constants. Each holds an id, not a color, so
 * callers resolve it through the resources, where configuration qualifiers can change the actual
 * color.
 */
package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * Color resources used by the clock faces.
 */
public final class ColorIds {
	public static final int primary = R.color.clock_primary;
	public static final int secondary = R.color.clock_secondary;
	public static final int stroke = R.color.clock_stroke;
	public static final int CLOCKFACE_COLOR = R.color.clock_face;
	public static final int DARK_CLOCKFACE_COLOR = R.color.clock_face_dark;
	public static final int LIGHT_COLOR = R.color.clock_daylight;
	public static final int arcNormal = R.color.arc_normal;
	public static final int arcLowBit = R.color.arc_low_bit;
}
