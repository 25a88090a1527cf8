/*
 * Robolectric tests of MainSettingsActivity's preference screens. The main fragment sits in
 * R.id.content and is replaced by the AR settings fragment when "ar" is clicked. "data_downloads"
 * either starts PurchaseActivity or, once ownership arrives as an OwnershipEvent broadcast to
 * OwnershipReceiver, opens an AlertDialog whose inner fragment in R.id.data_settings holds
 * one-choice groups. OK keeps the ticked choices in the shared preferences, and Cancel puts back
 * the earlier ones. The main looper is idled after each step so posted transactions, broadcasts
 * and dialogs have run before anything is checked.
 */
package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import com.garvatec.android.camera.ARSettingsFragment;
import com.garvatec.android.license.R;
import name.raltelio.common.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {
    /**
     * The same preferences the settings screens write to, read here to see what OK or Cancel left
     * behind.
     */
    private final SharedPreferences prefs = BaseApplication.getPreferences(RuntimeEnvironment.getApplication());

    private MainSettingsActivity start() {
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        // Idling lets work posted during setup finish before the test looks at the fragments.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static PreferenceFragmentCompat shown(MainSettingsActivity activity) {
        // Pending transactions are run first, so a fragment swapped in by a click (such as the AR
        // screen) is the one found in the container.
        activity.getSupportFragmentManager().executePendingTransactions();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** -5 owned through OwnershipReceiver, the test's own call; then Data downloads opens the dialog. */
    private static AlertDialog openDataDialog(MainSettingsActivity activity) {
        // The event travels as an extra keyed by its class's canonical name, and the idle after it
        // delivers the broadcast before the click.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), OwnershipReceiver.class)
                .putExtra(CachedOwnership.OwnershipEvent.class.getCanonicalName(), new CachedOwnership.OwnershipEvent(-5)));
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat main = shown(activity);
        // Calling onPreferenceTreeClick directly runs the same handling as a tap, without any
        // layout.
        main.onPreferenceTreeClick(main.findPreference("data_downloads"));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** In the open dialog: tick "Download layers" and "Any network", then tap "Any network" again. */
    private static void chooseDownloadsOnAnyNetwork(MainSettingsActivity activity) {
        PreferenceFragmentCompat data = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.data_settings);
        // "network_all" is tapped twice, so the test also checks that tapping an already ticked
        // choice leaves it ticked rather than clearing the group.
        for (String key : new String[]{"work_offline_never", "network_all", "network_all"})
            data.findPreference(key).performClick();
    }

    @Test
    public void mainScreenListsItsEntriesTheIntervalSummaryFollowsAChangeAndArOpensItsSettings() {
        // The camera and compass features are declared before the activity starts, and the test
        // then relies on the "ar" entry being there.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        MainSettingsActivity activity = start();
        PreferenceFragmentCompat main = shown(activity);
        for (String key : new String[]{"interval", "data_downloads", "alarm", "system_datetime", "system_location", "system_notif"})
            assertNotNull(key, main.findPreference(key));
        assertNull(main.findPreference("manage_subs")); // not subscribed
        ListPreference interval = main.findPreference("interval");
        // callChangeListener runs the listener with "15" without storing it; the summary is
        // expected to be the interval summary string formatted with that value.
        interval.callChangeListener("15");
        assertEquals(main.getString(R.string.pref_interval_summary, "15"), interval.getSummary());

        main.onPreferenceTreeClick(main.findPreference("ar"));
        PreferenceFragmentCompat ar = shown(activity);
        assertTrue(ar instanceof ARSettingsFragment);
        assertNotNull(ar.findPreference("camera_az_el"));
    }

    @Test
    public void unownedDataDownloadsStartsThePurchaseAndOwnedTheDialogKeepsTheChoicesOnOk() {
        MainSettingsActivity activity = start();
        PreferenceFragmentCompat main = shown(activity);
        Preference data = main.findPreference("data_downloads");
        // Before ownership, the summary is the sales pitch, and a click starts PurchaseActivity on
        // tab -5 instead of opening the dialog.
        assertEquals(main.getString(R.string.pitch_live_layers), data.getSummary());
        main.onPreferenceTreeClick(data);
        Intent purchase = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.garvatec.android.PurchaseActivity", purchase.getComponent().getClassName());
        assertEquals(-5, purchase.getIntExtra("starting_tab", 0));

        AlertDialog dialog = openDataDialog(activity);
        // After ownership, the click only opens the dialog: no activity is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
        chooseDownloadsOnAnyNetwork(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // one choice a group: the ticks moved, and the tapped-again one stays
        assertFalse(prefs.getBoolean("work_offline_always", true) || prefs.getBoolean("network_wifi_home", true));
        assertTrue(prefs.getBoolean("work_offline_never", false) && prefs.getBoolean("network_all", false));
        // The summary joins the two chosen titles with " / ".
        assertEquals(main.getString(R.string.pref_work_offline_never_title) + " / " + main.getString(R.string.pref_network_all_title), data.getSummary());
    }

    @Test
    public void dataDialogRestoresTheChoicesOnCancelAndOpensAgain() {
        MainSettingsActivity activity = start();
        AlertDialog dialog = openDataDialog(activity);
        chooseDownloadsOnAnyNetwork(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After Cancel, the earlier choices (offline always, home Wi-Fi) are back; again the
        // defaults are the opposite of the expected values, so absent keys fail.
        assertTrue(prefs.getBoolean("work_offline_always", false) && prefs.getBoolean("network_wifi_home", false));
        assertFalse(prefs.getBoolean("work_offline_never", true) || prefs.getBoolean("network_all", true));
        // openDataDialog asserts that the dialog shows, so reopening after Cancel is checked as
        // well.
        openDataDialog(activity);
    }
}
