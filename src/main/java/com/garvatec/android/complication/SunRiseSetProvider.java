/*
 * Shows both sunrise and sunset times as one long text. It looks up the device's place. When a
 * location exists, it gets both times from Ephemeris.riseset at SUN_RISE_SET_ALT, runs a separate
 * AstroCalc search for each time that came back as 0, rounds both, and formats them with one 12-
 * or 24-hour pattern. The long-text data joins the two labels with localized words, or shows a
 * no-location text, and always carries the rise/set icon. Other types get no data.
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
public class SunRiseSetProvider extends WearComplicationBase {
    private static final BaseApplication.LoggingConfig appConfig = BaseApplication.loggingConfig;

    @Override
    public void onComplicationUpdate(int complicationId, int dataType, ComplicationManager complicationRequester) {
        if(appConfig.enabled) Log.d("SunRiseSetProvider", "onComplicationUpdate()");
        this.complicationId = complicationId;
        this.complicationType = dataType;
        this.updateRequester = complicationRequester;

        // Both labels stay null without a location; if either is null, the no-location text is
        // sent.
        String riseLabel = null, setLabel = null;
        NamedPlace loc = DeviceLocation.getPlace(this);
        Location deviceLocation = null;
        if(loc != null)
            deviceLocation = loc.getLocation();

        if(deviceLocation != null) {
            Calendar now = Calendar.getInstance();
            Ephemeris.RiseSetData eventTimes = Ephemeris.riseset(deviceLocation.getLatitude(),deviceLocation.getLongitude(),now,AstroCalc.SUN_RISE_SET_ALT);
            // A time of 0 from Ephemeris.riseset is treated as not found, and each missing event is
            // searched separately through AstroCalc.SunPosition.
            if(eventTimes.rise == 0) {
                AstroCalc.Transition transition = new AstroCalc.Transition("rise", AstroCalc.SUN_RISE_SET_ALT);
                AstroCalc.SunPosition sun = new AstroCalc.SunPosition();
                sun.transitionTime(transition,deviceLocation,now.getTimeInMillis(),true);
                eventTimes.rise = transition.getTime();
            }
            // The set time gets its own fallback search, whether or not the rise needed one.
            if(eventTimes.set == 0) {
                AstroCalc.Transition transition = new AstroCalc.Transition("set", AstroCalc.SUN_RISE_SET_ALT);
                AstroCalc.SunPosition sun = new AstroCalc.SunPosition();
                sun.transitionTime(transition,deviceLocation,now.getTimeInMillis(),true);
                eventTimes.set = transition.getTime();
            }
            // Both times are rounded in 60-second steps, matching the minute precision of the
            // labels.
            eventTimes.rise = Utils.roundToSeconds(eventTimes.rise,60);
            eventTimes.set = Utils.roundToSeconds(eventTimes.set,60);
            // One pattern, chosen from the device's 12/24-hour setting, formats both times.
            String fmt = DateFormat.is24HourFormat(this)?getString(R.string.format_24_hour):getString(R.string.format_12_hour);
            // Each time is passed three times, one argument per conversion the format may use.
            riseLabel = String.format(fmt,eventTimes.rise,eventTimes.rise,eventTimes.rise);
            setLabel = String.format(fmt,eventTimes.set,eventTimes.set,eventTimes.set);
        }

        if (dataType == ComplicationData.TYPE_LONG_TEXT) {
            ComplicationData.Builder complicationBuilder =
                    new ComplicationData.Builder(dataType);
            
            // The two labels are assigned together, so both are null or both are set; the check
            // covers either case.
            if(riseLabel == null || setLabel == null) { // No location yet
                complicationBuilder.setLongText(ComplicationText.plainText(getString(R.string.no_location)));
            } else {
                // The text joins the localized sunrise word, the rise time, a comma, the localized
                // set word and the set time.
                complicationBuilder.setLongText(ComplicationText.plainText(getString(R.string.sunrise)+" "+riseLabel+", "+getString(R.string.set)+" "+setLabel));
            }
            
            complicationBuilder.setIcon(Icon.createWithResource(this,R.drawable.ic_sun_rise_set));
            
            // Request the update
            complicationRequester.updateComplicationData(complicationId, complicationBuilder.build());
        } else {
            // Other types are at most logged and get no data.
            if (Log.isLoggable("SunRiseSetProvider", Log.WARN)) {
                Log.w("SunRiseSetProvider", "Unexpected complication type " + dataType);
            }
        }
    }
}
