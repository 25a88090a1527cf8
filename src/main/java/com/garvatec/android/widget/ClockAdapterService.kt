/*
 * Keeps a process-wide map from database position to SavedPlace, which the widget's view factories
 * read by position. Each factory calls loadZones when its data changes. The map is rebuilt only
 * when its size differs from the database zone count; otherwise it is only searched for the
 * selected zone. Rebuilds run under a lock on the map itself, and the map is emptied when the
 * service is destroyed.
 */
package com.garvatec.android.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViewsService
import com.garvatec.android.poly.UserDatabase
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.BaseApplication
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

/** Widget service that keeps a cache of the user's saved zones. */
open class ClockAdapterService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsService.RemoteViewsFactory {
        // Passes the intent extras on so the factory can read the appWidgetId it serves.
        return ClockViewsFactory(this, intent.extras)
    }

    override fun onDestroy() {
        // The cache lives in the companion object, so it outlives this instance; clearing it makes
        // the next loadZones see a size mismatch and reload, unless the database has no zones.
        zoneCache.clear()
        super.onDestroy()
    }

    companion object {
        private val settings = BaseApplication.loggingConfig
        private const val TAG = "ClockAdapterService"

        /**
         * Cache of [SavedPlace]s, keyed by their position in the user database.
         */
        val zoneCache: ConcurrentMap<Int, SavedPlace> = ConcurrentHashMap()

        /**
         * Reloads the cache if its size no longer matches the database.
         * Returns the cache index of the zone with [selectedId], or 0 if not found.
         */
        fun loadZones(context: Context, selectedId: Int? = null): Int? {
            var selectedIndex = 0
            // Locking the map makes a whole reload one step, since the map's own thread safety
            // covers only single operations and two reloads could otherwise interleave their
            // writes.
            synchronized(zoneCache) {
                val userDatabase = UserDatabase.getInstance(context)
                val cacheCount = zoneCache.size
                val dbCount = userDatabase.countZones

                // Equal counts are taken as an up-to-date cache, so only the lookup runs; for
                // example, 3 cached and 3 in the database skips the query.
                if (cacheCount == dbCount) {
                    if (null!= selectedId) {
                        for (i in 0 until zoneCache.size) {
                            if (selectedId == zoneCache[i]?.placeId) {
                                selectedIndex = i
                                break
                            }
                        }
                    }
                } else {
                    // Counts only the zones that createZone could build, so skipped rows leave no
                    // gaps in the keys.
                    var index = 0
                    userDatabase.queryAllZones().use { cursor ->
                        while (cursor.moveToNext()) {
                            val zone = UserDatabase.createZone(context, cursor)
                            if (null != zone) {
                                zoneCache[index] = zone
                                if (settings.enabled) Log.v(TAG, "loadZones loaded $zone")
                                if (selectedId == zone.placeId) selectedIndex = index
                                index++
                            }
                        }
                    }
                    // Drops entries left from a longer earlier load; for example, with 5 cached
                    // and 3 loaded now, keys 3 and 4 are removed.
                    zoneCache.keys.removeAll { it >= index }
                }
            }   // both branches of `synchronized`
            if (settings.enabled) Log.d(TAG, "done with loadZones, size = " + zoneCache.size)
            // Stays 0 when selectedId is null or when no zone carries it.
            return selectedIndex
        }
    }   // companion object
}
