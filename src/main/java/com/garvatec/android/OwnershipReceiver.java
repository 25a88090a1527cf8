/*
 * Receives a broadcast carrying a CachedOwnership.OwnershipEvent and records the event's max value
 * as a hex preference key set to true, then saves ownership, all while a SyncController is
 * running.
 */
package com.garvatec.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OwnershipReceiver extends BroadcastReceiver {

    @SuppressLint("ApplySharedPref")
    @Override
    public void onReceive( final Context context, final Intent intent ) {

        // Intents without the event extra, keyed by the event class's canonical name, are ignored.
        CachedOwnership.OwnershipEvent event = (CachedOwnership.OwnershipEvent) intent.getSerializableExtra( CachedOwnership.OwnershipEvent.class.getCanonicalName() );
        if ( event != null ) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
            PrefSyncService.SyncController syncController = new PrefSyncService.SyncController( context, prefs );
            syncController.start();
            SharedPreferences.Editor prefEdit = prefs.edit();
            // For example, a max of 255 stores the key "ff".
            prefEdit.putBoolean( Integer.toHexString( event.max ), true );
            HandheldApp.saveOwnership( context );
            // commit() writes synchronously, so the change lands before syncController.stop().
            prefEdit.commit();
            syncController.stop();
        }

    }

}
