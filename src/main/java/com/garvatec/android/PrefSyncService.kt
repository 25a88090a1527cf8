package com.garvatec.android

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import name.raltelio.common.BaseApplication

/**
 * Sends changed face settings to the watch. This build has no watch side, so a started sync
 * reaches nothing: the service takes the changed key and stops.
 */
class PrefSyncService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (BaseApplication.loggingConfig.enabled) Log.d("PrefSyncService", "sync ${intent?.getStringExtra(EXTRA_KEY)}")
        stopSelf(startId)
        return START_NOT_STICKY
    }

    /** Which settings keys are synced. */
    interface PrefFilter {
        fun accept(key: String): Boolean
    }

    /** While started, starts the service for each changed key that the filter accepts. */
    class SyncController @JvmOverloads constructor(
        context: Context,
        private val prefs: SharedPreferences = BaseApplication.getPreferences(context),
    ) : SharedPreferences.OnSharedPreferenceChangeListener {
        private val appContext = context.applicationContext

        @JvmField
        var filter: PrefFilter? = null

        fun start() = prefs.registerOnSharedPreferenceChangeListener(this)

        fun stop() = prefs.unregisterOnSharedPreferenceChangeListener(this)

        /** Sends every setting the filter accepts, as if each had just changed. */
        fun refresh() = prefs.all.keys.forEach { onSharedPreferenceChanged(prefs, it) }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
            if (key != null && filter?.accept(key) == true) {
                appContext.startService(Intent(appContext, PrefSyncService::class.java).putExtra(EXTRA_KEY, key))
            }
        }
    }

    companion object {
        const val EXTRA_KEY = "key"
    }
}
