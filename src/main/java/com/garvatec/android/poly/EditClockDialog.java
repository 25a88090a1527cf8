/*
 * Runs the screen that adds or edits one saved clock. The user names a city, which becomes a zone
 * and coordinates through a local prefix-matched city list or through an online geocode followed
 * by a background time-zone lookup; the user can also pick a zone directly. Each field's state
 * comes from its text, the location and the userCity/userZone flags, and the OK button uses those
 * states to choose between saving and a clarifying dialog. Running lookup tasks pass across
 * configuration changes as the retained instance, form contents go through the saved Bundle, and
 * the shown time is refreshed by time broadcasts between onStart and onStop.
 */
package com.garvatec.android.poly;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.garvatec.android.ClockTimeFormatter;
import com.garvatec.android.ClockUtils;
import com.garvatec.android.license.R;

import dev.raltelio.chrono.SavedPlace;

import java.util.Locale;
import java.util.TimeZone;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.Defaults;
import name.raltelio.common.Utils;
import name.raltelio.common.VersionedDisplay;
import name.raltelio.common.geo.Geocoding;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.geo.NamedPlace;
import name.raltelio.common.geo.TimeZoneLookup;
import name.raltelio.common.spacetime.TimeChangeReceiver;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Receives geocoding results through AddressListener and time and clock broadcasts through
 * TimeChangeListener; both kinds of callback work on the same form fields as the click listeners.
 */
public class EditClockDialog extends AppPrefsProvider implements LocationUtils.AddressListener, TimeChangeReceiver.TimeChangeListener {
    /**
     * Static, so the geocoding hint is tried at most once per process rather than once per screen;
     * it is set as soon as the online check starts, whether or not the toast appears.
     */
    private static boolean hintShown = false;
    /**
     * BLANK means empty text. For the city, MANUAL_UNVALIDATED means text with no resolved
     * location, MANUAL_VALIDATED means a location with userCity set, and AUTOFILLED means a
     * location without it; the zone never reports MANUAL_UNVALIDATED.
     */
    private enum FieldState {BLANK, AUTOFILLED, MANUAL_UNVALIDATED, MANUAL_VALIDATED};

    /**
     * Ids of managed dialogs passed to showDialog and built in onCreateDialog, which also handles
     * the geocode task's own ids.
     */
    private static final int DIALOG_ZONE_PICKER = 2;
    private static final int DIALOG_SAME_LOCATION_DIFFERENT_ZONE = 3;
    private static final int DIALOG_CONFLICTING_LOCATION_FROM_ZONE = 4;
    private static final int DIALOG_CANT_FIND_ZONE = 5;
    private static final int DIALOG_BLANK_ZONE = 6;
    private static final int DIALOG_BLANK_LOCATION_FROM_ZONE = 7;
    private static final int DIALOG_DISCREPANT_LOCATION_FROM_ZONE = 8;
    /**
     * Id of the progress dialog shown when a geocode search begins; cancelling it cancels both
     * lookup tasks.
     */
    private static final int DIALOG_ZONE_LOOKUP = 1909575706;

    private static final BaseApplication.LoggingConfig logging = BaseApplication.loggingConfig;

    /**
     * Resolved coordinates of the city, or null when the city text has not been matched to a
     * place; any real edit of the city text resets it to null.
     */
    private Location location = null;
    /**
     * Last city text seen by the watcher, so a setText with unchanged text does not reset the
     * location or userCity.
     */
    private String previousCityText = "";
    private AutoCompleteTextView cityEdit;
    private TextView zoneText;
    private TextView timeText;
    private View okButton;
    private TextView coordsText;
    private EditText labelEdit;
    private ImageButton citySearchButton;
    private StaticDatabase database;
    private Resources resources;
    private ClockTimeFormatter timeFormatter;

    /**
     * Zone id behind zoneText; getZoneId hides it when the zone label is empty, while saveClock
     * and the zone-pick comparison read it directly.
     */
    private String zoneId = null;
    /**
     * Id of the clock being edited; null means a new clock and also decides the title and whether
     * Delete is shown.
     */
    private Integer clockId = null;
    /**
     * Display order passed on save: the loaded clock's value when editing, or the creation time in
     * milliseconds for a new clock.
     */
    private Long clockTime = 0L;
    /**
     * True when the city text came from typing rather than from a picked or loaded place; together
     * with location it separates MANUAL_VALIDATED from AUTOFILLED.
     */
    private boolean userCity = false;
    /**
     * Marks the zone as chosen by the user; the code here only clears it or restores it from the
     * Bundle.
     */
    private boolean userZone = false;

    private TimePicker timePicker = null;

    /**
     * Non-null while a geocode runs; it blocks a second search and ZoneLookupTask checks it to see
     * whether the search was abandoned.
     */
    private Geocoding.GeocodeTask geocodeTask = null;
    /**
     * Non-null from the moment an address with coordinates is found until its zone lookup posts a
     * result.
     */
    private ZoneLookupTask zoneLookupTask = null;

    /**
     * Suggestion adapter; attached to cityEdit only after two characters in an English locale, and
     * its cursor is closed in onStop.
     */
    private StaticDatabase.CityCursorAdapter cityAdapter;

    /**
     * Checks the zone first, then the city. A blank zone opens the picker unless the city is
     * unresolved text; a blank city warns about saving without a location; unresolved city text
     * asks about a lookup. For example, a typed "Lyon" that was never looked up, with an
     * autofilled zone, gives DIALOG_CONFLICTING_LOCATION_FROM_ZONE. Only when no case matches, so
     * dialogId stays -1, does it save.
     */
    private OnClickListener okClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(logging.enabled) Log.d("CustomDialog", "okButton.onClick");
            int dialogId = -1;
            if(getZoneState() == FieldState.BLANK) {
                if(getCityState() == FieldState.MANUAL_UNVALIDATED) {
                    dialogId = DIALOG_BLANK_ZONE;
                } else {
                    dialogId = DIALOG_ZONE_PICKER;
                }
            } else if(getCityState() == FieldState.BLANK) {
                dialogId = DIALOG_BLANK_LOCATION_FROM_ZONE;
            } else if(getCityState() == FieldState.MANUAL_UNVALIDATED) {
                if(getZoneState() == FieldState.AUTOFILLED) {
                    dialogId = DIALOG_CONFLICTING_LOCATION_FROM_ZONE;
                } else {
                    dialogId = DIALOG_DISCREPANT_LOCATION_FROM_ZONE;
                }
            }
            if(dialogId == -1) {
                saveClock();
            } else {
                // removeDialog drops the cached instance so onCreateDialog rebuilds the message
                // from the current city and zone text; showDialog alone would reuse the first
                // build.
                EditClockDialog.this.removeDialog(dialogId);
                EditClockDialog.this.showDialog(dialogId);
            }
        }
    };
    /**
     * Starts an online geocode of the city text; progress and results come back through
     * onAddressSearch and onAddressFound.
     */
    private OnClickListener geocodeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(logging.enabled) Log.d("CustomDialog", "geocodeClick");

            // Only one geocode at a time; geocodeTask is cleared when the search fails or once the
            // zone lookup reaches its background step.
            if(geocodeTask != null) {
                if(logging.enabled)
                    Log.i("CustomDialog", "bailing out of geocodeClick");
                return; // already running
            }
            String city = cityEdit.getText().toString();
            // Empty city text gives a toast instead of a search.
            if(TextUtils.isEmpty(city)) {
                BaseApplication.makeToastFromResource(EditClockDialog.this, R.string.please_enter_city, Toast.LENGTH_SHORT).show();
            } else {
                geocodeTask = Geocoding.startGeocode(
                        EditClockDialog.this,
                        city,
                        new LocationUtils.AddressListener[]{EditClockDialog.this});
            }
        }
    };

    /**
     * The view must be attached to a window, since its window token tells the input method which
     * keyboard to hide.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Order matters: blank text wins, then a missing location means unresolved text, and only then
     * does userCity choose between typed and autofilled. Any city edit clears location, so editing
     * a resolved city sends it back to MANUAL_UNVALIDATED.
     */
    private FieldState getCityState() {
        if(TextUtils.isEmpty(cityEdit.getText())) {
            return FieldState.BLANK;
        } else if(location == null) {
            return FieldState.MANUAL_UNVALIDATED;
        } else if(userCity) {
            return FieldState.MANUAL_VALIDATED;
        } else {
            return FieldState.AUTOFILLED;
        }
    }

    /**
     * Returns null when the zone label is empty even if zoneId still holds an old value, so a
     * cleared label counts as no zone.
     */
    private String getZoneId() {
        if(logging.enabled) Log.d("CustomDialog", "getSpinnerZone");
        if(getZoneState() == FieldState.BLANK) {
            return null;
        } else {
            return zoneId;
        }
    }

    /**
     * Blankness is decided by the label text, not by zoneId.
     */
    private FieldState getZoneState() {
        if(TextUtils.isEmpty(zoneText.getText())) {
            return FieldState.BLANK;
        } else if(userZone) {
            return FieldState.MANUAL_VALIDATED;
        } else {
            return FieldState.AUTOFILLED;
        }
    }

    /**
     * Formats the string, then bolds each argument's first match found after the end of the
     * previous bolded one. For example, with arguments "Lyon" and a zone name, "Lyon" is bolded at
     * its first match and the zone name is searched only after it. An argument that is not found
     * is skipped and the search start stays where it was; each argument must be non-null, since
     * toString is called on it.
     */
    private SpannableString getBoldString(int stringId, Object...args) {
        String boldString = getString(stringId, args);
        SpannableString spannableString  = new SpannableString(boldString);
        int prevStarts = 0;
        for(int ii = 0; ii < args.length; ++ii) {
            String arg = args[ii].toString();
            int starts = spannableString.toString().indexOf(arg, prevStarts);
            if(starts >= 0) {
                final int ends = (starts + arg.length());
                prevStarts = ends;
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), starts, ends, 0);
            }
        }
        return spannableString;
    }

    /**
     * Builds the clock from the current fields: zoneId as held (not through getZoneId), the city
     * text with a location that may be null, the label and the display order. After isValidFor it
     * marks the clock's place id as selected and closes the screen.
     */
    private void saveClock() {
        FixedZone clock = new FixedZone(this, clockId, zoneId, new NamedPlace(cityEdit.getText().toString(), location));
        clock.setLabel(labelEdit.getText().toString());
        clock.setDisplayOrder(clockTime);
        clock.isValidFor(EditClockDialog.this);
        ClockUtils.setSelectedId(this, clock.getPlaceId());
        finish();
    }

    /**
     * A null id clears both the zone and the time labels; otherwise the label is the zone's long
     * name looked up for the current instant, and the time line is refreshed.
     */
    private void setZone(String zoneId) {
        if(logging.enabled) Log.d("CustomDialog", "setSpinnerZone, zoneID = " + zoneId);
        if(zoneId == null) {
            zoneText.setText(null);
            timeText.setText(null);
        } else {
            zoneText.setText(StaticDatabase.Companion.getInstance(this).getZoneName(zoneId, System.currentTimeMillis(), TimeZone.LONG));
            updateCurrentTime();
        }
    }

    /**
     * A null location clears the coordinate line.
     */
    private void setCoords(Location location) {
        if(location != null) {
            coordsText.setText(LocationUtils.formatLocation(resources, location));
        } else {
            coordsText.setText(null);
        }
    }

    /**
     * Labels that start with the UTC string get only the current time; other zones get the offset,
     * a bullet and the time. Joda gives the offset in milliseconds, for example 3600000 for a zone
     * one hour ahead of UTC, which formatOffsetMillis turns into text.
     */
    @SuppressLint("SetTextI18n")
	private void updateCurrentTime() {
        String zoneId = getZoneId();
        if(TextUtils.isEmpty(zoneId)) {
            timeText.setText(null);
        } else {
            DateTimeZone tz = DateTimeZone.forID(zoneId);
            DateTime time = new DateTime(tz);
            if(zoneText.getText().toString().startsWith(getString(R.string.utc))) {
                timeText.setText(getString(R.string.currently_name, timeFormatter.format(time)));
            } else {
                timeText.setText(UtcOffsetFormatKt.formatOffsetMillis(this, tz.getOffset(time)) + " \u2022 " + getString(R.string.currently_name, timeFormatter.format(time)));
            }
        }
    }

    /**
     * Passes the single clockId; only reachable when editing, since the Delete view is hidden for
     * a new clock.
     */
    private void onDeleteClick(View source) {
        GeoZoneUtils.deleteZones(this, new int[]{clockId});
    }

    /**
     * Index chosen in a single-choice dialog; reset to 0 each time such a dialog is built,
     * matching its first checked item.
     */
    private int selectedAction = 0;

    /**
     * Second step of a geocode: takes the found Address, rounds its coordinates and looks up the
     * zone off the main thread. The dialog field is repointed to the new instance after a
     * configuration change so the result reaches the live form.
     */
    private class ZoneLookupTask extends AsyncTask<Address, String, String> {
        private Location lookupLocation;
        private EditClockDialog dialog = EditClockDialog.this;

        @Override
        protected String doInBackground(Address ... params) {
            if(logging.enabled) Log.d("CustomDialog", "ZoneLookupTask.doInBackground");
            // A null or cancelled geocodeTask means the search was abandoned, for example through
            // the progress dialog, so no lookup is made; the null result then leads to the
            // can't-find-zone dialog if onPostExecute runs.
            if(geocodeTask == null || geocodeTask.isCancelled()) {
                if(logging.enabled) {
                    Log.i("CustomDialog", "bailing out of doInBackground");
                }
                return null;
            }
            // Clearing geocodeTask here lets the user start another search while the zone lookup
            // is still running.
            geocodeTask = null;
            if(params[0] == null) {
                return null;
            } else {
                Address address = params[0];
                // Published before the lookup so the city field shows the formatted address; that
                // text change clears location, which onPostExecute sets again afterwards.
                publishProgress(LocationUtils.formatAddress(address, true));
                // Coordinates are rounded to Defaults.coordinatePrecision before the zone lookup, so
                // the stored location has the same precision as the coordinates shown to the user.
                lookupLocation = LocationUtils.createLocationWithoutAltitude(
                        Utils.roundToDecimals(address.getLatitude(), Defaults.coordinatePrecision),
                        Utils.roundToDecimals(address.getLongitude(), Defaults.coordinatePrecision),
                        null);
                // A null or empty result becomes the can't-find-zone dialog.
                return TimeZoneLookup.lookupTimeZone(lookupLocation);
            }
		}

		/**
		 * Runs on the main thread: clears zoneLookupTask, dismisses the progress dialog, then
		 * either reports failure or applies the zone and the rounded location with userZone false.
		 */
		@Override
		protected void onPostExecute(String zoneId) {
			if(logging.enabled) Log.d("CustomDialog", "ZoneLookupTask.onPostExecute, tzid = "
					+ (zoneId == null ? "null" : zoneId));
			synchronized(this) {
				dialog.zoneLookupTask = null;

				Geocoding.GeocodeTask.dismissProgressDialog(dialog);
				if (TextUtils.isEmpty(zoneId)) {
					dialog.showDialog(DIALOG_CANT_FIND_ZONE);
				} else {
					dialog.userZone = false;
					// The city text stays typed, so userCity is still true and getCityState now
					// reports MANUAL_VALIDATED.
					dialog.location = lookupLocation;
					dialog.zoneId = zoneId;
					dialog.setZone(zoneId);
					dialog.hideKeyboard(dialog.cityEdit);
				}
			}
		}

		/**
		 * Replaces the typed city with the geocoder's formatted address.
		 */
		@Override
		protected void onProgressUpdate(String... address) {
			cityEdit.setText(address[0]);
		}

    }

    /**
     * Applies a place picked from the zone picker. A blank or autofilled city is replaced by the
     * picked place's name, zone and location; a typed city with a different zone asks which to
     * keep; otherwise only the zone changes. A null pick changes nothing but still detaches the
     * suggestion adapter.
     */
    private ZonePickerDialog.OnZoneSelectedListener zoneSelectedListener = new ZonePickerDialog.OnZoneSelectedListener() {
        @Override
        public void onZoneSelected(SavedPlace clock) {
            if(clock != null) {
                // Held in a static field so the conflict dialog can be rebuilt after a
                // configuration change.
                conflictClock = clock;
                if(getCityState() == FieldState.BLANK || getCityState() == FieldState.AUTOFILLED) {
                    // setText runs the watcher, which sets userCity and clears location; the
                    // assignments below must follow it to restore the autofilled state.
                    cityEdit.setText(conflictClock.getNamedPlace().getName());
                    zoneText.setText(clock.getNameNow(EditClockDialog.this));
                    userCity = false;
                    zoneId = clock.getTimeZone().getID();
                    location = clock.getLocation();
                    setCoords(location);
                    updateCurrentTime();
                } else if(!conflictClock.getTimeZone().getID().equals(zoneId) && conflictClock.getNamedPlace().getName() != null) {
                    removeDialog(DIALOG_SAME_LOCATION_DIFFERENT_ZONE);
                    showDialog(DIALOG_SAME_LOCATION_DIFFERENT_ZONE);
				} else {
                    zoneText.setText(conflictClock.getNameNow(EditClockDialog.this));
                    zoneId = conflictClock.getTimeZone().getID();
                    updateCurrentTime();
                }
            }
            // Drops the adapter so text set here does not open the suggestion list.
            cityEdit.setAdapter(null);
        }
    };

    /**
     * A null address, or one without latitude, ends the search and clears geocodeTask. Otherwise
     * the coordinates are shown at once and ZoneLookupTask continues, while geocodeTask stays set
     * until that task's background step.
     */
    @Override
    public void onAddressFound(Context context, Address address) {
        if(logging.enabled) Log.d("CustomDialog", "geocodeListener, address = "
                + (address == null ? "null" : address));
        if(address == null) {
            Geocoding.GeocodeTask.dismissProgressDialog(this);
            geocodeTask = null;
        } else {
            if(!address.hasLatitude()) {
                Geocoding.GeocodeTask.dismissProgressDialog(this);
                geocodeTask = null;
                // Focus returns to the city field so the user can correct the name.
                cityEdit.requestFocus();
            } else {
                coordsText.setText(LocationUtils.formatCoordinates(resources,
                        address.getLatitude(),
                        address.getLongitude(), Defaults.coordinatePrecision));
                zoneLookupTask = new ZoneLookupTask();
                zoneLookupTask.execute(address);
            }
        }
    }

    /**
     * Called when a search begins; shows the cancellable progress dialog.
     */
    @Override
    public void onAddressSearch(String name) {
        showDialog(DIALOG_ZONE_LOOKUP);
    }

    /**
     * Every finish, including the one in saveClock, plays the settings transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
    }

    /**
     * Registered in onStart and unregistered in onStop.
     */
    private TimeChangeBus timeChangeBus = new TimeChangeBus(this, 65535);


    /**
     * Sets up views and listeners, re-binds any retained task, then fills the form from saved
     * state, from the intent's clock or as a new clock.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(logging.enabled) Log.d("CustomDialog", "onCreate");

        // Must be set before super.onCreate; the findViewById calls below expect the layout to be
        // in place once it returns.
        layoutResId = R.layout.edit_clock_dialog;
        super.onCreate(savedInstanceState);

        // A task retained by onRetainNonConfigurationInstance is bound to this instance so its
        // callbacks and dialogs reach the new views; at most one of the two is retained.
        final Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
        if(lastNonConfigurationInstance instanceof Geocoding.GeocodeTask) {
            synchronized(lastNonConfigurationInstance) {
                if(logging.enabled) Log.i("CustomDialog", "Recreating geocodeTask after configuration change");
                geocodeTask = (Geocoding.GeocodeTask)lastNonConfigurationInstance;
                geocodeTask.activity2 = this;
                geocodeTask.listeners.add(this);
            }
        } else if(lastNonConfigurationInstance instanceof ZoneLookupTask) {
            synchronized(lastNonConfigurationInstance) {
                if(logging.enabled) Log.i("CustomDialog", "Recreating zoneLookupTask after configuration change");
                zoneLookupTask = (ZoneLookupTask)lastNonConfigurationInstance;
                zoneLookupTask.dialog = this;
            }
        }

        resources = getResources();
		timeFormatter = new ClockTimeFormatter(this);

		okButton = findViewById(R.id.positive_button);
        okButton.setOnClickListener(okClickListener);

        database = StaticDatabase.Companion.getInstance(this);

        zoneText = (TextView)findViewById(R.id.zone);
        zoneText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
				showDialog(DIALOG_ZONE_PICKER);
            }

        });

        timeText = (TextView)findViewById(R.id.time);
        timeText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
				showDialog(DIALOG_ZONE_PICKER);
			}

        });

        coordsText = (TextView)findViewById(R.id.coords);
        cityAdapter = new StaticDatabase.CityCursorAdapter(this,
                R.layout.simple_list_item,
                null,
                new String[]{"sDropdown"},
                new int[]{R.id.text1});
        // Prefix match: the typed text plus % as a LIKE pattern, so "Par" matches cities starting
        // with Par. Each row joins the city to its zone code and builds sDropdown from city and
        // locator for the list text; the text is passed as a bound argument, not spliced into the
        // SQL.
        cityAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                String query = constraint + "%";
                return database.getReadableDatabase().rawQuery(
                        "select geoname.*, geo_timezone.sTZCode, geoname.sCity || geoname.sLocator sDropdown from geoname, geo_timezone where (geoname.nTimeZoneID == geo_timezone._id) and (geoname.sCity like ?)",
                        new String[]{query});
            }
        });

        cityEdit = (AutoCompleteTextView)findViewById(R.id.city);
        cityEdit.requestFocus();
        cityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable source) {
                // Only a real text change resets state: non-empty text counts as typed, and any
                // resolved location is dropped, so the city must be resolved again. Code that sets
                // the text itself restores userCity and location after setText.
                if(!previousCityText.equals(source.toString())) {
                    userCity = source.length() > 0;
                    location = null;
                    coordsText.setText(null);
                    previousCityText = source.toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // At exactly four characters, once per process, an online check runs off the main
                // thread and the geocode hint appears only if it returns true.
                if(value.length() == 4 && !hintShown) {
                    (new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            return Utils.isOnline();
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if(result) {
                                Toast t = BaseApplication.makeToastFromResource(EditClockDialog.this, R.string.geocode_hint, Toast.LENGTH_LONG);
                                t.setGravity(Gravity.TOP, 0, 20);
                                t.show();
                            }
                        }

                    }).execute();
                    hintShown = true;
                } else if(value.length() == 2 && cityEdit.getAdapter() == null && Locale.getDefault().getLanguage().equals("en")) {
                    cityEdit.setAdapter(cityAdapter);
                }
            }

        });
        // Search or Enter on key down starts a geocode and consumes the event; all other keys pass
        // through.
        cityEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode,
                                 KeyEvent event) {
                if(logging.enabled) Log.v("CustomDialog", "cityEdit.key " + keyCode);
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                        geocodeClickListener.onClick(view);
                        return true;
                    }
                }

                return false;
            }
        });
        // Taking a suggestion sets zone and coordinates straight from the adapter's cursor, with
        // no online lookup; the location gets the "manual" provider name.
        cityEdit.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                hideKeyboard(cityEdit);
                SQLiteCursor cursor = (SQLiteCursor)cityAdapter.getCursor();
                zoneId = Utils.getStringOrNull(cursor, "sTZCode");
                location = LocationUtils.createLocationWithoutAltitude(
                        Utils.getFloatOrNull(cursor, "fLatitude").floatValue(),
                        Utils.getFloatOrNull(cursor, "fLongitude").floatValue(),
                        "manual");
                setCoords(location);
                setZone(zoneId);
            }

        });
        // Clears the auto-complete flag; setRawInputType changes only the type reported to the
        // input method, not the key listener.
        int city_edit_type = cityEdit.getInputType();
        city_edit_type &= ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        cityEdit.setRawInputType(city_edit_type);
        citySearchButton = (ImageButton)findViewById(R.id.city_search);
        citySearchButton.setOnClickListener(geocodeClickListener);
        labelEdit = (EditText)findViewById(R.id.label);
        Configuration config = resources.getConfiguration();
        // In landscape on API levels above 11 the dialog gets a minimum width: 40% of the display
        // on large or extra-large screens, 70% otherwise. For example, a 1280-pixel-wide normal
        // screen gives 896.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && BaseApplication.sdkVersion > 11) {
            float widthFactor = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                    ? 0.4f : 0.7f;
            VersionedDisplay display = VersionedDisplay.getInstance(this);
            View rootContainer = findViewById(R.id.layout_root);
            rootContainer.setMinimumWidth((int)(display.getWidth() * widthFactor));
        }

        // Restore order matters: setText runs the watcher, which clears location and sets
        // userCity, so location and both flags are restored after the text.
        if(savedInstanceState != null) {
            // A missing key reads as 0, and any id of 0 or below means a new clock.
            clockId = savedInstanceState.getInt("clock_luid", 0);
            if(clockId <= 0) {
                clockId = null;
            }
            zoneId = savedInstanceState.getString("zone_tz_id");
            cityEdit.setText(savedInstanceState.getString("zone_city"));
            location = savedInstanceState.getParcelable("zone_location");
            setCoords(location);
            labelEdit.setText(savedInstanceState.getString("zone_label"));
            userCity = savedInstanceState.getBoolean("user_city");
            userZone = savedInstanceState.getBoolean("user_zone");
        } else if(getIntent() != null) {
            clockId = getIntent().getIntExtra("clock_luid", 0);
            if(clockId <= 0) {
                clockId = null;
            } else {
                UserDatabase db = UserDatabase.Companion.getInstance(this);
                SavedPlace clock = db.loadZone(this, clockId);
                zoneId = clock.getTimeZone().getID();
                cityEdit.setText(clock.getNamedPlace().getName());
                labelEdit.setText(clock.getLabel());
                location = clock.getLocation();
                setCoords(location);
                clockTime = clock.getDisplayOrder();
                // A loaded city counts as autofilled, not typed.
                userCity = false;
                userZone = false;
            }
            if(clockId == null) {
                zoneId = null;
                cityEdit.setText(null);
                clockTime = System.currentTimeMillis();
            }
        }
        View deleteView = findViewById(R.id.neutral_button);
        if(clockId == null) {
            setTitle(R.string.add_time_zone);
            deleteView.setVisibility(View.GONE);
        } else {
            setTitle(R.string.edit_time_zone);
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(this::onDeleteClick);
            // Layouts differ: the neutral view is either a Button or a container whose text sits
            // in a separate TextView.
            if(deleteView instanceof Button) {
                ((Button)deleteView).setText(R.string.delete);
            } else {
                ((TextView)findViewById(R.id.neutral_label)).setText(R.string.delete);
            }
        }
        // Fills the zone and time labels from the restored or loaded zone, or clears them when it
        // is null.
        setZone(zoneId);
        // Detaches any suggestion adapter the restored text may have attached.
        cityEdit.setAdapter(null);

    }

    /**
     * Static so it outlives a recreated activity while the conflict dialog may be rebuilt; cleared
     * in onStop only when the screen is finishing.
     */
    private static SavedPlace conflictClock;

    /**
     * Builds each managed dialog from the city and zone text read at build time, so callers that
     * need fresh text call removeDialog first. Cases that return their own dialog skip the
     * builder.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if(logging.enabled) Log.d("CustomDialog", "onCreateDialog, id = " + id);
        String city_name = cityEdit.getText().toString().trim();
        String zone_name = zoneText.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            // Zone set but city blank: look the city up, or accept and save with no location.
            case DIALOG_BLANK_LOCATION_FROM_ZONE: // zone
                builder.setMessage(getBoldString(R.string.blank_location_warning, zone_name))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.lookup, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                geocodeClickListener.onClick(citySearchButton);
                            }
                        })
                        .setNeutralButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Accepting clears any location so the clock is saved without
                                // coordinates.
                                location = null;
                                coordsText.setText(null);
                                dialog.dismiss();
                                saveClock();
                            }
                        });
                break;
            case DIALOG_DISCREPANT_LOCATION_FROM_ZONE: // city
                builder.setMessage(getBoldString(R.string.blank_location_warning, city_name))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.lookup, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                geocodeClickListener.onClick(citySearchButton);
                            }
                        })
                        .setNeutralButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                location = null;
                                coordsText.setText(null);
                                dialog.dismiss();
                                saveClock();
                            }
                        });
                break;
            case DIALOG_BLANK_ZONE: // city
                builder.setMessage(getBoldString(R.string.blank_zone_warning, city_name))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.lookup, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                geocodeClickListener.onClick(citySearchButton);
                            }
                        });
                break;
            // Typed city is unresolved while the zone was autofilled: look the city up, or keep
            // both as entered.
            case DIALOG_CONFLICTING_LOCATION_FROM_ZONE: // city entered manually, zone is autofilled
                CharSequence[] items1 = new CharSequence[]{
                        getBoldString(R.string.unclear_option_0, city_name),
                        getBoldString(R.string.unclear_option_1, city_name, zone_name),
                };
                ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(this,
                        R.layout.simple_list_item_single_choice,
                        items1);
                selectedAction = 0;
                builder.setTitle(R.string.select_action)
                        .setSingleChoiceItems(adapter1, selectedAction,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedAction = which;
                                    }
                                })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (selectedAction) {
                                    case 0: // look up the entered city
                                        dialog.dismiss();
                                        geocodeClickListener.onClick(citySearchButton);
                                        break;
                                    case 1: // manual location, manual zone
                                        location = null;
                                        coordsText.setText(null);
                                        dialog.dismiss();
										// Keeping the typed city leads to the location warning
										// before anything is saved.
										showDialog(DIALOG_DISCREPANT_LOCATION_FROM_ZONE);
										break;
                                    default:
                                        BaseApplication.makeToastFromResource(getApplicationContext(), R.string.please_select_action, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                break;
            // Picked zone differs from a typed city: take the picked place whole, or keep the city
            // with the picked zone. Returns null when conflictClock is gone.
            case DIALOG_SAME_LOCATION_DIFFERENT_ZONE: // picked zone differs from the entered city
                if(conflictClock == null) {
                    return null;
                }
                final String autofill_location = conflictClock.getNamedPlace().getDisplayName(this, true);
                final String autofill_zone = conflictClock.getNameAt(this, System.currentTimeMillis());
                CharSequence[] items = new CharSequence[]{
                        getBoldString(R.string.conflict_option_0, autofill_location),
                        getBoldString(R.string.conflict_option_1, city_name, autofill_zone),
                };
                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                        R.layout.simple_list_item_single_choice,
                        items);
                selectedAction = 0;
                final String conflict_zone = conflictClock.getTimeZone().getID();

                builder.setTitle(R.string.select_action)
                        .setSingleChoiceItems(adapter, selectedAction,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedAction = which;
                                    }
                                })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (selectedAction) {
                                    case 0: // take the picked zone's city
                                        zoneText.setText(autofill_zone);
                                        // As in the picker's autofill path, userCity and location
                                        // are set after setText so the watcher's reset is undone.
                                        cityEdit.setText(autofill_location);
                                        cityEdit.setAdapter(null);
                                        userCity = false;
                                        zoneId = conflict_zone;
                                        location = conflictClock.getLocation();
                                        setCoords(location);
                                        updateCurrentTime();
                                        dialog.dismiss();

                                        break;
                                    case 1: // keep the entered city, take the picked zone
                                        zoneText.setText(conflictClock.getNameNow(EditClockDialog.this));
                                        zoneId = conflict_zone;
                                        updateCurrentTime();
                                        dialog.dismiss();
                                        break;
                                    default:
                                        BaseApplication.makeToastFromResource(getApplicationContext(), R.string.please_select_action, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                break;
            // These ids belong to the geocode task, which builds its own dialogs; null when no
            // task is running.
            case 1909575707: // dialogs owned by the geocode task
            case 1909575708:
            case 1909575709:
                if(geocodeTask == null) {
                    return null;
                } else {
                    return geocodeTask.buildDialog(id);
                }

            case DIALOG_CANT_FIND_ZONE:
                builder.setMessage(getString(R.string.cant_find_zone,cityEdit.getText().toString())).setNegativeButton(R.string.ok, null);
                break;
            // Preselects the current zone, or the device's default zone when none is set.
            case DIALOG_ZONE_PICKER:
                String zoneId = getZoneId();
                if(zoneId == null) {
                    zoneId = DateTimeZone.getDefault().getID();
                }
                return new ZonePickerDialog(EditClockDialog.this, zoneSelectedListener).createDialog(zoneId);
            case DIALOG_ZONE_LOOKUP:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.zone_lookup));
                progress.setIndeterminate(true);
                progress.setCancelable(true);
                // Cancelling cancels both tasks with interruption; ZoneLookupTask also checks the
                // geocode task's cancelled flag before looking up.
                progress.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(geocodeTask != null) {
                            geocodeTask.cancel(true);
                        }
                        if(zoneLookupTask != null) {
                            zoneLookupTask.cancel(true);
                        }
                    }
                });
                return progress;
		}
		return builder.create();
    }

    /**
     * A minute tick refreshes the shown time.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(logging.enabled) Log.d("CustomDialog", "onNewIntent, intent = " + intent);

        String action = intent.getAction();
        if(Intent.ACTION_TIME_TICK.equals(action)) {
            updateCurrentTime();
            if(timePicker != null) {
                try {
                    timePicker.setCurrentMinute((timePicker.getCurrentMinute() + 1) % 60);
                } catch(Exception e) {
                }
            }
        }
    }

    /**
     * Only one object can be retained: a running zone lookup takes priority over the geocode task,
     * and null is returned when neither runs.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        if(logging.enabled) Log.d("CustomDialog", "onRetainNonConfigurationInstance");
        if(zoneLookupTask != null) return zoneLookupTask;
        return geocodeTask;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(logging.enabled) Log.d("CustomDialog", "onSaveInstanceState");
        saveTo(outState);
    }


    /**
     * Keys match those read in onCreate. The zone id goes through getZoneId, so a blank zone label
     * saves null; clock_luid is left out for a new clock and reads back as 0.
     */
    protected void saveTo(Bundle outState) {
        if(logging.enabled) Log.d("CustomDialog", "saveTo");

        if(clockId != null) outState.putInt("clock_luid", clockId);
        outState.putString("zone_city", cityEdit.getText().toString());
        outState.putParcelable("zone_location", location);
        outState.putString("zone_tz_id", getZoneId());
        outState.putString("zone_label",labelEdit.getText().toString());
        outState.putBoolean("user_city", userCity);
        outState.putBoolean("user_zone", userZone);
    }

    /**
     * Registration here is paired with unregister in onStop.
     */
    @Override
    protected void onStart() {
        if(logging.enabled) Log.d("CustomDialog", "onStart");
        super.onStart();
        timeChangeBus.register(this);
    }

    /**
     * Tick and time-change broadcasts refresh the shown time. A clock-deleted broadcast closes the
     * screen when its deleted_ids contain this clock; a new clock, with null clockId, never
     * matches.
     */
    @Override
    public void onTimeChanged2(String action, Bundle extras) {
        switch(action) {
            case Intent.ACTION_TIME_TICK:
            case Intent.ACTION_TIME_CHANGED:
                updateCurrentTime();
                break;
            case "app.terratime.action.CLOCK_DELETED":
                int[] deletedIds = extras.getIntArray("deleted_ids");
                if(deletedIds != null) {
                    for(int id : deletedIds) {
                        if(clockId != null && id == clockId) {
                            finish();
                            overridePendingTransition(R.anim.settings_enter, R.anim.settings_exit);
                            // break leaves only the loop.
                            break;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Unregisters the time bus and closes the suggestion cursor if open. conflictClock is cleared
     * only when finishing, so a rotation keeps it for the conflict dialog.
     */
    @Override
    public void onStop() {
        if(logging.enabled) Log.d("CustomDialog", "onStop");

        timeChangeBus.unregister(this);

        SQLiteCursor cursor = (SQLiteCursor)cityAdapter.getCursor();
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if(isFinishing()) {
            conflictClock = null;
        }
        super.onStop();
    }
}
