/*
 * Inflates two zoom buttons from the zoom_controls layout with the PlainActionButton theme. It
 * stacks them vertically when the screen is wider than tall, and horizontally otherwise.
 * Orientation also decides which button is zoom-in: zoom1 in the vertical case, zoom2 otherwise.
 * Setters forward listeners, repeat speed and enabled state to the matching button, and every
 * touch that reaches the layout itself is consumed.
 */
package com.garvatec.android.zoom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.garvatec.android.license.R;

import name.raltelio.common.compat9.ScreenInfo;

public class PlainZoomControls extends LinearLayout {

	private final PlainZoomButton zoomInButton;
    private final PlainZoomButton zoomOutButton;
	
    public PlainZoomControls(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The themed wrapper only backs the inflater, so the inflated buttons get the
        // PlainActionButton style while this layout keeps the plain context.
        LayoutInflater inflater = (LayoutInflater) new ContextThemeWrapper(context, R.style.PlainActionButton)
        	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.zoom_controls, this, true);
        
        ScreenInfo screen = ScreenInfo.getInstance(context);
		// A square screen fails this test and takes the horizontal branch.
		if (screen.getWidth() > screen.getHeight()) {
            setOrientation(LinearLayout.VERTICAL);
            zoomInButton = (PlainZoomButton) findViewById(R.id.zoom1);
            zoomOutButton = (PlainZoomButton) findViewById(R.id.zoom2);
        } else {
            setOrientation(LinearLayout.HORIZONTAL);
            zoomInButton = (PlainZoomButton) findViewById(R.id.zoom2);
            zoomOutButton = (PlainZoomButton) findViewById(R.id.zoom1);
        }
        // Zoom-out is labelled with an en dash, not a hyphen.
        zoomInButton.setText("+");
        zoomOutButton.setText("\u2013");
    }

    public void setOnZoomInClickListener(View.OnClickListener listener) {
        zoomInButton.setOnClickListener(listener);
    }

    public void setOnZoomOutClickListener(View.OnClickListener listener) {
        zoomOutButton.setOnClickListener(listener);
    }

    public void setZoomSpeed(long speed) {
        zoomInButton.setZoomSpeed(speed);
        zoomOutButton.setZoomSpeed(speed);
    }
    
    public void setIsZoomInEnabled(boolean isEnabled) {
        zoomInButton.setEnabled(isEnabled);
    }

    public void setIsZoomOutEnabled(boolean isEnabled) {
        zoomOutButton.setEnabled(isEnabled);
    }
    
    @Override
    public boolean hasFocus() {
    	// Focus counts only when one of the two buttons holds it.
    	return zoomInButton.hasFocus() || zoomOutButton.hasFocus();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Consuming every touch keeps taps on the layout outside the buttons from reaching views
    	// behind the controls.
    	return true;
    }
}
