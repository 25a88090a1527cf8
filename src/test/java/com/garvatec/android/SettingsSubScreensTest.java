/*
 * Tests that the main settings screen opens its globe, map and about sub-screens, and that the
 * about screen's log sending refuses a wrong password. Before each test, the device is made to
 * report live-wallpaper support, a home launcher and a live wallpaper chooser, and then a fresh
 * MainSettingsActivity is set up. open() taps a preference in whichever preference fragment fills
 * R.id.content and returns the fragment that fills it afterwards.
 */
package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import com.garvatec.android.globe.GlobeSettingsFragment;
import com.garvatec.android.license.R;
import com.garvatec.android.map.MapSettingsFragment;
import name.raltelio.common.BaseApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The globe, map and about screens open from the main settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsSubScreensTest {
    /**
     * Rebuilt before every test by start(); open() works through its fragment manager.
     */
    private MainSettingsActivity activity;

    @Before
    public void start() {
        // a device with a launcher and the system's live wallpaper chooser
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // These are registered before the activity is built, so the settings it creates find the
        // feature, the launcher and the chooser present.
        pm.setSystemFeature(PackageManager.FEATURE_LIVE_WALLPAPER, true);
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), resolve("launcher.pkg"));
        pm.addResolveInfoForIntent(new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER"), resolve("chooser.pkg"));
        // setup() drives the activity through create, start and resume; idling the main looper
        // afterwards runs the work posted during those steps.
        activity = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a minimal ResolveInfo for an intent match; for "launcher.pkg" the activity name
     * becomes "launcher.pkg.Main".
     */
    static ResolveInfo resolve(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    /**
     * Taps the preference with that key as a user would, then flushes the queued fragment
     * transaction and the looper, so the returned fragment is the new sub-screen. The cast throws
     * ClassCastException if the content fragment is not a preference screen.
     */
    private PreferenceFragmentCompat open(String key) {
        PreferenceFragmentCompat main = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        main.onPreferenceTreeClick(main.findPreference(key));
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void globeAndMapScreensShowTheirPreferences() {
        PreferenceFragmentCompat globe = open("globe");
        assertTrue(globe instanceof GlobeSettingsFragment);
        assertNotNull(globe.findPreference("globe_wallpaper"));
        assertNotNull(globe.findPreference("globe_center"));

        // Returns to the main screen first, because open() looks the key up in the fragment
        // currently filling R.id.content.
        activity.getSupportFragmentManager().popBackStackImmediate();
        PreferenceFragmentCompat map = open("map");
        assertTrue(map instanceof MapSettingsFragment);
        assertNotNull(map.findPreference("map_projection"));
        assertNotNull(map.findPreference("wallpaper"));
    }

    @Test
    public void aboutScreenShowsTheVersion() {
        PreferenceFragmentCompat about = open("about");
        assertTrue(about instanceof SystemInfoFragment);
        assertEquals("Version 7.1", about.findPreference("changelog").getTitle().toString());
        assertTrue(about.findPreference("build_id").getSummary().toString().startsWith("70104/"));
    }

    @Test
    public void sendLogAsksForThePasswordAndRefusesAWrongOne() {
        PreferenceFragmentCompat about = open("about");
        // The fragment's own click handling shows the dialog, so the latest dialog is the password
        // prompt.
        about.onPreferenceTreeClick(about.findPreference("send_log"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.password)).setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The refusal appears as a toast with the bad_password text. The flag read below,
        // defaulting to false when unset, must stay false.
        assertEquals(activity.getString(R.string.bad_password), ShadowToast.getTextOfLatestToast());
        assertFalse(BaseApplication.getPreferences(activity).getBoolean("sendlog_password_entered", false));
    }
}
