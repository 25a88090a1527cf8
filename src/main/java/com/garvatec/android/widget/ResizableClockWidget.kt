/*
 * Runs a home-screen clock widget that shows either a scrollable stack fed by StackAdapterService
 * or a flipper in which one clock is fully built and every other entry is a placeholder item.
 * onReceive routes broadcasts: arrow taps go to changeLocations, removals go to database and file
 * cleanup, and size or clock-list changes go to notifyDataChanged. notifyDataChanged either tells
 * stack adapters to reload or hands regular widgets to updateWidgets. State is shared through the
 * inherited appWidgetIds field and the static ClockAdapterService.zoneCache, which the readers
 * here refill through loadZones before they use it.
 */
package com.garvatec.android.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.license.R
import com.garvatec.android.poly.UserDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.raltelio.common.FileOperations

/**
 * The class is open, and it builds its ComponentName and widget id lookup from the runtime
 * javaClass, so a subclass gets its own widget ids and its own arrow broadcasts.
 */
open class ResizableClockWidget : ClockWidgetProvider() {
    /* Move to next or previous clock */
    private fun changeLocations(context: Context, direction: Int) {
        // Only the first entry of appWidgetIds is acted on; when there are no ids nothing runs and
        // goAsync is never called.
        appWidgetIds?.getOrNull(0)?.let { appWidgetId ->
            val pendingResult: BroadcastReceiver.PendingResult? = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                /* Get current clock ID */
                val widgetSpecs = ClockWidgetSpecs.load(context, appWidgetId)
                // The value loadZones returns for the stored location is used as the current
                // position in zoneCache, and null falls back to 0.
                val currIdx: Int = ClockAdapterService.loadZones(
                    context,
                    widgetSpecs.locationId
                ) ?: 0
                /* Calculate new desired ID */
                var myIndex: Int = currIdx + direction
                /* Navigate circularly */
                if (myIndex < 0) {
                    // Wraps around: with 4 cached zones, stepping back from 0 gives 3 and stepping
                    // forward from 3 gives 0.
                    myIndex = ClockAdapterService.zoneCache.size - 1
                } else if (myIndex >= ClockAdapterService.zoneCache.size) myIndex = 0
                /* Update widget spec record for current ID */
                val locationId: Int? = ClockAdapterService.zoneCache.get(myIndex)?.placeId
                // If the target position has no entry or no placeId, the spec is left unchanged
                // and only finish runs.
                locationId?.let {
                    if (settings.enabled) Log.d(
                        TAG,
                        "changeLocations -> " + direction + ", myIndex = " + myIndex + ", locationId = " + locationId
                    )
                    widgetSpecs.locationId = locationId
                    // The spec is saved before notifyDataChanged so the redraw reads the new
                    // locationId from storage; a failure in either step is logged and swallowed so
                    // finish still runs.
                    try {
                        widgetSpecs.save()
                        notifyDataChanged(context)
                    } catch (th: Throwable) {
                        Log.e(TAG, "changeLocations failed for " + appWidgetId, th)
                    }
                }
                try {
                    // finish can throw IllegalStateException; it is ignored so the coroutine ends
                    // quietly.
                    pendingResult?.finish()
                } catch (_: IllegalStateException) {
                }
            }
        }
    }

    /**
     * Deletes the clock_widget rows whose _id is in appWidgetIds, off the main thread under
     * goAsync; the ids are joined into an IN list, so [5, 9] gives "_id in (5,9)".
     */
    private fun deleteFromDB(context: Context) {
        val pendingResult: BroadcastReceiver.PendingResult? = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = UserDatabase.getInstance(context).writableDatabase
                db.delete(
                    "clock_widget", "_id in (" +
                            appWidgetIds?.joinToString(",") + ")", null
                )
                if (settings.enabled) Log.d(TAG, "deleteFromDB completed for " + appWidgetIds)
            } catch (th: Throwable) {
                Log.e(TAG, "deleteFromDB failed for " + appWidgetIds, th)
            }
            /* Finish */
            try {
                pendingResult?.finish()
            } catch (_: IllegalStateException) {
            }
        }
    }

    /**
     * Builds the RemoteViews for one widget from its stored spec. A "stack" spec binds the stack
     * view to StackAdapterService and sets a click template. Any other type fills the flipper with
     * one child per zoneCache entry, builds the full clock only for the current location, and then
     * selects a displayed child.
     */
    override suspend fun doUpdate(appContext: Context, appWidgetId: Int, extras: Bundle?) {
        if (settings.enabled) Log.d(TAG, "doUpdate for ID = " + appWidgetId)
        val widgetSpecs: ClockWidgetSpecs = ClockWidgetSpecs.load(appContext, appWidgetId)
        val remoteViews = RemoteViews(appContext.packageName, widgetSpecs.layoutId)
        if (widgetSpecs.widgetType == "stack") {
            val intent: Intent = Intent(
                appContext,
                StackAdapterService::class.java
            ).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtras(extras ?: Bundle.EMPTY)
            // Putting the intent's own URI form in its data makes intents for different widget ids
            // and extras unequal, so the system keeps a separate adapter per widget instead of
            // reusing one bound to another id.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)))
            remoteViews.setRemoteAdapter(R.id.stack, intent)
            // set up templates
            val clickIntent = Intent(appContext, GlobeActivity::class.java)
                .setAction("com.garvatec.android.license.action.CLOCK_MODE")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The template is mutable so the fill-in intent of each stack item can add its own
            // extras when tapped.
            remoteViews.setPendingIntentTemplate(
                R.id.stack,
                PendingIntent.getActivity(
                    appContext, 0, clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
            )
        } else {
            // Earlier children are cleared so repeated updates don't pile duplicate clocks into
            // the flipper.
            remoteViews.removeAllViews(R.id.flipper)
            val locationId: Int = ClockAdapterService.loadZones(
                appContext,
                widgetSpecs.locationId
            ) ?: 0
            for ((key, zoneInfo) in ClockAdapterService.zoneCache) {
                // A placeholder is added for every entry other than the current location, so the
                // flipper holds one child per cache entry in iteration order.
                val item: RemoteViews = if (zoneInfo == null || key == null || key != locationId) {
                    RemoteViews(appContext.packageName, R.layout.widget_clock_item)
                } else {
                    val clockPanel: RemoteViews = ClockViewsFactory.buildViews(
                        appContext,
                        widgetSpecs, zoneInfo
                    )
                    val clickIntent: Intent = Intent(appContext, GlobeActivity::class.java)
                        .setAction("com.garvatec.android.license.action.CLOCK_MODE")
                        .putExtra("clock_luid", zoneInfo.placeId)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // On Q and later the identifier takes part in intent matching. The request
                    // code also differs per zone, so each zone gets its own PendingIntent on every
                    // version instead of updating one shared entry.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) clickIntent.setIdentifier(
                        zoneInfo.hashCode().toString()
                    )
                    remoteViews.setOnClickPendingIntent(
                        R.id.flipper,
                        PendingIntent.getActivity(
                            appContext,
                            zoneInfo.hashCode(), clickIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )
                    // Only the "1up" type gets arrow buttons; with zero or one cached zone both
                    // arrows are hidden.
                    if (widgetSpecs.widgetType == "1up") {
                        if (ClockAdapterService.zoneCache.size <= 1) {
                            remoteViews.setViewVisibility(R.id.next_btn, View.GONE)
                            remoteViews.setViewVisibility(R.id.prev_btn, View.GONE)
                        } else {
                            // Both arrow broadcasts use request code 0; their different data URIs,
                            // which include the widget id, keep the two PendingIntents apart from
                            // each other and from those of other widgets. They target this runtime
                            // class, so onReceive gets ACTION_PREV or ACTION_NEXT.
                            val prevIntent: Intent = Intent(ACTION_PREV)
                                .setComponent(ComponentName(appContext, javaClass))
                                .setData(Uri.parse("http://widget.example/decr?id=$appWidgetId"))
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            remoteViews.setViewVisibility(R.id.prev_btn, View.VISIBLE)
                            remoteViews.setOnClickPendingIntent(
                                R.id.prev_btn, PendingIntent.getBroadcast(
                                    appContext,
                                    0, prevIntent, PendingIntent.FLAG_IMMUTABLE
                                )
                            )
                            val nextIntent: Intent = Intent(ACTION_NEXT)
                                .setComponent(ComponentName(appContext, javaClass))
                                .setData(Uri.parse("http://widget.example/incr?id=$appWidgetId"))
                                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                            remoteViews.setViewVisibility(R.id.next_btn, View.VISIBLE)
                            remoteViews.setOnClickPendingIntent(
                                R.id.next_btn, PendingIntent.getBroadcast(
                                    appContext,
                                    0, nextIntent, PendingIntent.FLAG_IMMUTABLE
                                )
                            )
                        }
                    }
                    clockPanel
                }
                remoteViews.addView(R.id.flipper, item)
            }
            // Shows the child whose index equals the loaded location value; this lands on the
            // built clock only when that value matches its position among the children added
            // above.
            remoteViews.setDisplayedChild(R.id.flipper, locationId)
        }
        /* Do not attempt to update widget after the job is cancelled. */
        if (job?.isCancelled == true) return
        try {
            // A RuntimeException from the widget manager is logged rather than allowed to crash
            // the update.
            AppWidgetManager.getInstance(appContext)?.updateAppWidget(appWidgetId, remoteViews)
        } catch (ex: RuntimeException) {
            Log.e(TAG, "doUpdate failed", ex)
        }
    }

    /**
     * Builds an explicit update broadcast for this runtime class that carries every widget id
     * currently placed for it.
     */
    override fun createClockUpdateIntent(context: Context): Intent {
        val widgetIDs = getWidgetIds(context, javaClass)
        return Intent(
            context,
            javaClass
        ).setAction(ACTION_CLOCK_WIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIDs)
    }

    /**
     * Splits appWidgetIds by stored widget type. Stack widgets only have their collection data
     * invalidated, so their factories reload. The rest are redrawn through updateWidgets after
     * appWidgetIds is overwritten with just those ids, so the stack ids are gone from the field
     * afterwards.
     */
    override fun notifyDataChanged(context: Context) {
        if (settings.enabled) Log.d(TAG, "notifyDataChanged, appWidgetIds = " + appWidgetIds)
        val ids_stack: MutableList<Int> = ArrayList(appWidgetIds?.size ?: 0)
        val ids_regular: MutableList<Int> = ArrayList(appWidgetIds?.size ?: 0)
        appWidgetIds?.let {
            for (id in it) if (ClockWidgetSpecs.load(
                    context,
                    id
                ).widgetType == "stack"
            ) ids_stack.add(id)
            else ids_regular.add(
                id
            )
        }
        if (ids_stack.isNotEmpty()) AppWidgetManager.getInstance(context)
            .notifyAppWidgetViewDataChanged(ids_stack.toIntArray(), R.id.stack)
        if (ids_regular.isNotEmpty()) {
            appWidgetIds = ids_regular.toIntArray()
            updateWidgets(context, Bundle())
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
        if (settings.enabled) Log.d(TAG, "onReceive, action = " + intent?.action)
        when (intent?.action) {
            // Arrow taps return early because changeLocations does its own save and redraw.
            ACTION_NEXT -> {
                changeLocations(context, 1)
                return
            }

            ACTION_PREV -> {
                changeLocations(context, -1)
                return
            }

            // When the last widget of this provider is removed, the cached files with these
            // prefixes are deleted.
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                val fops = FileOperations(context, null)
                fops.deleteFiles("widgetface_", "")
                fops.deleteFiles("clock_", "")
                fops.deleteFiles("hands_", "")
                return
            }

            // Removed widgets lose their stored spec rows.
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                deleteFromDB(context)
                return
            }

            // Size changes redraw every widget in appWidgetIds.
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE" -> notifyDataChanged(context)
            "app.terratime.action.CLOCK_DELETED", "app.terratime.action.CLOCK_CHANGED" -> {
                // Empties zoneCache so stale zone entries are not reused, then redraws the clocks.
                ClockAdapterService.zoneCache.clear()
                notifyDataChanged(context)
            }

            // A time zone change only empties the cache; later reads rebuild it through loadZones.
            Intent.ACTION_TIMEZONE_CHANGED -> ClockAdapterService.zoneCache.clear()
        }
    }

    companion object {
        private const val TAG = "ResizableClockWidget"

        /* Widget actions */
        const val ACTION_CLOCK_WIDGET_UPDATE: String = "app.terratime.action.CLOCK_WIDGET_UPDATE"

        /* Local actions */
        private const val ACTION_NEXT = "app.terratime.action.NEXT"
        private const val ACTION_PREV = "app.terratime.action.PREV"
    }
}
