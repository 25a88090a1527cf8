/*
 * Asks the user to confirm disabling the alarms whose ids arrive in the launching intent's "_id"
 * int array. With no ids it closes at once. With one id it shows the single-alarm title and a
 * message built from the alarm parcelled in the intent. With more it shows only the multi-alarm
 * message. Confirming disables every listed id through AlarmUtils.setAlarmsEnabled and then
 * finishes; cancelling only finishes.
 */
package com.garvatec.android.alarm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Bundle;

import com.garvatec.android.license.R;

import dev.raltelio.alarm.Alarm;
import dev.raltelio.alarm.AlarmAlerter;
import dev.raltelio.alarm.AlarmUtils;

/**
 * Confirmation to deactivate one or more alarms
 */
public class DismissConfo extends Activity {

	@Override
	protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Intent intent = getIntent();
        final int[] alarmIds = intent.getIntArrayExtra("_id");
        // The application context is captured for the positive-button listener, so the disable
        // call uses a context that outlives this activity, which finishes right after the call.
        final Context appContext = getApplicationContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog content follows the id count: {4} gives the single title plus that alarm's
        // text, while {4, 7} gives the multi message with no title.
        switch (alarmIds.length) {
        case 0:
        	// There is nothing to confirm, so the activity closes without ever building a dialog.
        	finish();
        	return;
        case 1:
        	builder.setTitle(R.string.dismiss_single_title);
            try {
                String msg = getString(R.string.dismiss_single_message,
                        AlarmAlerter.buildText(this,
                                (Alarm) intent.getParcelableExtra("intent.extra.alarm"),
                                AlarmAlerter.NotifTextStyle.SHOW_REPEAT));
				builder.setMessage(msg);
			} catch (BadParcelableException throwable) {
				// Alarm can't be read; show the dialog without a message
			}
        	break;
        default:
        	builder.setMessage(R.string.dismiss_multi_message);
        	break;
        }

        AlertDialog alert = builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		}).setPositiveButton(R.string.deactivate, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passing false disables all ids in the array in one call, before finish() ends
				// the activity.
				AlarmUtils.setAlarmsEnabled(appContext, alarmIds, false);
				dialog.cancel();
				finish();
			}
		}).create();
        alert.show();
	}
}
