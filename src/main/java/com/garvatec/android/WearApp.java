/*
 * Sets app flavor 0 at class load and reports the app as not standalone.
 */
package com.garvatec.android;

import name.raltelio.common.BuildConfig;

public class WearApp extends BuildConfig {
    static {
        appFlavor = 0;
    }

    @Override
    public boolean isStandalone() {
        return false;
    }
}
