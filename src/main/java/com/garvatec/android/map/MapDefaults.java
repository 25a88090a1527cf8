package com.garvatec.android.map;

import name.raltelio.common.BaseApplication;

/**
 * Exposes the shared logging configuration to this package
 */
public final class MapDefaults {
	/**
	 * Captured once when this class loads, so a later reassignment of the shared field is not seen
	 * here.
	 */
	private static final BaseApplication.LoggingConfig defaults = BaseApplication.loggingConfig;
	
	public static final BaseApplication.LoggingConfig getDefaults() {
		return defaults;
	}
}
