/*
 * Configuration screen for the digital widget that has nothing to set up: it may refresh existing
 * widgets, then at once reports success for the widget id it was launched with and closes without
 * animation.
 */
package com.garvatec.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.garvatec.android.poly.LocalZone;

import name.raltelio.common.BaseApplication;

public final class DigitalWidgetConfig extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refresh only when a DigitalWidgetProvider widget already exists, LocalZone.get gives
		// non-null, and the stored flag is true (default false).
		if (BaseWidgetProvider.Companion.getWidgetIds(this, DigitalWidgetProvider.class).length > 0 && LocalZone.get(this) != null &&
				BaseApplication.getPreferences(this).getBoolean("app.terratime.action.SUPPRESS_PERMISSION_WIDGET", false))
			BaseWidgetProvider.Companion.refreshWidgets(this);
		// Nothing to configure: confirm the widget right away
		Intent intent = getIntent();
		int appWidgetId = 0;
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null)
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		}
		// RESULT_OK with the echoed id confirms the widget to the host; without extras the id
		// stays 0.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		finish();
		// Passing 0 for both animations suppresses the closing transition.
		overridePendingTransition(0, 0);
	}

}
