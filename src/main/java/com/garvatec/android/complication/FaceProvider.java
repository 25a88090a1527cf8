package com.garvatec.android.complication;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.garvatec.android.clock.ClockSpecs;
import com.garvatec.android.license.R;

import java.util.Calendar;

import name.raltelio.common.DeviceLocation;
import name.raltelio.common.LogConfig;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.wear.BaseComplicationProvider;

@TargetApi(24)
public class FaceProvider extends BaseComplicationProvider {
	private static final LogConfig.Flag logSettings = LogConfig.DEFAULT;

	@Override
	public void onComplicationUpdate2(int complicationId, int dataType, ComplicationManager requester) {
		if (logSettings.enabled) Log.d("FaceProvider", "onComplicationUpdate()");
		this.complicationId = complicationId;
		this.complicationType = dataType;
		this.updateRequester = requester;

	    Icon icon = null;
		Geo.NamedLocation namedLocation = DeviceLocation.getLocation(this);
		Object ll = namedLocation != null? namedLocation.getCoordinates() : null;
		// Without coordinates for the device location, nothing is rendered.
		if (ll != null) {
			switch (dataType) {
			case 8:
				final DisplayMetrics dm = getResources().getDisplayMetrics();
				// The dial is sized to the full screen width and height.
				final ClockSpecs specs = new ClockSpecs(getBaseContext(), dm.widthPixels, dm.heightPixels);
				// Use a bare 12-hour dial with text, labels, ticks, markers and shadow all turned
				// off.
				specs.dialHours = 12;
				specs.showText = false;
				specs.showLabels = false;
				specs.showTicks = false;
				specs.showMarkers = false;
				specs.showShadow = false;
				// Use a square dial only on screens that are not round.
				specs.square = !getResources().getBoolean(R.bool.is_round);
				// Complications use the 'm' style instead of 'w'
				if (specs.style == 'w') specs.style = 'm';
				specs.setTime((Calendar) null);
				try {
					icon = Icon.createWithBitmap(specs.render(this).getBitmap());
				} catch (InterruptedException e) {
					// rendering was interrupted; no update is sent
				}
				break;
			default:
				if (Log.isLoggable("FaceProvider", Log.WARN)) {
					Log.w("FaceProvider", "Unexpected complication type " + dataType);
				}
				break;
			}
		}
		// An update goes out only when a bitmap was rendered. A missing location, any other data
		// type, or an interrupted render leaves the complication without a reply.
		if (icon != null) requester.updateComplicationData(complicationId, new ComplicationData.Builder(8)
				.c(icon).build());
	}

}
