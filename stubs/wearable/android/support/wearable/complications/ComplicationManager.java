/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: the channel through
 * which a complication provider answers an update request. On a watch the Wear OS host behind it
 * passes the data to the watch face; there is no such host here, so the host (or a test) that asks
 * for an update supplies its own manager and receives the data in updateComplicationData.
 */
package android.support.wearable.complications;

public class ComplicationManager {
    public void updateComplicationData(int complicationId, ComplicationData data) {
    }
}
