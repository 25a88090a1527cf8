/*
 * Shows a ringing alarm over the lock screen and turns button clicks or hardware key presses into
 * snooze or dismiss calls on Klaxon, which does the actual silencing. onCreate reads the alarm
 * from the launching intent and sets window flags. onStart builds the views through displayAlarm
 * and arms a half-second timer that sets finishOnStop. If the activity stops after that timer
 * fires and notifications are not supported, onStop posts a delayed message whose handler
 * dismisses the alarm, reports it missed and finishes. onStart and
 * onRetainNonConfigurationInstance remove that message, and onNewIntent can swap in a different
 * alarm and redraw it.
 */
package com.garvatec.android.alarm.alert;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garvatec.android.license.R;

import dev.raltelio.alarm.Alarm;
import dev.raltelio.alarm.AlarmUtils;

import java.util.ArrayList;
import java.util.List;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.Utils;
import name.raltelio.common.spacetime.DateTimeUtility;
import name.raltelio.common.ui.DigitalClock;

import org.joda.time.DateTime;

/**
 * Alarm alert screen: shows the ringing alarm with snooze and dismiss
 * buttons, over the lock screen.
 */
public class AlarmAlert extends Activity {

	/**
	 * Default for the volume_button_setting preference, chosen once per process: "0" on Amazon
	 * devices, which matches neither case in dispatchKeyEvent so the keys are swallowed with no
	 * action, and "2" (dismiss) elsewhere.
	 */
	private static String volumeButtonDefault;

	private static final BaseApplication.LoggingConfig debugLog = BaseApplication.loggingConfig;

	static {
		if (BaseApplication.isAmazon)
			volumeButtonDefault = "0";
		else
			volumeButtonDefault = "2";
	}

	/**
	 * Set from the launching intent in onCreate and replaced in onNewIntent when a different alarm
	 * arrives; onCreate finishes before any later step when the extra is missing.
	 */
	protected Alarm alarm;
	/**
	 * Becomes true 500 ms after each onStart through timeoutHandler, and false again on snooze or
	 * dismiss; onStop schedules the missed-alarm cleanup only while it is true, so a stop in the
	 * first half second does not end the alert.
	 */
	private boolean finishOnStop = false;
	/**
	 * Posts the delayed what-0 message that sets finishOnStop; snooze and dismiss remove it before
	 * finishing.
	 */
	private AlarmTimeoutHandler timeoutHandler =
			new AlarmTimeoutHandler(this);

	/**
	 * Runs the cleanup that onStop schedules 200 ms after a stop: dismisses through Klaxon, posts
	 * the missed notification and finishes. It does nothing when notifications are supported, the
	 * same condition that keeps onStop from posting.
	 */
	protected Handler afterStopHandler = new Handler(new Handler.Callback() {
		/** @return false */
		@Override
		public boolean handleMessage(final Message msg) {
			if (BaseAlerter.notificationSupported)
				return false;
			if (debugLog.enabled)
				Log.d("AlarmAlert", "AfterStopHandler.handle");
			Klaxon.dismissAlarm(AlarmAlert.this, alarm);
			Klaxon.showMissedNotification(AlarmAlert.this, alarm);
			finish();
			return false;
		}
	});

	/**
	 * Parsed from volume_button_setting in onCreate; a stored value that is not a number makes
	 * Integer.parseInt throw there.
	 */
	private int volumeButtonAction;

	/**
	 * Sets finishOnStop on its activity for any message it receives.
	 */
	private static class AlarmTimeoutHandler extends
			Utils.WeakHandler<AlarmAlert> {

		public AlarmTimeoutHandler(AlarmAlert context) {
			super(context);
		}

		@Override
		protected void onMessage(AlarmAlert contextRef, Message msg) {
			contextRef.finishOnStop = true;
		}
	}

	private void onSnoozeClick(View v) {
		snooze();
	}

	private void onDismissClick(View v) {
		dismiss();
	}

	/**
	 * Dismisses the activity
	 */
	protected void dismiss() {
		if (debugLog.enabled)
			Log.d("AlarmAlert", "dismiss");
		Klaxon.dismissAlarm(this, alarm);
		// Removing the timer and clearing the flag keeps the stop that follows finish() from
		// scheduling the after-stop cleanup a second time.
		timeoutHandler.removeMessages(0);
		finishOnStop = false;
		finish();
	}

	/**
	 * Volume, camera and focus keys are consumed on both press and release, so the system does not
	 * act on them while the alert shows; only the release runs the configured action, so one press
	 * acts once. Other keys take the normal path.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean up = event.getAction() == KeyEvent.ACTION_UP;
		int keyCode = event.getKeyCode();

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
				if (up)
					switch (volumeButtonAction) {
						case 1: // snooze
							snooze();
							break;
						case 2: // dismiss
							dismiss();
							break;
					}
				return true;
			default:
				return super.dispatchKeyEvent(event);
		}

	}

	/**
	 * Dismisses the activity after sending intent to set the alarm up for
	 * snoozing
	 */
	protected void snooze() {
		if (debugLog.enabled)
			Log.d("AlarmAlert", "snooze");
		// Klaxon.snoozeAlarm dismisses the alarm itself before scheduling the snooze, so no
		// separate dismiss call is needed.
		Klaxon.snoozeAlarm(this, alarm);
		timeoutHandler.removeMessages(0);
		finishOnStop = false;
		finish();
	}

	/**
	 * Sets the alarm in the GUI
	 * 
	 * @param alarm
	 *          The alarm to display
	 */
	protected void displayAlarm(Alarm alarm) {
		// A fresh layout is inflated on every call, so a redraw after onNewIntent sets the
		// listeners and texts again on the new views.
		final View alarmAlertRoot = LayoutInflater.from(this).inflate(R.layout.alarm_alert, null);
		setContentView(alarmAlertRoot);
		// Focus on the snooze button
		Button snoozeButton = (Button) findViewById(R.id.snooze);
		snoozeButton.requestFocus();
		snoozeButton.setOnClickListener(v -> onSnoozeClick(v));
		((Button) findViewById(R.id.dismiss)).setOnClickListener(v -> onDismissClick(v));

		CharSequence label = alarm.getDisplayLabel (this);
		((TextView) findViewById(R.id.alert_title)).setText(label);
		// Lines for the zone text view, joined with CRLF at the end; when none are added the view
		// is hidden.
		List<CharSequence> strings = new ArrayList<>();

		DigitalClock clock = (DigitalClock) findViewById(R.id.digital_clock);
		// "at" alarms show the live clock; every other type hides it and shows the event
		// description, a countdown and the event time instead.
		if (alarm.type.equals("at")) {
			clock.setVisibility(View.VISIBLE);
			// A null zone is the current location: the clock keeps the default zone.
			if (alarm.geozone != null)
				clock.setTimeZone(alarm.geozone.getTimeZone().getID());
			findViewById(R.id.event).setVisibility(View.GONE);
			// Only a zone other than the current location adds a line, the current time formatted
			// for that zone.
			if (alarm.geozone != null && !alarm.geozone.isCurrentLocation()) {
				long triggerTime = System.currentTimeMillis();
				strings.add (AlarmUtils.formatAlarmTime(this, alarm.type,
						alarm.geozone, triggerTime, false));
			}
		} else {
			// Event alarms dereference geozone and read the first event parameter without checks;
			// the event time is recomputed from that parameter, the zone's location and now.
			long triggerTime = Alarm.computeEventTime (alarm.type,
					(String) alarm.getEventParms().get(0), alarm.geozone.getLocation(),
					System.currentTimeMillis());
			clock.setVisibility(View.GONE);
			TextView eventText = (TextView) findViewById(R.id.event);
			eventText.setVisibility(View.VISIBLE);
			eventText.setText(AlarmUtils.describeEventParameter(
					getResources(), alarm.type, alarm.eventParms));
			// Elapsed time is now minus event time, so an event 5 minutes ago passes 300000 ms; an
			// empty result adds no line.
			CharSequence eventCountdown = AlarmUtils.formatCountdown(
					getResources(), System.currentTimeMillis()-triggerTime,
					"", DateTimeUtility.AbbreviationType.ABBREV_MINUTES,
					true);
			if (!TextUtils.isEmpty(eventCountdown))
				strings.add (eventCountdown);
			strings.add (AlarmUtils.formatTime(this, new DateTime(triggerTime,
					alarm.geozone.getTimeZone())) + " " +
					AlarmUtils.formatAlarmTime(this, alarm.type,
							alarm.geozone, triggerTime, true));
		}

		TextView zoneText = (TextView) findViewById(R.id.zone);
		if (strings.isEmpty())
			zoneText.setVisibility (View.GONE);
		else {
			zoneText.setText(Utils.joinIterable(strings, "\r\n"));
			zoneText.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {

		if (debugLog.enabled) {
			Log.d("AlarmAlert", "AlarmAlert.onCreate");
		}
		alarm = getIntent().getParcelableExtra("intent.extra.alarm");
		if (alarm == null) {
			// The framework requires super.onCreate() even when finishing at once
			super.onCreate(savedInstanceState);
			finish();
			return;
		}

		super.onCreate(savedInstanceState);

		volumeButtonAction = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("volume_button_setting", volumeButtonDefault));

		// requestWindowFeature must run before content is set, which happens later in displayAlarm
		// called from onStart.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences preferences = BaseApplication.getPreferences(this);
		final Window window = getWindow();
		// Showing over the keyguard and keeping the screen on always apply; ALARM_DONE in
		// onNewIntent clears the keep-on flag. Turning the screen on follows
		// alarm_turns_screen_on, with a resource default.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (preferences.getBoolean("alarm_turns_screen_on",
				getResources().getBoolean(R.bool.alarm_turns_screen_on_default))) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

	}

	@Override
	protected void onNewIntent (Intent i) {

		super.onNewIntent(i);
		String action = i.getAction();
		if (debugLog.enabled) {
			Log.d("AlarmAlert", "onNewIntent, action = " + action);
		}
		// A failure reading the extra, or a null extra, leaves the current alarm untouched; a
		// repeat for the same alarm id changes nothing.
		if ("dev.raltelio.alarm.ALARM_ALERT".equals (action)) {
			Alarm terminator;
			try {
				terminator = (Alarm) i.getParcelableExtra("intent.extra.alarm");
			} catch (Throwable t) {
				return;
			}
			if (terminator == null)
				return;
			if (terminator.alarmId != alarm.alarmId) {
				// Report the old alarm as missed and show the new one
				Klaxon.showMissedNotification (AlarmAlert.this, alarm);
				alarm = terminator;
				// Calling onStart directly rebuilds the views, re-arms the 500 ms timer and
				// removes any pending after-stop cleanup.
				onStart();
			}
		} else if ("dev.raltelio.alarm.ALARM_DONE".equals(action)) {
			// ALARM_DONE only lets the screen time out again; the alert itself stays up.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Nothing is retained; the stop that comes with a configuration change must not dismiss the
	 * alarm, so the pending after-stop message is removed here.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (debugLog.enabled)
			Log.d("AlarmAlert", "onRetainNonConfigurationInstance");
		if (!BaseAlerter.notificationSupported)
			afterStopHandler.removeMessages(0);
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected void onStart() {

		// onNewIntent() also ends in onStart(), so the handler is cleared here
		if (!BaseAlerter.notificationSupported)
			afterStopHandler.removeMessages(0);

		if (debugLog.enabled)
			Log.d("AlarmAlert", "onStart");
		super.onStart();
		displayAlarm(alarm);

		// Half a second after each start finishOnStop becomes true, and a later stop then
		// schedules the cleanup.
		timeoutHandler.sendEmptyMessageDelayed(0, 500);
		// Snoozing is only possible while the alarm can still be loaded
		try {
			// The loaded object is thrown away; only whether the constructor throws matters.
			new Alarm(this, alarm.alarmId);
		} catch (Exception broke) {
			((Button) findViewById(R.id.snooze)).setEnabled(false);
		}

	}

	@Override
	protected void onStop() {
		if (debugLog.enabled) Log.d("AlarmAlert", "onStop");
		// The 200 ms delay leaves room for onStart or onRetainNonConfigurationInstance to remove
		// the message before the alarm is dismissed as missed.
		if (finishOnStop && !BaseAlerter.notificationSupported) {
			afterStopHandler.sendEmptyMessageDelayed(0, 200);
		}
		super.onStop();
	}

	/**
	 * Back is ignored, so the alert cannot be closed without snoozing or dismissing.
	 */
	@Override
	public void onBackPressed() {
	}

}
