/*
 * Renders a clock picture as a large-image complication. b stores the complication id, type and
 * requester in inherited fields, looks up the device location, and builds data only when a
 * location is found and the type is large image. In that case a ClockSpecs sized to the display
 * draws a 12-hour dial with labels, ticks, seconds, info and location turned off, square on
 * non-round screens. The bitmap becomes an Icon sent through the requester's a method. With no
 * location, another type or an interrupted render, nothing is sent.
 */
package com.garvatec.android.complication;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.support.wearable.complications.ComplicationData;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garvatec.android.clock.ClockSpecs;
import com.garvatec.android.license.R;

import java.util.Calendar;

import name.raltelio.common.BuildConfig;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.wear.WearComplicationBase;

@TargetApi(24)
public class ClockFaceProvider extends WearComplicationBase {
    private static final BuildConfig.AppConfig appConfig = BuildConfig.appConfig;

    @Override
    public void b(int complicationId, int dataType, android.support.wearable.complications.a complicationRequester) {
        if(appConfig.debug) Log.d("ClockFaceProvider", "onComplicationUpdate()");
        this.complicationId = complicationId;
        this.complicationType = dataType;
        this.updateRequester = complicationRequester;
        Geo.NamedLocation loc = DeviceLocation.findLocation(this);
        Location deviceLocation;
        if(loc != null)
            deviceLocation = loc.getLocation();
        else
            deviceLocation = null;
        ComplicationData complicationData = null;
        if(deviceLocation != null) {
            switch (dataType) {
                case ComplicationData.TYPE_LARGE_IMAGE:
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    ClockSpecs specs = new ClockSpecs(this,metrics.widthPixels, metrics.heightPixels);
                    specs.hourSpan = 12;
                    // One chained assignment turns all five drawing flags off.
                    specs.drawLabels = specs.drawTicks = specs.drawSeconds = specs.drawInfo = specs.drawLocation = false;
                    specs.square = !getResources().getBoolean(R.bool.is_round);
                    // The cast picks the Calendar overload of setCalendar for the null argument.
                    specs.setCalendar((Calendar) null);
                    // An interrupted render is dropped: complicationData stays null, and the check
                    // below sends nothing.
                    try {
                        complicationData = new ComplicationData.a(ComplicationData.TYPE_LARGE_IMAGE)
                                .c(Icon.createWithBitmap(specs.render(this).getBitmap())).a();
                    } catch(InterruptedException ignored) {}
                    break;
                default:
                    if (Log.isLoggable("ClockFaceProvider", Log.WARN)) {
                        Log.w("ClockFaceProvider", "Unexpected complication type " + dataType);
                    }
            }
        }
        if (complicationData != null) {
            complicationRequester.a(complicationId, complicationData);
        }
    }
}
