/*
 * Renders a bare analog clock face showing the current time as a large-image complication. Each
 * update records the request, needs a known device location, builds clock specs sized to the
 * screen with all decorations turned off, draws the face and hands into one bitmap and sends it
 * back as an icon.
 */
package com.garvatec.android.complication;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garvatec.android.clock.BaseClockGraphics;
import com.garvatec.android.clock.ClockSpecs;
import com.garvatec.android.license.R;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.NamedPlace;
import name.raltelio.common.spacetime.wear.WearComplicationBase;

@TargetApi(24)
public class FaceProvider extends WearComplicationBase {
	private static final BaseApplication.LoggingConfig logSettings = BaseApplication.loggingConfig;

	@Override
	public void onComplicationUpdate(int complicationId, int dataType, ComplicationManager requester) {
		if (logSettings.enabled) Log.d("FaceProvider", "onComplicationUpdate()");
		// These inherited fields are set before any rendering, so they hold the latest request
		// even when no reply follows.
		this.complicationId = complicationId;
		this.complicationType = dataType;
		this.updateRequester = requester;

	    Icon icon = null;
		NamedPlace namedLocation = DeviceLocation.getPlace(this);
		Object ll = namedLocation != null? namedLocation.getLocation() : null;
		// Nothing is rendered when either the place or its location is missing.
		if (ll != null) {
			switch (dataType) {
			case 8:
				final DisplayMetrics dm = getResources().getDisplayMetrics();
				// Sizing by the shorter side keeps the face inside a non-square display; for
				// 320x360 pixels the size is 320.
				final ClockSpecs specs = new ClockSpecs(getBaseContext(), Math.min(dm.widthPixels, dm.heightPixels));
				specs.setHourFormat("12");
				specs.showDate = false;
				specs.showNumerals = false;
				specs.showRim = false;
				specs.showSunMarkers = false;
				specs.showBackground = false;
				specs.isSquare = !getResources().getBoolean(R.bool.is_round);
				// Complications use the 'm' style instead of 'w'
				if (specs.style == 'w') specs.style = 'm';
				// The face from the style's renderer, with the hands of the current time on it.
				BaseClockGraphics graphics = specs.createGraphics();
				// A Canvas can only draw on a mutable bitmap, so the face is copied as mutable
				// before the hands go onto it.
				Bitmap face = graphics.drawFace(false, true).copy(Bitmap.Config.ARGB_8888, true);
				graphics.drawHands(new Canvas(face), null);
				icon = Icon.createWithBitmap(face);
				break;
			default:
				if (Log.isLoggable("FaceProvider", Log.WARN)) {
					Log.w("FaceProvider", "Unexpected complication type " + dataType);
				}
				break;
			}
		}
		// An update goes out only when a bitmap was rendered. A missing location or any other data
		// type leaves the complication without a reply.
		if (icon != null) requester.updateComplicationData(complicationId, new ComplicationData.Builder(8)
				.setLargeImage(icon).build());
	}

}
