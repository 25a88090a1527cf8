/*
 * Clock widget provider for the large clock layout, reporting the 2x2 widget dimension in pixels
 * as its drawing size.
 */
package com.garvatec.android.license;

import android.content.Context;

import com.garvatec.android.widget.BaseWidgetProvider;

public class LargeWidgetProvider extends BaseWidgetProvider.ClockWidgetProvider {

	public LargeWidgetProvider() {
		layoutId = R.layout.clock_widget_large;
	}
		
	@Override
	protected int getSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.widget_size_2x2);
	}
}
