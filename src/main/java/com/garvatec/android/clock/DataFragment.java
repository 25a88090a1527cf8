/*
 * Shows a clock face and, under it in a scrolling area, text rows for the sun and moon at the
 * current site: time-zone offset or magnetic declination, solar transit and nadir, sunrise and
 * sunset, dawn and dusk, day, night and twilight lengths, moon phase, age, rise, set, transit and
 * nadir. The lifecycle overrides start a ClockUpdater, location updates, the watch-face sync
 * client and preference listening, then stop them again in the matching later stage. Time ticks,
 * location fixes and preference changes all end in ClockSpecs (recompute or refresh) followed by
 * updateText, which reads the calendar and location held by clockSpecs and rewrites every row. In
 * compass mode the same rows show bearings and altitudes instead of clock times. When a moon app
 * is installed, touching a moon row launches it with the current time and named location.
 */
package com.garvatec.android.clock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garvatec.android.LocationSettings;
import com.garvatec.android.PrefSyncService;
import com.garvatec.android.TerraTimeApp;
import com.garvatec.android.TimeSource;
import com.garvatec.android.globe.GlobeFragment;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;
import com.garvatec.android.loader.MapLoader;
import com.example.android.ObservableScrollView;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import de.greenrobot.event.EventBus;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Ephemeris;
import name.raltelio.common.Platform;
import name.raltelio.common.Utility;
import name.raltelio.common.compat9.dialog.DialogBuilder;
import name.raltelio.common.spacetime.ClockUpdater;
import name.raltelio.common.spacetime.Geo;
import name.raltelio.common.ui.ClickHandler;
import name.raltelio.common.ui.TimeFormatter;

/** main clock face plus the sun and moon data listed under it
 */
public class DataFragment extends
        Fragment
    implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        LocationListener,
        ObservableScrollView.a,
        Geo.NameListener,
        ClockUpdater.Listener,
        ClickHandler.Listener {

    /**
     * Shared logging switch; every Log call in this class is gated on it, so disabled logging
     * skips even the string building.
     */
    private static final Platform.LogConfig logConfig = TerraTimeApp.logConfig;

    /**
     * Container of the clock; its global layout listener caches the clock height that the scroll
     * fade divides by.
     */
    private LinearLayout clockArea;
    /**
     * Checked for the ObservableScrollView subtype before scroll callbacks are wired; its width
     * also sets the date area width in two-pane mode.
     */
    ScrollView scroller;
    /**
     * Receives a back-reference to this fragment when the view is built and is set to null in the
     * method that logs onDestroy, so late callbacks test it for null.
     */
    public GarvaTec clockView;

    /**
     * Created once before the view exists and sized as a square; it holds the calendar, location
     * and computed moon events that updateText reads, and a null value makes updateText hide all
     * rows.
     */
    public ClockSpecs clockSpecs = null;

    /**
     * Set by casting the host in the method that logs onActivityCreated and cleared in the one
     * that logs onDestroy.
     */
    private GlobeActivity activity;
    private SharedPreferences prefs;
    private TimeFormatter timeFormatter;
    private DisplayMetrics displayMetrics;
    /** day of year of the displayed calendar, set in updateText */
    private long dayOfYear;
    /** two-pane layout; the date area then only takes the width beside the scroller */
    private boolean twoPane;
    /**
     * Shows the site name, or the loading, acquiring or can't-get-location messages with their own
     * colours.
     */
    private TextView locationText;
    /**
     * Found through the host rather than in this fragment's inflated view, so it lies outside this
     * fragment's layout; its visibility also decides whether the offset row prints a date.
     */
    private View dateArea;
    /**
     * Span abbreviation applies to day, night, twilight lengths and moon age; delta abbreviation
     * applies to the "in ..." and "... ago" texts.
     */
    private Utility.AbbreviationType spanAbbreviation;
    private Utility.AbbreviationType deltaAbbreviation;

    /**
     * Delivers onTimeChanged; started in the start stage and stopped in the stop stage.
     */
    private ClockUpdater updater;

    /**
     * Started in the start stage only when the watch_face_sync preference is true; refreshClock
     * asks it to sync once a sync_done key exists.
     */
    private PrefSyncService.PrefSyncClient prefSync;
    /**
     * 2 on the very first run (when the request key is written), 1 afterwards; the same value is
     * handed to requestUpdates and removeUpdates so both calls agree.
     */
    private int locationRequestState;

    /**
     * Runs before the view exists and builds clockSpecs here, so later stages and updateText can
     * rely on it being non-null.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        if (logConfig.enabled) Log.d("DataFragment", "onCreate");
        d(true);
        // Slide lives in android.transition, which only exists from Lollipop on, so older devices
        // never construct it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            a(new Slide(Gravity.BOTTOM));
            b(new Slide(Gravity.BOTTOM));
        }
        // The single pixel size is passed as both width and height, so ClockSpecs always gets a
        // square clock.
        int clockSize = k().getDimensionPixelSize(R.dimen.clock_size);
        clockSpecs = new ClockSpecs(i(), clockSize, clockSize);
    }

    /** launches the moon app, if installed */
    private Intent moonAppIntent = null;

    /**
     * Click path used on newer Android versions; it does nothing when no moon app was found, and
     * otherwise sends the current time under the date_time_value key plus the named location.
     */
    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (moonAppIntent != null) {
                moonAppIntent.putExtra("name.raltelio.common.date_time_value", TimeSource.currentTime());
                moonAppIntent.putExtra("com.daylightmap.moon.pro.android.location", DeviceLocation.getNamedLocation(activity));
                a(moonAppIntent);
            }
        }
    };

    /** on older Android versions, a short touch without movement counts as a click on the moon data
     */
    private View.OnTouchListener moonTouchListener = new View.OnTouchListener() {
        // Position and nanoTime of the last ACTION_DOWN; one listener instance is shared by every
        // bound moon view, so these hold whichever view was pressed last.
        private Point downPoint = new Point(0, 0);
        private long downTime = 0L;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (logConfig.enabled) Log.v("DataFragment", "onMoonTouch, event="+event.describeContents());

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (logConfig.enabled) Log.d("DataFragment", "touch.ACTION_DOWN");
                    downPoint = new Point((int)event.getX(), (int)event.getY());
                    downTime = System.nanoTime();
                    break;
                case MotionEvent.ACTION_UP:
                    // The tap timeout is in milliseconds and is scaled to nanoseconds to compare
                    // with System.nanoTime; with a 100 ms timeout, a release 80 ms after the press
                    // passes and one 150 ms after does not.
                    if (System.nanoTime() - downTime < ViewConfiguration.getTapTimeout() * Utility.NANOS_PER_MS) {
                        ViewConfiguration viewConfig = ViewConfiguration.get(j());
                        // Straight-line distance between press and release points; a press at
                        // (10,10) released at (13,14) moved 5 px.
                        double motionRadius = Math.hypot(
                                downPoint.x - event.getX(),
                                downPoint.y - event.getY());
                        // Within the scaled touch slop the gesture counts as a tap; this listener
                        // is only bound after moonAppIntent was found, so the intent is non-null
                        // here, and this path sends the time under the displayed_date key.
                        if (motionRadius < viewConfig.getScaledTouchSlop()) {
                            moonAppIntent.putExtra("com.daylightmap.moon.pro.android.displayed_date", TimeSource.currentTime());
                            moonAppIntent.putExtra("com.daylightmap.moon.pro.android.location", DeviceLocation.getNamedLocation(activity));
                            a(moonAppIntent);
                        }
                    }
                    break;
            }

            // Returning false leaves the event unconsumed, so the views and the scroller keep
            // their own handling of the same touch.
            return false;
        }
    };

    /** opens the moon app from a moon data view
     */
    private void bindMoonClick(View view) {
        // API 23 and later take the plain click listener; earlier versions use the tap detection
        // in the touch listener.
        if (Platform.sdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            view.setOnClickListener(dateClickListener);
        } else {
            view.setOnTouchListener(moonTouchListener);
        }
    }

    /**
     * Inflates the layout without attaching it, wires the clock back-reference, finds the views,
     * looks up a moon app and registers the layout listeners.
     */
    @Override
    public View a(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        super.a(inflater, container, savedInstanceState);

        if (logConfig.enabled) Log.d("DataFragment", "onCreateView");
        View view = inflater.inflate(R.layout.data_fragment, container, false/*do NOT attach*/);

        clockView = (GarvaTec)view.findViewById(R.id.clock);
        clockView.dataFragment = this;
        clockArea = (LinearLayout)view.findViewById(R.id.clock_area);
        scroller = (ScrollView)view.findViewById(R.id.scroller);
        locationText = (TextView)view.findViewById(R.id.location);
        dateArea = j().findViewById(R.id.date_area);

        // The clock fade only works with the observable scroller, and the clock layout listener is
        // added under the same test used to remove it when the view is destroyed.
        if (scroller instanceof ObservableScrollView) {
            ((ObservableScrollView) scroller).setCallbacks(this);
            clockArea.getViewTreeObserver().addOnGlobalLayoutListener(clockLayoutListener);
        }

        // The pro package is tried first and the plain one second; an exception from either lookup
        // is treated as not installed.
        PackageManager packageManager = i().getPackageManager();
        try {
            moonAppIntent = packageManager.getLaunchIntentForPackage("com.daylightmap.moon.pro.android");
        } catch (Exception e) {
            moonAppIntent = null;
        }
        if (moonAppIntent == null) {
            try {
                moonAppIntent = packageManager.getLaunchIntentForPackage("com.daylightmap.moon.android");
            } catch (Exception e) {
                moonAppIntent = null;
            }
        }
        // All eight moon views get a listener only when some moon app was found; otherwise they
        // stay unclickable.
        if (moonAppIntent != null) {
            bindMoonClick(view.findViewById(R.id.moon_phase));
            bindMoonClick(view.findViewById(R.id.moon_age));
            bindMoonClick(view.findViewById(R.id.moonrise));
            bindMoonClick(view.findViewById(R.id.moonset));
            bindMoonClick(view.findViewById(R.id.moonrise_delta));
            bindMoonClick(view.findViewById(R.id.moonset_delta));
            bindMoonClick(view.findViewById(R.id.lunar_transit));
            bindMoonClick(view.findViewById(R.id.moon_area));
        }
        // Added to the fragment's root view; the listener removes itself after its first run.
        view.getViewTreeObserver().addOnGlobalLayoutListener(scrollLayoutListener);

        return view;
    }

    /**
     * Casts the host to GlobeActivity, so any other host fails here with a ClassCastException;
     * everything that needs the activity is created from this point on.
     */
    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        if (logConfig.enabled) Log.d("DataFragment", "onActivityCreated");
        activity = (GlobeActivity)j();
        updater = new ClockUpdater(activity, this);

        timeFormatter = new TimeFormatter(activity);

        prefSync = new PrefSyncService.PrefSyncClient(i());
        prefSync.timeSource = new TimeSource.Provider();
        View locationArea = activity.findViewById(R.id.location_area);
        // Tapping the location area opens LocationSettings through a static listener that holds
        // only the activity.
        locationArea.setOnClickListener(new LocationSettingsClickListener(activity));

        prefs = TerraTimeApp.getPrefs(activity);
        // The key's presence, not its value, marks a repeat run; the first run writes it so later
        // runs get state 1.
        if (prefs.contains("clock_location_requested")) {
            locationRequestState = 1;
        } else {
            locationRequestState = 2;
            prefs.edit().putBoolean("clock_location_requested", true).apply();
        }

        // The or-assignment keeps an earlier true; either the stored preference or the resource
        // default can suppress the no-compass dialog.
        compassWarningShown |= prefs.getBoolean("hide_compass_warning",
                k().getBoolean(R.bool.hide_compass_warning));
        // A clock that starts in compass mode gets the warning immediately, as setCompassMode does
        // when switched later.
        if (clockView.getCompassMode()) {
            showCompassWarning();
        }

        // Filled from the default display of the host window.
        displayMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        Resources resources = k();
        // Hours abbreviation wins over minutes abbreviation; with neither resource flag set, spans
        // are written out in full. The same rule picks the delta abbreviation below.
        if (resources.getBoolean(R.bool.abbreviate_span_hours))
            spanAbbreviation = Utility.AbbreviationType.ABBREV_ALL;
        else if (resources.getBoolean(R.bool.abbreviate_span_minutes))
            spanAbbreviation = Utility.AbbreviationType.ABBREV_MINUTES;
        else spanAbbreviation = Utility.AbbreviationType.ABBREV_NONE;

        if (resources.getBoolean(R.bool.abbreviate_delta_hours))
            deltaAbbreviation = Utility.AbbreviationType.ABBREV_ALL;
        else if (resources.getBoolean(R.bool.abbreviate_delta_minutes))
            deltaAbbreviation = Utility.AbbreviationType.ABBREV_MINUTES;
        else deltaAbbreviation = Utility.AbbreviationType.ABBREV_NONE;
    }

    /**
     * Hides the host's loading view, shows a placeholder location, starts sync if enabled,
     * computes two-pane mode, subscribes to the event bus, starts the updater, refreshes
     * clockSpecs to the current time and requests location updates.
     */
    @Override
    public void d() {
        super.d();

        if (logConfig.enabled) Log.d("DataFragment", "onStart, back stack = " + j().e().d());
        timeFormatter.start();
        View loading = activity.findViewById(R.id.loading);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }

        // A grey placeholder until updateText or onResume replaces it.
        locationText.setText(R.string.loading_ellipses);
        locationText.setTextColor(Color.LTGRAY);
        setLocationAreaVisible(true);

        boolean syncWatch = prefs.getBoolean("watch_face_sync",
                k().getBoolean(R.bool.pref_watch_face_sync_default));
        if (syncWatch) {
            prefSync.start();
        }
        // Decides whether the date area is narrowed and whether the clock fades while scrolling;
        // the stop stage resets it to false.
        twoPane = Utility.isTwoPane(k());
        EventBus bus = EventBus.getDefault();
        if (!bus.b(this)) {
            bus.a(this);
        }
        updater.start();
        // A full refresh to the current calendar before location updates are requested, so
        // clockSpecs is computed even before any fix arrives.
        clockSpecs.refresh(i(), TimeSource.currentCalendar());
        DeviceLocation.requestUpdates(activity, this, locationRequestState);
    }

    /**
     * Shows "acquiring" when no fix is known, resumes the clock, rebuilds the text, sets the mode
     * title, records this screen in last_activity and starts listening for preference changes.
     */
    @Override
    public void r() {
        super.r();

        if (logConfig.enabled) Log.d("DataFragment", "onResume");
        if (DeviceLocation.getNamedLocation(activity).getLocation() == null) {
            locationText.setText(R.string.acquiring);
            locationText.setTextColor(Color.LTGRAY);
            setLocationAreaVisible(true);
        }
        clockView.resume();
        updateText();
        activity.setModeTitle(clockView.getCompassMode() ? R.string.compass : R.string.clock);
        // Written on each resume so the stored value always reflects the screen shown last.
        prefs.edit().putInt("last_activity", 2).apply();
        // Paired with the unregister in the pause stage, so preference callbacks only arrive while
        // the fragment is resumed.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // When the globe fragment is present, its foreground drawing is marked running and needing
        // a redraw; a NullPointerException means its foreground UI does not exist yet and is
        // ignored.
        GlobeFragment globe = (GlobeFragment)l().a("GlobeFragment");
        if (globe != null && globe.p()) {
            try {
                globe.foregroundUi.stopped = false;
                globe.foregroundUi.needsRedraw = true;
            } catch (NullPointerException globeNotStarted) {
                // globe has not started yet
            }
        }
    }

    /**
     * Pauses the clock and stops preference callbacks before the superclass step.
     */
    @Override
    public void s() {

        if (logConfig.enabled) Log.d("DataFragment", "onPause");
        clockView.pause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.s();
    }

    /**
     * Undoes the start stage: stops the updater, leaves the event bus, removes location updates
     * with the same request state and stops sync.
     */
    @Override
    public void e() {

        if (logConfig.enabled) Log.d("DataFragment", "onStop");
        updater.stop();
        EventBus.getDefault().c(this);
        DeviceLocation.removeUpdates(activity, this, locationRequestState);
        prefSync.stop();
        // With twoPane false, updateDateAreaWidth puts the date area back to MATCH_PARENT while
        // this fragment is not shown.
        twoPane = false;
        updateDateAreaWidth();
        super.e();
    }

    /**
     * Removes the clock layout listener under the same scroller test used when it was added.
     */
    @Override
    public void f() {

        if (logConfig.enabled) Log.d("DataFragment", "onDestroyView");
        if (scroller instanceof ObservableScrollView) {
            clockArea.getViewTreeObserver().removeGlobalOnLayoutListener(clockLayoutListener);
        }
        super.f();
    }

    /**
     * Only a load whose item code is clock styles matters; the options menu is rebuilt unless the
     * activity is already finishing.
     */
    public void onEvent(MapLoader event) {

        if (event.itemCode == R.string.item_code_clock_styles) {
            if (!activity.isFinishing()) {
                activity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Clearing these two fields is why onTimeChanged, isCompassMode and onLabelChanged test them
     * for null.
     */
    @Override
    public void t() {

        if (logConfig.enabled) Log.d("DataFragment", "onDestroy");
        clockView = null;
        activity = null;
        super.t();
    }

    /**
     * In two-pane mode the date area takes the room beside the scroller, e.g. a 1200 px root with
     * a 700 px scroller leaves 500 px; otherwise it fills its parent. A NullPointerException when
     * the views are gone is swallowed.
     */
    private void updateDateAreaWidth() {

        try {
            if (twoPane) {
                dateArea.getLayoutParams().width = q().getWidth() - scroller.getWidth();
            } else {
                dateArea.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } catch (NullPointerException npe) {
            // views not available
        }
    }

    /**
     * Only tick, time-zone and time-set broadcasts move the clock and recompute; any other action
     * only refreshes the date area width.
     */
    @Override
    public void onTimeChanged(String action) {

        if (logConfig.enabled) Log.d("DataFragment", "onTimeChanged, action = " + action);
        if (action.equals(Intent.ACTION_TIME_TICK) ||
                action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                action.equals(Intent.ACTION_TIME_CHANGED)) {

            // clockView is null after destroy, in which case the broadcast changes nothing but the
            // width.
            if (clockView != null) {
                Calendar calendar = TimeSource.currentCalendar();
                // The clock, clockSpecs and the text all get the same Calendar instance, so they
                // agree on the displayed moment.
                clockView.setCalendar(calendar);
                clockSpecs.setCalendar(calendar);
                clockSpecs.recompute();
                updateText();
            }
        }
        updateDateAreaWidth();
    }

    /**
     * Empty callback; nothing happens here.
     */
    @Override
    public void a() {
    }

    /**
     * Empty callback; nothing happens here.
     */
    @Override
    public void b() {
    }

    /**
     * Re-reads the clock height on every layout pass, so the fade follows size changes such as
     * rotation.
     */
    private ViewTreeObserver.OnGlobalLayoutListener clockLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    clockHeight = clockView.getHeight();
                }
            };
    /**
     * Stays 0 until the first layout; with 0 the fade test scrollY < 0 fails for any non-negative
     * scroll, so nothing divides by zero.
     */
    private float clockHeight = 0.0F;

    @Override
    public void a(int x, int y, int oldX, int oldY) {
    }

    /**
     * Receives the scroll offset; in two-pane mode the clock is left alone.
     */
    @Override
    public void d(int scrollY) {
        // adjust the clock while the upper half of it is scrolled away
        if (!twoPane && scrollY < clockHeight/2.0F) {
            if (logConfig.enabled) Log.v("DataFragment", "onScrollChanged scrollY="+scrollY);
            // Alpha falls linearly from 1 at the top: for a 400 px clock, scrollY 100 gives 0.75
            // and scrollY 199 gives about 0.5; past half the height nothing changes, so the last
            // values stay applied.
            float alpha = (clockHeight-scrollY)/clockHeight;
            ViewCompat.e(clockView, alpha);
            ViewCompat.d(clockView, alpha);
            // The third call receives half the scroll offset, computed in integer arithmetic, so
            // scrollY 101 gives 50.
            ViewCompat.b((View) clockView, (float) (scrollY/2));
        }
    }

    /**
     * Runs once after the first layout of the fragment's root to size the date area and apply the
     * fade for a restored scroll position.
     */
    public ViewTreeObserver.OnGlobalLayoutListener scrollLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // only needed on the first layout
                    q().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    updateDateAreaWidth();
                    // A restored scroller can start below the top; replaying its offset gives the
                    // clock the matching look without waiting for a scroll.
                    if (scroller.getScrollY() > 0) {
                        d(scroller.getScrollY());
                    }
                }
    };

    /**
     * Reads the stored compass_mode preference rather than the clock view, so it works even after
     * clockView is cleared.
     */
    @Override
    public String toString() {
        return prefs.getBoolean("compass_mode", false) ? "Compass" : "Clock";
    }

    /**
     * Each fix rebuilds the geomagnetic model in compass mode, then redraws, recomputes
     * clockSpecs, rebuilds the text and refreshes the menu.
     */
    @Override
    public void onLocationChanged(Location here) {

        if (logConfig.enabled) Log.d("DataFragment", "onLocationChanged here=" + here.toString());
        if (clockView.getCompassMode()) {
            // Latitude, longitude and altitude of the fix in the units Location uses, plus the
            // current wall-clock time, give the declination used for magnetic bearings.
            clockView.geomagneticField = new GeomagneticField(
                    (float) here.getLatitude(),
                    (float) here.getLongitude(),
                    (float) here.getAltitude(),
                    System.currentTimeMillis());
            clockView.refreshDeclination();
        }
        clockView.redraw();
        clockSpecs.recompute();
        updateText();
        activity.invalidateOptionsMenu();
    }

    /**
     * Provider changes are ignored; only new fixes matter.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * A time-zone change takes the same path as a clock tick; any other key the clock view reports
     * as affecting it triggers a full refresh of clockSpecs, and all other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        Calendar calendar = TimeSource.currentCalendar();
        if ("timeZoneID".equals(key)) {
            clockView.setCalendar(calendar);
            clockSpecs.setCalendar(calendar);
            clockSpecs.recompute();
            updateText();
        } else if (clockView.affectsClock(key)) {
            clockSpecs.refresh(i(), calendar);
        }
    }

    /** true once the compass warning has been shown or is turned off
     */
    private boolean compassWarningShown = false;

    /**
     * Does nothing when the style is unchanged; otherwise stores it as a one-character string
     * under clock_style, then resets and redraws the clock.
     */
    public void setClockStyle(final char style) {
        if (style != clockSpecs.clockStyle) {
            clockSpecs.clockStyle = style;
            prefs.edit().putString("clock_style", String.valueOf(style)).apply();
            clockView.reset();
            clockView.redraw();
        }
    }

    /**
     * Uses the clock view while it exists and falls back to the stored preference after destroy.
     */
    public boolean isCompassMode() {
        return clockView != null ? clockView.getCompassMode() :
                prefs.getBoolean("compass_mode", false);
    }

    /**
     * The warning comes before the switch, and updateText then rebuilds every row in the new mode.
     */
    public void setCompassMode(boolean compassMode) {
        if (compassMode) {
            showCompassWarning();
        }
        clockView.setCompassMode(compassMode);
        updateText();
    }

    /** warns once when the device has no compass
     */
    private void showCompassWarning() {
        // Shows at most once per fragment instance, and never once the hide preference is set;
        // only a device without a compass sees it.
        if (!clockView.hasCompass && !compassWarningShown) {

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the dialog hosts the view.
            final View view = inflater.inflate(R.layout.checkbox_dialog, null);

            TextView checkText = (TextView)view.findViewById(R.id.text);
            checkText.setText(R.string.compass_warning_text);
            new DialogBuilder(activity)
                    .setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // A ticked checkbox stores hide_compass_warning, which the
                            // activity-created stage reads on later runs.
                            CheckBox showAgain = (CheckBox)view.findViewById(R.id.checkbox);
                            if (showAgain.isChecked()) {
                                prefs.edit().putBoolean("hide_compass_warning", true).apply();
                            }
                            dialog.dismiss();
                        }
                    })
                    .create().show();
            compassWarningShown = true;
            // After the warning the heading is reset to 0.
            clockView.setHeading(0.0F);
        }
    }

    /**
     * Formats one time for the rows: a leading space for 24-hour clocks outside German, else a
     * leading newline. A date line is added only when asked and the day of year differs from
     * dayOfYear by at least 2, so day 100 against 101 adds nothing, while 102 does, and so does
     * day 1 against 365.
     */
    private String formatTimeText(Calendar calendar, boolean printDate) {

        StringBuilder buff = new StringBuilder();
        if (!Locale.getDefault().getLanguage().equals("de") && DateFormat.is24HourFormat(i()))
            buff.append(' ');
        else buff.append('\n');
        buff.append(timeFormatter.format(calendar));
        if (printDate && Math.abs(dayOfYear - calendar.get(Calendar.DAY_OF_YEAR)) >= 2L) {
            buff.append('\n').append(formatDaySpan(calendar));
        }

        return buff.toString();
    }

    /**
     * Month-level date text for events on another day.
     */
    private CharSequence formatDaySpan(Calendar calendar) {

        return Utility.formatDate(calendar, Calendar.MONTH);
    }

    /**
     * Formats the absolute gap; a future event uses the "in" string and a past or equal one the
     * "ago" string, e.g. desc 10:00 and then 09:15 yields "in" with a 45-minute span. Doubled
     * spaces in the result are collapsed to one.
     */
    private String formatRelativeTime(Resources res, long desc, long then) {
        String delta = Utility.formatTimeSpan(Math.abs(desc - then), res, deltaAbbreviation, false);

        if (desc > then) {
            return a(R.string.in, "", delta).replace("  ", " ");
        } else {
            return a(R.string.ago, "", delta).replace("  ", " ");
        }
    }

    /**
     * Hides the four text areas; it needs the fragment's view to exist, which updateText checks
     * before calling.
     */
    private void hideText() {

        if (logConfig.enabled) Log.d("DataFragment", "hideText");
        View view = q();
        view.findViewById(R.id.location_area).setVisibility(View.GONE);
        view.findViewById(R.id.sun_area).setVisibility(View.GONE);
        view.findViewById(R.id.length_area).setVisibility(View.GONE);
        view.findViewById(R.id.moon_area).setVisibility(View.GONE);
    }

    /**
     * Rebuilds every row from clockSpecs' calendar and location and does nothing without a view;
     * null clockSpecs hides the text, invalid clockSpecs shows the can't-get-location message, and
     * only valid specs go on to the astronomy.
     */
    @SuppressLint("SetTextI18n")
    public void updateText() {

        View view = q();
        if (view != null) {
            final Resources res = k();

            if (clockSpecs == null) {
                hideText();
            } else if (!clockSpecs.isValid()) {
                hideText();
                locationText.setText(R.string.cant_get_location);
                locationText.setTextColor(Color.YELLOW);
                setLocationAreaVisible(true);
            } else {
                boolean locationTextVisible = false;
                Geo.NamedLocation namedLocation = DeviceLocation.getNamedLocation(activity);
                // Since && binds tighter than ||, the name shows for mode 'y', or for mode 'm'
                // only when the location source is "manual".
                if (clockSpecs.locationMode == 'y' ||
                        clockSpecs.locationMode == 'm' && namedLocation.getSource().equals("manual")) {
                    // Tracking is set only in single-pane mode.
                    namedLocation.setTracking(!twoPane);
                    locationText.setText(Geo.formatLocation(activity, namedLocation, this));
                    locationText.setTextColor(res.getColor(R.color.where_when));
                    locationTextVisible = true;
                } else {
                    locationText.setText(null);
                }
                if (logConfig.enabled) Log.d("DataFragment", "updateText...");
                // Lazy refresh, so the first call after creation still has events to show.
                if (!clockSpecs.computed) {
                    clockSpecs.refresh(i(), TimeSource.currentCalendar());
                }
                SpannableStringBuilder sb = new SpannableStringBuilder();

                long localTime;
                Calendar calendar = clockSpecs.getCalendar();
                // within 25 hours of now
                boolean nearNow = Math.abs(
                        (localTime=System.currentTimeMillis()) - calendar.getTimeInMillis()) < 90000000L;
                // Cached for formatTimeText and the delta rows, which compare event days against
                // it.
                dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                final double declination = clockSpecs.getDeclination();
                final boolean compassMode = clockView.getCompassMode();
                clockSpecs.setRefracted(false);

                TimeZone site = TimeSource.timeZone();
                TimeZone here_tz = TimeZone.getDefault();
                // offset of the site's time zone from local time at the displayed moment
                long offsetDiff = site == null ? 0 : site.equals(here_tz) ? site.getOffset(clockSpecs.getTimeMillis())-site.getOffset(System.currentTimeMillis()) : (site.getOffset(clockSpecs.getTimeMillis()) - here_tz.getOffset(clockSpecs.getTimeMillis()));

                TextView when = (TextView)view.findViewById(R.id.timezone);
                sb.clear();
                // Offsets of a minute or less count as none, which leaves the row free for the
                // compass declination.
                if (Math.abs(offsetDiff) > 60000) {
                    // A date follows the offset only when dates are not hidden, the date area is
                    // not shown and today's day of year differs from the displayed one.
                    boolean printDate = !clockSpecs.hideDate && dateArea.getVisibility() != View.VISIBLE && Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != dayOfYear;
                    if (compassMode) {
                        sb.append(a(R.string.local_time_is, timeFormatter.format(clockSpecs.getCalendar())));
                        printDate = false;
                    } else {
                        // The short later/earlier strings are used when a date will follow, the
                        // long ones otherwise; the sign of offsetDiff picks later versus earlier.
                        sb.append(a(printDate ? offsetDiff > 0 ? R.string.later_short : R.string.earlier_short : offsetDiff > 0 ? R.string.later : R.string.earlier, Utility.formatTimeSpan(offsetDiff, res, Utility.AbbreviationType.ABBREV_MINUTES, true)));
                    }
                    if (printDate) {
                        sb.append(" (").append(Utility.formatDate(calendar, Calendar.MONTH)).append(')');
                    }
                } else if (compassMode && !clockSpecs.hideDeclination) {
                    // The declination's magnitude is printed with a degree sign, then W for
                    // negative and E for positive values; exactly zero gets no letter.
                    sb.append(String.format(a(R.string.declination_is), Math.abs(declination))).append(Geo.DEGREE_SYMBOL);
                    if (declination < 0) {
                        sb.append(a(R.string.west_abbrev));
                    } else if (declination > 0) {
                        sb.append(a(R.string.east_abbrev));
                    }
                }

                // An empty builder hides the row; a filled one forces the location area visible
                // even when the site name itself is hidden.
                if (sb.length() == 0) {
                    when.setVisibility(View.GONE);
                } else {
                    when.setVisibility(View.VISIBLE);
                    when.setText(sb);
                    locationTextVisible = true;
                }

                setLocationAreaVisible(locationTextVisible);

                // Subtracting this from a true azimuth gives the magnetic bearing shown in compass
                // mode.
                final double geoRad = Math.toRadians(declination);
                Location here = clockSpecs.getLocation();

                AstroCalc.SunPosition rise_sun = new AstroCalc.SunPosition();
                AstroCalc.SunPosition set_sun = new AstroCalc.SunPosition();

                // The day's solar transit at this location; it anchors the rise, set, dawn and
                // dusk searches and the tomorrow comparison.
                long noonMillis = rise_sun.findTransit(calendar, here);
                AstroCalc.Transition rise_next = new AstroCalc.Transition("rise", AstroCalc.SUN_RISE_SET_ALT);
                AstroCalc.Transition set_next = new AstroCalc.Transition("set", AstroCalc.SUN_RISE_SET_ALT);

                Ephemeris.RiseSetData times = Ephemeris.riseset(here.getLatitude(), here.getLongitude(),
                        calendar, AstroCalc.SUN_RISE_SET_ALT);
                // Compass mode always runs the transition search because rise_sun's azimuth is
                // read later for the sunrise bearing. Otherwise the search is only a fallback when
                // Ephemeris.riseset reports no rise as 0.
                if (compassMode || times.rise == 0L) {
                    rise_sun.transitionTime(rise_next, here, noonMillis, true);
                    times.rise = rise_next.getTime();
                }
                if (compassMode || times.set == 0L) {
                    set_sun.transitionTime(set_next, here, noonMillis, true);
                    times.set = set_next.getTime();
                }
                // When rise comes before set the length is set minus rise (06:00 to 18:30 gives
                // 12.5 h); otherwise a day is added, so a set at 04:00 and a rise at 20:00 give 8
                // h. It is taken before rounding, so the length keeps full precision.
                long dayLength = times.rise < times.set ? times.set - times.rise :
                        times.set + 86400000L - times.rise;
                // The rounding comes after the length so only the displayed times are rounded.
                times.rise = Utility.roundToSeconds(times.rise, 60L);
                times.set = Utility.roundToSeconds(times.set, 60L);

                // In the site's zone; the added 30 seconds make the minute display round, so
                // 12:03:40 shows as 12:04 and 12:03:20 as 12:03.
                Calendar tmpCal = Calendar.getInstance(site);
                tmpCal.setTimeInMillis(noonMillis);
                tmpCal.add(Calendar.SECOND, 30); // round to the nearest minute
                sb.clear();
                TextView solarTransitView = (TextView)view.findViewById(R.id.solar_transit);
                solarTransitView.setTextColor(-201597);
                solarTransitView.setVisibility(View.VISIBLE);
                // In compass mode the transit row shows the sun's altitude at transit and whether
                // it is above the rise/set altitude, instead of a time.
                if (compassMode) {
                    AstroCalc.SunPosition solarTransit = new AstroCalc.SunPosition();
                    solarTransit.calculate(noonMillis, clockSpecs.getLocation());
                    sb.clear();
                    sb.append(a(R.string.solar_transit)).append(' ')
                            .append(formatDegrees((float) Math.toDegrees(solarTransit.altitude())));
                    if (solarTransit.altitude() > AstroCalc.SUN_RISE_SET_ALT) {
                        sb.append(a(R.string.above_horizon));
                    } else {
                        sb.append(a(R.string.below_horizon));
                    }
                    solarTransitView.setText(sb);
                } else {
                    // The newline that formatTimeText may add is turned into a space so the row
                    // stays on one line.
                    solarTransitView.setText(a(R.string.solar_transit) +
                            formatTimeText(tmpCal, true).replace('\n', ' '));
                }

                TextView solarTransitDeltaView = (TextView)view.findViewById(R.id.solar_transit_delta);
                solarTransitDeltaView.setTextColor(-201597);
                boolean fDisplayed = false;
                // An event more than one day number after the displayed day shows its date;
                // otherwise it shows a relative time only when the displayed moment is near now,
                // and the row is hidden in any other case.
                if (Utility.getDayNumber(tmpCal) - Utility.getDayNumber(calendar) > 1) {
                    solarTransitDeltaView.setText(formatDaySpan(tmpCal));
                    fDisplayed = true;
                } else if (nearNow) {
                    solarTransitDeltaView.setText(formatRelativeTime(res, noonMillis, localTime));
                    fDisplayed = true;
                }
                solarTransitDeltaView.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);

                view.findViewById(R.id.sun_area).setVisibility(View.VISIBLE);

                int celestialColor = ClockColors.RISE_SET_COLOR;
                TextView sunrise = (TextView)view.findViewById(R.id.sunrise);
                Calendar eventCal = Calendar.getInstance(site);
                eventCal.setTimeInMillis(times.rise);

                if (compassMode) {
                    // Runs of newlines in the label collapse to a space, and the bearing goes on
                    // its own line; rise_sun's azimuth comes from the transition search that
                    // compass mode always runs.
                    sunrise.setText(a(R.string.sunrise).replaceAll("(\\n)+", " ") + '\n' +
                            Geo.formatAngle(activity, rise_sun.azimuth() - geoRad));
                } else {
                    sunrise.setText(a(R.string.sunrise) + formatTimeText(eventCal, false));
                }

                sunrise.setTextColor(celestialColor);

                TextView sunrise_delta = (TextView)view.findViewById(R.id.sunrise_delta);
                fDisplayed = false;
                // Same rule as the transit delta but by day of year: a different day shows the
                // date, else a relative time when near now.
                if (eventCal.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
                    sunrise_delta.setText(formatDaySpan(eventCal));
                    sunrise_delta.setTextColor(celestialColor);
                    fDisplayed = true;
                } else if (nearNow) {
                    sunrise_delta.setText(formatRelativeTime(res, times.rise, localTime));
                    sunrise_delta.setTextColor(celestialColor);
                    fDisplayed = true;
                }
                sunrise_delta.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);

                celestialColor = ClockColors.RISE_SET_COLOR;
                TextView sunset = (TextView)view.findViewById(R.id.sunset);
                eventCal.setTimeInMillis(times.set);
                // Sunset mirrors sunrise, with the bearing taken from set_sun's search.
                if (compassMode) {
                    sunset.setText(a(R.string.sunset).replaceAll("(\\n)+", " ") + '\n' +
                            Geo.formatAngle(activity, set_sun.azimuth() - geoRad));
                } else {
                    sunset.setText(a(R.string.sunset) + formatTimeText(eventCal, false));
                }
                sunset.setTextColor(celestialColor);

                TextView sunset_delta = (TextView)view.findViewById(R.id.sunset_delta);
                fDisplayed = false;
                if (eventCal.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
                    sunset_delta.setText(formatDaySpan(eventCal));
                    sunset_delta.setTextColor(celestialColor);
                    fDisplayed = true;
                } else if (nearNow) {
                    sunset_delta.setText(formatRelativeTime(res, times.set, localTime));
                    sunset_delta.setTextColor(celestialColor);
                    fDisplayed = true;
                }
                sunset_delta.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);

                // Compass mode hides dawn and dusk and reuses the day and night length rows for
                // the current sun and moon positions.
                if (compassMode) {
                    final int GONE = View.GONE;
                    view.findViewById(R.id.dawn).setVisibility(GONE);
                    view.findViewById(R.id.dawn_delta).setVisibility(GONE);
                    view.findViewById(R.id.dusk).setVisibility(GONE);
                    view.findViewById(R.id.dusk_delta).setVisibility(GONE);
                    view.findViewById(R.id.length_area).setVisibility(View.VISIBLE);

                    // current sun and moon positions replace the day and night lengths
                    AstroCalc.OrbitalPosition sun = new AstroCalc.SunPosition();
                    // Positions are for clockSpecs' displayed moment, not the current time.
                    sun.calculate(clockSpecs.getTimeMillis(), here);
                    float altitude = (float)Math.toDegrees(sun.altitude());
                    double geoAzi = sun.azimuth() - geoRad;
                    sb.clear();
                    sb.append(a(R.string.sun_currently))
                            .append(Geo.formatAngle(activity, geoAzi))
                            .append(",\n")
                            .append(formatDegrees(altitude));
                    TextView day_length = (TextView)view.findViewById(R.id.day_length);
                    // The sun counts as up against the sun rise/set altitude, while the moon row
                    // below uses the moon's own rise/set altitude.
                    if (sun.altitude() > AstroCalc.SUN_RISE_SET_ALT) {
                        sb.append(a(R.string.above_horizon));
                        day_length.setText(sb);
                    } else {
                        sb.append(a(R.string.below_horizon));
                        day_length.setText(sb);
                    }
                    day_length.setTextColor(-201597);
                    day_length.setVisibility(View.VISIBLE);

                    AstroCalc.OrbitalPosition moon = new AstroCalc.MoonPosition();
                    moon.calculate(clockSpecs.getTimeMillis(), here);
                    altitude = (float)Math.toDegrees(moon.altitude());
                    geoAzi = moon.azimuth() - geoRad;
                    sb.clear();
                    sb.append(a(R.string.moon_currently))
                            .append(Geo.formatAngle(activity, geoAzi))
                            .append(",\n")
                            .append(formatDegrees(altitude));
                    TextView nightLengthView = (TextView)view.findViewById(R.id.night_length);
                    if (moon.altitude() > AstroCalc.MOON_RISE_SET_ALT) {
                        sb.append(a(R.string.above_horizon));
                    } else {
                        sb.append(a(R.string.below_horizon));
                    }
                    nightLengthView.setText(sb);
                    nightLengthView.setVisibility(View.VISIBLE);

                } else {
                    view.findViewById(R.id.dawn).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.dawn_delta).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.dusk).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.dusk_delta).setVisibility(View.VISIBLE);

                    // Only a day shorter than 24 hours gets a tomorrow comparison; otherwise the
                    // change stays 0 and no tomorrow line appears.
                    long dayLengthChange = 0;
                    if (dayLength < 86400000L) {
                        // compare with tomorrow's day length
                        Calendar tomorrowCal = Calendar.getInstance(calendar.getTimeZone());
                        // Tomorrow is found by moving exactly 24 hours past today's solar noon.
                        tomorrowCal.setTimeInMillis(86400000L+noonMillis);
                        times = Ephemeris.riseset(here.getLatitude(), here.getLongitude(),
                                tomorrowCal, AstroCalc.SUN_RISE_SET_ALT);
                        long tomorrowLength = 0L;
                        // If Ephemeris.riseset gives 0 for either event tomorrow, the transition search
                        // supplies both, and the length is set minus rise with no wrap.
                        if (times.rise > 0L && times.set > 0L) {
                            tomorrowLength = times.rise < times.set ? times.set - times.rise :
                                    times.set + 86400000L - times.rise;
                        } else {
                            rise_sun.transitionTime(rise_next, here, tomorrowCal.getTimeInMillis(), true);
                            set_sun.transitionTime(set_next, here, tomorrowCal.getTimeInMillis(), true);
                            tomorrowLength = set_next.getTime() - rise_next.getTime();
                        }
                        dayLengthChange = tomorrowLength - dayLength;
                        // A change of more than 12 hours is zeroed, so no tomorrow line is shown
                        // for it.
                        if (Math.abs(dayLengthChange) > 43200000L) {
                            dayLengthChange = 0;
                        }
                    }

                    // Dawn and dusk use the twilight altitude held by clockSpecs, with the same
                    // fallback search anchored at solar noon as sunrise and sunset.
                    times = Ephemeris.riseset(here.getLatitude(), here.getLongitude(),
                            calendar, clockSpecs.twilightAltitude);
                    if (compassMode || times.rise == 0L) {
                        times.rise = rise_sun.transitionTime(new AstroCalc.Transition("dawn", clockSpecs.twilightAltitude), here, noonMillis, true);
                    }
                    if (compassMode || times.set == 0L) {
                        times.set = set_sun.transitionTime(new AstroCalc.Transition("dusk", clockSpecs.twilightAltitude), here, noonMillis, true);
                    }

                    // Night runs from dusk (set) to dawn (rise): dawn at 05:00 and dusk at 19:30
                    // on the same day give 05:00 + 24 h − 19:30 = 9.5 h, while a dawn after the
                    // dusk is used directly.
                    long nightLength = times.rise > times.set ? times.rise - times.set :
                            times.rise + 86400000L - times.set;

                    // Rounded only after the night length is taken, as with sunrise and sunset.
                    times.rise = Utility.roundToSeconds(times.rise, 60L);
                    times.set = Utility.roundToSeconds(times.set, 60L);

                    TextView dawnView = (TextView)view.findViewById(R.id.dawn);
                    eventCal.setTimeInMillis(times.rise);
                    dawnView.setText(a(R.string.dawn) +
                            formatTimeText(eventCal, false));

                    TextView dawnDeltaView = (TextView)view.findViewById(R.id.dawn_delta);
                    fDisplayed = false;
                    if (eventCal.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
                        dawnDeltaView.setText(formatDaySpan(eventCal));
                        fDisplayed = true;
                    } else if (nearNow) {
                        dawnDeltaView.setText(formatRelativeTime(res, times.rise, localTime));
                        fDisplayed = true;
                    }
                    dawnDeltaView.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);

                    TextView duskView = (TextView)view.findViewById(R.id.dusk);
                    eventCal.setTimeInMillis(times.set);
                    duskView.setText(a(R.string.dusk) +
                            formatTimeText(eventCal, false));

                    TextView duskDeltaView = (TextView)view.findViewById(R.id.dusk_delta);
                    fDisplayed = false;
                    if (eventCal.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
                        duskDeltaView.setText(formatDaySpan(eventCal));
                        fDisplayed = true;
                    } else if (nearNow) {
                        duskDeltaView.setText(formatRelativeTime(res, times.set, localTime));
                        fDisplayed = true;
                    }
                    duskDeltaView.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);

                    view.findViewById(R.id.length_area).setVisibility(View.VISIBLE);
                    sb.clear();
                    TextView day_length = (TextView)view.findViewById(R.id.day_length);
                    // The day row shows only for a positive length.
                    if (dayLength > 0L) {
                        sb.append(a(R.string.day_length)).append(' ')
                                .append(Utility.formatTimeSpan(dayLength, res, spanAbbreviation, true));
                        if (dayLengthChange != 0) {
                            sb.append("\n").append(Utility.capitalize(a(R.string.tomorrow))).append(": ");
                            StringBuilder timeStr = new StringBuilder();
                            // The change is shown in whole seconds with minutes when 60 s or more:
                            // 150,000 ms becomes "2 min 30 s" longer, and −45,000 ms is negated
                            // and becomes "45 s" shorter.
                            if (dayLengthChange / 1000 >= 0) {
                                if (dayLengthChange / 1000 >= 60) {
                                    timeStr.append(dayLengthChange / 1000 / 60)
                                            .append(' ')
                                            .append(a(R.string.minute_abbrev))
                                            .append(' ');
                                }
                                timeStr.append(dayLengthChange / 1000 % 60)
                                        .append(' ')
                                        .append(a(R.string.second_abbrev));
                                sb.append(a(R.string.longer, timeStr));
                            } else {
                                dayLengthChange *= -1;
                                if (dayLengthChange / 1000 >= 60) {
                                    timeStr.append(dayLengthChange / 1000 / 60)
                                            .append(' ')
                                            .append(a(R.string.minute_abbrev))
                                            .append(' ');
                                }
                                timeStr.append(dayLengthChange / 1000 % 60)
                                        .append(' ')
                                        .append(a(R.string.second_abbrev));
                                sb.append(a(R.string.shorter, timeStr));
                            }
                        }
                        day_length.setText(sb);
                        day_length.setTextColor(ClockColors.DAY_LENGTH_COLOR);
                        day_length.setVisibility(View.VISIBLE);
                    } else {
                        day_length.setVisibility(View.GONE);
                    }

                    fDisplayed = false;
                    TextView night_length = (TextView)view.findViewById(R.id.night_length);
                    // The night row shows only for lengths strictly between 0 and 24 hours.
                    if (nightLength > 0L && nightLength < 86400000L) {
                        sb.clear();
                        sb.append(a(R.string.night_length))
                                .append(' ')
                                .append(Utility.formatTimeSpan(nightLength, res, spanAbbreviation, true));
                        // Twilight fills the rest of the day: 24 h − 9.5 h night − 12.5 h day
                        // gives 2 h; a non-positive day length counts as 0.
                        long twilightLength = 86400000L - (nightLength + Math.max(0L, dayLength));
                        sb.append('\n')
                                .append(a(R.string.twilight_length))
                                .append(' ')
                                .append(Utility.formatTimeSpan(twilightLength, res, spanAbbreviation, true));
                        night_length.setText(sb);
                        fDisplayed = true;
                    }
                    night_length.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);
                }

                // nadir events are the transits at the antipode
                Location antipode = Geo.locationAt(-namedLocation.getLatitude(), namedLocation.getLongitude() + 180.0, null);
                // The solar transit at the antipode is this location's solar nadir.
                AstroCalc.SunPosition dawnLoc = new AstroCalc.SunPosition();
                Calendar antiCal = Calendar.getInstance(site);
                // The search starts 12 hours away from the displayed solar noon, forward when noon
                // fell before midday and backward otherwise; the +30 s rounds the displayed
                // minute.
                if (tmpCal.get(Calendar.HOUR_OF_DAY) < 12) {
                    antiCal.setTimeInMillis(noonMillis+43200000L);
                } else {
                    antiCal.setTimeInMillis(noonMillis-43200000L);
                }
                dawnLoc.findTransit(antiCal, antipode);
                antiCal.setTimeInMillis(dawnLoc.observerTime + 30000L);

                TextView solar_nadir = (TextView)view.findViewById(R.id.solar_nadir);
                solar_nadir.setVisibility(View.VISIBLE);
                if (compassMode) {
                    // In compass mode the nadir row shows the sun's altitude at that moment at the
                    // real location rather than at the antipode.
                    dawnLoc.calculate(dawnLoc.observerTime, namedLocation.getLocation());
                    sb.clear();
                    sb.append(a(R.string.solar_nadir)).append(' ')
                            .append(formatDegrees((float) Math.toDegrees(dawnLoc.altitude())));
                    if (dawnLoc.altitude() > AstroCalc.SUN_RISE_SET_ALT) {
                        sb.append(a(R.string.above_horizon));
                    } else {
                        sb.append(a(R.string.below_horizon));
                    }
                    solar_nadir.setText(sb);
                } else {
                    solar_nadir.setText(a(R.string.solar_nadir) +
                            formatTimeText(antiCal, true).replace('\n',  ' '));
                }

                TextView solar_nadir_delta = (TextView)view.findViewById(R.id.solar_nadir_delta);
                fDisplayed = false;
                // Same delta rule as the solar transit, applied to the nadir time.
                if (Utility.getDayNumber(antiCal) - Utility.getDayNumber(calendar) > 1) {
                    solar_nadir_delta.setText(formatDaySpan(antiCal));
                    fDisplayed = true;
                } else if (nearNow) {
                    solar_nadir_delta.setText(formatRelativeTime(res, dawnLoc.observerTime, localTime));
                    fDisplayed = true;
                }
                solar_nadir_delta.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);

                // Built from clockSpecs' displayed calendar; its phase text fills the moon phase
                // row.
                AstroCalc.MoonPhase moonPhase = new AstroCalc.MoonPhase(activity, clockSpecs.getCalendar(), true);

                TextView moonPhaseView = (TextView)view.findViewById(R.id.moon_phase);
                if (moonPhaseView != null) {
                    // Spanish and French use the multi-line description on small screens
                    AstroCalc.MoonPhase.PhaseDescriptionType phaseDescType = res.getBoolean(R.bool.is_large) ||
                            !Locale.getDefault().getLanguage().equals("es") && !Locale.getDefault().getLanguage().equals("fr") ?
                            AstroCalc.MoonPhase.PhaseDescriptionType.FULL_SENTENCE:
                            AstroCalc.MoonPhase.PhaseDescriptionType.MULTI_LINE;
                    moonPhaseView.setText(moonPhase.describePhase(activity, phaseDescType));
                    moonPhaseView.setTextColor(Color.WHITE);
                    moonPhaseView.setVisibility(View.VISIBLE);
                }

                TextView moonAgeView = (TextView)view.findViewById(R.id.moon_age);
                if (moonAgeView != null) {
                    Calendar lastNew = null;
                    // recompute the phase half a lunar month earlier while the reference new moon
                    // is still after the displayed time
                    while (calendar.getTimeInMillis() < AstroCalc.MoonPhase.newMoon) {
                        if (lastNew == null) lastNew = (Calendar)calendar.clone();
                        // Steps back half of 2,551,442,876 ms, that is 1,275,721,438 ms or about
                        // 14.8 days, per iteration.
                        lastNew.setTimeInMillis(lastNew.getTimeInMillis() - 2551442876L / 2L);
                        new AstroCalc.MoonPhase(activity, lastNew, true);
                    }
                    sb.clear();
                    // Moon age is the displayed time minus AstroCalc.MoonPhase.newMoon, so the loop above
                    // must leave the reference at or before the displayed time for the span to be
                    // non-negative.
                    sb.append(res.getString(R.string.moon_age_label)).append(' ').append(
                            Utility.formatTimeSpan(calendar.getTimeInMillis() - AstroCalc.MoonPhase.newMoon, res, spanAbbreviation, true));
                    moonAgeView.setText(sb);
                    moonAgeView.setTextColor(Color.WHITE);
                    moonAgeView.setVisibility(View.VISIBLE);
                }

                AstroCalc.Transition moonrise = new AstroCalc.Transition("rise", AstroCalc.MOON_RISE_SET_ALT);
                AstroCalc.Transition moonset = new AstroCalc.Transition("set", AstroCalc.MOON_RISE_SET_ALT);
                // The altitude is set to 0 before the moon rise and set times are read from
                // clockSpecs.
                clockSpecs.setAltitude(0.0F);
                // Moonrise and moonset come from clockSpecs rather than a search here and are
                // rounded like the sun events.
                moonrise.setTime(Utility.roundToSeconds(clockSpecs.moonRise.getTime(), 60L));
                moonset.setTime(Utility.roundToSeconds(clockSpecs.moonSet.getTime(), 60L));

                AstroCalc.MoonPosition moonBody = new AstroCalc.MoonPosition();
                // The +30 s rounds the displayed minute of the moon's transit, as with the sun.
                long moonNoonMillis = 30000L + clockSpecs.getMoonNoon().observerTime;
                tmpCal.setTimeInMillis(moonNoonMillis);

                sb.clear();
                // The solar transit view variables are reused for the lunar transit rows.
                solarTransitView = (TextView)view.findViewById(R.id.lunar_transit);
                solarTransitView.setVisibility(View.VISIBLE);
                if (compassMode) {
                    AstroCalc.MoonPosition lunarTransit = new AstroCalc.MoonPosition();
                    lunarTransit.calculate(moonNoonMillis, clockSpecs.getLocation());
                    sb.clear();
                    sb.append(a(R.string.lunar_transit)).append(' ')
                            .append(formatDegrees((float) Math.toDegrees(lunarTransit.altitude())));
                    if (lunarTransit.altitude() > AstroCalc.SUN_RISE_SET_ALT) {
                        sb.append(a(R.string.above_horizon));
                    } else {
                        sb.append(a(R.string.below_horizon));
                    }
                } else {
                    // In clock mode the transit time is followed by its date whenever it falls on
                    // another day of year.
                    sb.append(a(R.string.lunar_transit)).append(formatTimeText(tmpCal, true).replace('\n', ' '));
                    if (tmpCal.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
                        sb.append(", ").append(formatDaySpan(tmpCal));
                    }
                }

                solarTransitView.setText(sb);

                solarTransitDeltaView = (TextView)view.findViewById(R.id.lunar_transit_delta);
                fDisplayed = false;
                // Same delta rule as the solar transit: date for more than one day ahead, else
                // relative when near now.
                if (Utility.getDayNumber(tmpCal) - Utility.getDayNumber(calendar) > 1) {
                    solarTransitDeltaView.setText(formatDaySpan(tmpCal));
                    fDisplayed = true;
                }
                else if (nearNow) {
                    solarTransitDeltaView.setText(formatRelativeTime(res, moonNoonMillis, localTime));
                    fDisplayed = true;
                }
                solarTransitDeltaView.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);

                // start the nadir search 12.5 hours from the transit
                AstroCalc.MoonPosition lunarNadir = new AstroCalc.MoonPosition();
                // 45,000,000 ms is the 12.5 hours in the comment above; the search goes forward
                // when the transit was before midday and backward otherwise, and runs at the
                // antipode.
                if (tmpCal.get(Calendar.HOUR_OF_DAY) < 12) {
                    lunarNadir.observerTime = moonNoonMillis + 45000000L;
                } else {
                    lunarNadir.observerTime = moonNoonMillis - 45000000L;
                }
                lunarNadir.findTransit(lunarNadir.observerTime, antipode);

                TextView lunar_nadir = (TextView)view.findViewById(R.id.lunar_nadir);
                lunar_nadir.setVisibility(View.VISIBLE);
                if (compassMode) {
                    // The displayed nadir time carries the same 30-second rounding as the other
                    // events.
                    antiCal.setTimeInMillis(lunarNadir.observerTime + 30000L);
                    lunarNadir.calculate(lunarNadir.observerTime, namedLocation.getLocation());
                    sb.clear();
                    sb.append(a(R.string.lunar_nadir)).append(' ')
                            .append(formatDegrees((float) Math.toDegrees(lunarNadir.altitude())));
                    if (lunarNadir.altitude() > AstroCalc.SUN_RISE_SET_ALT) {
                        sb.append(a(R.string.above_horizon));
                    } else {
                        sb.append(a(R.string.below_horizon));
                    }
                    lunar_nadir.setText(sb);
                } else {
                    antiCal.setTimeInMillis(lunarNadir.observerTime + 30000L);
                    lunar_nadir.setText(a(R.string.lunar_nadir) +
                            formatTimeText(antiCal, true).replace('\n', ' '));
                }

                TextView lunar_nadir_delta = (TextView)view.findViewById(R.id.lunar_nadir_delta);
                fDisplayed = false;
                if (Utility.getDayNumber(antiCal) - Utility.getDayNumber(calendar) > 1) {
                    lunar_nadir_delta.setText(formatDaySpan(antiCal));
                    fDisplayed = true;
                }
                else if (nearNow) {
                    // The relative text uses the same rounded moment that is displayed.
                    lunar_nadir_delta.setText(formatRelativeTime(res, lunarNadir.observerTime + 30000L, localTime));
                    fDisplayed = true;
                }
                lunar_nadir_delta.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);

                TextView moonRiseText = (TextView)view.findViewById(R.id.moonrise);
                // Calendar.setTime takes a Date, so the Transition is passed directly; the delta
                // row below reads eventCal for its day test.
                eventCal.setTime(moonrise);
                if (moonRiseText != null) {
                    if (compassMode) {
                        moonBody.calculate(moonrise.getTime(), here);
                        // Moonrise bearing is taken from azimuth(altitude) at the rise altitude,
                        // while moonset below uses azimuth() after calculate.
                        moonRiseText.setText(a(R.string.moonrise).replaceAll("(\\n)+", " ") + '\n' +
                                Geo.formatAngle(activity, moonBody.azimuth(moonrise.alt) - geoRad));
                    } else {
                        moonRiseText.setText(a(R.string.moonrise) + formatTimeText(eventCal, false));
                    }
                    moonRiseText.setTextColor(Color.WHITE);
                }

                TextView moonRiseDelta = (TextView)view.findViewById(R.id.moonrise_delta);
                // Each moon row is null-checked, so a layout without it just skips that row.
                if (moonRiseDelta != null) {
                    fDisplayed = false;
                    if (eventCal.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
                        moonRiseDelta.setText(formatDaySpan(eventCal));
                        moonRiseDelta.setTextColor(Color.WHITE);
                        fDisplayed = true;
                    } else if (nearNow) {
                        moonRiseDelta.setText(formatRelativeTime(res, moonrise.getTime(), localTime));
                        moonRiseDelta.setTextColor(Color.WHITE);
                        fDisplayed = true;
                    }
                    moonRiseDelta.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);
                }

                view.findViewById(R.id.moon_area).setVisibility(View.VISIBLE);

                TextView moonSetText = (TextView)view.findViewById(R.id.moonset);
                // eventCal now holds the moonset for both the moonset text and its delta row.
                eventCal.setTime(moonset);
                if (moonSetText != null) {
                    if (compassMode) {
                        moonBody.calculate(moonset.getTime(), here);
                        moonSetText.setText(a(R.string.moonset).replaceAll("(\\n)+", " ") + '\n' +
                                Geo.formatAngle(activity, moonBody.azimuth() - geoRad));
                    } else {
                        moonSetText.setText(a(R.string.moonset) + formatTimeText(eventCal, false));
                    }
                    moonSetText.setTextColor(Color.WHITE);
                }

                TextView moonSetDelta = (TextView)view.findViewById(R.id.moonset_delta);
                if (moonSetDelta != null) {
                    fDisplayed = false;
                    if (eventCal.get(Calendar.DAY_OF_YEAR) != dayOfYear) {
                        moonSetDelta.setText(formatDaySpan(eventCal));
                        moonSetDelta.setTextColor(Color.WHITE);
                        fDisplayed = true;
                    } else if (nearNow) {
                        moonSetDelta.setText(formatRelativeTime(res, moonset.getTime(), localTime));
                        moonSetDelta.setTextColor(Color.WHITE);
                        fDisplayed = true;
                    }
                    moonSetDelta.setVisibility(fDisplayed ? View.VISIBLE : View.GONE);
                }
            }

            if (logConfig.enabled) Log.d("DataFragment", "...updateText completed.");
        }
    }

    /**
     * Prints the absolute value with one decimal and a trailing space, e.g. −3.47 becomes "3.5° ";
     * callers state the side with above/below text.
     */
    private String formatDegrees(float degrees) {
        return String.format(Locale.getDefault(), "%3.1f\u00b0 ", Math.abs(degrees));
    }

    /**
     * The location area is looked up through the host, like the date area.
     */
    private void setLocationAreaVisible(boolean visible) {
        j().findViewById(R.id.location_area).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only a non-empty label triggers work; the label itself is not shown, and the title is reset
     * from the current mode on the UI thread.
     */
    @Override
    public void onLabelChanged(Context c, String label) {
        if (!TextUtils.isEmpty(label) && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the fragment can be destroyed
                    // between posting and running.
                    if (activity != null && clockView != null) {
                        activity.setModeTitle(clockView.getCompassMode() ? R.string.compass : R.string.clock);
                    }
                }
            });
        }
    }

    /**
     * Marks the clock for redraw and rebuilds the text; once a sync_done key exists the watch
     * settings are pushed too.
     */
    public void refreshClock() {
        clockView.setDirty(true);
        updateText();

        if (prefs.contains("PrefListener.sync_done")) {
            prefSync.sync();
        }
    }

    /**
     * Static, so it keeps only the activity it was given and no reference to this fragment.
     */
    private static class LocationSettingsClickListener implements View.OnClickListener {
        private Activity activity;
        public LocationSettingsClickListener(Activity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            activity.startActivity(new Intent(activity, LocationSettings.class));
        }
    }
}
