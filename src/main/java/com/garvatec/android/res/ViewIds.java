package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * View ids used by the saved-place classes.
 */
public final class ViewIds {
	public static final int name = R.id.name;
	public static final int descr = R.id.descr;
}
