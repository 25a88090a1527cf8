/*
 * Stand-in for android.support.wearable (the Wear OS watch-face and complication library, which no
 * package registry serves), written from what the app's watch classes call: looks up which provider
 * feeds each complication of a watch face. The Wear OS host keeps that choice; with no host here no
 * provider is set, so each complication is answered with null, on the given executor.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.Executor;

public class ProviderInfoRetriever {
    private final Executor executor;

    public ProviderInfoRetriever(Context context, Executor executor) {
        this.executor = executor;
    }

    public void init() {
    }

    public void retrieveProviderInfo(final OnProviderInfoReceivedCallback callback, ComponentName watchFace,
                                     final int... complicationIds) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (int id : complicationIds) callback.onProviderInfoReceived(id, null);
            }
        });
    }

    public void release() {
    }

    public abstract static class OnProviderInfoReceivedCallback {
        public abstract void onProviderInfoReceived(int complicationId, ComplicationProviderInfo providerInfo);
    }
}
