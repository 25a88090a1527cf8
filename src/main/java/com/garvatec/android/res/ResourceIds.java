package com.garvatec.android.res;

import com.garvatec.android.license.R;

/**
 * Layout and drawable resources used by the saved-place classes.
 */
public final class ResourceIds {
	/** A row of the zone picker: a LinearLayout holding ViewIds.name and ViewIds.descr */
	public static final int zoneItemLayout = R.layout.zone_item;
	public static final int dialogIcon = R.drawable.dialog_icon;
}
