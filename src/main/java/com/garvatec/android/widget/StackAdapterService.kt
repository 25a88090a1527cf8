/*
 * Supplies the items of the stack clock widget from the shared zoneCache. The widget binds its
 * stack view to this service with the widget id and options as extras, and these reach each
 * StackRemoteViewsFactory.
 */
package com.garvatec.android.widget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import name.raltelio.common.BaseApplication

class StackAdapterService : ClockAdapterService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsService.RemoteViewsFactory {
        return StackRemoteViewsFactory(
            this, intent.extras
        )
    }

    internal class StackRemoteViewsFactory(context: Context, bundle: Bundle?) :
        ClockViewsFactory(context, bundle) {
        override fun getViewAt(position: Int): RemoteViews {
            if (settings.enabled) Log.d(
                TAG,
                "getViewAt, appWidgetId = " + appWidgetId + ", position = "
                        + position
            )
            return getView(position)
        }

        override fun getCount(): Int {
            // Zones are reloaded before counting so the count matches the cache that the item
            // views read.
            ClockAdapterService.loadZones(appContext)
            val retVal: Int = ClockAdapterService.zoneCache.size
            if (settings.enabled) Log.d(TAG, "getCount: " + retVal)
            /* Return 1 item for no data */
            return if (retVal == 0) 1 else retVal
        }

        override fun getLoadingView(): RemoteViews? {
            return getView(null)
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        /**
         * Because hasStableIds returns true, ids come from the zone's placeId, so a zone keeps its
         * id when its position shifts; positions with no entry fall back to the position itself.
         */
        override fun getItemId(position: Int): Long {
            ClockAdapterService.loadZones(appContext)
            ClockAdapterService.zoneCache[position]?.placeId?.let {
                return it.toLong()
            }
            return position.toLong()
        }
    }

    companion object {
        private const val TAG = "StackAdapterService"
        private val settings = BaseApplication.loggingConfig
    }
}
