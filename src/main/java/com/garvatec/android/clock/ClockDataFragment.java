/*
 * Drives the data panel next to the clock view. It turns a ClockSpecs snapshot into zone,
 * daylight-saving, sun, twilight and moon text, and it swaps between a horizontal and a vertical
 * layout as the root view is resized. onCreateView inflates both layouts and registers with
 * EventBus. onActivityCreated wires the preferences, the size listener and the abbreviation
 * styles. onStart builds specs and registers for time broadcasts. The first size change sets
 * layoutMode and posts setupLayout, which attaches a layout, finds the clock and refreshes it.
 * Later time ticks, selection changes and clock edits rebuild specs and rerun updateText, while
 * the menus and buttons change preferences, the style or the override date.
 */
package com.garvatec.android.clock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.garvatec.android.ClockUtils;
import com.garvatec.android.DateTimeDialog;
import com.garvatec.android.PrefSyncService;
import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;
import com.garvatec.android.poly.EditClockDialog;
import com.garvatec.android.poly.LocationDialogFragment;
import com.garvatec.android.poly.LocationMgmtActivity;
import com.garvatec.android.poly.TimeChangeBus;
import com.garvatec.android.poly.UtcOffsetFormatKt;

import dev.raltelio.chrono.SavedPlace;

import java.util.ArrayList;
import java.util.Locale;

import name.raltelio.common.BaseApplication;
import name.raltelio.common.PermissionRequestor;
import name.raltelio.common.PrefsWrapper;
import name.raltelio.common.Utils;
import name.raltelio.common.AstroCalc;
import name.raltelio.common.astro.LocalContact;
import name.raltelio.common.astro.MoonPhase;
import name.raltelio.common.astro.MoonPhaseEvent;
import name.raltelio.common.geo.DeviceLocation;
import name.raltelio.common.geo.LocationUtils;
import name.raltelio.common.spacetime.DateTimeUtility;
import name.raltelio.common.spacetime.DateTimeUtility.AbbreviationType;
import name.raltelio.common.spacetime.TimeChangeReceiver;
import name.raltelio.common.ui.ActivityHelper;
import name.raltelio.common.ui.ResizeEvent;
import name.raltelio.common.ui.SizeChangeListener;
import name.raltelio.common.ui.SizedRelativeLayout;
import name.raltelio.common.ui.TitledDialogBuilder;

import net.danlew.android.joda.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The fragment is its own listener for provider changes, time changes, popup menu clicks, view
 * clicks and root size changes, so every callback works on the same fields.
 */
public class ClockDataFragment extends Fragment implements LocationUtils.ProviderListener,
        TimeChangeReceiver.TimeChangeListener, PopupMenu.OnMenuItemClickListener, View.OnClickListener,
        SizeChangeListener {
    /**
     * Shared logging switch from BaseApplication; every Log.d call in this class is gated on its
     * enabled flag.
     */
    private final static BaseApplication.LoggingConfig debugFlags = BaseApplication.loggingConfig;

    /**
     * Both layout variants are inflated once in onCreateView and are never attached together:
     * setupLayout puts the horizontal one in rootLayout when layoutMode is negative and the
     * vertical one otherwise.
     */
    private View verticalLayout;
    private View horizontalLayout;
    /**
     * Scrolling container of whichever layout is attached, found again by each setupLayout;
     * onEvent adjusts its bottom padding and skips the work while it is still null.
     */
    private View scrollerView;
    /**
     * Outer container returned from onCreateView. Every findViewById goes through it, so each
     * lookup resolves inside whichever layout variant is attached at that moment.
     */
    private SizedRelativeLayout rootLayout;

    /**
     * Clock view found in the attached layout by setupLayout. It is null before the first layout
     * and after onDestroy, which is why several callers check it first.
     */
    public GarvaTec clock;
    /**
     * Snapshot of the displayed time, zone, location, style and layer flags. onStart, the
     * time-change handler and setLayerOption replace or reload it. It is null until onStart, and
     * updateText hides the text while it is null.
     */
    private ClockSpecs specs = null;

    /**
     * Style and layer buttons plus their popup menus are recreated by setupLayerMenu on every
     * layout switch, because each layout variant holds its own button views.
     */
    private ImageButton stylesButton;
    private ImageButton layersButton;
    private PopupMenu stylesMenu;
    private PopupMenu layersMenu;
    /**
     * Day-stepping buttons; updateText hides both while the selected place has no location and
     * shows them again once it has one.
     */
    private ImageButton prevDayButton;
    private ImageButton nextDayButton;

    /**
     * Cached style entries of stylesMenu. The styles button and onMenuItemClick use them to keep
     * exactly one style checked.
     */
    private MenuItem classicItem, materialItem, waveItem, ouroborosItem;

    private GlobeActivity activity;
    private PrefsWrapper prefs;
    private ActivityHelper helper;
    /**
     * Day of year of specs.dateTime, set by updateText. Each event's getDayOfYear() is compared
     * with it to choose between a date line and a relative delta, and formatTime uses it as well.
     */
    private long currentDay;
    /**
     * Abbreviation styles chosen once in onActivityCreated from boolean resources:
     * spanAbbreviation formats lengths and the moon age, deltaAbbreviation formats the relative
     * in/ago text.
     */
    private AbbreviationType spanAbbreviation, deltaAbbreviation;

    /**
     * Preference sync controller. It is created in onActivityCreated, started in onStart only when
     * watch_face_sync is on, and stopped in onStop.
     */
    private PrefSyncService.SyncController prefSync;

    /**
     * 0 means no layout yet and makes updateText return at once; onSizeChanged sets -1 for the
     * horizontal layout or 1 for the vertical one.
     */
    private int layoutMode = 0;

    /**
     * Receives time broadcasts with this fragment as its listener. It is registered with the
     * activity in onStart and unregistered in onStop, so updates arrive only while the fragment is
     * started.
     */
    private TimeChangeBus timeBus = new TimeChangeBus(this, 65535);

    /**
     * True once the compass warning has been shown or the user has hidden it; onActivityCreated
     * ORs in the saved hide_compass_warning preference.
     */
    private boolean compassWarningShown = false;

    /**
     * Set when a click on the zone name opens DateTimeDialog and cleared in onResume, so repeated
     * taps before returning launch only one dialog.
     */
    private boolean zoneClickPending = false;

    /**
     * Selected saved place, fetched again at the start of every updateText. Null means no saved
     * clock is selected. The location-area click and the clock-changed filter in onTimeChanged2
     * read it.
     */
    private SavedPlace currentClockRecord = null;

    private Thread updateThread = null;

    /**
     * Chooses the editor from the record. Null opens the location management list. A
     * current-location record shows the location dialog fragment and returns before any activity
     * launch. Any other record opens the clock editor, with its place id passed as "clock_luid".
     * anchorView is the origin of the scale-up animation.
     */
    private void openLocationEditor(final SavedPlace record, View anchorView, View v) {
        Intent intent;
        if (record == null) {
            intent = new Intent(getContext(), LocationMgmtActivity.class);
        } else if (record.isCurrentLocation()) {
            LocationDialogFragment.show(getActivity(), false);
            return;
        } else {
            intent = new Intent(getContext(), EditClockDialog.class)
                    .putExtra("clock_luid", record.getPlaceId());
        }

        // The animation grows from the anchor's centre with zero starting size; an anchor 200 px
        // wide and 80 px tall starts at (100, 40). overridePendingTransition has to come right
        // after startActivity to replace that launch's transition.
        startActivity(intent,
                ActivityOptions.makeScaleUpAnimation(anchorView, anchorView.getWidth() / 2, anchorView.getHeight() / 2, 0, 0).toBundle());
        activity.overridePendingTransition(R.anim.settings_enter,
                R.anim.settings_exit);
    }

    /**
     * Saves hide_compass_warning only when the dialog's checkbox is ticked, so the next
     * onActivityCreated starts with compassWarningShown already true and the warning stays hidden.
     */
    private void onCompassWarningConfirmed(View v, DialogInterface dialog, int which) {
        if (((CheckBox) v.findViewById(R.id.checkbox)).isChecked())
            prefs.edit().putBoolean("hide_compass_warning", true).apply();
        dialog.dismiss();
    }

    /**
     * Turns the solar transit rows into a prompt. The sun area and both transit lines all open the
     * location editor for the record. A null record shows no_locations and a record without a
     * location shows no_location. The rise/set, nadir, length and moon areas are hidden, the
     * layers button is disabled, and the clock face and hands are redrawn. updateText clears these
     * listeners again once a location exists.
     */
    private void showNoLocationPrompt(final SavedPlace record) {
        final View.OnClickListener listener = v -> {
            openLocationEditor(record, rootLayout.findViewById(R.id.sun_area), v);
        };

        final View v = rootLayout.findViewById(R.id.sun_area);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(listener);

        TextView textView = (TextView) rootLayout
                .findViewById(R.id.solar_transit);
        if (record == null) {
            textView.setText(R.string.no_locations);
        } else {
            textView.setText(R.string.no_location);
        }
        textView.setOnClickListener(listener);
        textView = (TextView) rootLayout.findViewById(R.id.solar_transit_delta);
        textView.setText(R.string.no_location_action);
        textView.setOnClickListener(listener);

        rootLayout.findViewById(R.id.sun_riset_area)
                .setVisibility(View.GONE);
        rootLayout.findViewById(R.id.solar_nadir).setVisibility(View.GONE);
        rootLayout.findViewById(R.id.solar_nadir_delta).setVisibility(View.GONE);
        rootLayout.findViewById(R.id.length_area).setVisibility(View.GONE);
        rootLayout.findViewById(R.id.moon_area).setVisibility(View.GONE);

        layersButton.setEnabled(false);
        clock.updateFace();
        clock.updateHands();
    }

    /**
     * Runs only when the clock view reports no compass sensor and the warning has not been shown
     * yet. The clock heading is reset to 0 after the dialog is shown.
     */
    private void showCompassWarning() {
        if (!clock.hasCompassSensor && !compassWarningShown) {
            final View v = LayoutInflater.from(activity).inflate(
                    R.layout.checkbox_dialog, null);
            ((TextView) v.findViewById(R.id.text))
                    .setText(R.string.compass_warning_text);
            AlertDialog.Builder builder = new TitledDialogBuilder(activity);
            builder.setView(v);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> onCompassWarningConfirmed(v, dialog, which));
            builder.create().show();
            // Marked as shown as soon as the dialog opens, before the user answers, so later calls
            // on this fragment instance show nothing.
            compassWarningShown = true;
            clock.setHeading(0);
        }
    }

    /**
     * Applies one layer toggle. The refresh delay is zeroed, the preference is written, and specs
     * is reloaded so the next menu opening reads the new value. The clock reloads only when
     * ClockPrefFilter does not accept the key. The activity is flagged as having changed
     * preferences. Only clock_date changes the text, because specs.showDate decides whether
     * updateText writes the date into zone_name, and that happens only outside compass mode.
     */
    private void setLayerOption(String key, boolean value) {
        clock.refreshDelay = 0;
        prefs.putValue(key, value);
        specs.load(getContext());
        if (!new ClockUtils.ClockPrefFilter().accept(key)) {
            clock.reload(false);
        }
        activity.prefsChanged = true;
        if ("clock_date".equals(key)
                && !isCompassMode())
            updateText();
    }

    /**
     * Rebuilds every text row from specs in a fixed order: zone name, daylight-saving info, then a
     * return through the no-location prompt if specs has no location. Otherwise it writes solar
     * transit, rise and set, twilight and day or night lengths (current sun and moon positions in
     * compass mode), solar nadir, moon phase and age, lunar transit and nadir, and moonrise and
     * moonset. Each event row has a delta row holding a date, a relative span or nothing.
     */
    @SuppressLint("SetTextI18n")
    private void updateText() {
        // bail if the layout isn't ready yet
        if (rootLayout == null
                || layoutMode == 0
                || rootLayout.findViewById(R.id.location_area) == null)
            return;

        final Resources res = getResources();
        // specs is null before onStart and clock is null before the first setupLayout; in either
        // case the areas are hidden instead of being filled.
        if (specs == null || clock == null) {
            hideText();
            return;
        }

        final boolean hideTimeNotice;
        final boolean isCompass = clock.getCompassMode();

        if (debugFlags.enabled)
            Log.d("DataFragment", "updateText...");

        if (updateThread != null)
            updateThread.interrupt();

        // Fetched again on every call, so the zone label, the location prompt and the
        // location-area click follow the current selection.
        currentClockRecord = ClockUtils
                .getSelectedRecord(getContext());

        StringBuilder stringBuilder = new StringBuilder();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        TextView textView;

        final DateTime currentTime = specs.dateTime;
        final long now = System.currentTimeMillis();
        // True when the displayed time is within 90,000,000 ms (25 hours) of the wall clock, and
        // only then are relative in/ago deltas shown. After two presses of next_day the gap is
        // about 172,800,000 ms, so delta rows fall back to a date or are hidden.
        hideTimeNotice = Math.abs(now - currentTime.getMillis()) < 90000000;

        currentDay = currentTime.getDayOfYear();

        // Heading offset from specs, subtracted from every azimuth before it is turned into a
        // compass direction label.
        double eqOfCenter = specs
                .getHeadingOffset();

        DateTimeZone tz = specs.getZone();
        DateTimeZone localTz = DateTimeZone.getDefault();
        Location location = specs.getLocation();

        // Date / Zone info
        stringBuilder.setLength(0);
        // The date goes into zone_name in compass mode, or when specs.showDate is false; in clock
        // mode a newline then separates it from the zone label.
        if (isCompass || !specs.showDate) {
            stringBuilder.append(DateUtils.formatDateTime(getContext(), currentTime,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            if (!isCompass)
                stringBuilder.append('\n');
        }
        if (!isCompass) {
            // With no selected record, the device's default zone name and offset at the displayed
            // instant are formatted. IANA IDs under Etc are fixed-offset zones, so for those the
            // record's own name is shown instead of its zone description.
            if (currentClockRecord == null) {
                stringBuilder.append(UtcOffsetFormatKt.formatZoneLabel(getContext(),
                        localTz.getName(currentTime.getMillis()), localTz.getOffset(currentTime.getMillis())));
            } else {
                if (tz.getID().startsWith("Etc"))
                    stringBuilder.append(currentClockRecord
                            .getNameAt(activity, currentTime.getMillis()));
                else
                    stringBuilder.append(currentClockRecord
                            .getZoneDescr(activity, currentTime.getMillis()));
            }
        }
        ((TextView) rootLayout.findViewById(R.id.zone_name))
                .setText(stringBuilder);

        if (isCompass) {
            rootLayout.findViewById(R.id.zone_info).setVisibility(View.GONE);
        } else {
            // Joda returns the same instant from nextTransition when the zone has no later
            // transition, which is the case that prints dst_none.
            long dstTime = tz.nextTransition(currentTime.getMillis());
            if (dstTime == currentTime.getMillis()) {
                spannableStringBuilder.append(getString(R.string.dst_format, getString(R.string.dst_name), getString(R.string.dst_none)));
            } else {
                CharSequence descr = formatDate(new DateTime(dstTime, tz));

                // Offset 1 ms after the transition minus the offset 1 ms before it. A change from
                // +01:00 to +02:00 gives 3,600,000 ms, which is positive and picks the "add"
                // wording; a change back gives -3,600,000 and picks "subtract".
                final long dstDelta = tz.getOffset(dstTime + 1) - tz.getOffset(dstTime - 1);
                CharSequence delta = DateTimeUtility.formatElapsed(dstDelta, res, AbbreviationType.ABBREV_MINUTES, false);
                final int separatorResId;
                // If the current offset is standard, daylight-saving is inactive and the next
                // transition starts it; otherwise it is active and the next transition ends it.
                if (tz.isStandardOffset(currentTime.getMillis())) {
                    spannableStringBuilder.append(getString(R.string.dst_format, getString(R.string.dst_name), getString(R.string.dst_inactive)));
                    separatorResId = R.string.dst_starts;
                } else {
                    spannableStringBuilder.append(getString(R.string.dst_format, getString(R.string.dst_name), getString(R.string.dst_active)));
                    separatorResId = R.string.dst_ends;
                }
                if (dstDelta > 0)
                    spannableStringBuilder.append('\n').append(getString(separatorResId, descr, getString(R.string.add, delta)));
                else
                    spannableStringBuilder.append('\n').append(getString(separatorResId, descr, getString(R.string.subtract, delta)));
            }
            textView = (TextView) rootLayout
                    .findViewById(R.id.zone_info);
            textView.setText(spannableStringBuilder);
            textView.setVisibility(View.VISIBLE);
        }

        // Without a location, the remaining rows keep the state set by showNoLocationPrompt, and
        // the day buttons are hidden because nothing below depends on the date.
        if (location == null) {
            showNoLocationPrompt(currentClockRecord);
            nextDayButton.setVisibility(View.GONE);
            prevDayButton.setVisibility(View.GONE);
            return;
        }

        // Undoes what the no-location path disabled, since the same views stay in place across
        // calls.
        layersButton.setEnabled(true);
        nextDayButton.setVisibility(View.VISIBLE);
        prevDayButton.setVisibility(View.VISIBLE);

        // transit
        final LocalContact sunTransit = new LocalContact(AstroCalc.SunPosition.class, Math.PI / 2, specs.getSun().observerTime, location, 0);
        final AstroCalc.OrbitalPosition eventT = sunTransit.getPosition();
        final LocalContact sunrise = new LocalContact(AstroCalc.SunPosition.class, -0.0145444099, eventT.observerTime, location, 6);
        final LocalContact sunset = new LocalContact(AstroCalc.SunPosition.class, -0.0145444099, eventT.observerTime, location, 7);
        final long sunriseMillis = sunrise.getTime();
        final long sunsetMillis = sunset.getTime();
        // When set comes after rise, the length is the plain difference: rise 06:00 and set 18:00
        // give 12 h. Otherwise a day is added to set: rise 20:00 and set 04:00 give (04:00 + 24 h)
        // − 20:00 = 8 h.
        final long dayLength = sunriseMillis < sunsetMillis ? sunsetMillis - sunriseMillis : (sunsetMillis + 86400000) - sunriseMillis;
        // Rise and set go through Utils.roundToSeconds with 60 before display, and those rounded
        // values feed both the time text and the relative delta.
        final long roundedRise = Utils.roundToSeconds(sunriseMillis, 60);
        final long roundedSet = Utils.roundToSeconds(sunsetMillis, 60);
        // The displayed transit is observerTime plus 30,000 ms, but the delta row below uses the
        // unshifted observerTime.
        final DateTime dateTime = new DateTime(eventT.observerTime + 30000, tz);

        spannableStringBuilder.clear();
        textView = (TextView) rootLayout
                .findViewById(R.id.solar_transit);
        textView.setVisibility(View.VISIBLE);
        // Removes the click listener that showNoLocationPrompt may have attached to this row.
        textView.setOnClickListener(null);
        // Compass mode shows the transit altitude in degrees. It is marked above or below the
        // horizon by comparing it with the same constant passed as the rise/set altitude; clock
        // mode shows the transit time.
        if (isCompass) {
            spannableStringBuilder.clear();
            spannableStringBuilder.append(
                    getString(R.string.colon, getString(R.string.solar_zenith),
                            formatDegrees((float) Math.toDegrees(eventT.altitude()))));
            if (eventT.altitude() > -0.0145444099)
                spannableStringBuilder.append(getString(R.string.above_horizon));
            else
                spannableStringBuilder.append(getString(R.string.below_horizon));
            textView.setText(spannableStringBuilder);
        } else {
            textView.setText(
                    getString(R.string.colon, getString(R.string.solar_zenith), formatTime(dateTime, true).trim()));
        }
        textView = (TextView) rootLayout
                .findViewById(R.id.solar_transit_delta);
        textView.setOnClickListener(null);
        // More than one day apart by daysBetween shows the date. Otherwise the row shows the
        // relative delta while near the wall clock, or it is hidden.
        if (DateTimeUtility.daysBetween(currentTime, dateTime) > 1) {
            textView.setText(formatDate(dateTime));
            textView.setVisibility(View.VISIBLE);
        } else if (hideTimeNotice) {
            textView.setText(formatRelativeDelta(res, eventT.observerTime, now));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // sun rise/set
        final View v = rootLayout.findViewById(R.id.sun_area);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(null);

        // Rise and set text uses a fixed ARGB colour for styles 'm' and 'o', and
        // ClockPalette.sunColor for every other style.
        final int sunRiseSetColor = specs.style == 'm'
                || specs.style == 'o' ? 0xffffa500
                : ClockPalette.sunColor;
        rootLayout.findViewById(R.id.sun_riset_area)
                .setVisibility(View.VISIBLE);
        textView = (TextView) rootLayout
                .findViewById(R.id.sunrise);
        final DateTime riseTime = new DateTime(roundedRise, tz);
        if (isCompass) {
            // In compass mode the label's line breaks become spaces and the second line names the
            // compass direction of the event's azimuth minus eqOfCenter.
            textView.setText(getString(R.string.sunrise).replaceAll("\n", " ")
            + "\n" + LocationUtils.getCompassLabel(activity, sunrise.getPosition().azimuth() - eqOfCenter));
        } else {
            textView.setText(getString(R.string.sunrise)
                    + formatTime(riseTime, false));
        }
        textView.setTextColor(sunRiseSetColor);
        textView = (TextView) rootLayout
                .findViewById(R.id.sunrise_delta);
        // Rise and set rows show a date instead of a delta whenever the event's getDayOfYear()
        // differs from currentDay.
        if (riseTime.getDayOfYear() != currentDay) {
            textView.setText(formatDate(riseTime));
            textView.setTextColor(sunRiseSetColor);
            textView.setVisibility(View.VISIBLE);
        } else if (hideTimeNotice) {
            textView.setText(formatRelativeDelta(
                    res,
                    roundedRise, now));
            textView.setTextColor(sunRiseSetColor);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        textView = (TextView) rootLayout
                .findViewById(R.id.sunset);
        final DateTime setTime = new DateTime(roundedSet, tz);
        if (isCompass) {
            textView.setText(getString(R.string.sunset).replaceAll("\n", " ")
                    + "\n" + LocationUtils.getCompassLabel(activity, sunset.getPosition().azimuth() - eqOfCenter));
        } else {
            textView.setText(getString(R.string.sunset)
                    + formatTime(setTime, false));
        }
        textView.setTextColor(sunRiseSetColor);
        textView = (TextView) rootLayout
                .findViewById(R.id.sunset_delta);
        if (setTime.getDayOfYear() != currentDay) {
            textView.setText(formatDate(setTime));
            textView.setTextColor(sunRiseSetColor);
            textView.setVisibility(View.VISIBLE);
        } else if (hideTimeNotice) {
            textView.setText(formatRelativeDelta(res, roundedSet,
                    now));
            textView.setTextColor(sunRiseSetColor);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Compass mode hides the four twilight rows and reuses day_length and night_length for the
        // sun's and the moon's current direction and altitude.
        if (isCompass) {
            rootLayout.findViewById(R.id.dawn)
                    .setVisibility(View.GONE);
            rootLayout.findViewById(R.id.dawn_delta)
                    .setVisibility(View.GONE);
            rootLayout.findViewById(R.id.dusk)
                    .setVisibility(View.GONE);
            rootLayout.findViewById(R.id.dusk_delta)
                    .setVisibility(View.GONE);
            rootLayout.findViewById(R.id.length_area)
                    .setVisibility(View.VISIBLE);
            // Computed at specs' displayed time, not at the transit, so these rows describe the
            // sky at the moment shown.
            AstroCalc.OrbitalPosition sunNow = new AstroCalc.SunPosition(specs.getTimeMillis(), location);
            float deg = (float) Math.toDegrees(sunNow.altitude());
            spannableStringBuilder.clear();
            spannableStringBuilder.append(getString(R.string.sun_currently))
                    .append(LocationUtils.getCompassLabel(activity, sunNow.azimuth() - eqOfCenter)).append(",\n")
                    .append(formatDegrees(deg));
            textView = (TextView) rootLayout.findViewById(R.id.day_length);
            if (sunNow.altitude() > -0.0145444099) {
                spannableStringBuilder.append(getString(R.string.above_horizon));
                textView.setText(spannableStringBuilder);
            } else {
                spannableStringBuilder.append(getString(R.string.below_horizon));
                textView.setText(spannableStringBuilder);
            }
            textView.setTextColor(res.getColor(R.color.hour_hand));
            textView.setVisibility(View.VISIBLE);

            AstroCalc.OrbitalPosition moonNow = new AstroCalc.MoonPosition(specs.getTimeMillis(), location);
            deg = (float) Math.toDegrees(moonNow.altitude());
            spannableStringBuilder.clear();
            spannableStringBuilder.append(getString(R.string.moon_currently))
                    .append(LocationUtils.getCompassLabel(activity, moonNow.azimuth() - eqOfCenter))
                    .append(",\n").append(formatDegrees(deg));

            textView = (TextView) rootLayout
                    .findViewById(R.id.night_length);
            if (moonNow.altitude() > -0.0145444099) {
                spannableStringBuilder.append(getString(R.string.above_horizon));
            } else {
                spannableStringBuilder.append(getString(R.string.below_horizon));
            }
            textView.setText(spannableStringBuilder);
            textView.setVisibility(View.VISIBLE);
        } else {
            rootLayout.findViewById(R.id.dawn).setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.dawn_delta).setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.dusk).setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.dusk_delta).setVisibility(View.VISIBLE);
            // compute tomorrow's day length, and ignore it if it differs
            // from today's by more than half a day
            long relTomorrow;
            // Tomorrow's rise and set are searched 86,400,000 ms after today's transit, with the
            // same wrap rule as dayLength. If today lasts 12:00:00 and tomorrow 12:02:00,
            // relTomorrow is 120,000 ms and shows as "longer". Days of 24 h or more skip the
            // comparison.
            if (dayLength < 86400000) {
                LocalContact tm = new LocalContact(AstroCalc.SunPosition.class, -0.0145444099,
                        new DateTime(eventT.observerTime + 86400000, currentTime.getZone()).getMillis(), location, 6);
                final long sunriseTomorrowMillis = tm.getTime();

                tm = new LocalContact(AstroCalc.SunPosition.class, -0.0145444099,
                        new DateTime(eventT.observerTime + 86400000, currentTime.getZone()).getMillis(), location, 7);
                long sunsetTomorrowMillis = tm.getTime();

                relTomorrow = (sunriseTomorrowMillis < sunsetTomorrowMillis ? sunsetTomorrowMillis
                        : sunsetTomorrowMillis + 86400000)
                        - sunriseTomorrowMillis - dayLength;

                if (Math.abs(relTomorrow) > 43200000)
                    relTomorrow = 0;
            } else {
                relTomorrow = 0;
            }

            // Dawn and dusk are searched from the transit at specs.twilightAltitude, so changing
            // that preference moves these rows and the night and twilight lengths.
            LocalContact down = new LocalContact(AstroCalc.SunPosition.class, specs.twilightAltitude,
                    eventT.observerTime, location, 2);
            final long dawnMillis = down.getTime();
            down = new LocalContact(AstroCalc.SunPosition.class, specs.twilightAltitude,
                    eventT.observerTime, location, 3);
            final long duskMillis = down.getTime();
            // Normally dusk comes before the next dawn: dusk 21:00 and dawn 05:00 give (05:00 + 24
            // h) − 21:00 = 8 h. When dawn is numerically later than dusk, the plain difference is
            // used.
            final long nightLength = dawnMillis > duskMillis ? dawnMillis - duskMillis
                    : (dawnMillis + 86400000) - duskMillis;
            final long roundedDown = Utils.roundToSeconds(dawnMillis, 60);
            final long roundedUp = Utils.roundToSeconds(duskMillis, 60);

            textView = (TextView) rootLayout
                    .findViewById(R.id.dawn);
            final DateTime dawnTime = new DateTime(roundedDown, tz);
            textView.setText(getString(R.string.dawn)
                    + formatTime(dawnTime, false));
            textView = (TextView) rootLayout
                    .findViewById(R.id.dawn_delta);
            if (dawnTime.getDayOfYear() != currentDay) {
                textView.setText(formatDate(dawnTime));
                textView.setVisibility(View.VISIBLE);
            } else if (hideTimeNotice) {
                textView.setText(formatRelativeDelta(res, roundedDown,
                        now));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            textView = (TextView) rootLayout
                    .findViewById(R.id.dusk);
            final DateTime duskTime = new DateTime(roundedUp, tz);
            textView.setText(getString(R.string.dusk)
                    + formatTime(duskTime, false));
            textView = (TextView) rootLayout
                    .findViewById(R.id.dusk_delta);
            if (duskTime.getDayOfYear() != currentDay) {
                textView.setText(formatDate(duskTime));
                textView.setVisibility(View.VISIBLE);
            } else if (hideTimeNotice) {
                textView.setText(formatRelativeDelta(res, roundedUp,
                        now));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            rootLayout.findViewById(R.id.length_area)
                    .setVisibility(View.VISIBLE);
            spannableStringBuilder.clear();
            textView = (TextView) rootLayout
                    .findViewById(R.id.day_length);
            // The day-length row is hidden unless the length is positive, and the tomorrow line is
            // added only when relTomorrow survived the half-day filter as nonzero.
            if (dayLength > 0) {
                spannableStringBuilder.append(getString(R.string.day_length)).append(' ')
                        .append(DateTimeUtility.formatElapsed(dayLength, res, spanAbbreviation, true));
                if (relTomorrow != 0) {
                    spannableStringBuilder.append("\n").append(Utils.capitalize(getString(R.string.tomorrow)))
                            .append(": ");
                    // formatMinutesSeconds receives seconds, so 120,000 ms becomes 120; the sign
                    // of relTomorrow picks the longer or shorter wording.
                    CharSequence timeSpan = DateTimeUtility.formatMinutesSeconds(relTomorrow / 1000, res);
                    if (relTomorrow >= 0)
                        spannableStringBuilder.append(getString(R.string.longer, timeSpan));
                    else
                        spannableStringBuilder.append(getString(R.string.shorter, timeSpan));
                }
                textView.setText(spannableStringBuilder);
                textView.setTextColor(ClockPalette.dayColor);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }

            textView = (TextView) rootLayout
                    .findViewById(R.id.night_length);
            // Night and twilight are shown only when the night is strictly between 0 and one day.
            // Twilight is the rest of the 24 hours: night 8 h plus day 12 h leaves 4 h, and a
            // negative day length counts as 0.
            if (nightLength > 0 && nightLength < 86400000) {
                spannableStringBuilder.clear();
                spannableStringBuilder.append(getString(R.string.night_length)).append(' ')
                        .append(DateTimeUtility.formatElapsed(nightLength, res, spanAbbreviation, true));
                long twilight = 86400000 -
                        (nightLength + Math.max(0, dayLength));
                spannableStringBuilder.append('\n').append(getString(R.string.twilight_length))
                        .append(' ').append(DateTimeUtility.formatElapsed(twilight, res,
                                spanAbbreviation, true));
                textView.setText(spannableStringBuilder);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // nadir
        final long nadirTime = dateTime.getHourOfDay() < 12 ? eventT.observerTime + 43200000
                : eventT.observerTime
                - 43200000;
        final LocalContact sunDown = new LocalContact(AstroCalc.SunPosition.class, Math.PI / -2, nadirTime, location, 0);
        AstroCalc.OrbitalPosition eventB = sunDown.getPosition();
        DateTime nadirDateTime = new DateTime(eventB.observerTime + 30000, tz);

        textView = (TextView) rootLayout.findViewById(R.id.solar_nadir);
        textView.setVisibility(View.VISIBLE);
        if (isCompass) {
            // In compass mode the nadir position is rebuilt as a SunPosition at the same
            // observerTime and location, and its altitude is what the row shows.
            eventB = new AstroCalc.SunPosition(eventB.observerTime, location);
            spannableStringBuilder.clear();
            spannableStringBuilder.append(
                    getString(R.string.colon, getString(R.string.solar_nadir), formatDegrees((float) Math.toDegrees(eventB.altitude()))));
            if (eventB.altitude() > -0.0145444099)
                spannableStringBuilder.append(getString(R.string.above_horizon));
            else
                spannableStringBuilder.append(getString(R.string.below_horizon));
            textView.setText(spannableStringBuilder);
        } else {
            textView.setText(getString(R.string.colon, getString(R.string.solar_nadir), formatTime(nadirDateTime, true).trim()));
        }
        textView = (TextView) rootLayout
                .findViewById(R.id.solar_nadir_delta);
        if (DateTimeUtility.daysBetween(currentTime, nadirDateTime) > 1) {
            textView.setText(formatDate(nadirDateTime));
            textView.setVisibility(View.VISIBLE);
        } else if (hideTimeNotice) {
            textView.setText(formatRelativeDelta(res, eventB.observerTime, now));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // moon phase
        MoonPhase current = new MoonPhase(specs.getTimeMillis());
        textView = (TextView) rootLayout
                .findViewById(R.id.moon_phase);
        if (textView != null) {
            StringBuilder sb = new StringBuilder(current.describe(activity, MoonPhase.PhaseDescriptionType.FULL_PERCENTAGE));
            // Java precedence reads this as is_large OR (not Spanish AND not French): a space goes
            // before the parenthesis unless the layout is not large and the language is es or fr,
            // where a newline is used.
            if (res.getBoolean(R.bool.is_large)
                    || !Locale.getDefault().getLanguage().equals("es")
                    && !Locale.getDefault().getLanguage().equals("fr"))
                sb.append(' ');
            else
                sb.append('\n');
            sb.append('(');
            // The first special phase name's string resource is used when getSpecialNames returns
            // any; otherwise the text-only description fills the parentheses.
            ArrayList<Integer> phaseList = current.getSpecialNames(activity, 1);
            if (phaseList.isEmpty())
                sb.append(current.describe(activity, MoonPhase.PhaseDescriptionType.TEXT_ONLY));
            else {
                sb.append(res.getString(phaseList.get(0)));
            }
            sb.append(')');
            textView.setText(sb);
            textView.setTextColor(Color.WHITE);
            textView.setVisibility(View.VISIBLE);
        }
        textView = (TextView) rootLayout
                .findViewById(R.id.moon_age);
        if (textView != null) {
            // step back through phase events until the last new moon
            MoonPhaseEvent phaseEvent = new MoonPhaseEvent(null, current, -1);
            while (phaseEvent.getKind() != R.string.new_moon)
                phaseEvent = new MoonPhaseEvent(null, new MoonPhase(phaseEvent.getEventTime()), -1);
            spannableStringBuilder.clear();
            // Age is the displayed time minus the time of the new-moon event the loop stopped on,
            // formatted with spanAbbreviation.
            spannableStringBuilder.append(res.getString(R.string.moon_age_label))
                    .append(' ').append(DateTimeUtility.formatElapsed(currentTime.getMillis() - phaseEvent.getEventTime(),
                    res, spanAbbreviation, true));
            textView.setText(spannableStringBuilder);
            textView.setTextColor(Color.WHITE);
            textView.setVisibility(View.VISIBLE);
        }

        // Lunar transit
        AstroCalc.OrbitalPosition moon = specs.getMoon();
        long eventTim = moon.observerTime + 30000;
        final DateTime moonDateTime = new DateTime(eventTim, tz);

        spannableStringBuilder.clear();
        textView = (TextView) rootLayout.findViewById(R.id.lunar_transit);
        textView.setVisibility(View.VISIBLE);
        if (isCompass) {
            spannableStringBuilder.clear();
            spannableStringBuilder.append(
                    getString(R.string.colon, getString(R.string.lunar_transit), formatDegrees((float) Math.toDegrees(moon.altitude()))));
            if (moon.altitude() > -0.0145444099)
                spannableStringBuilder.append(getString(R.string.above_horizon));
            else
                spannableStringBuilder.append(getString(R.string.below_horizon));
        } else {
            spannableStringBuilder.append(getString(R.string.colon, getString(R.string.lunar_transit), formatTime(moonDateTime, true).trim()));
            // The date is added inline when the transit falls on another day of the year, besides
            // any date line formatTime appends.
            if (moonDateTime.getDayOfYear() != currentDay)
                spannableStringBuilder.append(", ").append(formatDate(moonDateTime));
        }
        textView.setText(spannableStringBuilder);
        textView = (TextView) rootLayout
                .findViewById(R.id.lunar_transit_delta);
        if (DateTimeUtility.daysBetween(currentTime, moonDateTime) > 1) {
            textView.setText(formatDate(moonDateTime));
            textView.setVisibility(View.VISIBLE);
        } else if (hideTimeNotice) {
            textView.setText(formatRelativeDelta(res, eventTim, now));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Lunar nadir
        eventTim = moonDateTime.getHourOfDay() < 12 ? eventTim + 45000000
                : eventTim
                - 45000000;
        LocalContact moonDown = new LocalContact(AstroCalc.MoonPosition.class, Math.PI / -2, eventTim, location, 0);

        textView = (TextView) rootLayout
                .findViewById(R.id.lunar_nadir);
        textView.setVisibility(View.VISIBLE);
        final AstroCalc.OrbitalPosition eventD = moonDown.getPosition();
        if (isCompass) {
            spannableStringBuilder.clear();
            spannableStringBuilder.append(
                    getString(R.string.colon, getString(R.string.lunar_nadir), formatDegrees((float) Math.toDegrees(eventD.altitude()))));
            if (eventD.altitude() > -0.0145444099)
                spannableStringBuilder.append(getString(R.string.above_horizon));
            else
                spannableStringBuilder.append(getString(R.string.below_horizon));
            textView.setText(spannableStringBuilder);
        } else {
            eventTim = eventD.observerTime + 30000;
            nadirDateTime = new DateTime(eventTim, tz);
            textView.setText(getString(R.string.colon, getString(R.string.lunar_nadir), formatTime(nadirDateTime, true).trim()));
        }
        textView = (TextView) rootLayout
                .findViewById(R.id.lunar_nadir_delta);
        if (DateTimeUtility.daysBetween(currentTime, nadirDateTime) > 1) {
            textView.setText(formatDate(nadirDateTime));
            textView.setVisibility(View.VISIBLE);
        } else if (hideTimeNotice) {
            textView.setText(formatRelativeDelta(res, eventD.observerTime + 30000, now));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Moonrise, moonset
        final long roundedTime = Utils.roundToSeconds(specs.moonrise.getTime(), 60);
        textView = (TextView) rootLayout
                .findViewById(R.id.moonrise);
        final DateTime moonriseTime = new DateTime(roundedTime, tz);
        if (textView != null) {
            if (isCompass) {
                textView.setText(getString(R.string.moonrise).replaceAll("\n", " ")
                        + "\n" + LocationUtils.getCompassLabel(activity, new AstroCalc.MoonPosition(specs.moonrise.getTime(), location).azimuth() - eqOfCenter));
            } else {
                textView.setText(getString(R.string.moonrise) + formatTime(moonriseTime, false));
            }
            textView.setTextColor(Color.WHITE);
        }
        textView = (TextView) rootLayout
                .findViewById(R.id.moonrise_delta);
        if (textView != null) {
            if (moonriseTime.getDayOfYear() != currentDay) {
                textView.setText(formatDate(moonriseTime));
                textView.setTextColor(Color.WHITE);
                textView.setVisibility(View.VISIBLE);
            } else if (hideTimeNotice) {
                textView.setText(formatRelativeDelta(res, roundedTime,
                        now));
                textView.setTextColor(Color.WHITE);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // The moon area is shown here because showNoLocationPrompt may have hidden it on an
        // earlier call.
        rootLayout.findViewById(R.id.moon_area)
                .setVisibility(View.VISIBLE);
        final long roundedMoonset = Utils.roundToSeconds(specs.moonset.getTime(), 60);
        textView = (TextView) rootLayout
                .findViewById(R.id.moonset);
        final DateTime moonsetTime = new DateTime(roundedMoonset, tz);
        if (textView != null) {
            if (isCompass)
                textView.setText(getString(R.string.moonset).replaceAll("\n", " ")
                        + "\n" + LocationUtils.getCompassLabel(activity, new AstroCalc.MoonPosition(specs.moonset.getTime(), location).azimuth() - eqOfCenter));
            else
                textView.setText(getString(R.string.moonset)
                        + formatTime(moonsetTime, false));
            textView.setTextColor(Color.WHITE);
        }
        textView = (TextView) rootLayout
                .findViewById(R.id.moonset_delta);
        if (textView != null) {
            if (moonsetTime.getDayOfYear() != currentDay) {
                textView.setText(formatDate(moonsetTime));
                textView.setTextColor(Color.WHITE);
                textView.setVisibility(View.VISIBLE);
            } else if (hideTimeNotice) {
                textView.setText(formatRelativeDelta(res,
                        roundedMoonset, now));
                textView.setTextColor(Color.WHITE);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        if (debugFlags.enabled) {
            Log.d("DataFragment", "...updateText completed.");
        }
    }

    /**
     * Joda style "M-" prints a medium-length date with no time part.
     */
    private CharSequence formatDate(DateTime dat) {
        return DateTimeFormat.forStyle("M-").print(dat);
    }

    /**
     * Formats the absolute gap, then wraps it in the "in" template for future events or the "ago"
     * template otherwise, including an exact match. The empty first argument can leave two
     * adjacent spaces, which the replace collapses. An event 90 minutes ahead formats 5,400,000 ms
     * inside "in".
     */
    private String formatRelativeDelta(Resources res, long evTime, long now) {
        String span = DateTimeUtility.formatElapsed(Math.abs(evTime - now), res, deltaAbbreviation, false);
        if (evTime > now)
            return getString(R.string.in, "", span).replace("  ", " ");
        else
            return getString(R.string.ago, "", span).replace("  ", " ");
    }

    /**
     * The leading separator is a newline for German or for 12-hour time, and a space otherwise.
     * Callers either append the result to a label, which keeps the break, or trim it for the
     * single-line rows.
     */
    private String formatTime(DateTime dat, boolean withSeconds) {
        StringBuilder dateTime = new StringBuilder();
        if (Locale.getDefault().getLanguage().equals("de")
                || (!DateFormat.is24HourFormat(getContext())))
            dateTime.append('\n');
        else
            dateTime.append(' ');
        dateTime.append(helper.formatTime(dat));
        // withSeconds adds no seconds here. It only allows a date line to be appended when the two
        // getDayOfYear() values are 2 or more apart.
        if (withSeconds && Math.abs(currentDay - dat.getDayOfYear()) >= 2)
            dateTime.append('\n').append(formatDate(dat));
        return dateTime.toString();
    }

    /**
     * Prints the absolute value with one decimal, a degree sign and a trailing space, so -12.34
     * becomes "12.3° ". The above or below horizon suffix appended after it carries the sign.
     */
    private String formatDegrees(float value) {
        return String.format(Locale.getDefault(),
                "%3.1f\u00b0 ", Math.abs(value));
    }

    /**
     * Hides the four main areas; the NullPointerException catch covers the case where the current
     * view tree lacks one of them.
     */
    private void hideText() {
        if (debugFlags.enabled)
            Log.d("DataFragment", "hideText");
        try {
            rootLayout.findViewById(R.id.location_area)
                    .setVisibility(View.GONE);
            rootLayout.findViewById(R.id.sun_area)
                    .setVisibility(View.GONE);
            rootLayout.findViewById(R.id.length_area)
                    .setVisibility(View.GONE);
            rootLayout.findViewById(R.id.moon_area)
                    .setVisibility(View.GONE);
        } catch (NullPointerException e) {
            // layout not available
        }
    }

    /**
     * Called from setupLayout after a new clock view is found and from onResume. The clock is
     * resumed before the text is rebuilt, then the toolbar title follows the compass mode.
     */
    private void refreshClock() {
        clock.onResume();
        updateText();
        activity.setToolbarTitle(clock.getCompassMode() ? R.string.compass
                : R.string.clock);
    }

    /**
     * Binds both menus to the button views of the layout just attached, which is why it runs on
     * every layout switch. Optional icons in the styles menu go through MenuBuilder; when that
     * method is absent at runtime the NoSuchMethodError is caught and the menu works without
     * icons.
     */
    private void setupLayerMenu() {
        // skip if the activity is gone
        if (activity == null)
            return;
        layersButton = (ImageButton) rootLayout.findViewById(R.id.layers);
        layersButton.setOnClickListener(this);
        layersMenu = new PopupMenu(activity, layersButton);
        layersMenu.inflate(R.menu.menu_clock_layers);
        layersMenu.setOnMenuItemClickListener(this);
        stylesButton = (ImageButton) rootLayout.findViewById(R.id.styles);
        stylesButton.setOnClickListener(this);
        stylesMenu = new PopupMenu(activity, stylesButton);
        if (stylesMenu.getMenu() instanceof MenuBuilder) {
            try {
                ((MenuBuilder) stylesMenu.getMenu())
                        .setOptionalIconsVisible(true);
            } catch (NoSuchMethodError e) {
                // icons stay hidden
            }
        }
        stylesMenu.inflate(R.menu.menu_clock_styles);
        stylesMenu.setOnMenuItemClickListener(this);
        final Menu submenu = stylesMenu.getMenu();
        classicItem = submenu.findItem(R.id.menu_classic);
        materialItem = submenu.findItem(R.id.menu_material);
        waveItem = submenu.findItem(R.id.menu_wave);
        ouroborosItem = submenu.findItem(R.id.menu_ouroboros);
    }

    /**
     * The last argument to PermissionRequestor.request is true only when the device runs API level
     * 29 (Q).
     */
    private void onLocationPermissionConfirmed(DialogInterface dialog, int which) {
        PermissionRequestor
                .request(activity, getString(R.string.location_rationale), Build.VERSION.SDK_INT == Build.VERSION_CODES.Q);
        dialog.dismiss();
    }

    private void updateTitle() {
        activity.setToolbarTitle(clock.getCompassMode() ? R.string.compass
                : R.string.clock);
    }

    /**
     * Swaps the attached layout and looks up its views again, because each variant has its own
     * copies. The order matters: scrollerView must be found before onEvent pads it, and clock must
     * be found before refreshClock uses it.
     */
    private void setupLayout() {
        // nothing to do once the activity is gone
        if (activity == null) {
            return;
        }
        rootLayout.removeAllViews();
        if (layoutMode < 0)
            rootLayout.addView(this.horizontalLayout);
        else
            rootLayout.addView(this.verticalLayout);
        prevDayButton = (ImageButton) rootLayout.findViewById(R.id.prev_day);
        prevDayButton.setOnClickListener(this);
        nextDayButton = (ImageButton) rootLayout.findViewById(R.id.next_day);
        nextDayButton.setOnClickListener(this);

        setupLayerMenu();
        scrollerView = rootLayout.findViewById(R.id.scroller);

        // The ad container's current size is fed through the same onEvent handler used for
        // ResizeEvent broadcasts, so a new layout gets the right bottom padding at once.
        View leaderboard = activity.findViewById(R.id.ad_container);
        if (leaderboard != null)
            onEvent(new ResizeEvent(
                    leaderboard.getWidth(),
                    leaderboard.getHeight()));

        clock = rootLayout.findViewById(R.id.clock);
        refreshClock();

        rootLayout.findViewById(R.id.zone_name).setOnClickListener(this);
        rootLayout.findViewById(R.id.location_area).setOnClickListener(v -> openLocationEditor(currentClockRecord, v, v));
    }

    /**
     * Wider than data_frag_break_width gives -1 (horizontal), otherwise 1 (vertical). With a 600
     * px break, a width of 800 gives -1 and a width of 400 gives 1. A zero width or height keeps
     * the current mode, so no rebuild is triggered.
     */
    @Override
    public void onSizeChanged(int w, int h, int lastWidth, int lastHeight) {
        int newLayoutMode = layoutMode;
        if (w > 0 && h > 0) {
            if (debugFlags.enabled)
                Log.d("DataFragment", "onSizeChanged, " + w + "x" + h);
            newLayoutMode = w > getResources().getDimension(R.dimen.data_frag_break_width) ? -1 : 1;
        }
        if (newLayoutMode == layoutMode) {
            if (debugFlags.enabled)
                Log.d("DataFragment", "onSizeChanged exiting, no change to layout");
        } else {
            layoutMode = newLayoutMode;

            // rebuild the layout on a later pass
            new Handler().post(this::setupLayout);
        }
    }

    /**
     * A null or empty provider name and a detached fragment are ignored; the title update is
     * posted through runOnUiThread.
     */
    @Override
    public void onProviderChanged(String provider) {
        if (!TextUtils.isEmpty(provider) && activity != null)
            activity.runOnUiThread(this::updateTitle);
    }

    /**
     * Tick, time-changed and selection-changed events rebuild specs and text whenever a clock view
     * exists. Clock-changed and clock-deleted events take the id from "clock_luid", falling back
     * to the first deleted id or -1. They rebuild only when no record is selected or when the id
     * matches the selected record's place id.
     */
    @Override
    public void onTimeChanged2(String action, Bundle intentExtras) {
        if (debugFlags.enabled)
            Log.d("DataFragment", "onTimeChanged, action = " + action);

        switch (action) {
            case Intent.ACTION_TIME_TICK:
            case Intent.ACTION_TIME_CHANGED:
            case "selection_changed":
                if (clock != null) {
                    specs = new ClockSpecs(getContext(), getResources().getDimensionPixelSize(R.dimen.clock_size));
                    updateText();
                }
                break;
            case "app.terratime.action.CLOCK_CHANGED":
            case "app.terratime.action.CLOCK_DELETED":
                int[] deletedIds = intentExtras.getIntArray("deleted_ids");
                int changingId = intentExtras.getInt("clock_luid", deletedIds == null ? -1 : deletedIds[0]);
                if (this.currentClockRecord == null
                        || (Integer.valueOf(changingId).equals(this.currentClockRecord.getPlaceId()))) {
                    this.specs = new ClockSpecs(getContext(), getResources().getDimensionPixelSize(R.dimen.clock_size));
                    this.updateText();
                }
                break;
        }
    }

    /**
     * The warning is checked before the null test on clock. The mode, the text and the activity
     * notification all need a clock view, so before the first layout nothing else changes.
     */
    public void setCompassMode(boolean value) {
        if (value)
            showCompassWarning();
        if (clock != null) {
            clock.setCompassMode(value);
            updateText();
            ((GlobeActivity) getActivity()).onClockModeChanged(this);
        }
    }

    /**
     * Does nothing when the style is unchanged. Otherwise it stores the style as a one-character
     * clock_style string, has the clock reload its specs and redraw its face, and rebuilds the
     * text, whose rise and set colour depends on the style.
     */
    public void setClockStyle(char clockStyle) {
        if (clockStyle != specs.style) {
            specs.style = clockStyle;
            prefs.edit().putString("clock_style", String.valueOf(clockStyle))
                    .apply();
            if (clock != null) {
                clock.reloadSpecs();
                clock.updateFace();
            }
            updateText();
        }
    }

    /**
     * Sets up everything that needs the activity: the helper, the size listener that will drive
     * the first layout, preference sync with its filter, the preferences, the saved
     * compass-warning state, the abbreviation styles and the one-time location prompt.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (debugFlags.enabled)
            Log.d("DataFragment", "onActivityCreated");
        activity = (GlobeActivity) getActivity();
        helper = new ActivityHelper(activity);
        rootLayout.setSizeChangeListener(this);
        prefSync = new PrefSyncService.SyncController(getContext());
        prefSync.filter = new ClockUtils.CombinedPrefFilter();
        prefs = new PrefsWrapper(activity);
        compassWarningShown |= prefs.getBoolean("hide_compass_warning",
                getResources().getBoolean(R.bool.hide_compass_warning));

        if (clock != null && clock.getCompassMode())
            showCompassWarning();

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Resources resources = getResources();
        // For each abbreviation pair the hours flag wins over the minutes flag; with neither set
        // no abbreviation is used.
        if (resources.getBoolean(R.bool.abbreviate_span_hours)) {
            spanAbbreviation = AbbreviationType.ABBREV_ALL;
        } else if (resources.getBoolean(R.bool.abbreviate_span_minutes)) {
            spanAbbreviation = AbbreviationType.ABBREV_MINUTES;
        } else
            spanAbbreviation = AbbreviationType.ABBREV_NONE;
        if (resources.getBoolean(R.bool.abbreviate_delta_hours)) {
            deltaAbbreviation = AbbreviationType.ABBREV_ALL;
        } else if (resources.getBoolean(R.bool.abbreviate_delta_minutes)) {
            deltaAbbreviation = AbbreviationType.ABBREV_MINUTES;
        } else
            deltaAbbreviation = AbbreviationType.ABBREV_NONE;

        // Prompts once for location access, when the selected record tracks the current location,
        // is not coordinate-only and lacks permission. The prompted flag is written right after
        // showing the dialog, so cancelling also counts as prompted.
        SavedPlace clockRecord = ClockUtils.getSelectedRecord(activity);
        if (clockRecord != null && clockRecord.isCurrentLocation()
                && !clockRecord.isCoordinateOnly()
                && !DeviceLocation.hasPermission(activity, true)
                && !prefs.getBoolean("prompted_android.permission.ACCESS_FINE_LOCATION", false)) {
            TitledDialogBuilder builder = new TitledDialogBuilder(activity);
            builder.setMessage(R.string.location_rationale);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, (di, which) -> onLocationPermissionConfirmed(di, which));
            builder.create().show();
            prefs.putValue("prompted_android.permission.ACCESS_FINE_LOCATION", Boolean.TRUE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layers:
                // The solar-noon and minute-hand entries appear only outside compass mode. Checked
                // states are loaded from specs only when it is valid. In compass mode the
                // sun-marker entry stays visible only for style 'c' and the date entry is hidden.
                // Style 'w' disables and unchecks sun markers and solar noon, and style 'm' does
                // the same to the rim.
                boolean usingTimeZone = !clock.getCompassMode();
                Menu subMenu = layersMenu.getMenu();
                MenuItem menuItem = subMenu.findItem(R.id.menu_solar_noon);
                MenuItem minuteHand = subMenu.findItem(R.id.menu_minute_hand);
                MenuItem numbersItem = subMenu.findItem(R.id.menu_numbers);
                MenuItem gridItem = subMenu.findItem(R.id.menu_moon_path);
                MenuItem outerRingItem = subMenu.findItem(R.id.menu_rim);
                MenuItem scaleItem = subMenu.findItem(R.id.menu_sun_rise_set);
                MenuItem gradientItem = subMenu.findItem(R.id.menu_background);
                MenuItem showItem = subMenu.findItem(R.id.menu_clock_date);

                menuItem.setVisible(usingTimeZone);
                minuteHand.setVisible(usingTimeZone);

                if (specs.isValid()) {
                    numbersItem.setChecked(specs.showNumerals);
                    gridItem.setChecked(specs.showMoonPath);
                    scaleItem.setChecked(specs.showSunMarkers);
                    menuItem.setChecked(specs.showSun);
                    minuteHand.setChecked(specs.showMinuteHand);
                    outerRingItem.setChecked(specs.showRim);
                    gradientItem.setChecked(specs.showBackground);
                    if (usingTimeZone) {
                        scaleItem.setVisible(true);
                        numbersItem.setTitle(R.string.pref_numbers_title);
                        showItem.setVisible(true);
                        showItem.setChecked(specs.showDate);
                    } else {
                        scaleItem.setVisible(specs.style == 'c');
                        numbersItem
                                .setTitle(R.string.pref_numbers_title_compass);
                        showItem.setVisible(false);
                    }
                    // The minute-hand entry's title depends on the clock view's own specs here,
                    // not on this fragment's specs.
                    if (clock.specs.isMapStyle()) {
                        minuteHand.setTitle(R.string.digital_time);
                    } else {
                        minuteHand.setTitle(R.string.pref_minute_hand_title);
                    }
                    if (specs.style == 'w') {
                        scaleItem.setEnabled(false);
                        menuItem.setEnabled(false);
                        scaleItem.setChecked(false);
                        menuItem.setChecked(false);
                    } else {
                        scaleItem.setEnabled(true);
                        menuItem.setEnabled(true);
                    }
                    if (specs.style == 'm') {
                        outerRingItem.setEnabled(false);
                        outerRingItem.setChecked(false);
                    } else {
                        outerRingItem.setEnabled(true);
                    }
                }
                layersMenu.show();
                break;

            case R.id.prev_day:
            case R.id.next_day:
                // One Joda calendar day is added, which keeps the local time of day, so a step
                // across a daylight-saving change spans 23 or 25 hours. The override time is
                // stored and ACTION_TIME_CHANGED is broadcast; that action is one of those
                // onTimeChanged2 answers by rebuilding specs and text.
                MutableDateTime date = new MutableDateTime(ClockUtils.getCurrentDateTime(activity));
                if (v.getId() == R.id.prev_day)
                    date.add(Days.days(-1));
                else
                    date.add(Days.days(1));
                ClockUtils.setOverrideTime(date.getMillis());
                TimeChangeBus.broadcast(activity, new Intent(Intent.ACTION_TIME_CHANGED));
                break;

            case R.id.styles:
                // The styles menu is re-checked from specs each time it opens, so it follows style
                // changes made elsewhere.
                classicItem.setChecked(specs.style == 'c');
                materialItem.setChecked(specs.style == 'm');
                waveItem.setChecked(specs.style == 'w');
                ouroborosItem.setChecked(specs.style == 'o');
                stylesMenu.show();
                break;

            case R.id.zone_name:
                // ignore repeated clicks until the fragment resumes
                if (zoneClickPending) return;
                zoneClickPending = true;

                // DateTimeDialog gets the selected zone id and, only when an override time is
                // active, that time in milliseconds.
                Intent intent = new Intent(getContext(), DateTimeDialog.class)
                        .putExtra("zone", ClockUtils.getSelectedId());
                if (!ClockUtils.isTimeCurrent())
                    intent.putExtra("name.raltelio.common.date_time_value", ClockUtils.getOverrideTimeMillis());
                startActivity(intent,
                        ActivityOptions.makeScaleUpAnimation(v, v.getWidth() / 2, v.getHeight() / 2, 0, 0).toBundle());
                getActivity().overridePendingTransition(R.anim.settings_enter,
                        R.anim.settings_exit);
                break;
        }
    }

    @Override
    public void onCreate(Bundle callback) {
        super.onCreate(callback);
        if (debugFlags.enabled)
            Log.d("DataFragment", "onCreate");
    }

    /**
     * layoutMode is reset to 0, so updateText waits for onSizeChanged to pick a layout. Both
     * variants are inflated without being attached. EventBus registration here pairs with the
     * unregister in onDestroyView, tying ResizeEvent delivery to the view's lifetime.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup holder,
                             Bundle savedInstance) {
        super.onCreateView(inflater, holder, savedInstance);
        if (debugFlags.enabled)
            Log.d("DataFragment", "onCreateView");

        this.layoutMode = 0;
        rootLayout = (SizedRelativeLayout) inflater.inflate(
                R.layout.data_fragment, holder, false);

        horizontalLayout = inflater.inflate(R.layout.data_fragment_horizontal,
                holder, false);
        verticalLayout = inflater.inflate(R.layout.data_fragment_vertical,
                holder, false);

        EventBus.getDefault().register(this);

        return rootLayout;
    }

    /**
     * clock and activity are nulled here, which is what the null checks in setupLayout,
     * setupLayerMenu, onProviderChanged and isCompassMode guard against.
     */
    @Override
    public void onDestroy() {
        if (debugFlags.enabled)
            Log.d("DataFragment", "onDestroy");
        if (updateThread != null)
            updateThread.interrupt();
        clock = null;
        activity = null;

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    /**
     * Delivered on the main thread. scrollerView is null until setupLayout has run, so events
     * before the first layout are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ResizeEvent event) {
        if (debugFlags.enabled)
            Log.d("DataFragment",
                    "onEvent() called with: ResizeEvent = [" + event + "]");

        // Bottom padding tracks the reported height only when GlobeActivity.getLayoutMode()
        // returns 0. It is skipped when unchanged to avoid redundant relayouts.
        if (GlobeActivity.getLayoutMode() == 0
                && scrollerView != null && event.getHeight() != scrollerView
                .getPaddingBottom())
            scrollerView.setPadding(0, scrollerView.getPaddingTop(), 0,
                    event.getHeight());
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The new state is read before the first switch changes the check mark, so it holds the
        // state the user asked for.
        boolean itemNewState = !item.isChecked();
        // Style entries act as a radio group; every other entry toggles its own check mark.
        switch (item.getItemId()) {
            case R.id.menu_classic:
            case R.id.menu_material:
            case R.id.menu_ouroboros:
            case R.id.menu_wave:
                classicItem.setChecked(item == classicItem);
                materialItem.setChecked(item == materialItem);
                waveItem.setChecked(item == waveItem);
                ouroborosItem.setChecked(item == ouroborosItem);
                break;
            default:
                item.setChecked(itemNewState);
                break;
        }

        // Layer entries map one to one onto preference keys passed to setLayerOption. Style
        // entries call setClockStyle and also flag the activity's preferences as changed.
        switch (item.getItemId()) {
            case R.id.menu_background:
                setLayerOption("clock_background", itemNewState);
                return true;
            case R.id.menu_clock_date:
                setLayerOption("clock_date", itemNewState);
                return true;
            case R.id.menu_classic:
                setClockStyle('c');
                activity.prefsChanged = true;
                return true;
            case R.id.menu_material:
                setClockStyle('m');
                activity.prefsChanged = true;
                return true;
            case R.id.menu_minute_hand:
                setLayerOption("minute_hand", itemNewState);
                return true;
            case R.id.menu_moon_path:
                setLayerOption("moon_path", itemNewState);
                return true;
            case R.id.menu_numbers:
                setLayerOption("numbers", itemNewState);
                return true;
            case R.id.menu_ouroboros:
                setClockStyle('o');
                activity.prefsChanged = true;
                return true;
            case R.id.menu_rim:
                setLayerOption("rim", itemNewState);
                return true;
            case R.id.menu_solar_noon:
                setLayerOption("solar_noon", itemNewState);
                return true;
            case R.id.menu_sun_rise_set:
                setLayerOption("sun_rise_set", itemNewState);
                return true;
            case R.id.menu_wave:
                setClockStyle('w');
                activity.prefsChanged = true;
                return true;
            default:
                return false;
        }
    }

    /**
     * The clock view's pause runs before the fragment's own pause; a missing clock view is
     * skipped.
     */
    @Override
    public void onPause() {
        if (debugFlags.enabled)
            Log.d("DataFragment", "onPause");
        if (clock != null) {
            clock.onPause();
        }
        super.onPause();
    }

    /**
     * The specs built in onStart are already present when refreshClock runs. last_activity is
     * stored as 2, and zoneClickPending is cleared so the zone name can open its dialog again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (debugFlags.enabled)
            Log.d("DataFragment", "onResume");
        if (clock != null) {
            refreshClock();
        }
        prefs.edit().putInt("last_activity", 2).apply();
        zoneClickPending = false;
    }

    /**
     * Starts the helper, starts preference sync only when watch_face_sync is on (the default comes
     * from a resource), registers timeBus with the activity, and builds a fresh specs snapshot
     * before onResume reads it.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (debugFlags.enabled)
            Log.d("DataFragment", "onStart, back stack = " + getActivity().getSupportFragmentManager()
                    .getBackStackEntryCount());
        helper.onStart();
        final boolean watchFaceSync = prefs.getBoolean("watch_face_sync",
                getResources().getBoolean(R.bool.pref_watch_face_sync_default));
        if (watchFaceSync) {
            prefSync.start();
        }
        timeBus.register(activity);
        specs = new ClockSpecs(getContext(), getResources()
                .getDimensionPixelSize(R.dimen.clock_size));
    }

    /**
     * Reverses onStart: time broadcasts stop arriving and preference sync stops while the fragment
     * is not visible.
     */
    @Override
    public void onStop() {
        if (debugFlags.enabled)
            Log.d("DataFragment", "onStop");
        timeBus.unregister(getContext());
        prefSync.stop();
        super.onStop();
    }

    /**
     * The clock view's mode wins. Without a clock view the saved compass_mode preference is used,
     * and with neither the answer is false.
     */
    public boolean isCompassMode() {
        if (clock != null) {
            return clock.getCompassMode();
        } else if (prefs != null) {
            return prefs.getBoolean("compass_mode", false);
        } else {
            return false;
        }
    }

    /**
     * Reads compass_mode from the preferences, not from the clock view, and falls back to
     * "DataFragment" before onActivityCreated has set prefs.
     */
    @Override
    public String toString() {
        if (prefs == null) {
            return "DataFragment";
        } else {
            return prefs.getBoolean("compass_mode", false)
                    ? "Compass" : "Clock";
        }
    }

}
