package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * String resources used by the saved-place classes.
 */
public final class StringIds {
	public static final int saveFailed = R.string.save_failed;
	public static final int utc = R.string.utc;
	public static final int currentLocation = R.string.current_location;
}
