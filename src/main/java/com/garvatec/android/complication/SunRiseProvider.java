/*
 * Shows the sunrise time as short text. It looks up the device's place. When a location exists, it
 * asks Ephemeris.riseset for the sun's rise at SUN_RISE_SET_ALT, falls back to an AstroCalc search
 * when the rise comes back as 0, rounds the time, and formats it with the 12- or 24-hour pattern
 * that matches the device setting. The short-text data carries that label, or a loading text when
 * there is no location, plus a sun title and icon. Other types get no data.
 */
package com.garvatec.android.complication;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationText;
import android.text.format.DateFormat;
import android.util.Log;

import com.garvatec.android.license.R;

import java.util.Calendar;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.BaseApplication;
import name.raltelio.common.Ephemeris;
import name.raltelio.common.Utils;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.NamedPlace;
import name.raltelio.common.spacetime.wear.WearComplicationBase;

@TargetApi(23)
public class SunRiseProvider extends WearComplicationBase {
    private static final BaseApplication.LoggingConfig appConfig = BaseApplication.loggingConfig;

    @Override
    public void onComplicationUpdate(int complicationId, int dataType, ComplicationManager complicationRequester) {
        if(appConfig.enabled) Log.d("SunRiseProvider", "onComplicationUpdate()");
        this.complicationId = complicationId;
        this.complicationType = dataType;
        this.updateRequester = complicationRequester;

        // Stays null when no location is known, which selects the loading text below.
        String riseLabel = null;
        NamedPlace loc = DeviceLocation.getPlace(this);
        Location deviceLocation = null;
        if(loc != null)
            deviceLocation = loc.getLocation();

        if(deviceLocation != null) {
            Calendar now = Calendar.getInstance();
            Ephemeris.RiseSetData eventTimes = Ephemeris.riseset(deviceLocation.getLatitude(),deviceLocation.getLongitude(),now,AstroCalc.SUN_RISE_SET_ALT);
            // A rise time of 0 from Ephemeris.riseset is treated as not found, and the time is searched
            // again through AstroCalc.SunPosition.
            if(eventTimes.rise == 0) {
                AstroCalc.Transition transition = new AstroCalc.Transition("rise", AstroCalc.SUN_RISE_SET_ALT);
                AstroCalc.SunPosition sun = new AstroCalc.SunPosition();
                // The search starts from the current time, and its result is read back from the
                // transition object.
                sun.transitionTime(transition,deviceLocation,now.getTimeInMillis(),true);
                eventTimes.rise = transition.getTime();
            }
            // Rounded in 60-second steps, matching the minute precision the label shows.
            eventTimes.rise = Utils.roundToSeconds(eventTimes.rise,60);
            // The rounded millisecond time is passed three times, one argument for each conversion
            // the chosen format string may use.
            riseLabel = String.format(
                    DateFormat.is24HourFormat(this)?getString(R.string.format_24_hour):getString(R.string.format_12_hour),
                    eventTimes.rise,eventTimes.rise,eventTimes.rise);
        }

        // Built for whatever type was requested, but used only when that type is short text.
        ComplicationData.Builder complicationBuilder =
                new ComplicationData.Builder(dataType);

        if (dataType == ComplicationData.TYPE_SHORT_TEXT) {
            if(riseLabel == null) { // No location yet
                complicationBuilder.setShortText(ComplicationText.plainText(getString(R.string.loading)));
            } else {
                complicationBuilder.setShortText(ComplicationText.plainText(riseLabel));
            }

            // The title is a sun symbol followed by an up triangle, shown beside the time.
            complicationBuilder.setShortTitle(ComplicationText.plainText("\u2600 \u25B2"));

            complicationBuilder.setIcon(Icon.createWithResource(this,R.drawable.ic_sun_rise));
            
            // Request the update
            complicationRequester.updateComplicationData(complicationId, complicationBuilder.build());
        } else {
            // Other types are at most logged and get no data.
            if (Log.isLoggable("SunRiseProvider", Log.WARN)) {
                Log.w("SunRiseProvider", "Unexpected complication type " + dataType);
            }
        }
    }
}
