/*
 * A date strip with previous and next arrows around a tappable label, used to move the shared
 * GarvaTec date by one day or to pick a date in a dialog. Every change is written into GarvaTec
 * first. Then code 5646984 goes at once to updateHandler and code 5646985 to refreshHandler: 500
 * ms later for the arrows, or on dismiss for the dialog. After that the label is redrawn. While
 * GarvaTec follows the current time, the strip slides in and HideHandler slides it out again 5 s
 * later. A fixed date keeps it visible. A one-time cloud warning may follow a change.
 */
package com.garvatec.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garvatec.android.license.GlobeActivity;
import com.garvatec.android.license.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import name.raltelio.common.AppSettings;
import name.raltelio.common.dialog.DialogBuilder;

/**
 * Lays out its own three children in code, so it can be built from XML or directly; the
 * constructor chain ends in the three-argument form.
 */
public class DateChanger extends RelativeLayout implements View.OnClickListener {
    private static final AppSettings.DebugFlags debug = AppSettings.DEBUG;
    private static String logTag = "DateChanger";

    /**
     * Both handlers are set by the host and may stay null. They only ever receive empty messages,
     * 5646984 right after the date changes and 5646985 once a change has settled.
     */
    public Handler updateHandler = null,
            refreshHandler = null;

    private TextView label;
    private ImageView prevButton, nextButton;
    private HideHandler hideHandler;
    /**
     * True from the slide-in until HideHandler starts the slide-out. setDateLabel reads it to skip
     * a second slide-in and to decide whether to hide the strip in current-time mode.
     */
    private boolean labelShown = false;
    /**
     * Static, so the warning is offered at most once per process across all instances. It is also
     * latched when the user has opted out or no main fragment exists, so later calls return at the
     * first check.
     */
    private static boolean cloudWarningShown = false;

    /**
     * Static and shared by all instances, so the read, add and write of the GarvaTec time in the
     * arrow handlers cannot interleave.
     */
    private static final Object lock = new Object();

    /**
     * Date picker dialog. The caller must set changer for handler messages and the label redraw;
     * if changer stays null, only GarvaTec is updated.
     */
    public static class DateFragment extends DialogFragment implements
            DialogInterface.OnClickListener,
            CompoundButton.OnCheckedChangeListener
    {
        public DateChanger changer;

        private DatePicker datePicker;
        private AlertDialog dialog;
        private CheckBox useCurrentBox;

        @Override
        public void W() {
            if (debug.enabled) Log.d(logTag, "prepareDialog");
            super.W();
            // Views are read from the built dialog and reseeded from GarvaTec each time W runs.
            // The picker's change listener unticks "use current", so any hand edit of the date
            // switches to a fixed date.
            DatePicker dp = (DatePicker) dialog.findViewById(R.id.date);
            final CheckBox cb = (CheckBox) dialog.findViewById(R.id.use_current);
            if (cb != null) cb.setChecked(GarvaTec.isUsingCurrentTime());
            Calendar date = GarvaTec.getCalendar();
            if (dp != null) dp.init(date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH),
                    date.get(Calendar.DAY_OF_MONTH),
                    (view, year, month, day) -> { if (cb != null) cb.setChecked(false); }
            );
            showCloudWarning(getActivity());
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            // With no attached activity the inflater comes from the application context.
            if (context == null) context = AppSettings.appContext;
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.date_dialog, null);
            datePicker = v.findViewById(R.id.date);
            useCurrentBox = v.findViewById(R.id.use_current);
                // Registered before the dialog is built, so ticking the box in any shown dialog
                // resets the picker.
                useCurrentBox.setOnCheckedChangeListener(this);

            AlertDialog.Builder builder = new DialogBuilder(context);
                builder.b(v);
                builder.b(R.string.ok, this);
                builder.a(R.string.cancel, this);
                builder.setOnDismissListener(this);
                // The title resource is passed only on layouts where is_tall is true.
                if (this.getResources().getBoolean(R.bool.is_tall)) builder.b(R.string.date_title);

            dialog = builder.a();
            return dialog;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unticking does nothing here; the picker keeps whatever date it shows.
            if (isChecked) {
                Calendar testDate = Calendar.getInstance();
                // Moving the picker fires the listener set in W, which unticks the box. The next
                // line ticks it again. That second call re-enters here with today's date
                // unchanged, so the picker does not report a change again.
                datePicker.updateDate(testDate.get(Calendar.YEAR),
                        testDate.get(Calendar.MONTH),
                        testDate.get(Calendar.DAY_OF_MONTH));
                useCurrentBox.setChecked(true);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button applies anything; the other button just dismisses.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Taking focus away lets a date typed into the picker's fields be committed before
                // it is read.
                datePicker.clearFocus();
                if (useCurrentBox.isChecked()) {
                    GarvaTec.useCurrentTime();
                } else {
                    GarvaTec.setDate(datePicker.getYear(),
                        datePicker.getMonth(), datePicker.getDayOfMonth());
                }
                // The update message and label redraw happen here; the refresh message follows
                // from onDismiss.
                if (changer != null) {
                    if (changer.updateHandler != null)
                        changer.updateHandler.sendEmptyMessage(5646984);
                    changer.setDateLabel(false);
                }
            }
            dialog.dismiss();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Sent on every dismissal, OK or cancel, so the host refreshes even when nothing
            // changed.
            if (changer != null)
                if (changer.refreshHandler != null)
                    changer.refreshHandler.sendEmptyMessage(5646985);
            super.onDismiss(dialog);
        }
    }

    public DateChanger(Context context) {
        this(context, null);
    }

    public void onClick(final View view) {
        if (view.equals(label)) {
            // The cast holds because the constructor registers this listener on the label only
            // when the context is an AppCompatActivity.
            DateChanger.DateFragment fragment = new DateChanger.DateFragment();
                fragment.changer = this;
            fragment.a(((AppCompatActivity) getContext()).getSupportFragmentManager(), "date_fragment");
        } else if (view.equals(prevButton)) {
            if (debug.enabled) Log.d(logTag, "prev button");
            // A pending refresh is dropped here and reposted 500 ms later at the end. Several
            // quick taps therefore yield one refresh, 500 ms after the last tap.
            if (refreshHandler != null) refreshHandler.removeMessages(5646985);
            synchronized(lock) {
                if (updateHandler != null)
                    updateHandler.sendEmptyMessage(5646984);
                // One calendar day back in the default time zone.
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(GarvaTec.getTimeMillis());
                // Calendar carries into month and year: one day back from 1 March lands on the
                // last day of February. It steps by calendar day, so across a daylight-saving
                // change the instant moves 23 or 25 hours, not 24.
                day.add(Calendar.DAY_OF_MONTH, -1);
                GarvaTec.setTimeMillis(day.getTimeInMillis());
                setDateLabel(false);
            }
            final Date now = new Date();
            showCloudWarning(getContext());
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(5646985, 500);
        } else if (view.equals(nextButton)) {
            if (debug.enabled) Log.d(logTag, "next button");
            if (refreshHandler != null) refreshHandler.removeMessages(5646985);
            synchronized(lock) {
                if (updateHandler != null)
                    updateHandler.sendEmptyMessage(5646984);
                Calendar day = Calendar.getInstance();
                day.setTimeInMillis(GarvaTec.getTimeMillis());
                // Carrying works forward too: 31 December plus one day gives 1 January of the next
                // year.
                day.add(Calendar.DAY_OF_MONTH, 1);
                GarvaTec.setTimeMillis(day.getTimeInMillis());
                setDateLabel(false);
            }
            showCloudWarning(getContext());
            if (refreshHandler != null)
                refreshHandler.sendEmptyMessageDelayed(5646985, 500);
        }
    }

    /**
     * showAnyw forces the strip to appear even in current-time mode. Without it, current-time mode
     * with the strip not shown only keeps it invisible. In every other case the text is refreshed
     * from GarvaTec.
     */
    public void setDateLabel(boolean showAnyw) {
        final CharSequence msg;
        if (GarvaTec.isUsingCurrentTime() && !labelShown && !showAnyw) {
            this.setVisibility(INVISIBLE);
            this.clearAnimation();
        } else {
            msg = GarvaTec.getDateLabel();
            label.setText(msg);
            if (! labelShown) {
                // Starts one full view height above its place and decelerates down into it over
                // 500 ms. Fill-before holds the raised offset until the animation begins.
                Animation anim = new TranslateAnimation(
                        Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                        Animation.ABSOLUTE, -getHeight(), Animation.ABSOLUTE, 0
                );
                anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
                anim.setDuration(500L);
                anim.setRepeatCount(0);
                anim.setFillEnabled(true);
                anim.setFillBefore(true);
                startAnimation(anim);
            }
            this.setVisibility(VISIBLE);
            labelShown = true;

            // Cancelling first restarts the 5000 ms hide timer from the latest update. A fixed
            // date schedules no hide, so the strip stays up.
            if (hideHandler != null) {
                hideHandler.removeMessages(0);
                if (GarvaTec.isUsingCurrentTime())
                    hideHandler.sendEmptyMessageDelayed(0, 5000L);
            }
        }
        // Repaints this view's whole area within the parent after the visibility or text change.
        if (getParent() != null)
            getParent().invalidateChild(this,
                new Rect(0, 0, getWidth(), getHeight())
            );
    }

    public DateChanger(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Holds the view through a WeakReference, so a pending delayed message does not keep a
     * discarded view alive. The no-argument Handler binds to the looper of the thread that builds
     * the view.
     */
    private static class HideHandler extends Handler implements Animation.AnimationListener {
        private final WeakReference<DateChanger> changerRef;

        private  HideHandler(DateChanger changer) {
            super();
            changerRef = new WeakReference<>(changer);
        }

        @Override public void handleMessage(Message msg) {
            DateChanger changer = changerRef.get();
            if (null == changer) return;
            // If a fixed date was chosen during the 5 s wait, the strip stays.
            if (! GarvaTec.isUsingCurrentTime()) return;
            // Slides up by its own height; fill-after keeps it raised at the end. labelShown is
            // cleared at the start, so a date change during the slide animates it back in.
            Animation anim = new TranslateAnimation(
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -changer.getHeight()
            );
            anim.setInterpolator(new android.view.animation.AccelerateInterpolator());
            anim.setDuration(500L);
            anim.setRepeatCount(0);
            anim.setFillEnabled(true);
            anim.setFillAfter(true);
            anim.setAnimationListener(this);
            changer.startAnimation(anim);
            changer.labelShown = false;
        }

        @Override public void onAnimationEnd(Animation a) {
            DateChanger changer = changerRef.get();
            if (null == changer) return;
            // With labelShown now false in current-time mode, this call sets the view INVISIBLE
            // and clears the held animation.
            changer.setDateLabel(false);
        }

        @Override public void onAnimationStart(Animation a) {}
        @Override public void onAnimationRepeat(Animation a) {}
    }

    /**
     * Each check returns quietly, without latching, unless it notes otherwise. A missing
     * work_offline_always counts as true and suppresses the warning. Only the map or globe main
     * fragment with its own clouds setting on gets the dialog. Any other fragment returns
     * unlatched, so the warning can still appear later.
     */
    private static void showCloudWarning(Context context) {
        if (cloudWarningShown) return;
        if (!(context instanceof FragmentActivity)) return;
        if (! Preferences.getInstance(context).isOnlineAllowed(false)) return;
        FragmentActivity ctx = (FragmentActivity) context;
        SharedPreferences prefs = AppSettings.getPrefs(ctx);
        if (prefs.getBoolean("work_offline_always", true)) return;
        if (prefs.getBoolean("hide_cloud_warning", false)) {
            cloudWarningShown = true;
            return;
        }
        Fragment frag = ctx.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        if (frag == null) {
            cloudWarningShown = true;
            return;
        }
        String fragName = frag.getClass().getName();
        if (fragName.equals(GlobeActivity.mapFragmentName)) {
            if (! prefs.getBoolean("clouds",
                context.getResources().getBoolean(R.bool.pref_clouds_default)))
                return;
        } else if (fragName.equals(GlobeActivity.globeFragmentName)) {
            if (! prefs.getBoolean("globe_clouds",
                    context.getResources().getBoolean(R.bool.pref_globe_clouds_default)))
                return;
        } else {
            return;
        }

        // Latched before showing, so another change while the dialog is open does not stack a
        // second one.
        cloudWarningShown = true;
        LayoutInflater inflater = (LayoutInflater)
                ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.checkbox_dialog, null);
        ((TextView) view.findViewById(R.id.text)).setText(R.string.no_future_clouds);
        AlertDialog.Builder builder = new DialogBuilder(ctx);
        builder.b(view);
        // The opt-out is stored only if the box is ticked when OK is pressed; dismissing any other
        // way leaves it unset.
        builder.b(R.string.ok, (d, i) -> {
            CheckBox cb = view.findViewById(R.id.checkbox);
            if (cb.isChecked()) prefs.edit().putBoolean("hide_cloud_warning", true).apply();
        });
        AlertDialog dialog = builder.a();
        dialog.show();
    }

    /**
     * The label's rules point at R.id.prev and R.id.next before those views are added. This works
     * because RelativeLayout resolves sibling ids at layout time. Focus moves prev, label, next.
     */
    public DateChanger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources res = context.getResources();

        setBackgroundResource(R.color.date_card_background);
        setFocusable(true);
        setGravity(Gravity.CENTER);

        int nextPrevSize = res.getDimensionPixelSize(R.dimen.next_prev_size),
                labelSize = res.getDimensionPixelSize(R.dimen.date_changer_font),
                margin = res.getDimensionPixelOffset(R.dimen.location_area_margin),
                hPad = res.getDimensionPixelOffset(R.dimen.date_button_margin);

        label = new TextView(context);
        label.setId(R.id.label);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSize);
        label.setTextColor(0xffffffff);
        label.setGravity(Gravity.CENTER);
        // Without an AppCompatActivity the label is not clickable, since onClick needs its
        // fragment manager.
        if (context instanceof AppCompatActivity)
            label.setOnClickListener(this);
        LayoutParams llp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Arrows are placed only by parent alignment at a fixed square size; the label fills the
        // gap between them.
        llp.setMargins(hPad, margin, hPad, 0);
        llp.addRule(ALIGN_BOTTOM, R.id.prev);
        llp.addRule(ALIGN_TOP, R.id.prev);
        llp.addRule(RIGHT_OF, R.id.prev);
        llp.addRule(LEFT_OF, R.id.next);
        addView(label, llp);

        prevButton = new ImageView(context);
            prevButton.setId(R.id.prev);
            prevButton.setImageResource(R.drawable.ic_keyboard_arrow_left_white_36dp);
            prevButton.setFocusable(true);
            prevButton.setNextFocusRightId(R.id.label);
            prevButton.setOnClickListener(this);
        LayoutParams lp = new LayoutParams(nextPrevSize, nextPrevSize);
            lp.addRule(ALIGN_PARENT_LEFT);
        addView(prevButton, lp);

        nextButton = new ImageView(context);
            nextButton.setId(R.id.next);
            nextButton.setImageResource(R.drawable.ic_keyboard_arrow_right_white_36dp);
            nextButton.setFocusable(true);
            nextButton.setNextFocusLeftId(R.id.label);
            nextButton.setOnClickListener(this);
        lp = new LayoutParams(nextPrevSize, nextPrevSize);
            lp.addRule(ALIGN_PARENT_RIGHT);
        addView(nextButton, lp);

        setNextFocusLeftId(R.id.prev);
        setNextFocusRightId(R.id.next);

        // Created last. setDateLabel is not called while constructing, and it checks for null
        // before using this handler.
        hideHandler = new HideHandler(this);
    }
}
