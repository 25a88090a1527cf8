/*
 * Callbacks that receive a map's scale changes, with its default scale, and a reset.
 */
package com.garvatec.android.map;

public interface MapListener {
	public void onScaleChanged(float currentScale, int defaultScale);
	
	public void onReset();
}
