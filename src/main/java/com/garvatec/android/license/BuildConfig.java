package com.garvatec.android.license;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
