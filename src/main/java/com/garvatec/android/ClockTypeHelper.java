package com.garvatec.android;

import android.content.Context;
import android.graphics.Color;

import java.util.TimeZone;

import name.raltelio.common.BaseApplication;

import org.joda.time.DateTimeZone;

/**
 * The watch faces' clock type and text color, and the device zone they follow.
 */
public class ClockTypeHelper {

    /** Color of the status text the watch faces draw */
    public static final int TEXT_COLOR = Color.WHITE;

    /** The stored clock type ("clocktype"), as {@link com.garvatec.android.clock.ClockSpecs#setHourFormat} takes it; 24 hours by default */
    public static String getClockType(Context context) {
        return BaseApplication.getPreferences(context).getString("clocktype", "24");
    }

    /** Makes the zone (a java.util.TimeZone id) Joda's default, as a zone change does for the app */
    public static void setTimeZone(String id) {
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getTimeZone(id)));
    }
}
