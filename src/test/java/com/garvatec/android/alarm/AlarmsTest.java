/*
 * End-to-end alarm tests on Robolectric. Alarms are created through the editor, the alarm list,
 * AlarmUtils or direct provider inserts. Each test then reads what ShadowAlarmManager holds as the
 * next scheduled alarm and identifies it by the "_id" extra of its PendingIntent. ring() fires
 * that alarm, idles the main looper so AlarmReceiver handles it, and returns the service it
 * started. ringingScreen() starts Klaxon with that intent, keeps it in a field and opens the
 * activity named by its notification's full-screen intent. Expected times are computed from the
 * current clock in each place's zone.
 */
package com.garvatec.android.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;
import com.garvatec.android.MainSettingsActivity;
import com.garvatec.android.TestPlaces;
import com.garvatec.android.alarm.alert.AlarmAlert;
import com.garvatec.android.alarm.alert.AlarmAlertFullScreen;
import com.garvatec.android.alarm.alert.Klaxon;
import com.garvatec.android.alarm.ui.AlarmActivity;
import com.garvatec.android.alarm.ui.AlarmConfigActivity;
import com.garvatec.android.alarm.ui.DismissConfo;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.R;
import com.garvatec.android.poly.FixedZone;
import dev.raltelio.alarm.Alarm;
import dev.raltelio.alarm.AlarmDays;
import dev.raltelio.alarm.AlarmInitReceiver;
import dev.raltelio.alarm.AlarmProvider;
import dev.raltelio.alarm.AlarmReceiver;
import dev.raltelio.alarm.AlarmUtils;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TimeZone;
import name.raltelio.common.Ephemeris;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationDelegate;
import name.raltelio.common.geo.LocationReceiverProxy;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Alarms end to end: the editor and the list schedule them with AlarmManager, AlarmReceiver rings
 * them through Klaxon and the ringing screen, which snoozes and dismisses; boot reschedules.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Named zones, so the expected times follow each zone's daylight-saving rules.
     */
    private static final DateTimeZone LONDON = DateTimeZone.forID("Europe/London");
    private static final DateTimeZone PARIS = DateTimeZone.forID("Europe/Paris");
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The real system service; its shadow records the scheduled alarms and fires them.
     */
    private final AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    /**
     * Set only by ringingScreen(), so a test must ring before reading it.
     */
    private Klaxon klaxon;

    /**
     * Runs before every test, so any code that checks the location permissions sees both granted.
     */
    @Before
    public void grantLocation() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Saves a place with fixed coordinates and zone. A failed isValidFor stops the test here,
     * before anything depends on the place.
     */
    private FixedZone place(String name, DateTimeZone zone, double lat, double lon) {
        FixedZone place = new FixedZone(context, null, zone.getID(),
                new NamedPlace(name, LocationUtils.createLocationWithoutAltitude(lat, lon, "test")));
        assertTrue(place.isValidFor(context));
        return place;
    }

    /** A place on the equator where the clock now reads about that hour: sunrise near 6, sunset near 18. */
    private FixedZone equatorAt(int hour) {
        // hoursUtc is the time since UTC midnight in hours, and lon puts local solar time at the
        // wanted hour. At 10:00 UTC for hour 15: (5 × 15 + 540) % 360 − 180 = 75°E, and 10 + 75/15
        // = 15. (hour − hoursUtc) × 15 lies between −360 and 360, so adding 540 keeps Java's %
        // positive; the result lies in [−180, 180).
        double hoursUtc = (System.currentTimeMillis() % 86400000L) / 3600000.0;
        double lon = ((hour - hoursUtc) * 15 + 540) % 360 - 180;
        // The zone offset is rounded to whole hours (+5 h for 75°E), so the clock can differ from
        // solar time by up to half an hour.
        return place("Equator", DateTimeZone.forOffsetMillis((int) Math.round(lon / 15) * 3600000), 0.0, lon);
    }

    /** Settings → Alarm settings: the alarm list. */
    private Fragment alarmSettings() {
        // Builds a fresh settings activity, taps its "alarm" preference and returns the list
        // fragment that then fills R.id.content.
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content);
        main.onPreferenceTreeClick(main.findPreference("alarm"));
        settings.getSupportFragmentManager().executePendingTransactions();
        return settings.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static View row(Fragment alarms, int position) {
        ListView list = alarms.getView().findViewById(android.R.id.list);
        // Returns a new row view built by the adapter for that position, not the view on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Only hour and minute are set, so the alarm falls on a whole minute; the tests pass an empty
     * AlarmDays for a one-shot alarm.
     */
    private static Alarm alarmAt(FixedZone place, DateTime time, AlarmDays days) {
        Alarm alarm = new Alarm(place);
        alarm.setHour(time.getHourOfDay());
        alarm.setMinute(time.getMinuteOfHour());
        alarm.setDaysOfWeek(days);
        return alarm;
    }

    /**
     * Uses Calendar numbering, Sunday = 1 to Saturday = 7, which is what setDay receives here;
     * Joda's getDayOfWeek uses Monday = 1 instead.
     */
    private static int calendarDay(DateTime time) {
        return time.toGregorianCalendar().get(Calendar.DAY_OF_WEEK);
    }

    private ScheduledAlarm next() {
        // Null when nothing is scheduled, which several tests assert.
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }

    private static int idOf(ScheduledAlarm scheduled) {
        // −1 when the saved intent carries no "_id" extra.
        return shadowOf(scheduled.operation).getSavedIntent().getIntExtra("_id", -1);
    }

    private boolean enabled(int alarmId) {
        // Reloads the alarm by id, so the result reflects what was stored, not a test's in-memory
        // copy.
        return new Alarm(context, alarmId).getEnabled();
    }

    /** Fires the next scheduled alarm as AlarmManager would; Klaxon's start intent, if it rings. */
    private Intent ring() {
        shadowOf(alarmManager).fireAlarm(next());
        // Idling lets the broadcast reach AlarmReceiver; the next line returns null when no
        // service was started, as for a stale alarm.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedService();
    }

    /** Starts Klaxon with its start intent and opens the ringing screen of its notification. */
    private AlarmAlert ringingScreen(Intent klaxonStart) {
        // startCommand(0, 1) delivers the intent once with start id 1; after it, Klaxon's
        // foreground notification is read.
        klaxon = Robolectric.buildService(Klaxon.class, klaxonStart).create().startCommand(0, 1).get();
        Notification notification = shadowOf(klaxon).getLastForegroundNotification();
        // The saved Intent behind the full-screen intent is what the platform would launch;
        // building the activity from it opens the same ringing screen.
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(AlarmAlertFullScreen.class, screen).setup().get();
    }

    @Test
    public void editorSchedulesANewAlarmAtItsTime() {
        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        // Seconds and millis are zeroed because the picker sets only hour and minute, so the
        // scheduled time can equal this value exactly.
        DateTime due = DateTime.now(LONDON).plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);

        ActivityController<AlarmConfigActivity> editor = Robolectric.buildActivity(AlarmConfigActivity.class,
                new Intent(context, AlarmConfigActivity.class).putExtra("geozone_id", london.getPlaceId())).setup();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                editor.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Tapping "time" shows the TimePickerDialog, which becomes the latest dialog.
        fragment.findPreference("time").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(due.getHourOfDay(), due.getMinuteOfHour());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.recreate(); // a turn of the device keeps the time picked but not saved
        // Saving after the recreate shows that the picked time survived it.
        shadowOf(editor.get()).clickMenuItem(R.id.menu_save);

        assertEquals(Activity.RESULT_OK, shadowOf(editor.get()).getResultCode());
        // The editor returns the saved alarm, and its id must match the one scheduled.
        Alarm saved = shadowOf(editor.get()).getResultIntent().getParcelableExtra("alarm");
        assertEquals(due.getMillis(), next().triggerAtTime);
        assertEquals(saved.alarmId, idOf(next()));
    }

    @Test
    public void sunriseAlarmIsScheduledAtThePlacesSunrisePlusItsOffset() {
        FixedZone paris = place("Paris", PARIS, 48.8566, 2.3522);
        Alarm alarm = new Alarm(paris);
        // Type "sc" with event "rise" makes a sun alarm on sunrise; the −20 minute offset moves it
        // earlier.
        alarm.type = "sc";
        alarm.eventParms = "rise";
        alarm.setOffset(-20 * 60000L);
        AlarmUtils.addAlarm(context, alarm);

        // the first sunrise less 20 minutes still ahead, from the older hourly-step rise/set search
        long now = System.currentTimeMillis(), expected = Long.MAX_VALUE;
        // Days −1 to 2 around today in Paris cover every time of day: the earliest
        // sunrise-less-20-minutes still ahead is the expected one.
        for (int d = -1; d <= 2; d++) {
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));
            day.add(Calendar.DAY_OF_MONTH, d);
            // −0.833° is the standard altitude of the sun's centre at sunrise and sunset, allowing
            // for refraction and the sun's radius.
            long early = Ephemeris.riseset(48.8566, 2.3522, day, Math.toRadians(-0.833)).rise - 20 * 60000L;
            if (early > now) expected = Math.min(expected, early);
        }
        // Two minutes of tolerance between this search and the app's.
        assertEquals(expected, next().triggerAtTime, 2 * 60000L);
        assertEquals(alarm.alarmId, idOf(next()));
    }

    @Test
    public void sunAlarmRingsOnItsRepeatDayAtTheFirstOfItsEvents() {
        // at 15:00: sunrise was 9 hours ago, sunset is in 3
        FixedZone equator = equatorAt(15);
        DateTimeZone zone = equator.getTimeZone();
        // Repeating only on the day three days ahead skips today's sunset, three hours away, and
        // the next two days' events.
        DateTime inThreeDays = DateTime.now(zone).plusDays(3);
        AlarmDays days = new AlarmDays();
        days.setDay(calendarDay(inThreeDays), true);
        Alarm alarm = new Alarm(equator);
        alarm.type = "sc";
        // Either event may ring. On that day sunrise at about 6 comes before sunset at about 18,
        // so the alarm must ring in the morning.
        alarm.eventParms = "set|rise";
        alarm.setDaysOfWeek(days);
        AlarmUtils.addAlarm(context, alarm);

        DateTime rings = new DateTime(next().triggerAtTime, zone);
        assertEquals(inThreeDays.toLocalDate(), rings.toLocalDate());
        // The one-hour window allows for the whole-hour zone offset and the sun's drift around
        // 6:00 through the year.
        assertTrue(rings.getHourOfDay() >= 5 && rings.getHourOfDay() <= 6); // sunrise, not sunset
    }

    @Test
    public void firingAnAlarmStartsKlaxonAndTheRingingScreen() {
        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        Alarm alarm = alarmAt(london, DateTime.now(LONDON).plusMinutes(10), new AlarmDays());
        // The label must reach the ringing screen's title.
        alarm.setLabel("Tea");
        AlarmUtils.addAlarm(context, alarm);

        Intent start = ring();
        assertEquals(Klaxon.class.getName(), start.getComponent().getClassName());
        // Klaxon has to start first, because the screen's intent comes from Klaxon's notification.
        AlarmAlert screen = ringingScreen(start);
        assertEquals("Tea", ((TextView) screen.findViewById(R.id.alert_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.digital_clock).getVisibility());
        assertTrue(screen.findViewById(R.id.snooze).isEnabled());
    }

    @Test
    public void snoozeWaitsTheLengthSetInTheAlarmSettings() {
        ActivityController<AlarmActivity> alarms = Robolectric.buildActivity(AlarmActivity.class).setup();
        // The snooze length is set through the list's settings screen, found by its fragment tag
        // once the menu's transaction has run on the looper.
        shadowOf(alarms.get()).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat settings = (PreferenceFragmentCompat)
                alarms.get().getSupportFragmentManager().findFragmentByTag("AlarmSettings");
        ((ListPreference) settings.findPreference("snooze_duration")).setValue("15");
        assertEquals("15 minutes", settings.findPreference("snooze_duration").getSummary().toString());

        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        Alarm alarm = alarmAt(london, DateTime.now(LONDON).plusHours(1), new AlarmDays());
        AlarmUtils.addAlarm(context, alarm);
        AlarmAlert screen = ringingScreen(ring());
        // Taken just before the click, so the real snooze time may be slightly later; hence the 5
        // s tolerance below.
        long snoozedAt = System.currentTimeMillis();
        screen.findViewById(R.id.snooze).performClick();

        // The snooze leaves the same alarm id as the next scheduled alarm.
        assertEquals(alarm.alarmId, idOf(next()));
        assertEquals(snoozedAt + 15 * 60000L, next().triggerAtTime, 5000L);
    }

    @Test
    public void dismissedOneShotAlarmStaysOffAndStopsRinging() throws Exception {
        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        Alarm alarm = alarmAt(london, DateTime.now(LONDON).plusHours(1), new AlarmDays());
        AlarmUtils.addAlarm(context, alarm);
        AlarmAlert screen = ringingScreen(ring());
        // Dismissing here must make Klaxon stop itself, close the screen, disable the one-shot
        // alarm and leave nothing scheduled.
        Thread.sleep(600); // Klaxon ignores a dismissal in the first half second of ringing
        screen.findViewById(R.id.dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(klaxon).isStoppedBySelf());
        assertTrue(screen.isFinishing());
        assertFalse(enabled(alarm.alarmId));
        assertNull(next());
    }

    @Test
    public void repeatingAlarmThatRangIsDueAgainOnItsNextDay() {
        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        // due this minute, today and two days on
        DateTime now = DateTime.now(LONDON).withSecondOfMinute(0).withMillisOfSecond(0);
        AlarmDays days = new AlarmDays();
        // Repeats today and two days ahead but not tomorrow, so after ringing now the next time is
        // two days on at the same minute.
        days.setDay(calendarDay(now), true);
        days.setDay(calendarDay(now.plusDays(2)), true);
        Alarm alarm = alarmAt(london, now, days);
        AlarmUtils.addAlarm(context, alarm);

        // The alarm due this minute rings at once.
        Intent start = ring();
        assertEquals(Klaxon.class.getName(), start.getComponent().getClassName());
        // A repeating alarm stays enabled after it rings.
        assertTrue(enabled(alarm.alarmId));
        assertEquals(now.plusDays(2).getMillis(), next().triggerAtTime);
        assertEquals(alarm.alarmId, idOf(next()));
    }

    @Test
    public void bootReschedulesAlarmsAndDropsTheSnooze() {
        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        DateTime due = DateTime.now(LONDON).plusHours(3).withSecondOfMinute(0).withMillisOfSecond(0);
        Alarm alarm = alarmAt(london, due, new AlarmDays());
        AlarmUtils.addAlarm(context, alarm);
        // A snooze one minute ahead would come before the three-hour due time, so seeing the due
        // time as next after boot shows the snooze was dropped.
        AlarmUtils.setSnooze(context, alarm.alarmId, System.currentTimeMillis() + 60000L);
        // a restart loses what was set with AlarmManager
        alarmManager.cancel(next().operation);
        // Ensures the alarm seen next comes from the boot broadcast alone.
        assertNull(next());

        // Idling the looper runs the receivers for the boot broadcast.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(due.getMillis(), next().triggerAtTime);
        assertEquals(alarm.alarmId, idOf(next()));
    }

    /** A fix as the location service delivers it for AlarmInitReceiver, through the proxy. */
    private void moveTo(double lat, double lon) {
        // The data URI carries AlarmInitReceiver's flattened component name, the receiver this fix
        // is for; the fix itself travels in KEY_LOCATION_CHANGED.
        context.sendBroadcast(new Intent(LocationDelegate.ACTION_GEO_LOCATION_CHANGE)
                .setClass(context, LocationReceiverProxy.class)
                .setData(Uri.parse("component://" + new ComponentName(context, AlarmInitReceiver.class).flattenToString()))
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, LocationUtils.createLocationWithoutAltitude(lat, lon, "test")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyAMoveOfMoreThanSixteenKilometresReschedulesTheAlarms() {
        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        // The device's fix is saved here and restored in the finally block, so it ends unchanged
        // even when an assert fails.
        Location saved = DeviceLocation.getInstance(context).getLocation();
        DeviceLocation.getInstance(context).setLocation(london.getLocation());
        try {
            // scheduling a sunrise alarm keeps the device's place as the list's last location
            Alarm alarm = new Alarm(london);
            alarm.type = "sc";
            alarm.eventParms = "rise";
            AlarmUtils.addAlarm(context, alarm);
            // Cancelling leaves nothing scheduled, so anything that appears next was scheduled
            // because of a move.
            alarmManager.cancel(next().operation);

            // About 0.35 km from London, too small a move to reschedule.
            moveTo(51.51, -0.13);
            assertNull(next());
            // Paris is about 340 km away, so this move reschedules the alarms.
            moveTo(48.8566, 2.3522);
            assertNotNull(next());
        } finally {
            DeviceLocation.getInstance(context).setLocation(saved);
        }
    }

    /** A one-shot alarm stored as due that many minutes ago; its id. */
    private int storeLate(FixedZone place, int minutes) {
        // The row is written straight into AlarmProvider rather than through AlarmUtils, so its
        // due time can be in the past and nothing is scheduled with AlarmManager.
        DateTime due = DateTime.now(LONDON).minusMinutes(minutes);
        ContentValues values = new ContentValues();
        values.put("type", "at");
        values.put("hour", due.getHourOfDay());
        values.put("minute", due.getMinuteOfHour());
        // days_of_week 0 makes the alarm one-shot, and enabled 1 lets it ring.
        values.put("days_of_week", 0);
        values.put("alarm_time", due.getMillis());
        values.put("enabled", 1);
        values.put("geozone_id", place.getPlaceId());
        Uri row = context.getContentResolver().insert(AlarmProvider.ALARM_CONTENT_URI, values);
        // The new id is the last segment of the inserted row's URI.
        return Integer.parseInt(row.getLastPathSegment());
    }

    /** Such an alarm rung as AlarmManager would; Klaxon's start intent, if it rings. */
    private Intent ringLate(FixedZone place, int minutes) {
        // The broadcast goes directly to AlarmReceiver with the stored id, as if its AlarmManager
        // alarm had fired late.
        context.sendBroadcast(new Intent("dev.raltelio.alarm.ALARM_ALERT").setClass(context, AlarmReceiver.class)
                .putExtra("_id", storeLate(place, minutes)));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedService();
    }

    @Test
    public void alarmMoreThanHalfAnHourStaleIsDroppedButItsSnoozeRings() {
        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        // An alarm 31 minutes late starts no service while one 29 minutes late starts Klaxon, so
        // the cut-off lies between them.
        assertNull(ringLate(london, 31));
        assertEquals(Klaxon.class.getName(), ringLate(london, 29).getComponent().getClassName());
        // first due 31 minutes ago, snoozed until now
        int snoozed = storeLate(london, 31);
        // The snooze is set for now, so it becomes the next scheduled alarm and rings even though
        // the alarm itself is past the cut-off.
        AlarmUtils.setSnooze(context, snoozed, System.currentTimeMillis());
        assertEquals(snoozed, idOf(next()));
        assertEquals(Klaxon.class.getName(), ring().getComponent().getClassName());
    }

    @Test
    public void editorShowsThePickedTypeEventOffsetAndPlace() throws Exception {
        FixedZone paris = place("Paris", PARIS, 48.8566, 2.3522);
        AlarmConfigActivity editor = Robolectric.buildActivity(AlarmConfigActivity.class,
                new Intent(context, AlarmConfigActivity.class).putExtra("geozone_id", paris.getPlaceId())).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                editor.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("type")).setValue("sc");
        ((MultiSelectListPreference) fragment.findPreference("event")).setValues(new HashSet<>(Arrays.asList("set", "rise")));
        ((ListPreference) fragment.findPreference("offset")).setValue("-15");

        // The place summary is filled in by later work on the main looper; settle runs the looper
        // for up to 5 s until the summary names Paris.
        assertTrue(TestPlaces.settle(() -> String.valueOf(fragment.findPreference("zone").getSummary()).contains("Paris")));
        assertEquals("The sun", fragment.findPreference("type").getSummary().toString());
        // Either order is accepted because the values were given as a HashSet, whose order is not
        // fixed.
        assertTrue(fragment.findPreference("event").getSummary().toString().matches("(Rise, Set|Set, Rise)"));
        // The offset summary is the entry text for the chosen value "-15".
        assertEquals(((ListPreference) fragment.findPreference("offset")).getEntry(), fragment.findPreference("offset").getSummary());
    }

    @Test
    public void deactivateDialogTurnsTheAlarmsOff() {
        FixedZone london = place("London", LONDON, 51.5072, -0.1276);
        Alarm first = alarmAt(london, DateTime.now(LONDON).plusHours(1), new AlarmDays());
        // The second alarm repeats, and it too must end up turned off.
        Alarm second = alarmAt(london, DateTime.now(LONDON).plusHours(2), new AlarmDays(127));
        AlarmUtils.addAlarm(context, first);
        AlarmUtils.addAlarm(context, second);

        Robolectric.buildActivity(DismissConfo.class, new Intent(context, DismissConfo.class)
                .putExtra("_id", new int[] {first.alarmId, second.alarmId})).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(enabled(first.alarmId));
        assertFalse(enabled(second.alarmId));
        assertNull(next());
    }

    @Test
    public void alarmListShowsTheDefaultAlarmWhoseSwitchSchedulesIt() {
        ClockUtils.setSelectedId(context, null); // no place chosen by an earlier test: no sunrise default
        ActivityController<AlarmActivity> alarms = Robolectric.buildActivity(AlarmActivity.class).setup();
        ListView list = alarms.get().findViewById(android.R.id.list);
        // first run: a 6:30 weekday alarm, off
        assertEquals(1, list.getAdapter().getCount());
        // A new row view from the adapter for position 0; its alarm_enabled switch turns the alarm
        // on and off.
        CompoundButton enabled = list.getAdapter().getView(0, null, list).findViewById(R.id.alarm_enabled);
        assertFalse(enabled.isChecked());
        assertNull(next());

        // Turning the switch on schedules the alarm; its stored record is then read back by the
        // scheduled id.
        enabled.setChecked(true);
        // at the current location: its saved zone if there is one, else the device's
        Alarm shown = new Alarm(context, idOf(next()));
        // Falls back to the device's default zone when the alarm has no saved place.
        DateTime due = new DateTime(next().triggerAtTime,
                shown.geozone == null ? DateTimeZone.getDefault() : shown.geozone.getTimeZone());
        assertEquals(6, due.getHourOfDay());
        assertEquals(30, due.getMinuteOfHour());
        assertTrue(due.getDayOfWeek() <= 5); // Monday to Friday
        // The next weekday 6:30 is never more than about three days away: from Friday 7:00 it is
        // Monday 6:30, 2 days 23.5 hours later.
        assertTrue(due.isAfterNow() && due.isBefore(DateTime.now().plusDays(4)));
    }

    @Test
    public void sunriseAlarmBeforeTheEventReadsUntilInItsRow() {
        Alarm alarm = new Alarm(place("Paris", PARIS, 48.8566, 2.3522));
        alarm.type = "sc";
        alarm.eventParms = "rise";
        alarm.setOffset(-15 * 60000L);
        AlarmUtils.addAlarm(context, alarm);
        // Row 0 of the list reached through Settings and then Alarm settings.
        String event = ((TextView) row(alarmSettings(), 0).findViewById(R.id.event)).getText().toString();
        // The negative offset makes the alarm ring before sunrise, so its row counts the time
        // until the event.
        assertTrue(event, event.endsWith("until sunrise"));
    }

    @Test
    public void sunsetAlarmRingingAfterSunsetReadsAgo() {
        Alarm alarm = new Alarm(equatorAt(20)); // sunset was about 2 hours ago
        alarm.type = "sc";
        alarm.eventParms = "set";
        // Two hours after a sunset about two hours ago puts the alarm near the current time.
        alarm.setOffset(2 * 3600000L);
        AlarmUtils.addAlarm(context, alarm);
        // The zone line on the ringing screen refers to a sunset in the past.
        String zone = ((TextView) ringingScreen(ring()).findViewById(R.id.zone)).getText().toString();
        assertTrue(zone, zone.contains(" ago"));
    }

    @Test
    public void alarmDeletedFromItsEditorLeavesTheListAndTheSchedule() {
        AlarmUtils.addAlarm(context, alarmAt(place("London", LONDON, 51.5072, -0.1276), DateTime.now(LONDON).plusHours(1), new AlarmDays()));
        Fragment alarms = alarmSettings();
        ListView list = alarms.getView().findViewById(android.R.id.list);
        // A click on the row starts the editor for result. Robolectric records that intent instead
        // of launching it, so the editor is built from it by hand.
        list.performItemClick(row(alarms, 0), 0, list.getAdapter().getItemId(0));
        Intent edit = shadowOf(alarms.getActivity()).getNextStartedActivityForResult().intent;
        AlarmConfigActivity editor = Robolectric.buildActivity(AlarmConfigActivity.class, edit).setup().get();
        // Deleting from the editor's menu must finish the editor, empty the list shown earlier and
        // clear the schedule.
        shadowOf(editor).clickMenuItem(R.id.menu_delete);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        assertEquals(0, list.getAdapter().getCount());
        assertNull(next());
    }

    @Test
    public void sunAlarmWithNoPlaceShowsNoSetForMessage() {
        Location fix = DeviceLocation.getInstance(context).getLocation();
        DeviceLocation.getInstance(context).setLocation(null); // no fix: the current location is no place
        Fragment alarms = alarmSettings();
        // The add menu item starts the editor for result; the intent is recorded, not launched.
        shadowOf(alarms.getActivity()).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult add = shadowOf(alarms.getActivity()).getNextStartedActivityForResult();
        AlarmConfigActivity editor = Robolectric.buildActivity(AlarmConfigActivity.class, add.intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                editor.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) fragment.findPreference("type")).setValue("sc");
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Hands the editor's result back to the list activity, as the platform would on return.
        shadowOf(alarms.getActivity()).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // Looks up the Snackbar's text view among the activity's views; null means none is shown.
        View message = alarms.getActivity().findViewById(com.google.android.material.R.id.snackbar_text);
        // Restored before the assert, so a failure still leaves the earlier fix in place for later
        // tests.
        DeviceLocation.getInstance(context).setLocation(fix);
        assertNull(message);
    }
}
