/*
 * Makes a square button with centered text that keeps calling its click listener at a fixed
 * interval after a long press, until the touch ends or a key is released. The long-click listener
 * set in the constructor sets the zooming flag and posts a runnable on the handler. The runnable
 * clicks and reposts itself every zoomSpeed milliseconds while the flag holds, a listener is set
 * and the button is enabled. Touch up, touch cancel and key up clear the flag, which ends the
 * chain on its next run.
 */
package com.garvatec.android.zoom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.f;

import com.garvatec.android.license.R;

public class PlainZoomButton extends f implements View.OnLongClickListener {

	public PlainZoomButton(Context context, AttributeSet attrs, int defStyle) {
		// A defStyle of 0 falls back to PlainActionButton, through a themed wrapper as in
		// PlainZoomControls, so the two-argument constructor still gets that style.
		super(defStyle == 0 ? new ContextThemeWrapper(context, R.style.PlainActionButton) : context, attrs, defStyle);
		setOnLongClickListener(this);
		setGravity(Gravity.CENTER);
	}

	public PlainZoomButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	// Keeps the button square by matching its width to its height
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (h!=oldh) setWidth(h);
	}
	
	/**
	 * Holds the last listener passed in, so the repeat runnable can call it directly; while it is
	 * null, a long press posts the runnable but no clicks repeat.
	 */
	private OnClickListener clickListener = null;
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
		clickListener = l;
	}
	
	
	private boolean zooming;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the end of a gesture clears the flag, so one already-posted run may still fire,
		// find zooming false and stop without clicking.
		if (event.getAction() == MotionEvent.ACTION_CANCEL ||
			event.getAction() == MotionEvent.ACTION_UP) {
			zooming = false;
		}
		return super.onTouchEvent(event);
	}

	// Repeats the click while the button is held after a long press
	private final Runnable zoomRunnable = new Runnable() {
		@Override
		public void run() {
			if (clickListener != null && zooming && isEnabled()) {
	        	clickListener.onClick(PlainZoomButton.this);
	        	// With the default of 1000 this gives one click per second while the button is
	        	// held.
	        	handler.postDelayed(this, zoomSpeed);
	        }
		}
    };
    
    private long zoomSpeed = 1000L;
    public void setZoomSpeed(long speed) {
    	zoomSpeed = speed;
    }
	
    private final Handler handler = new Handler();
	@Override public boolean onLongClick(View v) {
		zooming=true;
        // The post has no delay, so the first repeat click fires right after the long press.
        // Returning true consumes the long click, so the release adds no normal click.
        handler.post(zoomRunnable);
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		zooming=false;
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Clearing the pressed state first keeps a disabled button from still being drawn as
		// pressed.
		if (!enabled) setPressed(false);
		super.setEnabled(enabled);
	}
	
	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
		// When focus navigation finds no target in this direction, the button gives up focus
		// before the default handling runs.
		clearFocus();
		return super.dispatchUnhandledMove(focused, direction);
	}
}
