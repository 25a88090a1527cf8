package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * Boolean resources used by the clock faces.
 */
public final class BoolIds {
	/** Leave out the morning/evening label of 12-hour faces */
	public static final int HIDE_PRE_MI = R.bool.clock_hide_am_pm;
}
