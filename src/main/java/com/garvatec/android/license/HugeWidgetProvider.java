/*
 * Clock widget provider for the huge layout, reporting the 4x4 widget dimension in pixels as its
 * drawing size.
 */
package com.garvatec.android.license;

import android.content.Context;

import com.garvatec.android.widget.BaseWidgetProvider;

public class HugeWidgetProvider extends BaseWidgetProvider.ClockWidgetProvider {

	public HugeWidgetProvider() {
		layoutId = R.layout.clock_widget_huge;
	}
		
	@Override
	protected int getSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.widget_size_4x4);
	}
}
