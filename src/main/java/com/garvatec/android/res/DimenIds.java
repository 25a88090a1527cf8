package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * Dimension resources used by the clock faces.
 */
public final class DimenIds {
	public static final int stroke_width = R.dimen.clock_stroke_width;
}
