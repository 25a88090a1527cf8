/*
 * Makes checkbox preferences act as a radio group. Each item shows a radio button, and checking
 * one unchecks every preference in its siblings array, which callers must fill. Static helpers
 * find a group's selected member from stored preferences, falling back to boolean resource
 * defaults.
 */
package name.raltelio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class RadioPreference extends CheckBoxPreference {
	protected RadioButton myRadio = null;
	public RadioPreference[] siblings = new RadioPreference[0];

	/**
	 * Returns the highest index whose key keyroot + name is true. Failing that, the highest whose
	 * resource pref_ + keyroot + name + _default is true, else −1. Names lacking a default
	 * resource are skipped through the caught exception.
	 */
	public static int getSelectedIndex(Context context, String keyroot, String[] names) {
		SharedPreferences prefs = BaseApplication.getPreferences(context);
		int i;
		for (i = names.length -1; i >= 0 ; i--) {
			if (prefs.getBoolean(keyroot + names[i], false)) {
				break;
			}
		}
		if (i == -1) {
			Resources res = context.getResources();
			String pkg = context.getPackageName();
			for (i = names.length - 1; i >= 0; i--) {
				try {
					if (res.getBoolean(res.getIdentifier("pref_" + keyroot +names[i] + "_default", "bool", pkg))) {
						break;
					}
				} catch (Resources.NotFoundException e) {
					// move along, maybe there is no default defined for this one
				}
			}
		}
		return i;
	}

	public static String getSelectedValue(Context context, String keyroot, String[] names) {
		int i = getSelectedIndex(context, keyroot, names);
		return (i == -1) ? null : names[i];
	}

	public RadioPreference(Context context) {
		super(context);
		init(context);
	}

	public RadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RadioPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
	}

	@Override
	protected void onBindView(View view) {
		View radio = view.findViewById(android.R.id.checkbox);
		if (radio != null && radio instanceof CompoundButton) {
			((CompoundButton) radio).setButtonDrawable(android.R.drawable.btn_radio);
		}
		super.onBindView(view);
	}

	/**
	 * super toggles the state, so clicking a checked item would clear it; forcing true keeps the
	 * clicked item selected.
	 */
	@Override
	protected void onClick() {
		super.onClick();
		setChecked(true);
	}

	@Override
	public void setChecked(boolean b) {
		super.setChecked(b);
		if (b) {
			for (int i = 0; i < siblings.length; i++) {
				siblings[i].setChecked(false);
			}
		}
	}
}
