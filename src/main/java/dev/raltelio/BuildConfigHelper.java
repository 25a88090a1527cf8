/*
 * Fixed constants for a release build; @Keep stops code shrinking from removing the class or
 * renaming it.
 */
package dev.raltelio;

import androidx.annotation.Keep;

@Keep
public final class BuildConfigHelper
{
    public static final String VERSION_NAME = "7.1";
    public static final int VERSION_CODE = 70104;
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "example.app.android.license";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googlePro";
}
