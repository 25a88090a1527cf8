/*
 * Shows the weekday and date as long text and refreshes it once an hour. Each update formats the
 * current date with a locale-aware pattern and sends it. It then sets an exact alarm at the next
 * hour step, which fires UpdateReceiver. The receiver asks for an update of every complication of
 * this provider, which runs onComplicationUpdate again and schedules the following alarm. The
 * cycle continues only while updates reach the long-text path.
 */
package com.garvatec.android.complication;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.Locale;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.Utils;
import name.raltelio.common.spacetime.wear.WearComplicationBase;

@TargetApi(23)
public class DayDateProvider extends WearComplicationBase {
    private static final BaseApplication.LoggingConfig appConfig = BaseApplication.loggingConfig;
    /**
     * Built once when the class loads, from the default locale at that time, giving the local
     * order of weekday, day and abbreviated month.
     */
    private static final CharSequence datePattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE d MMM");

    @Override
    public void onComplicationUpdate(int complicationId, int dataType, ComplicationManager complicationRequester) {
        if(appConfig.enabled) Log.d("DayDateProvider","onComplicationUpdate: "+complicationId);
        // Other types return before the alarm is set, so they do not start the hourly cycle.
        if (dataType != ComplicationData.TYPE_LONG_TEXT) {
            Log.w("DayDateProvider", "Unexpected complication type " + dataType);
            return;
        }

        ComplicationData.Builder builder =
                new ComplicationData.Builder(ComplicationData.TYPE_LONG_TEXT);

        CharSequence dateTxt = DateFormat.format(datePattern,Calendar.getInstance());

        ComplicationText text = ComplicationText.plainText(dateTxt);

        builder.setLongText(text);

        complicationRequester.updateComplicationData(complicationId, builder.build());

        // The same request code and target intent with FLAG_UPDATE_CURRENT give the same
        // PendingIntent each time, so each new alarm replaces the previous one rather than adding
        // another.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(this,0,new Intent(this,UpdateReceiver.class),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The step passed is 60*60 = 3600 seconds; the 3,600,000 ms added next is the same hour in
        // milliseconds.
        long nextHour = Utils.floorToSeconds(System.currentTimeMillis(), 60*60);
        nextHour += 3600000;    // Next one is an hour later
        if(appConfig.enabled) Log.v("DayDateProvider","firstTime="+String.valueOf(nextHour));
        // An RTC alarm does not wake the device; if the device is asleep, the alarm fires at the
        // next wake-up.
        alarm.setExact(AlarmManager.RTC, nextHour, updatePendingIntent);
    }

    /**
     * Target of the hourly alarm; it requests updates for all complications served by
     * DayDateProvider rather than for one id.
     */
    public static class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(appConfig.enabled) Log.d("DayDateProvider","UpdateReceiver.onReceive");
            new ProviderUpdateRequester(context,
                    new ComponentName(context, DayDateProvider.class)).requestUpdateAll();
        }
    }
}
