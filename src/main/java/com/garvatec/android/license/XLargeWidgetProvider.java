/*
 * Clock widget provider for the extra-large layout, reporting its size from the 3x3 widget
 * dimension resource.
 */
package com.garvatec.android.license;

import android.content.Context;

import com.garvatec.android.widget.BaseWidgetProvider;

public class XLargeWidgetProvider extends BaseWidgetProvider.ClockWidgetProvider {
	
	public XLargeWidgetProvider() {
		layoutId = R.layout.clock_widget_xlarge;
	}

	@Override
	protected int getSize( Context context ) {
		// The dimension is converted to whole pixels for the device's screen density.
		return context.getResources().getDimensionPixelSize(R.dimen.widget_size_3x3);
	}

}
