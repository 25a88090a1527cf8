/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: asks the Wear OS host
 * to request fresh data from a complication provider, by a broadcast that names the provider.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ProviderUpdateRequester {
    private static final String ACTION_REQUEST_UPDATE_ALL = "android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL";
    private static final String EXTRA_PROVIDER_COMPONENT = "android.support.wearable.complications.EXTRA_PROVIDER_COMPONENT";

    private final Context context;
    private final ComponentName provider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        this.context = context;
        this.provider = provider;
    }

    /** Asks for an update of every active complication that the provider feeds. */
    public void requestUpdateAll() {
        context.sendBroadcast(new Intent(ACTION_REQUEST_UPDATE_ALL).putExtra(EXTRA_PROVIDER_COMPONENT, provider));
    }
}
