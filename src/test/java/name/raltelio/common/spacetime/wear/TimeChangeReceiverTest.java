/*
 * Calls TimeChangeReceiver.onReceive directly with a time-set intent and reads back every
 * broadcast it sent, through Robolectric's shadow of the application. Each broadcast must carry
 * the wearable complications request-update-all action. The set of provider components named in
 * them must equal exactly the ten classes listed, so a provider added to or dropped from the
 * receiver without a change here fails the test.
 */
package name.raltelio.common.spacetime.wear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeChangeReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void aTimeChangeAsksEveryComplicationProviderOfTheAppForAnUpdate() {
        new TimeChangeReceiver().onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
        // A TreeSet drops duplicate providers and ignores the order of sending, so the test
        // compares only which providers were asked for an update.
        Set<String> providers = new TreeSet<>();
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            assertEquals("android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL", sent.getAction());
            ComponentName provider = sent.getParcelableExtra("android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT");
            providers.add(provider.getShortClassName());
        }
        assertEquals(new TreeSet<>(java.util.Arrays.asList(
                "com.garvatec.android.complication.DayDateProvider",
                "com.garvatec.android.complication.FaceProvider", "com.garvatec.android.complication.GlobeProvider",
                "com.garvatec.android.complication.SunRiseProvider",
                "com.garvatec.android.complication.SunSetProvider",
                "com.garvatec.android.complication.SunRiseSetProvider",
                "name.raltelio.common.spacetime.wear.MoonPhaseProvider",
                "name.raltelio.common.spacetime.wear.MoonRiseProvider",
                "name.raltelio.common.spacetime.wear.MoonSetProvider",
                "name.raltelio.common.spacetime.wear.MoonRiseSetProvider")), providers);
    }
}
