package com.garvatec.android.clock;

import android.graphics.Color;

/**
 * Colors the clock faces and the clock screen's text share.
 */
public final class ClockPalette {
	/** The sun, and the sunrise and sunset glow */
	public static final int sunColor = Color.rgb(0xfc, 0xda, 0x6f);
	/** The day sky */
	public static final int dayColor = Color.rgb(0x9f, 0xd2, 0xe1);
}
