/*
 * A compound view that shows the app's displayed date as a label between a previous-day button and
 * a next-day button, and lets the user change that shared date. The displayed time lives in
 * TerraTimeApp, so every path here reads it, changes it there and then refreshes the label, which
 * is hidden while the app shows the current time. Tapping the label, when the context is an
 * Activity, calls showDialog with DATE_DIALOG_ID; createDialog builds that dialog and
 * prepareDialog sets it to the current state before it appears. Each change sends PRE_CHANGE_WHAT
 * and POST_CHANGE_WHAT to the optional handlers, so other views can react.
 */
package com.garvatec.android.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.concurrent.Semaphore;

import name.raltelio.common.BaseApp;
import name.raltelio.common.Utility;

/**
 * A date label flanked by previous/next day buttons
 * for changing the displayed date.
 */
public class DateChanger extends RelativeLayout {
	
	/**
	 * Static, so each constructor overwrites it with the simple class name of the newest instance,
	 * which is a subclass name if the view is subclassed.
	 */
	private static String TAG;
	private static final boolean DOLOG = false;
	
	/**
	 * Passed to Activity.showDialog, so the activity's dialog callbacks receive this id when the
	 * label is tapped.
	 */
	public static final int DATE_DIALOG_ID = 32164;
	
	/** Handler message id: pre-update handling. */
	public static final int PRE_CHANGE_WHAT   = 5646984;
	/** Handler message id: post-update handling. */
	public static final int POST_CHANGE_WHAT  = 5646985;

	/** The delay, in milliseconds, for sending POST_CHANGE_WHAT. */
	private static final int DATE_UPDATE_DELAY  = 500;
	
	/**
	 * Maintains whether the date dialog is currently displayed.
	 */
    public static boolean dateDialogShown = false;
	
	private static final int ID_DATE_CHANGER = 11000;
	/**
	 * Ids are set on the child views so layout rules can name them. The label's rules name the
	 * button ids before those buttons are added, which works because RelativeLayout resolves its
	 * rules at layout time.
	 */
	private static final int ID_DATE_LABEL   = 11001;
	private static final int ID_NEXT_BTN     = 11002;
	private static final int ID_PREV_BTN     = 11003;
	
	/** Date label; tapping it opens the date dialog. */
	private TextView dateView;
	/** Previous day button. */
	private Button prevBtn;
	/** Next day button. */
	private Button nextBtn;
	
	/** Handler to kick off while changing date. */
	public Utility.ContextualHandler<? extends Context> preChangeHandler = null;
	/** Handler to kick off after changing date. */
	public Utility.ContextualHandler<? extends Context> postChangeHandler = null;
	
	/** Semaphore to guarantee single update at a time. */
	private Semaphore updating = new Semaphore(1);

	/**
	 * Public constructor
	 * 
	 * @param context
	 *            context of this activity
	 */
	public DateChanger(final Context context) {
		super(context);
		TAG = getClass().getSimpleName();
		init(context);
	}

	/**
	 * Public expanding constructor
	 * 
	 * @param context
	 *            context of this activity
	 * @param attrs
	 *            any attributes specified in the layout
	 */
	public DateChanger(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		TAG = getClass().getSimpleName();
		init(context);
	}

	/**
	 * Public expanding constructor
	 * 
	 * @param context
	 *            context of this activity
	 */
	public DateChanger(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		TAG = getClass().getSimpleName();
		init(context);
	}

	private void init(final Context context) {
		final Resources res = context.getResources();
		setBackgroundResource(R.drawable.dark_background);
		setFocusable(true);

		// getDimension returns pixels already scaled for the screen, truncated here to int; the
		// font size is then applied with COMPLEX_UNIT_PX so it is not scaled a second time.
		final int nextPrevSize = (int) res
				.getDimension(R.dimen.next_prev_size);
		final int fontSize = (int) res
				.getDimension(R.dimen.date_changer_font);

		dateView = new TextView(context);
		dateView.setId(ID_DATE_LABEL);
		dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		dateView.setTextColor(res.getColor(R.color.where_when));
		dateView.setGravity(Gravity.CENTER_HORIZONTAL);
		// FILL_PARENT is narrowed by the RIGHT_OF and LEFT_OF rules, so the label fills the gap
		// between the buttons, minus 20 pixels of margin on each side, and shares a baseline with
		// the previous button.
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.ALIGN_BASELINE, ID_PREV_BTN);
		layout.addRule(RelativeLayout.RIGHT_OF, ID_PREV_BTN);
		layout.addRule(RelativeLayout.LEFT_OF, ID_NEXT_BTN);
		layout.setMargins(20, 0, 20, 0);
		addView(dateView, layout);
		
		// Only an Activity can show the managed dialog; with any other context the label gets no
		// click listener and does nothing when tapped.
		if (Activity.class.isAssignableFrom(context.getClass())) {
			dateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					((Activity) context).showDialog(DateChanger.DATE_DIALOG_ID);
				}
			});
		}
		
		prevBtn = new Button(context);
		prevBtn.setId(ID_PREV_BTN);
		prevBtn.setBackgroundResource(R.drawable.prev);
		// getId() is read during construction, so it is the id from the layout attributes if one
		// was given, otherwise no id.
		prevBtn.setNextFocusRightId(getId());
		layout = new RelativeLayout.LayoutParams(nextPrevSize, nextPrevSize);
		layout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(prevBtn, layout);

		nextBtn = new Button(context);
		nextBtn.setId(ID_NEXT_BTN);
		nextBtn.setBackgroundResource(R.drawable.next);
		nextBtn.setNextFocusLeftId(getId());
		layout = new RelativeLayout.LayoutParams(nextPrevSize, nextPrevSize);
		layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(nextBtn, layout);

		prevBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Cancelling the pending post message first means a burst of taps yields one
				// POST_CHANGE_WHAT, 500 ms after the last tap: taps at 0 and 300 ms give one
				// message at 800 ms.
				if (postChangeHandler != null) postChangeHandler.removeMessages(POST_CHANGE_WHAT);
				try {					
					// The single permit keeps two date changes from overlapping. If the wait is
					// interrupted, the tap is dropped with the date unchanged, and the post
					// message cancelled above is not sent again.
					updating.acquire();
				}
				catch (InterruptedException e) {
					return;
				}
				// This moves back one calendar day in the default time zone.
				final Calendar day = Calendar.getInstance();
				day.setTimeInMillis(TerraTimeApp.getDisplayedTime());
				// Month and year roll over, so the first of a month becomes the last day of the
				// month before. Wall-clock time of day is kept, so across a daylight-saving change
				// the step is 23 or 25 hours.
				day.add(Calendar.DAY_OF_MONTH, -1);
				TerraTimeApp.setDisplayedTime(day.getTimeInMillis());
				// The label and the pre message are updated while the permit is held; the permit
				// is released before the delayed post message is queued.
				setDateLabel(context);
				if (preChangeHandler != null) preChangeHandler.sendEmptyMessage(PRE_CHANGE_WHAT);
				updating.release();
				if (postChangeHandler != null) postChangeHandler.sendEmptyMessageDelayed(POST_CHANGE_WHAT, DATE_UPDATE_DELAY);
			}
		});
		
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (postChangeHandler != null) postChangeHandler.removeMessages(POST_CHANGE_WHAT);
				try {					
					updating.acquire();
				}
				catch (InterruptedException e) {
					return;
				}
				final Calendar day = Calendar.getInstance();
				day.setTimeInMillis(TerraTimeApp.getDisplayedTime());
				// Rolls forward the same way, so the last day of a year becomes the first day of
				// the next.
				day.add(Calendar.DAY_OF_MONTH, 1);
				TerraTimeApp.setDisplayedTime(day.getTimeInMillis());
				setDateLabel(context);
				if (preChangeHandler != null) preChangeHandler.sendEmptyMessage(PRE_CHANGE_WHAT);
				updating.release();
				if (postChangeHandler != null) postChangeHandler.sendEmptyMessageDelayed(POST_CHANGE_WHAT, DATE_UPDATE_DELAY);
			}
		});

		// From this view, focus moves left to the previous button and right to the next button.
		setNextFocusLeftId(ID_PREV_BTN);
		setNextFocusRightId(ID_NEXT_BTN);
		
		setDateLabel(context);
	}
	
	/**
	 * Updates the date label, hiding this view
	 * when the current date is displayed.
	 * 
	 * @param context context
	 */
	public void setDateLabel(final Context context) {
		// GONE, not INVISIBLE, so the bar takes no space while the current time is shown.
		if (TerraTimeApp.isDisplayCurrent()) {
			setVisibility(View.GONE);
		}
		else {
			// The flags show the date with its year and no time of day; the wording follows the
			// device locale.
			dateView.setText(DateUtils.formatDateTime(context, TerraTimeApp.getDisplayedTime(), DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
			setVisibility(View.VISIBLE);
		}
		// Asks the parent to redraw this view's whole area; this is skipped while the view is not
		// attached.
		if (getParent() != null) {
			getParent().invalidateChild(this, new Rect(0, 0, getWidth(), getHeight()));
		}
	}
	
	/**
	 * Creates and returns a dialog for selecting a displayed date.
	 * Handles pre-update and post-update handlers.
	 * 
     * @return Dialog
     */
    public AlertDialog createDialog(final Context context) {
        // inflate the view
    	LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The null root means the layout params of the XML root are not applied; AlertDialog sizes
    	// the view itself.
    	final View layout = factory.inflate(R.layout.date_dialog, null);
        
    	final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.date);
        final CheckBox useCurrent = (CheckBox) layout.findViewById(R.id.use_current);
        
        // Checking the box snaps the picker to today; unchecking it leaves the picker as it is.
        useCurrent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        		if (isChecked) {
        			final Calendar date = Calendar.getInstance();
        			datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        			// updateDate fires the picker listener that prepareDialog installs, and that
        			// listener unchecks the box, so it is checked again here.
        			useCurrent.setChecked(isChecked);
        		}
        	}
        });
        
        if (BaseApp.IS_NOOK) {
        	useCurrent.setTextColor(Color.BLACK);
        }

    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder
    		.setView(layout)
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int id) {
    				// Taking focus off the picker commits any value still being typed in its
    				// fields before it is read below.
    				datePicker.clearFocus(); // force updating
    				if (useCurrent.isChecked()) {
    					TerraTimeApp.setDisplayToCurrent();
    				}
    				else {
    					TerraTimeApp.setDisplayedDate(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
    				}
    				// Unlike the buttons, this path sends the pre message before the label is
    				// refreshed and sends the post message at once, without delay or the
    				// semaphore.
    				if (preChangeHandler != null) preChangeHandler.sendEmptyMessage(PRE_CHANGE_WHAT);
    				setDateLabel(context);
    				if (postChangeHandler != null) postChangeHandler.sendEmptyMessage(POST_CHANGE_WHAT);
    				dialog.cancel();
    			}
    		})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dialog, final int id) {
    				dialog.cancel();
    			}
    		});
    	
    	// The title, and the icon only below platform version 11, are added only when the is_tall
    	// resource is true.
    	if (context.getResources().getBoolean(R.bool.is_tall)) {
    		builder.setTitle(R.string.date_title);
    		if (BaseApp.PLATFORM_VERSION < 11) {
    			builder.setIcon(R.drawable.ic_dialog_time);
    		}
    	}

    	final AlertDialog alert = builder.create();
    	return alert;
    }
    
	/**
	 * Prepares the dialog for the current time,
	 * reflecting the current state.
	 * 
	 * @param dialog
	 *            the dialog to adjust
	 */
	public void prepareDialog(final Dialog dialog) {
		// The dialog must come from createDialog, since both views are found by their ids from
		// date_dialog.
		final DatePicker datePicker = (DatePicker) dialog.findViewById(R.id.date);
        final CheckBox useCurrent = (CheckBox) dialog.findViewById(R.id.use_current);
        
		useCurrent.setChecked(TerraTimeApp.isDisplayCurrent());
		Calendar date = TerraTimeApp.getDisplayedDate();
		// The picker starts at the displayed date, and any change the user makes clears the box,
		// so a picked date overrides "use current".
		datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {			
			@Override
			public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
				useCurrent.setChecked(false);
			}
		});
	}
}
