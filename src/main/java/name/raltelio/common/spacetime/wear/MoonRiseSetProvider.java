/*
 * Computes moonrise and moonset times around now for the device location and serves them as a
 * long-text complication. The rise-only and set-only subclasses reuse the same calculation. Each
 * update request records its id, type and manager, then calls updateTimes, which either fills
 * riseText and setText or leaves both null when no location is known. updateTimes depends on the
 * calculator created in onCreate, so it can only run after the service has been created.
 */
package name.raltelio.common.spacetime.wear;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationText;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.R;
import name.raltelio.common.Utils;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.geo.DeviceLocation;

/**
 * A watch face complication data source that provides the next moonrise and moonset times.
 */
@TargetApi(23)
public class MoonRiseSetProvider extends WearComplicationBase {
    /**
     * Created once in onCreate and reused for every update. calculate is run on it before the
     * transition searches in updateTimes.
     */
    private AstroCalc.MoonPosition calculator;
    /**
     * The formatted times from the latest update, or both null when there was no location.
     * Subclasses read these after calling updateTimes.
     */
    protected String riseText, setText;

    @Override
    public void onCreate() {
        super.onCreate();

        calculator = new AstroCalc.MoonPosition();
    }

    @Override
    public void onComplicationUpdate(int complicationId, int type, ComplicationManager manager) {
        this.complicationId = complicationId;
        this.complicationType = type;
        this.updateRequester = manager;

        updateTimes();

        if (type == ComplicationData.TYPE_LONG_TEXT) {
            ComplicationData.Builder data = new ComplicationData.Builder(type);

            // updateTimes sets or clears both texts together, so a null here means no location was
            // available.
            if (riseText == null || setText == null) {
                data.setLongText(ComplicationText.plainText(getString(R.string.no_location)));
            } else {
                data.setLongText(ComplicationText.plainText(getString(R.string.moon_rise) + " " + riseText + ", " + getString(R.string.set) + " " + setText));
            }

            data.setIcon(Icon.createWithResource(this, R.drawable.ic_moon_rise_set));
            data.setBurnInProtectionIcon(Icon.createWithResource(this, R.drawable.ic_moon_outline));
            manager.updateComplicationData(complicationId, data.build());
        } else if (Log.isLoggable("MoonRiseSetProvider", Log.WARN)) {
            Log.w("MoonRiseSetProvider", "Unexpected complication type " + type);
        }
    }

    protected void updateTimes() {
        // Clearing first means an early return for a missing location leaves no stale times from
        // an earlier update.
        riseText = setText = null;

        Location here = DeviceLocation.getPlace(this).getLocation();
        if (here == null) {
            return;
        }

        Date now = new Date();
        long today = now.getTime();

        calculator.calculate(Long.valueOf(today), here);

        AstroCalc.Transition moonset = new AstroCalc.Transition("set", AstroCalc.MOON_RISE_SET_ALT),
                moonrise = new AstroCalc.Transition("rise", AstroCalc.MOON_RISE_SET_ALT);

        // Both searches start from the current time. The checks below repeat one search from a day
        // later or earlier (86400000 ms) when the pair comes out in an unwanted order.
        calculator.transitionTime(moonset, here, today, true);
        calculator.transitionTime(moonrise, here, today, true);

        // If we've already set, but the rise is before the set, then fudge by a day
        // Also, if the rise is after now, and the moonset is after the rise, fudge
        // by a day
        if ((moonset.before(now) && moonrise.before(moonset))) {
            if (BaseApplication.loggingConfig.enabled)
                Log.i("MoonRiseSetProvider", "Moving moonrise forward");
            calculator.transitionTime(moonrise, here, today + 86400000L, true);
        }

        // When both events are still ahead and the set follows the rise, the set is searched again
        // from yesterday. The set shown is then the one before the upcoming rise.
        if (moonrise.after(now) && moonset.after(moonrise)) {
            if (BaseApplication.loggingConfig.enabled)
                Log.i("MoonRiseSetProvider", "Moving moonset backward");
            calculator.transitionTime(moonset, here, today - 86400000L, true);
        }

        // The same two tests are applied again, this time to the times produced by the first pass.
        if (moonset.before(now) && moonrise.before(moonset)) {
            calculator.transitionTime(moonrise, here, today + 86400000L, true);
        }

        if (moonrise.after(now) && moonset.after(moonrise)) {
            calculator.transitionTime(moonset, here, today - 86400000L, true);
        }

        // Rounding comes after all the ordering tests, so those tests compare unrounded times.
        moonrise.setTime(Utils.roundToSeconds(moonrise.getTime(), 60));
        moonset.setTime(Utils.roundToSeconds(moonset.getTime(), 60));

        String timeFormat;

        if (DateFormat.is24HourFormat(this)) {
            timeFormat = getString(R.string.format_24_hour);
        } else {
            timeFormat = getString(R.string.format_12_hour);
        }

        // Each Date is passed three times, so the format string can use up to three date
        // conversions without argument indexes.
        riseText = String.format(timeFormat, moonrise, moonrise, moonrise);
        setText = String.format(timeFormat, moonset, moonset, moonset);
    }
}
