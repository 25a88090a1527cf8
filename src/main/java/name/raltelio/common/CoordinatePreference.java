/*
 * Edits one latitude or longitude in decimal degrees, stored as a signed float in string form
 * whose sign holds the hemisphere. The dialog shows and accepts only the magnitude.
 * callChangeListener clamps the entry, reapplies the stored sign, persists the value itself and
 * returns false, so the base class saves nothing. onBindView replaces the widget frame with a
 * clickable N | S or E | W label. A click on that label negates the stored value and rebinds.
 */
package name.raltelio.common;

import android.content.Context;
import android.content.res.Resources;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/*
 * The DialogPreference allows the user to enter latitude and longitude:
 *    It's currently restricted to two decimal places.
 *    The axis attribute indicates latitude (0) or longitude (1).
 * The widget allows the user to swap between N/S or E/W with a single click.
 */

public class CoordinatePreference extends EditTextPreference {
	public static final boolean DOLOG = false;
	static String TAG;

	/**
	 * 0 selects latitude, with a maximum of 90 and N/S labels; any other value selects longitude,
	 * with 180 and E/W. Nothing in this class assigns it.
	 */
	public int axis;
	private Resources resources;

	public CoordinatePreference(Context context) {
		super(context);
		TAG = getClass().getSimpleName();
		resources = getContext().getResources();
		init(null);
	}

	public CoordinatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TAG = getClass().getSimpleName();
		resources = getContext().getResources();
		init(attrs);
	}

	public CoordinatePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TAG = getClass().getSimpleName();
		resources = getContext().getResources();
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {
		// Number input that allows a decimal point but has no sign flag, so the user types only
		// the magnitude.
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		setDialogMessage(R.string.decimal_degrees);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		float lat = getPersistedFloat(Float.NaN);
		TextView summaryView = (TextView)view.findViewById(android.R.id.summary);
		boolean enableHemi = false;
		// NaN means nothing is stored: the summary is hidden and the hemisphere label stays
		// inactive.
		if(Float.isNaN(lat)) {
			summaryView.setVisibility(View.GONE);
		} else {
			// don't show non-hemisphere info in the summary field.
			Float numericValue = (float)Utility.roundTo(Math.abs(lat), 0.01);
			summaryView.setText(numericValue.toString());
			summaryView.setVisibility(View.VISIBLE);
			enableHemi = isEnabled();
		}
		
		// swap widget
		TextView hemisphereView = new TextView(getContext());
		hemisphereView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		hemisphereView.setPadding(0, 0, 0, 
				resources.getDimensionPixelSize(R.dimen.coordinate_widget_bottom_margin));
		
		SpannableStringBuilder hemis = new SpannableStringBuilder();
		if(axis == 0)
			hemis.append(resources.getString(R.string.north));
		else
			hemis.append(resources.getString(R.string.east));
		if(enableHemi) {
			// A positive value highlights N or E and dims the other side; exactly 0 highlights S
			// or W.
			int style = lat > 0 ? R.style.hemisphere_active : R.style.hemisphere_inactive;
			hemis.setSpan(new TextAppearanceSpan(getContext(), style), 0, hemis.length(), 0);
		}
		hemis.append(" | ");
		int start = hemis.length();
		if(axis == 0)
			hemis.append(resources.getString(R.string.south));
		else
			hemis.append(resources.getString(R.string.west));
		if(enableHemi) {
			int style = lat > 0 ? R.style.hemisphere_inactive : R.style.hemisphere_active;
			hemis.setSpan(new TextAppearanceSpan(getContext(), style), start, hemis.length(), 0);
		} else {
			hemis.setSpan(new ForegroundColorSpan(resources.getColor(R.color.hemisphere_inactive)), 
						0, hemis.length(), 0);
		}
		hemisphereView.setText(hemis);
		hemisphereView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Negates the stored value, so 45.5 becomes -45.5. Listeners are notified through
				// the base method, which skips the clamp in the override below, and rebinding
				// redraws the summary and highlights.
				Float newValue = -getPersistedFloat(0);
				persistFloat(newValue);
				CoordinatePreference.super.callChangeListener(newValue.toString());
				onBindView(view);
			}
		});
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				resources.getDimensionPixelSize(R.dimen.coordinate_widget_width), -1);
		LinearLayout container = (LinearLayout)view.findViewById(android.R.id.widget_frame);
		// Cleared on every bind, since onBindView also runs after each click, so labels never
		// stack up.
		container.removeAllViews();
		container.addView(hemisphereView, layout);
		container.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected float getPersistedFloat(float defaultReturnValue) {
		// A value stored under another type raises ClassCastException; the fallback parses the
		// stored string instead, and an unparseable string returns the default that was passed in.
		try {
			defaultReturnValue = super.getPersistedFloat(defaultReturnValue);
		} catch(ClassCastException e) {
			String stringValue = getPersistedString(Float.toString(defaultReturnValue));
			try {
				defaultReturnValue = Float.parseFloat(stringValue);
			} catch(NumberFormatException e2) {/* ignore */};
		}
		return defaultReturnValue;
	}
	
	@Override
	protected boolean persistFloat(float value) {
		return persistString(Float.toString(value));
	}

	/* Only allow the user to see the absolute values in the dialog box */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		
		float value = getPersistedFloat(0);
		// The dialog shows only the magnitude, so the sign, which only the hemisphere label
		// changes, is never edited here.
		float numericValue = (float)Utility.roundTo(Math.abs(value), 0.01);
		TextView editView = (TextView)view.findViewById(android.R.id.edit);
		editView.setText(Float.toString(numericValue));
	}
	
	@Override
	public void setSummary(CharSequence summary) {
		// Never set; display is currently done by the widget.
	}

	@Override
	protected boolean callChangeListener(Object newValue) {
		// check after edit box is closed to ensure that they're in bounds.
		String stringValue = (String)newValue;
		// Example on axis 0 with -33.5 stored: typing 95 clamps to 90, takes the stored minus sign
		// and becomes "-90.0", which listeners receive and which is persisted if they accept it.
		// Unparseable text shows a toast and offers the current stored value instead.
		float numericValue;
		try {
			numericValue = Double.valueOf(stringValue).floatValue();
			if(axis == 0)
				numericValue = Math.min(90, numericValue);
			else
				numericValue = Math.min(180, numericValue);
			if(getPersistedFloat(0) < 0)
				numericValue *= -1;
			newValue = Float.toString(numericValue);
		} catch(NumberFormatException e) {
			Toast.makeText(getContext(), R.string.invalid_coord, Toast.LENGTH_LONG).show();
			numericValue = getPersistedFloat(0);
		}
		if(super.callChangeListener(newValue))
			persistFloat(numericValue);
		return false;  // don't change, we've already done it.
	}
}
