/*
 * Globe widget provider for the large globe layout, reporting the 3x3 widget dimension in pixels
 * as its drawing size.
 */
package com.garvatec.android.license;

import android.content.Context;

import com.garvatec.android.widget.BaseWidgetProvider;

public class LargeGlobeWidgetProvider extends BaseWidgetProvider.GlobeWidgetProvider {

	public LargeGlobeWidgetProvider() {
		layoutId = R.layout.globe_widget_large;
	}
		
	@Override
	protected int getSize(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.widget_size_3x3);
	}
}
