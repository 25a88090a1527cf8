/*
 * Shows a time as "HH:mm" or "h:mm", following UiUtils.is24HourFormat, with an AM/PM label that is
 * visible only in 12-hour mode. While attached, a content observer on system settings re-reads the
 * format and redraws. If the autoUpdate attribute is set, each tick from TimeChangeReceiver posts
 * a redraw that reads the current time in timeZone, or in the default zone when timeZone is null.
 * Without autoUpdate, it shows only what setTime supplies. onFinishInflate must run before
 * updateFormat, updateTime or setTextColor, because they use timeView and amPmLabel.
 */
package name.raltelio.common.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.spacetime.ClockIds;
import name.raltelio.common.spacetime.StyleableIds;
import name.raltelio.common.spacetime.TimeChangeReceiver;

/**
 * Like the original {@link android.widget.DigitalClock}, but optionally
 * updates automatically.
 */
public class DigitalClock extends LinearLayout implements TimeChangeReceiver.TimeChangeListener {
	private static final BaseApplication.LoggingConfig logSettings = BaseApplication.loggingConfig;

	/**
	 * updateTime and updateFormat compare timeFormat with M12 to decide whether the AM/PM label is
	 * shown.
	 */
	private final static String M12 = "h:mm";
	private final static String M24 = "HH:mm";

	/**
	 * Static, so all clocks share one typeface, set once to sans serif.
	 */
	@SuppressWarnings("deprecation")
	private static Typeface typeface;

	private TextView timeView;
	private AmPmLabel amPmLabel;
	private LocalTime time;
	private String timeFormat;
	private boolean attached;

	/**
	 * Any change under Settings.System recomputes the 12/24-hour format and redraws.
	 */
	private final ContentObserver timeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			updateFormat();
			updateTime();
		}
	};
	// if true, automatically update time.
	@SuppressWarnings("FieldCanBeLocal")
	private boolean autoUpdate = false;
    /**
     * If not null, use this time zone, otherwise the default time zone.
     */
	private DateTimeZone timeZone = null;
	/**
	 * Delivers onTimeChanged2 callbacks; it is registered on attach only when autoUpdate is true.
	 */
	private final TimeChangeReceiver ticker = new TimeChangeReceiver(this, 65535);
	/**
	 * Created on the constructing thread, so posted redraws run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	public DigitalClock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The layout must contain ClockIds.time and ClockIds.am_pm views, which this method and
		// AmPmLabel look up.
		if (DigitalClock.typeface == null) {
			DigitalClock.typeface = Typeface.SANS_SERIF;
		}

		timeView = (TextView) findViewById(ClockIds.time);
		timeView.setTypeface(typeface);

		amPmLabel = new AmPmLabel(this);

		time = new LocalTime();
		updateFormat();
	}

	public void setTextColor(int color) {
		timeView.setTextColor(color);
		amPmLabel.label.setTextColor(color);
	}

	public void setTimeZone(final String timeZone) {
        // Joda's forID returns the default zone for null and throws IllegalArgumentException for
        // unknown IDs. The zone only changes what is shown when autoUpdate is true, since only
        // then does updateTime read the clock.
        this.timeZone = DateTimeZone.forID(timeZone);
        this.updateFormat();
		this.updateTime();
    }

	public DigitalClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs, StyleableIds.attrIds, 0, 0);
			// autoUpdate comes from the StyleableIds.emptyFlagB attribute and defaults to false.
			autoUpdate = arr.getBoolean(StyleableIds.emptyFlagB, false);
			arr.recycle();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (logSettings.enabled) Log.d("DigitalClock", "onAttachedToWindow " + this);
		// The attached flag keeps repeated attach calls from registering the receiver and observer
		// twice.
		if (attached) return;

		attached = true;
		if (autoUpdate) ticker.register(getContext());

		getContext().getContentResolver()
				.registerContentObserver(Settings.System.CONTENT_URI, true, timeObserver);

		updateTime();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (!attached) return;

		attached = false;

		ticker.unregister(getContext());

		getContext().getContentResolver().unregisterContentObserver(timeObserver);
	}

	private void updateTime() {
		// if currently active, replace time with new current time
		if (autoUpdate) {
			// In auto mode, any time passed to setTime is replaced by the current time.
			if (timeZone == null) time = DateTime.now().toLocalTime();
			else time = DateTime.now(timeZone).toLocalTime();
		}

		if (time == null) {
			timeView.setText(null);
			amPmLabel.setHour12Mode(false);
		} else {
			// At 14:05, M12 prints "2:05" with the PM label visible, and M24 prints "14:05" with
			// the label hidden.
			timeView.setText(DateTimeFormat.forPattern(timeFormat).print(time));
			// AM before noon
			amPmLabel.setAmPm(time.getHourOfDay() < 12);
			amPmLabel.setHour12Mode(timeFormat.equals(M12));
		}
	}

	private void updateFormat() {
		timeFormat = UiUtils.is24HourFormat(getContext()) ? M24 : M12;
		// show AM/PM label only in 12 hour format
		amPmLabel.setHour12Mode(timeFormat.equals(M12));
	}

	/**
	 * Assign a time to the clock.
	 */
	public void setTime(LocalTime time) {
		this.time = time;
		updateTime();
	}

	@Override
	public void onTimeChanged2(String action, Bundle extras) {
		if (autoUpdate) {
			// time is set here, but the posted updateTime reads the clock again in auto mode, so
			// the redraw uses timeZone.
			time = new LocalTime();

			handler.post(() -> updateTime());
		}
	}

	/**
	 * AM/PM label shown next to the time.
	 */
	static class AmPmLabel {
		private final TextView label;
		private final String amText;
		private final String pmText;

		AmPmLabel(View parent) {
			label = (TextView) parent.findViewById(ClockIds.am_pm);

			// Takes the AM and PM strings from the default locale; index 0 is AM and index 1 is
			// PM.
			String[] symbols = new DateFormatSymbols().getAmPmStrings();
			amText = symbols[0];
			pmText = symbols[1];
		}

		void setAmPm(boolean isAm) {
			label.setText(isAm ? amText : pmText);
		}

		void setHour12Mode(boolean format12Hour) {
			label.setVisibility(format12Hour ? VISIBLE : GONE);
			// hidden label takes no width
			ViewGroup.LayoutParams params = label.getLayoutParams();
			// Width 0 keeps a hidden label from taking up any space in the row.
			if (format12Hour) {
				params.width = LayoutParams.WRAP_CONTENT;
			} else {
				params.width = 0;
			}
		}
	}

}
