/*
 * Checks with Robolectric that a TimeChangeReceiver built with flag value 1 passes only the
 * time-set broadcast to its callback, not the time-zone one, and that once it is unregistered no
 * further broadcast reaches it.
 */
package name.raltelio.common.spacetime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeChangeReceiverTest {
    @Test
    public void deliversOnlyTheActionsItsFlagsSelect() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> received = new ArrayList<>();
        TimeChangeReceiver receiver = new TimeChangeReceiver((action, extras) -> received.add(action), 1);
        receiver.register(context);

        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // Broadcasts are dispatched on the main looper, so it has to be idled before the received
        // list is checked; otherwise the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Intent.ACTION_TIME_CHANGED), received);

        receiver.unregister(context);
        receiver.unregister(context); // a second unregister is harmless
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
