/*
 * Robolectric tests of PurchaseActivity opened with starting_tab -5. It lays out one card per
 * entry of R.array.item_codes_subscription in R.id.purchase_area, each with a buy button, and the
 * first card carries the ad-free pitch. A buy here ends with the iab_fail toast and leaves both
 * PurchaseManager and LayerOwnership unowned. A purchase result with a bad signature shows a
 * failure dialog, whose positive button schedules an alarm and finishes the activity.
 */
package com.garvatec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.garvatec.android.license.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private PurchaseActivity start() {
        Intent intent = new Intent(app, PurchaseActivity.class).putExtra("starting_tab", -5);
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // Idling lets the cards that are added after setup appear before the tests count them.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static LinearLayout cards(PurchaseActivity activity) {
        return activity.findViewById(R.id.purchase_area);
    }

    @Test
    public void showsTheStandInItemsAsCardsWithBuy() {
        LinearLayout area = cards(start());
        String[] items = app.getResources().getStringArray(R.array.item_codes_subscription);
        // One card per subscription item code, so the counts must match.
        assertEquals(items.length, area.getChildCount());
        for (int i = 0; i < items.length; i++) {
            TextView buy = area.getChildAt(i).findViewById(R.id.buy);
            assertEquals(app.getString(R.string.buy), buy.getText().toString());
        }
        assertEquals(app.getString(R.string.pitch_ad_free),
                ((TextView) area.getChildAt(0).findViewById(R.id.pitch)).getText().toString());
    }

    @Test
    public void buyEndsUnpaidAndTheGateStaysShut() {
        PurchaseActivity activity = start();
        cards(activity).getChildAt(0).findViewById(R.id.buy).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.iab_fail), ShadowToast.getTextOfLatestToast());
        // The upgrade for -5 and the layer 5 ownership are both expected to stay off after the
        // failed buy.
        assertFalse(PurchaseManager.obtain(app).isUpgradeOwned(-5));
        assertFalse(LayerOwnership.get(app).isOwned(5));
        // The card is looked up again after the failure, and its button is expected to still read
        // "buy".
        TextView buy = cards(activity).getChildAt(0).findViewById(R.id.buy);
        assertEquals(app.getString(R.string.buy), buy.getText().toString());
    }

    @Test
    public void aPurchaseWithABadSignatureIsRejected() {
        PurchaseActivity activity = start();
        // The purchase data and signature travel as extras keyed by resource strings; -1 passed
        // below is Activity.RESULT_OK, with request code 0.
        Intent result = new Intent()
                .putExtra(app.getString(R.string.purchase_key), "{\"productId\":\"5_pro_upgrade\"}")
                .putExtra(app.getString(R.string.signature_key), "AAAA");
        activity.onActivityResult(0, -1, result);
        ShadowLooper.idleMainLooper();
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(failed);
        assertTrue(failed.isShowing());
        // While the failure dialog shows, the activity is expected to stay open and grant nothing.
        assertFalse(activity.isFinishing());
        assertFalse(LayerOwnership.get(app).isOwned(5));
        assertFalse(PurchaseManager.obtain(app).isUpgradeOwned(-5));

        // Restart schedules the launcher through an immutable PendingIntent and closes the screen
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The AlarmManager shadow records scheduled alarms, so a non-null next alarm shows the
        // button scheduled one.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(activity.isFinishing());
    }
}
