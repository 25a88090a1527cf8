/*
 * Small globe widget that uses its own layout and reports the 1x1 widget dimension in pixels as
 * its size.
 */
package com.garvatec.android.license;

import android.content.Context;

import com.garvatec.android.widget.BaseWidgetProvider;

public class SmallGlobeWidgetProvider extends BaseWidgetProvider.GlobeWidgetProvider {
    public SmallGlobeWidgetProvider() {
        this.layoutId = R.layout.globe_widget_small;
    }

    @Override
    protected int getSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.widget_size_1x1);
    }
}
