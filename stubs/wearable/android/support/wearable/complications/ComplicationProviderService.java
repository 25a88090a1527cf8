/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: the service a
 * complication provider extends. The Wear OS host binds it (intent action
 * android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST) and calls
 * onComplicationUpdate; there is no such host here, so nothing binds it.
 */
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {
    /** Answers a request for complication data of the given type through the manager. */
    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
