/*
 * Shows a clock view with a scrollable text panel of sun and moon events for the displayed date
 * and the device location. It lists rise, set, transit, dawn, dusk, day and night length, moon
 * phase and moon age, and how far each event is from now. Time ticks, location fixes, view size
 * changes and reverse geocoding results all end in updateText(), which reads the clock view's
 * specs and fills or hides the text views. In compass mode, compass bearings take the place of
 * times, and the day and night views show the sun's and moon's current position. Lifecycle
 * callbacks start and stop the time receiver and location updates in matching pairs.
 */
package com.garvatec.android.license;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import name.raltelio.common.AstroCalc;
import name.raltelio.common.AstroCalc.MoonPhase;
import name.raltelio.common.AstroCalc.MoonPhase.PhaseDescriptionType;
import name.raltelio.common.AstroCalc.MoonPosition;
import name.raltelio.common.AstroCalc.OrbitalPosition;
import name.raltelio.common.AstroCalc.SunPosition;
import name.raltelio.common.AstroCalc.Transition;
import name.raltelio.common.BaseApp;
import name.raltelio.common.DeviceLocation;
import name.raltelio.common.Geo;
import name.raltelio.common.SizedRelativeLayout;
import name.raltelio.common.TimeReceiver;
import name.raltelio.common.Utility;
import name.raltelio.common.Utility.AbbreviationType;

import static com.garvatec.android.license.ClockGraphics.DAY_SKY_COLOR_EDGE;
import static com.garvatec.android.license.ClockGraphics.HOUR_HAND_COLOR;
import static com.garvatec.android.license.ClockGraphics.SUN_RISE_SET_COLOR;
import static name.raltelio.common.AstroCalc.MOON_RISE_SET_ALT;
import static name.raltelio.common.AstroCalc.SUN_RISE_SET_ALT;
import static name.raltelio.common.Geo.DEGREE_SYMBOL;
import static name.raltelio.common.Utility.capitalize;
import static name.raltelio.common.Utility.roundToInterval;

/**
 * Registers itself as the listener for reverse geocoding, location, time broadcasts and clock size
 * changes, so all these callbacks land on the main fragment instance.
 */
public class ClockFragment extends Fragment implements Geo.ReverseGeocodeListener,
LocationListener, TimeReceiver.TimeListener, SizedRelativeLayout.SizeChangeListener {

    /**
     * Compile-time switch for the debug logging below; while it is false, every Log.d call is
     * dropped.
     */
    private static final boolean DOLOG = false;
    /**
     * Static but set by each constructor call, so every instance writes the same simple class name
     * into it.
     */
    private static String TAG;
    /**
     * The clock view inflated in onCreateView; updateText reads its specs, graphics and
     * orientation, and onDestroy nulls it.
     */
    public GarvaTec clock;

    // Colors
    private static final int DAWN_DUSK_COLOR = Color.rgb(0x42, 0x7a, 0xb3);

    /**
     * Cached in onCreate and used as the Context for formatting, location and string lookups;
     * onDestroy nulls it.
     */
    private Activity activity;

    /**
     * Day-of-year of the displayed calendar, set near the start of updateText; displayTime
     * compares against it to decide whether a date line is added.
     */
    private long todayNum;

    // Time zone text area
    private RelativeLayout timeZoneArea;

    // Location text view
    private TextView locationView;
    /**
     * One listener shared by the time zone area and the location text, so a click on either runs
     * the same handler.
     */
    private SettingsActivity.LocationClickListener onLocationClick;

    // Screen metrics
    private DisplayMetrics metrics;

    // Scroll
    private ScrollView scroller;
    /**
     * Stays 0 until onSizeChanged reports a new width; onResume calls updateText only after this
     * is positive, so text is not built before layout.
     */
    private int viewWidth;
    /**
     * Vertical scroll offset saved by hideText and restored by scrollTo at the end of each update,
     * so redrawing the text keeps the reader's place.
     */
    private int scrollPos;

    // Sun and moon times, durations
    private AbbreviationType abbrevSpans;
    /**
     * Chosen in onActivityCreated from boolean resources: abbrevSpans is used for durations such
     * as day length, and abbrevDeltas for the "in"/"ago" distances.
     */
    private AbbreviationType abbrevDeltas;

    /**
     * Format string for String.format, with the same Calendar or Date passed three times; the
     * 24-hour form uses only two of the arguments, and the extra one is ignored.
     */
    private String timeFormat;

    // Date/time changes
    private TimeReceiver timeReceiver;

    /**
     * Only resets the width and scroll fields; views and receivers are created later in the
     * lifecycle.
     */
    public ClockFragment() {
        TAG = getClass().getSimpleName();
        viewWidth = 0;
        scrollPos = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is available here, so the time receiver can be tied to it before any
        // view exists.
        activity = getActivity();
        timeReceiver = new TimeReceiver(activity, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View result = inflater.inflate(R.layout.clock_fragment, container, false);

        clock = (GarvaTec)result.findViewById(R.id.clock);
        // Size changes of the clock view call back onSizeChanged, which is what first triggers
        // text building.
        clock.sizeChangeListener = this;
        scroller = (ScrollView)result.findViewById(R.id.text_area);
        locationView = (TextView)result.findViewById(R.id.location);
        timeZoneArea = (RelativeLayout)result.findViewById(R.id.timezone_area);

        onLocationClick = new SettingsActivity.LocationClickListener(activity);
        timeZoneArea.setOnClickListener(onLocationClick);
        result.findViewById(R.id.location).setOnClickListener(onLocationClick);

        // Looks up a launch intent for a companion moon app, trying one package name and then a
        // second one as a fallback; any exception counts as not installed.
        PackageManager pkgMgr = activity.getPackageManager();
        try {
            moonIntent = pkgMgr.getLaunchIntentForPackage("com.daylightmap.moon.pro.android");
        } catch (Exception e) {
            moonIntent = null;
        }
        if (moonIntent == null) {
            try {
                moonIntent = pkgMgr.getLaunchIntentForPackage("com.daylightmap.moon.android");
            } catch (Exception e) {
                moonIntent = null;
            }
        }
        // Moon-related rows react to touch only when a launch intent was found; updateText
        // attaches the same listener again to the moonrise and moonset areas.
        if (moonIntent != null) {
            result.findViewById(R.id.moon_phase).setOnTouchListener(onMoonTouch);
            result.findViewById(R.id.moon_age).setOnTouchListener(onMoonTouch);
            result.findViewById(R.id.lunar_transit).setOnTouchListener(onMoonTouch);
            result.findViewById(R.id.moonrise_area).setOnTouchListener(onMoonTouch);
            result.findViewById(R.id.moonset_area).setOnTouchListener(onMoonTouch);
        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Captures the screen metrics of the default display once the activity window exists.
        metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Resources resources = getResources();

        // Abbreviate figures for sunrise/sunset durations, i.e., remove "hours"?
        if (resources.getBoolean(R.bool.abbreviate_span_hours)) {
            // The hours flag is checked first, so if both flags are true, ABBREV_ALL wins over
            // ABBREV_MINUTES.
            abbrevSpans = AbbreviationType.ABBREV_ALL;
        } else if (resources.getBoolean(R.bool.abbreviate_span_minutes)) {
            abbrevSpans = AbbreviationType.ABBREV_MINUTES;
        } else {
            abbrevSpans = AbbreviationType.ABBREV_NONE;
        }

        // Abbreviate figures for sunrise/sunset changes, i.e., remove "hours"?
        if (resources.getBoolean(R.bool.abbreviate_delta_hours)) {
            // Same precedence as for spans: the hours flag overrides the minutes flag.
            abbrevDeltas = AbbreviationType.ABBREV_ALL;
        } else if (resources.getBoolean(R.bool.abbreviate_delta_minutes)) {
            abbrevDeltas = AbbreviationType.ABBREV_MINUTES;
        } else {
            abbrevDeltas = AbbreviationType.ABBREV_NONE;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DOLOG) Log.d(TAG, "onStart()");
        // 24- or 12-hour
        if (DateFormat.is24HourFormat(activity)) {
            timeFormat = " %tk:%tM";
        } else {
            timeFormat = " %tl:%tM\u00a0%tp";
        }
        // Placeholder until updateText replaces it with the provider description; onResume may
        // switch it to the acquiring text first.
        locationView.setText(R.string.loading_ellipses);
        locationView.setTextColor(Color.LTGRAY);
        locationView.setVisibility(View.VISIBLE);
        // Paired with timeReceiver.onStop() in onStop, so time broadcasts are received only
        // between start and stop.
        timeReceiver.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DOLOG) Log.d(TAG, "onResume()");

        // Location updates begin here and end in onPause; fixes arrive through onLocationChanged.
        DeviceLocation here = DeviceLocation.getInstance(activity);
        here.startUpdates(this);
        // With a known location, the label changes from loading to acquiring while a fresh fix is
        // awaited.
        if (here.getLocation() != null) {
            locationView.setText(R.string.acquiring);
            locationView.setTextColor(Color.LTGRAY);
            locationView.setVisibility(View.VISIBLE);
        }

        clock.onResume();
        // Skips the text build until a width has been measured; before that, onSizeChanged
        // triggers the first update.
        if (viewWidth > 0) {
            updateText();
        }
    }

    @Override
    public void onPause() {
        if (DOLOG) Log.d(TAG, "onPause()");
        // Stopped before the clock is paused, mirroring the start order in onResume.
        DeviceLocation.getInstance(activity).stopUpdates(this);
        clock.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (DOLOG) Log.d(TAG, "onStop()");
        timeReceiver.onStop();
        // The hands are cleared on stop; the time receiver is stopped just before, so no tick
        // redraws them afterwards.
        clock.clearHands();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (DOLOG) Log.d(TAG, "onDestroy()");
        // Drops references to the views and activity once the clock is destroyed; later calls that
        // use clock would fail, so no callbacks may arrive after this.
        clock.onDestroy();
        clock = null;
        activity = null;
        timeZoneArea = null;
        locationView.setBackgroundResource(0);
        super.onDestroy();
    }

    @Override
    public void onTimeChanged(String action) {
        if (DOLOG) Log.d(TAG, "onTimeChanged() " + action);
        // Only minute ticks, time zone changes and clock changes are handled; any other action is
        // ignored.
        if (action.equals(Intent.ACTION_TIME_TICK) ||
                action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                action.equals(Intent.ACTION_TIME_CHANGED)) {
                // Set the calendar to the displayed time
            if (clock.specs != null) {
                // Resets the clock's calendar to the displayed date, then redraws face, hands and
                // text in that order, so the text reads the updated specs.
                clock.specs.setCalendar(TerraTimeApp.getDisplayedDate());
                clock.updateFace();
                clock.updateHands();
                updateText();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (DOLOG) Log.d(TAG, "onSizeChanged() new=" + w + "x" + h + " old=" + oldw + "x" + oldh);
        if (w != oldw) {
            viewWidth = w;
            updateText();
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (DOLOG) Log.d(TAG, "onLocationChanged() " + newLocation);
        if (clock.getCompassMode()) {
            clock.updateHands();
        }
        clock.updateFace();
        updateText();
    }

    /**
     * Provider status events need no action here.
     */
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Empties the face and text, clearing the hands only in compass mode; it reads clock.specs
     * without a null check, so specs must be set.
     */
    public void clear() {
        clock.clearFace();
        if (clock.specs.getCompassMode()) {
            clock.clearHands();
        }
        hideText();
    }

    /**
     * Formats a time with timeFormat and appends an abbreviated date when the day is two or more
     * days from todayNum; for example, with today at day 100, day 101 shows time only, while day
     * 102 adds the date.
     */
    private CharSequence displayTime(Calendar when) {
        StringBuilder result = new StringBuilder(String.format(timeFormat, when, when, when));
        if (Math.abs(todayNum - when.get(Calendar.DAY_OF_YEAR)) >= 2) {
            result.append('\n').append(DateUtils.formatDateTime(activity,
                    when.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE));
        }
        return result;
    }

    /**
     * Formats the gap between two times with abbrevDeltas and wraps it as "in" when time1 is later
     * and "ago" otherwise; equal times take the "ago" form.
     */
    private String formatDelta(Resources resources, long time1, long time2) {
        String span = Utility.formatDuration(Math.abs(time1 - time2), resources, abbrevDeltas);
        return ( (time1 > time2) ? getString(R.string.in, "", span) : getString(R.string.ago, "", span) );
    }

    /**
     * Saves the scroll position before hiding, so a later scrollTo can restore it; the time zone
     * area stays in the layout as INVISIBLE while the event rows are removed with GONE.
     */
    private void hideText() {
        scrollPos = scroller.getScrollY();
        timeZoneArea.setVisibility(View.INVISIBLE);
        View rootView = getView();
        rootView.findViewById(R.id.day_length).setVisibility(View.GONE);
        rootView.findViewById(R.id.solar_transit).setVisibility(View.GONE);
        rootView.findViewById(R.id.sunrise_area).setVisibility(View.GONE);
        rootView.findViewById(R.id.sunset_area).setVisibility(View.GONE);
        rootView.findViewById(R.id.dawn_area).setVisibility(View.GONE);
        rootView.findViewById(R.id.dusk_area).setVisibility(View.GONE);
        rootView.findViewById(R.id.lunar_transit).setVisibility(View.GONE);
        rootView.findViewById(R.id.moonrise_area).setVisibility(View.GONE);
        rootView.findViewById(R.id.moonset_area).setVisibility(View.GONE);
        rootView.findViewById(R.id.moon_phase).setVisibility(View.GONE);
        rootView.findViewById(R.id.moon_age).setVisibility(View.GONE);
        rootView.findViewById(R.id.night_length).setVisibility(View.GONE);
    }

    /**
     * Launch intent found in onCreateView, or null when neither package resolved; the touch
     * listener is only attached when it is not null.
     */
    private Intent moonIntent = null;

    /**
     * Treats a touch as a tap when the finger lifts within the tap timeout and within the scaled
     * touch slop of where it went down; a tap opens the moon app with the displayed time and the
     * location.
     */
    private View.OnTouchListener onMoonTouch = new View.OnTouchListener() {
        private Point pointDown = new Point(0,0);
        private long timeDown = 0;

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Records where and when the press began; both are read on ACTION_UP.
                    pointDown = new Point((int)event.getX(), (int)event.getY());
                    timeDown = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_UP:
                    // A press that is held too long, or that moves 10 pixels when the slop is 8,
                    // does not launch anything.
                    if (System.currentTimeMillis() - timeDown < ViewConfiguration.getTapTimeout()) {

                        ViewConfiguration config = ViewConfiguration.get(getActivity());
                        double distance = Math.hypot(pointDown.x - event.getX(), pointDown.y - event.getY());
                        if (distance < config.getScaledTouchSlop()) {

                            // Extras are added to the same intent object on each tap, so the
                            // values from the latest tap replace the earlier ones.
                            moonIntent.putExtra("com.daylightmap.moon.pro.android.displayed_date",
                                    TerraTimeApp.getDisplayedTime());
                            moonIntent.putExtra("com.daylightmap.moon.pro.android.location",
                                    DeviceLocation.getInstance(activity));
                            startActivity(moonIntent);
                        }
                    }
                    break;

                default:
                    break;

            }

            // Returns false so the event is not consumed and the view's own handling still runs.
            return false;
        }
    };

    /**
     * Rebuilds every text row from clock.specs, in this order: time zone note, sun rows, dawn/dusk
     * or compass rows, moon phase and age, moon rows, location. It returns early when there is no
     * root view, no specs or no location, and ends by restoring the scroll position.
     */
    public void updateText() {
        if (DOLOG) Log.d(TAG, "updateText()");

        View rootView = getView();
        if (rootView == null) {
            if (DOLOG) Log.d(TAG, "getView() returned null in updateText()");
            return;
        }

        Resources resources = getResources();

        // No specs means nothing to compute, so all rows are hidden and the saved scroll position
        // is restored.
        if (clock.specs == null) {
            hideText();   // nothing to show
            scroller.scrollTo(0, scrollPos);
            return;
        }

        // Error message for missing location
        if (!clock.specs.hasLocation()) {
            // Without a location no event can be computed; the location label turns into a
            // multi-line warning and the rows are hidden.
            locationView.setText(R.string.cant_get_location);
            locationView.setTextColor(Color.YELLOW);
            locationView.setSingleLine(false);
            hideText();   // nothing to show
            scroller.scrollTo(0, scrollPos);
            return;
        }

        // One builder reused for each row; delete(0, 999) empties it before each new row.
        StringBuilder display = new StringBuilder();  // display text

        Date now = clock.specs.getDate();
        // todayNum must be set before any displayTime call below.
        todayNum = clock.specs.getCalendar().get(Calendar.DAY_OF_YEAR);
        boolean compassMode = clock.getCompassMode();

        // Widens the side padding of both columns in landscape when BaseApp.IS_BB is set.
        if (BaseApp.IS_BB && clock.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.findViewById(R.id.left_column).setPadding(40, 0, 40, 0);
            rootView.findViewById(R.id.right_column).setPadding(40, 0, 40, 0);
        }

        // The time difference between the displayed time and the current time
        TimeZone zone = TerraTimeApp.getTimeZone();
        // Difference between the chosen zone's offset and the device default offset at the
        // displayed time; with no chosen zone, it is 0.
        long zoneOffset = ( (zone == null) ? 0 :
            zone.getOffset(clock.specs.getTime()) -
            TimeZone.getDefault().getOffset(clock.specs.getTime()));
        // In compass mode with no zone difference, the gap between the displayed time and the real
        // current time is used instead.
        if (zoneOffset == 0 && compassMode) {
            zoneOffset = now.getTime() - System.currentTimeMillis();
        }

        timeZoneArea.setVisibility(View.VISIBLE);
        // Gaps under one minute collapse the area to zero height; it is still marked visible, so a
        // later update only needs to restore WRAP_CONTENT.
        if (Math.abs(zoneOffset) < 60000) {
            timeZoneArea.getLayoutParams().height = 0;
        } else {
            timeZoneArea.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            TextView view = (TextView)rootView.findViewById(R.id.timezone);
            display.delete(0, 999);
            if (compassMode) {
                Date local = new Date(System.currentTimeMillis() + zoneOffset);
                display.append(getString(R.string.local_time_is, String.format(timeFormat, local, local, local).trim()));
            } else {
                // Converted to whole minutes; for example, -5400000 ms becomes -90, giving 1 hour,
                // then -90 % 60 = -30 adds 30 minutes, and the negative sign selects "earlier".
                zoneOffset /= 60000;
                int hours = (int)(Math.abs(zoneOffset) / (long)60);
                display.append(getString(R.string.timezone_prefix, hours)).append(' ').
                    append(resources.getQuantityString(R.plurals.hour, hours)).append(' ');
                if (zoneOffset % (long)60 != 0) {
                    display.append(Math.abs(zoneOffset) % (long)60).append(' ').
                            append(getString(R.string.minute_abbrev)).append(' ');
                }
                if (zoneOffset > 0) {   // positive = "later" time zone
                    display.append(getString(R.string.later));
                } else {
                    display.append(getString(R.string.earlier));
                }
                display.append(' ').append(getString(R.string.timezone_suffix));
            }
            view.setText(display);
        }

        Location location = clock.specs.getLocation();

        SunPosition sunRisePos = new SunPosition();
        SunPosition sunSetPos = new SunPosition();
        // The solar transit of the displayed day anchors the rise and set searches below.
        long transit = sunRisePos.findTransit(clock.specs.getCalendar(), location);
        // AM/PM of the displayed time; on a 12-hour dial it decides which sun and dawn/dusk rows
        // are greyed out.
        boolean morning = clock.specs.getCalendar().get(Calendar.AM_PM) == Calendar.AM;

        // Sunrise, sunset
        Transition riseCoords = new AstroCalc.Transition("rise", SUN_RISE_SET_ALT);
        Transition setCoords = new AstroCalc.Transition("set", SUN_RISE_SET_ALT);
        sunRisePos.transitionTime(riseCoords, location, transit, true);
        sunSetPos.transitionTime(setCoords, location, transit, true);
        // Day length is taken from the unrounded rise and set times, before they are rounded for
        // display and deltas.
        long trueDayLength = setCoords.getTime() - riseCoords.getTime();   // precise
        riseCoords.setTime(roundToInterval(riseCoords.getTime(), 60));
        setCoords.setTime(roundToInterval(setCoords.getTime(), 60));
        // Uses the clock calendar's time zone, so every displayed time is in the zone shown on the
        // dial.
        Calendar transitionCal = Calendar.getInstance(clock.specs.getCalendar().getTimeZone());

        // Solar transit
        TextView view = (TextView)rootView.findViewById(R.id.solar_transit);
        if (compassMode) {
            view.setVisibility(View.GONE);
        } else {
            transitionCal.setTimeInMillis(transit);
            // Adding 30 seconds makes the minute-only format round to the nearest minute, because
            // the format drops the seconds: 12:04:40 shows as 12:05.
            transitionCal.add(Calendar.SECOND, 30);
            view.setText(getString(R.string.solar_transit) + displayTime(transitionCal));
            view.setTextColor(HOUR_HAND_COLOR);
            view.setVisibility(View.VISIBLE);
        }

        // Sunrise
        view = (TextView)rootView.findViewById(R.id.sunrise);
        if (compassMode) {
            // In compass mode the row shows a compass bearing of the sun instead of a clock time.
            view.setText(getString(R.string.sunrise) + Geo.describeHeading(activity, sunRisePos.azimuth()));
        } else {
            transitionCal.setTime(riseCoords);
            view.setText(getString(R.string.sunrise) + displayTime(transitionCal));
        }
        // On a 12-hour dial (type 12), sunrise is greyed during the afternoon; sunset below is
        // greyed during the morning.
        if (clock.specs.type == 12 && !morning) {
            view.setTextColor(Color.LTGRAY);
        } else {
            view.setTextColor(SUN_RISE_SET_COLOR);
        }

        // Sunrise delta
        view = (TextView)rootView.findViewById(R.id.sunrise_delta);
        // Distances from now make sense only when the current time is displayed, so they are
        // hidden for any other date.
        if (TerraTimeApp.isDisplayCurrent()) {
            view.setText(formatDelta(resources, riseCoords.getTime(), now.getTime()));
            if (clock.specs.type == 12 && !morning) {
                view.setTextColor(Color.LTGRAY);
            } else {
                view.setTextColor(SUN_RISE_SET_COLOR);
            }
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.sunrise_area).setVisibility(View.VISIBLE);

        // Sunset
        view = (TextView)rootView.findViewById(R.id.sunset);
        if (compassMode) {
            view.setText(getString(R.string.sunset) + Geo.describeHeading(activity, sunSetPos.azimuth()));
        } else {
            transitionCal.setTime(setCoords);
            view.setText(getString(R.string.sunset) + displayTime(transitionCal));
        }
        if (clock.specs.type == 12 && morning) {
            view.setTextColor(Color.LTGRAY);
        } else {
            view.setTextColor(SUN_RISE_SET_COLOR);
        }

        // Sunset delta
        view = (TextView)rootView.findViewById(R.id.sunset_delta);
        if (TerraTimeApp.isDisplayCurrent()) {
            view.setText(formatDelta(resources, setCoords.getTime(), now.getTime()));
            if (clock.specs.type == 12 && morning) {
                view.setTextColor(Color.LTGRAY);
            } else {
                view.setTextColor(SUN_RISE_SET_COLOR);
            }
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.sunset_area).setVisibility(View.VISIBLE);

        Transition dawnCoords;
        Transition duskCoords;
        TextView dawnDeltaView;
        TextView duskDeltaView;
        // Compass mode has no dawn or dusk rows and reuses the day and night length views for the
        // sun's and moon's current bearing and altitude.
        if (compassMode) {
            rootView.findViewById(R.id.dawn_area).setVisibility(View.GONE);
            rootView.findViewById(R.id.dusk_area).setVisibility(View.GONE);

            OrbitalPosition positionNow = new SunPosition();
            positionNow.calculate(clock.specs.getTime(), location);

            // Altitude is converted to degrees for display only; the horizon test below compares
            // the raw altitude() value with SUN_RISE_SET_ALT.
            float altitudeNow = (float)Math.toDegrees(positionNow.altitude());
            double currentAzimuth = positionNow.azimuth();
            display.delete(0, 999);
            display.append(getString(R.string.sun_currently)).
                append(Geo.describeHeading(activity, currentAzimuth)).
                append(String.format(",\n%3.0f%s ", Math.abs(altitudeNow), DEGREE_SYMBOL));

            TextView dayTextView = (TextView)rootView.findViewById(R.id.day_length);
            if (positionNow.altitude() > SUN_RISE_SET_ALT) {
                display.append(getString(R.string.above_horizon));
                dayTextView.setText(display);
                dayTextView.setTextColor(DAY_SKY_COLOR_EDGE);
                dayTextView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                display.append(getString(R.string.below_horizon));
                dayTextView.setText(display);
                dayTextView.setTextColor(Color.BLACK);
                // Below the horizon, the row switches to black text on the white background
                // drawable, and the branch above restores a transparent background, because the
                // same view also serves the non-compass layout.
                dayTextView.setBackgroundDrawable(resources.getDrawable(R.drawable.white_background));
            }
            dayTextView.setVisibility(View.VISIBLE);

            OrbitalPosition positionNowMoon = new MoonPosition();
            positionNowMoon.calculate(clock.specs.getTime(), location);

            float altitudeNowMoon = (float)Math.toDegrees(positionNowMoon.altitude());
            double currentAzimuthMoon = positionNowMoon.azimuth();
            display.delete(0, 999);
            display.append(getString(R.string.moon_currently)).
                append(Geo.describeHeading(activity, currentAzimuthMoon)).
                append(String.format(",\n%3.0f%s ", Math.abs(altitudeNowMoon), DEGREE_SYMBOL));

            TextView nightView = (TextView)rootView.findViewById(R.id.night_length);
            if (positionNowMoon.altitude() > MOON_RISE_SET_ALT) {
                display.append(getString(R.string.above_horizon));
            } else {
                display.append(getString(R.string.below_horizon));
            }
            nightView.setText(display);
            nightView.setTextColor(Color.LTGRAY);
            nightView.setBackgroundColor(Color.TRANSPARENT);
            nightView.setVisibility(View.VISIBLE);

        } else {
            rootView.findViewById(R.id.dawn_area).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dusk_area).setVisibility(View.VISIBLE);

            // Day length difference
            sunRisePos.transitionTime(riseCoords, location, (transit + DateUtils.DAY_IN_MILLIS), true);
            sunSetPos.transitionTime(setCoords, location, (transit + DateUtils.DAY_IN_MILLIS), true);
            long deltaDayLength = (setCoords.getTime() - riseCoords.getTime()) - trueDayLength;
            // Milliseconds are cut to whole seconds toward zero; for example, 95 s is shown as 1
            // min, 35 s.
            deltaDayLength /= 1000;   // seconds, truncated

            // Dawn, dusk
            dawnCoords = new Transition("dawn", clock.specs.dawnDuskAlt);
            duskCoords = new Transition("dusk", clock.specs.dawnDuskAlt);
            sunRisePos.transitionTime(dawnCoords, location, transit, true);
            sunSetPos.transitionTime(duskCoords, location, transit, true);
            dawnCoords.setTime(roundToInterval(dawnCoords.getTime(), 60));
            duskCoords.setTime(roundToInterval(duskCoords.getTime(), 60));
            // Night runs from dusk to the next dawn; for example, dawn 05:30 and dusk 20:30 give
            // 24 h + 5.5 h - 20.5 h = 9 h.
            long trueNightLength = (DateUtils.DAY_IN_MILLIS + dawnCoords.getTime()) - duskCoords.getTime();

            // Dawn
            view = (TextView)rootView.findViewById(R.id.dawn);
            transitionCal.setTime(dawnCoords);
            view.setText(getString(R.string.dawn) + displayTime(transitionCal));
            if (clock.specs.type == 12 && !morning) {
                view.setTextColor(Color.GRAY);
            } else {
                view.setTextColor(DAWN_DUSK_COLOR);
            }

            // Dawn delta
            dawnDeltaView = (TextView)rootView.findViewById(R.id.dawn_delta);
            if (TerraTimeApp.isDisplayCurrent()) {
                dawnDeltaView.setText(formatDelta(resources, dawnCoords.getTime(), now.getTime()));
                if (clock.specs.type == 12 && !morning) {
                    dawnDeltaView.setTextColor(Color.GRAY);
                } else {
                    dawnDeltaView.setTextColor(DAWN_DUSK_COLOR);
                }
                dawnDeltaView.setVisibility(View.VISIBLE);
            } else {
                dawnDeltaView.setVisibility(View.GONE);
            }

            // Dusk
            view = (TextView)rootView.findViewById(R.id.dusk);
            transitionCal.setTime(duskCoords);
            view.setText(getString(R.string.dusk) + displayTime(transitionCal));
            if (clock.specs.type == 12 && morning) {
                view.setTextColor(Color.GRAY);
            } else {
                view.setTextColor(DAWN_DUSK_COLOR);
            }

            // Dusk delta
            duskDeltaView = (TextView)rootView.findViewById(R.id.dusk_delta);
            if (TerraTimeApp.isDisplayCurrent()) {
                duskDeltaView.setText(formatDelta(resources, duskCoords.getTime(), now.getTime()));
                if (clock.specs.type == 12 && morning) {
                    duskDeltaView.setTextColor(Color.GRAY);
                } else {
                    duskDeltaView.setTextColor(DAWN_DUSK_COLOR);
                }
                duskDeltaView.setVisibility(View.VISIBLE);
            } else {
                duskDeltaView.setVisibility(View.GONE);
            }

            // Day length
            display.delete(0, 999);
            TextView dayView = (TextView)rootView.findViewById(R.id.day_length);
            // A non-positive day length (for example, no sunrise found) hides the day row
            // entirely.
            if (trueDayLength > 0) {
                display.append(getString(R.string.day_length));
                // In landscape, label and value go on separate lines; in portrait they share a
                // line.
                if (clock.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    display.append("\n");
                } else {
                    display.append(' ');
                }
                display.append(Utility.formatDuration(trueDayLength, resources, abbrevSpans)).
                    append("\n").
                    append(capitalize(getString(R.string.tomorrow))).
                    append(": ");
                if (clock.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    display.append("\n");
                }
                if (deltaDayLength >= 0) {
                    display.append(deltaDayLength / 60).append(' ').
                        append(getString(R.string.minute_abbrev)).append(", "). // 60 seconds per minute!
                        append(deltaDayLength % 60).append(' ').
                        append(getString(R.string.second_abbrev)).append(' ').
                        append(getString(R.string.longer));
                } else {
                    // Negated so the minute and second figures print without a minus sign;
                    // "shorter" carries the direction.
                    deltaDayLength *= -1;
                    display.append(deltaDayLength / 60).append(' ').
                        append(getString(R.string.minute_abbrev)).append(", "). // 60 seconds per minute!
                        append(deltaDayLength % 60).append(' ').
                        append(getString(R.string.second_abbrev)).append(' ').
                        append(getString(R.string.shorter));
                }
                dayView.setText(display);
                dayView.setTextColor(DAY_SKY_COLOR_EDGE);
                dayView.setBackgroundColor(Color.TRANSPARENT);
                dayView.setVisibility(View.VISIBLE);
            } else {
                dayView.setVisibility(View.GONE);
            }

            // Night length
            TextView nightView = (TextView)rootView.findViewById(R.id.night_length);
            // A night length of zero or less, or of a full day or more, hides the row.
            if (trueNightLength > 0 && trueNightLength < DateUtils.DAY_IN_MILLIS) {   // less than a full day of darkness
                display.delete(0, 999);
                display.append(getString(R.string.night_length));
                if (clock.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    display.append('\n');
                } else {
                    display.append(' ');
                }
                display.append(Utility.formatDuration(trueNightLength, resources, abbrevSpans));
                display.append('\n').append(getString(R.string.twilight_length));
                if (clock.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    display.append('\n');
                } else {
                    display.append(' ');
                }
                // Twilight is what is left of 24 hours after night and day; for example, 9 h of
                // night and 13 h of day leave 2 h.
                long twilight = DateUtils.DAY_IN_MILLIS - (trueNightLength + trueDayLength);
                display.append(Utility.formatDuration(twilight, resources, abbrevSpans));
                nightView.setText(display);
                nightView.setTextColor(Color.BLACK);
                nightView.setBackgroundDrawable(resources.getDrawable(R.drawable.white_background));
                nightView.setVisibility(View.VISIBLE);
            } else {
                nightView.setVisibility(View.GONE);
            }
        }

        // Moon phase and age
        MoonPhase phase = new MoonPhase(activity, clock.specs.getCalendar(), true);

        // The moon rows are null-checked, so layouts without them are tolerated.
        TextView moonPhase = (TextView)rootView.findViewById(R.id.moon_phase);
        if (moonPhase != null) {
            display.delete(0, 999);
            display.append(phase.description(activity, PhaseDescriptionType.FULL_SENTENCE));
            moonPhase.setText(display);
            moonPhase.setTextColor(Color.WHITE);
            moonPhase.setVisibility(View.VISIBLE);
        }

        TextView moonAge = (TextView)rootView.findViewById(R.id.moon_age);
        if (moonAge != null) {
            // Starts from MoonPhase.newMoon; from a phase fraction of 0.5 on, a MoonPhase built
            // for a date half the constant earlier supplies the new moon that age is measured
            // from.
            long age = now.getTime() - MoonPhase.newMoon;
            if (phase.fraction >= 0.5) {
                // age of last new moon, half a synodic month back
                Calendar prev = Calendar.getInstance();
                prev.setTimeInMillis(now.getTime() - (2551442876L / 2));
                MoonPhase lastNewMoon = new MoonPhase(activity, prev, true);
                age = now.getTime() - lastNewMoon.newMoon;
            }
            display.delete(0, 999);
            display.append(resources.getString(R.string.moon_age_label)).  // don't prefix with "Moon", already displayed above
                append(' ').
                append(Utility.formatDuration(age, resources, abbrevSpans));
            moonAge.setText(display);
            moonAge.setTextColor(Color.WHITE);
            moonAge.setVisibility(View.VISIBLE);
        }

        // Moon rise and set
        if (clock.graphics == null) {
            clock.graphics = new ClockGraphics(activity, clock.specs);
        }
        clock.graphics.initMoon();

        // Moon rise/set times
        riseCoords = new Transition("rise", MOON_RISE_SET_ALT);
        setCoords = new Transition("set", MOON_RISE_SET_ALT);
        // Moon times are rounded with the same interval as the sun's before display and delta
        // calculation.
        riseCoords.setTime(roundToInterval(clock.graphics.moonRiseCoords.getTime(), 60));
        setCoords.setTime(roundToInterval(clock.graphics.moonSetCoords.getTime(), 60));

        MoonPosition moonPosition = new MoonPosition();

        // Moon transit
        view = (TextView)rootView.findViewById(R.id.lunar_transit);
        if (compassMode) {
            view.setVisibility(View.GONE);
        } else {
            // The lunar transit comes from specs and, like the solar transit, is pushed 30 seconds
            // ahead to round to the nearest minute.
            long noonMoon = clock.specs.getLunarTransit().observerTime;
            transitionCal.setTimeInMillis(noonMoon);
            transitionCal.add(Calendar.SECOND, 30);
            view.setText(getString(R.string.lunar_transit) + displayTime(transitionCal));
            view.setTextColor(Color.WHITE);
            view.setVisibility(View.VISIBLE);
        }

        // Moonrise
        view = (TextView)rootView.findViewById(R.id.moonrise);
        if (view != null) {
            if (compassMode) {
                // In compass mode, the moon's bearing at the rise time is computed and shown
                // instead of the time.
                moonPosition.calculate(riseCoords.getTime(), location);
                view.setText(getString(R.string.moonrise) + Geo.describeHeading(activity, moonPosition.azimuth()));
            } else {
                transitionCal.setTime(riseCoords);
                view.setText(getString(R.string.moonrise) + displayTime(transitionCal));
            }
            view.setTextColor(Color.WHITE);
        }

        // Moonrise delta
        view = (TextView)rootView.findViewById(R.id.moonrise_delta);
        if (view != null) {
            if (TerraTimeApp.isDisplayCurrent()) {
                view.setText(formatDelta(resources, riseCoords.getTime(), now.getTime()));
                view.setTextColor(Color.WHITE);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        // Moonrise area in UI
        View moonriseArea = rootView.findViewById(R.id.moonrise_area);
        moonriseArea.setVisibility(View.VISIBLE);
        // Touch handling is attached again on each update while the moon app intent exists.
        if (moonIntent != null) {
            moonriseArea.setOnTouchListener(onMoonTouch);
        }

        // Moonset
        view = (TextView)rootView.findViewById(R.id.moonset);
        if (view != null) {
            if (compassMode) {
                moonPosition.calculate(setCoords.getTime(), location);
                view.setText(getString(R.string.moonset) + Geo.describeHeading(activity, moonPosition.azimuth()));
            } else {
                transitionCal.setTime(setCoords);
                view.setText(getString(R.string.moonset) + displayTime(transitionCal));
            }
            view.setTextColor(Color.WHITE);
        }

        // Moonset delta
        view = (TextView)rootView.findViewById(R.id.moonset_delta);
        if (view != null) {
            if (TerraTimeApp.isDisplayCurrent()) {
                view.setText(formatDelta(resources, setCoords.getTime(), now.getTime()));
                view.setTextColor(Color.WHITE);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }

        // Moonset area
        View moonsetArea = rootView.findViewById(R.id.moonset_area);
        moonsetArea.setVisibility(View.VISIBLE);
        if (moonIntent != null) {
            moonsetArea.setOnTouchListener(onMoonTouch);
        }

        Geo.NamedLocation here = DeviceLocation.getInstance(activity);
        // Short place names are used in portrait; passing this as listener lets a finished reverse
        // geocode refresh the label.
        here.useShortForm(clock.orientation == Configuration.ORIENTATION_PORTRAIT);
        locationView.setText(Geo.describeProvider(activity, here, this));
        locationView.setTextColor(resources.getColor(R.color.where_when));
        // Returns the label to a single line after the missing-location warning may have made it
        // multi-line.
        locationView.setSingleLine(true);

        scroller.scrollTo(0, scrollPos);
    }

    // Reverse geocoding update
    @Override
    public void onReverseGeocodeCompletion(Context context, String address) {
        // An empty or null address leaves the current label; otherwise the description is rebuilt
        // without a listener, so no further lookup is requested.
        if (DOLOG) Log.d(TAG, "onReverseGeocodeCompletion() " + address);
        if (!TextUtils.isEmpty(address)) {
            Geo.NamedLocation here = DeviceLocation.getInstance(activity);
            locationView.setText(Geo.describeProvider(activity, here, null));
        }
    }

    // Refreshes the clock, then the text.
    public void refresh() {
        // The clock is refreshed first, so the text is built from its updated state.
        clock.refresh();
        updateText();
    }

}
