/*
 * Tests the day-date complication. Its UpdateReceiver broadcasts a single request to refresh every
 * complication of DayDateProvider. onComplicationUpdate answers only long-text requests, with text
 * holding the weekday, the month and the day of the month, and then schedules an RTC alarm for the
 * next full hour that fires back at the receiver. SunRiseProviderTest.Host stands in for the host
 * and records the id and data it receives.
 */
package com.garvatec.android.complication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.wearable.complications.ComplicationData;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DayDateProviderTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void updateReceiverAsksForAnUpdateOfTheDayDateProvider() {
        // Calls onReceive directly, so the only broadcast recorded is the one the receiver sends.
        new DayDateProvider.UpdateReceiver().onReceive(context, new Intent(context, DayDateProvider.UpdateReceiver.class));
        List<Intent> sent = shadowOf(context).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL", sent.get(0).getAction());
        // The extra names which provider's complications should update.
        assertEquals(new ComponentName(context, DayDateProvider.class),
                sent.get(0).getParcelableExtra("android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT"));
    }

    @Test
    public void dateIsSentAsLongTextAndTheNextUpdateIsAtTheNextFullHour() {
        SunRiseProviderTest.Host host = new SunRiseProviderTest.Host();
        DayDateProvider provider = Robolectric.setupService(DayDateProvider.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // another type gets no data and no alarm
        provider.onComplicationUpdate(3, ComplicationData.TYPE_SHORT_TEXT, host);
        // Neither data nor an alarm is produced for the short-text type.
        assertNull(host.data);
        assertNull(shadowOf(alarmManager).getNextScheduledAlarm());

        // Taken before the update, so the expected boundary is the next full hour after this
        // instant.
        long before = System.currentTimeMillis();
        provider.onComplicationUpdate(3, ComplicationData.TYPE_LONG_TEXT, host);
        // e.g. "Tue, Dec 16": weekday, month and day of the month
        Calendar today = Calendar.getInstance();
        String text = host.data.getLongText().getText(context, 0).toString();
        // %ta and %tb give the US abbreviated weekday and month, and the day of the month is
        // checked as a plain number.
        for (String part : new String[]{String.format(Locale.US, "%ta", today), String.format(Locale.US, "%tb", today),
                String.valueOf(today.get(Calendar.DAY_OF_MONTH))})
            assertTrue(text, text.contains(part));

        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertNotNull(next);
        assertEquals(AlarmManager.RTC, next.getType());
        // Integer division rounds down to the epoch hour and adding one gives the next: 10:25:00
        // UTC gives 11:00:00 UTC.
        assertEquals((before / 3600000L + 1) * 3600000L, next.getTriggerAtMs());
        // The alarm's PendingIntent must target UpdateReceiver, which closes the loop back to a
        // refresh.
        assertEquals(new ComponentName(context, DayDateProvider.UpdateReceiver.class),
                shadowOf(next.operation).getSavedIntent().getComponent());
    }
}
