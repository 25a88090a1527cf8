/*
 * An editable place-name preference that geocodes each non-empty entry and reports the outcome to
 * a set of result listeners. Every constructor runs initPreference, which sets up the edit box for
 * capitalized words and installs a change listener. That listener starts a lookup through
 * Geocode.geocode and keeps the returned task in geocodeCallback. For an empty entry it instead
 * broadcasts a null address through the task from an earlier lookup, if one is still held. The
 * preference itself is always the first listener, and its onGeocodeResult clears geocodeCallback
 * once a result arrives.
 */
package name.raltelio.common.preference;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.Address;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.Arrays;

import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.spacetime.Geocode;
import name.raltelio.common.spacetime.res.PreferenceStrings;

public class GeonamePreference extends EditTextPreference implements Geo.GeoResultListener
{
    public Geocode.GeocodeTask geocodeCallback = null;
    /**
     * Starts with this preference so its own onGeocodeResult is called; addListener replaces the
     * array rather than changing it in place.
     */
    private Geo.GeoResultListener[] listeners = new Geo.GeoResultListener[]{this};

    public GeonamePreference(Context context)
    {
        super(context);
        initPreference();
    }

    public GeonamePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initPreference();
    }

    public GeonamePreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initPreference();
    }

    public GeonamePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPreference();
    }

    protected void initPreference()
    {
        f("placename");
        g(PreferenceStrings.pref_placename_title);
        i(PreferenceStrings.pref_placename_title);
        h(PreferenceStrings.pref_placename_instructions);

        setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener()
        {
            @Override
            public void onBindEditText(EditText editText)
            {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                editText.selectAll();
            }
        });

        setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue)
            {
                final String placename = String.valueOf(newValue);
                if (!TextUtils.isEmpty(placename))
                    geocodePlace(placename);
                else if (geocodeCallback != null)
                {
                    //noinspection RedundantCast
                    geocodeCallback.broadcastResult((Address)null);
                }
                // Returning true lets the new value be stored whatever the lookup later reports.
                return true;
            }
        });
    }

    public void addListener(Geo.GeoResultListener newListener)
    {
        // Duplicates are rejected through contains, so adding the same listener twice leaves a
        // two-element array at length 2, not 3.
        ArrayList<Geo.GeoResultListener> listenerList = new ArrayList<>(listeners.length + 1);
        listenerList.addAll(Arrays.asList(listeners));
        if (!listenerList.contains(newListener))
        {
            listenerList.add(newListener);
            listeners = new Geo.GeoResultListener[listenerList.size()];
            listenerList.toArray(listeners);
        }
    }

    protected void geocodePlace(String placename)
    {
        // findActivity may return null when the context chain holds no Activity. The current
        // listeners array is passed as it stands, so listeners added after this call are not part
        // of this lookup.
        geocodeCallback = Geocode.geocode(findActivity(b()), placename, listeners);
    }

    private static Activity findActivity(Context context)
    {
        // Unwraps ContextWrapper layers until an Activity is found; reaching a base context that
        // is not a wrapper ends the loop with null.
        while (context instanceof ContextWrapper)
        {
            if (context instanceof Activity)
                return (Activity)context;
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }


    @Override
    public void onGeocodeResult(Address address)
    {
        // An address lacking either coordinate is handled the same as no address.
        if (address != null && address.hasLatitude() && address.hasLongitude())
            g(Geo.formatAddress(address, false));
        else
            G();
        // With the task cleared, a later empty entry broadcasts nothing.
        geocodeCallback = null;
    }

    @Override
    public void onGeocodeMessage(String str)
    {

    }
}
