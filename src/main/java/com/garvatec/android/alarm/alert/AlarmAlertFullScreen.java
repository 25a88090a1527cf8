/*
 * Runs the same alert flow as its parent, but at creation locks the screen orientation to the one
 * the display has at that moment, so turning the device does not rotate the alert. A launch whose
 * action is ALARM_DONE finishes right after the parent's setup. When notifications are supported,
 * each redraw also puts the system bars into low-profile mode.
 */
package com.garvatec.android.alarm.alert;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import com.garvatec.android.license.R;

import dev.raltelio.alarm.Alarm;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.VersionedDisplay;

public class AlarmAlertFullScreen extends AlarmAlert {

	private static final BaseApplication.LoggingConfig debugFlags =
			BaseApplication.loggingConfig;

	/**
	 * LOW_PROFILE is set after the parent has inflated and set the content, since layout_root only
	 * exists from then on.
	 */
	@TargetApi(16)
	@Override
	protected void displayAlarm (Alarm alarm) {
		super.displayAlarm(alarm);
		if (BaseAlerter.notificationSupported) {
			findViewById(R.id.layout_root)
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate (Bundle savedInstanceState) {
		if (debugFlags.enabled) {
			Log.d("AlarmAlertFullScreen", "AlarmAlertFullScreen.onCreate");
		}

		super.onCreate(savedInstanceState);
		// An ALARM_DONE launch has nothing to show, so the activity ends right after the parent's
		// window setup.
		if ("dev.raltelio.alarm.ALARM_DONE".equals(getIntent().getAction())) {
			finish();
			return;
		}

		// A wider-than-tall display at rotation 180 or 270 gets reverse landscape and at 0 or 90
		// plain landscape. A taller display at 0 or 270 gets portrait and at 90 or 180 reverse
		// portrait.
		VersionedDisplay display = VersionedDisplay.getInstance (this);
		if (display.getWidth() > display.getHeight()) {
			if (display.getRotation() > Surface.ROTATION_90) {
				if (debugFlags.enabled) {
					Log.v("AlarmAlertFullScreen", "AlarmAlertFullScreen locking orientation to " +
							"SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				if (debugFlags.enabled) {
					Log.v("AlarmAlertFullScreen", "AlarmAlertFullScreen locking orientation to " +
							"SCREEN_ORIENTATION_LANDSCAPE");
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_270) {
				if (debugFlags.enabled) {
					Log.v("AlarmAlertFullScreen", "AlarmAlertFullScreen locking orientation to " +
							"SCREEN_ORIENTATION_PORTRAIT");
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				if (debugFlags.enabled) {
					Log.v("AlarmAlertFullScreen", "AlarmAlertFullScreen locking orientation to " +
							"SCREEN_ORIENTATION_REVERSE_PORTRAIT");
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		}
	}
}
