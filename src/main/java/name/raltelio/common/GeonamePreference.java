/*
 * Edit-text preference for a place name that geocodes the typed text when its dialog is confirmed.
 * The running task is kept in geocodeTask, which the hosting settings screen carries across
 * configuration changes. A found address replaces the text with its description, and a failed
 * search reopens the dialog.
 */
package name.raltelio.common;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

public class GeonamePreference extends EditTextPreference implements Geo.GeocodeListener {
	public Geo.GeocodeTask geocodeTask = null;
	
	public GeonamePreference(Context context) {
		super(context);
		init();
	}

	public GeonamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GeonamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
    /**
     * Every constructor ends here, so the key is always "placename" whatever the XML says, and
     * typed words are capitalised.
     */
    protected void init() {
    	getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    	setKey("placename");
    	setTitle(R.string.pref_placename_title);
    	setDialogTitle(R.string.pref_placename_title);
    	setDialogMessage(R.string.pref_placename_instructions);
	}

	@Override
	protected void onClick() {
		super.onClick();
		// Selects the whole current name so that typing replaces it.
		getEditText().selectAll();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The base handling is not called, so confirmed text is stored only after a successful
		// geocode; confirming an empty field only reports a null result to any running task.
		String placename = getEditText().getText().toString();
		if (positiveResult) {						// attempt to geocode placename
			if (!TextUtils.isEmpty(placename))
				geocode(placename);
			else if (geocodeTask != null)
				geocodeTask.broadcastResult(null);
		}
	}
	
	protected void geocode(String placename) {
		// The context must be an Activity; if that activity is also a listener, it is notified
		// before this preference.
		Activity activity = (Activity) getContext();
		Geo.GeocodeListener[] listeners;
		if (activity instanceof Geo.GeocodeListener)
			listeners = new Geo.GeocodeListener[] {(Geo.GeocodeListener) activity, this};
		else
			listeners = new Geo.GeocodeListener[] {this};
		geocodeTask = Geo.geocode(activity, placename, listeners);
	}

	@Override
	public void beforeGeocodeStart(String query) {
	}

	@Override
	public void onGeocodeCompletion(Address address) {
		if (address != null && address.hasLatitude() && address.hasLongitude()) {
			String name = Geo.describeAddress(address, false);
			setText(name);
			getEditText().setText(name);
		} else
			showDialog(null);
		geocodeTask = null;
	}

}
