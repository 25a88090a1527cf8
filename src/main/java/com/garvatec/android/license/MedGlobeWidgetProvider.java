/*
 * Medium globe widget that uses its own layout and reports the 2x2 widget dimension in pixels as
 * its size.
 */
package com.garvatec.android.license;

import android.content.Context;

import com.garvatec.android.widget.BaseWidgetProvider;

public class MedGlobeWidgetProvider extends BaseWidgetProvider.GlobeWidgetProvider {
    public MedGlobeWidgetProvider() {
        this.layoutId = R.layout.globe_widget_medium;
    }

    @Override
    protected int getSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.widget_size_2x2);
    }
}
