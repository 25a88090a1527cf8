/*
 * Builds the digital clock list widget and handles the broadcasts that invalidate its data.
 * doUpdate binds the list to DigitalAdapterService through an intent made unique per widget, and
 * sets a pending intent template that opens GlobeActivity, which each row's fill-in intent
 * completes. onReceive clears either the service's shared clock list or its size cache for the
 * matching broadcasts, asks the host to reload list data, and then always passes the intent on to
 * the base class. widgetManager is assigned in initWidget; if initWidget has not run, the final
 * update in doUpdate is skipped by the null-safe call.
 */
package com.garvatec.android.widget

import android.annotation.TargetApi
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.RemoteViews
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.license.R
import java.util.Arrays

private const val TAG = "DigitalWidgetProvider"

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class DigitalWidgetProvider : BaseWidgetProvider2() {
    /**
     * Null until initWidget runs.
     */
    private var widgetManager: AppWidgetManager? = null

    protected override suspend fun doUpdate(context: Context, appWidgetId: Int, newOptions: Bundle?) {
        if (BaseWidgetProvider.logConfig.enabled) Log.d(TAG, "doUpdate, appWidgetID == $appWidgetId")
        // Here we setup the intent which points to the DigitalAdapterService which will
        // provide the views for this collection.
        val intent = Intent(context, DigitalAdapterService::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // When intents are compared, the extras are ignored, so we need to embed the extras
        // into the data so that the extras will not be ignored.
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))

        val rv = RemoteViews(context.packageName, R.layout.widget_digital)
        rv.setRemoteAdapter(R.id.list, intent)

        // clicking on any item in the list triggers a template pending intent
        val templateIntent =
            Intent(context, GlobeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The template must be mutable so each row's fill-in intent can add its extras, such as
        // the place id.
        val pendingIntentTemplate =
            PendingIntent.getActivity(context, 0, templateIntent, PendingIntent.FLAG_MUTABLE)
        rv.setPendingIntentTemplate(R.id.list, pendingIntentTemplate)

        // The views are pushed when the base class has no update job or when that job has not been
        // cancelled.
        val job = updateJob()
        if (job == null || !job.isCancelled) {
            if (BaseWidgetProvider.logConfig.enabled) Log.d(TAG, "Updating remote views for ID = $appWidgetId")
            widgetManager?.updateAppWidget(appWidgetId, rv)
        }
    }

    override fun initWidget(context: Context, options: Bundle?) {
        widgetManager = AppWidgetManager.getInstance(context.applicationContext)
        super.initWidget(context, options)
    }

    /**
     * The refresh broadcast targets this provider with the clock-update action and carries every
     * id currently bound to it.
     */
    override fun buildRefreshIntent(context: Context): Intent {
        val ids = BaseWidgetProvider.getWidgetIds(context, DigitalWidgetProvider::class.java)
        val refresh = Intent(context, DigitalWidgetProvider::class.java)
            .setAction(ResizableClockWidget.ACTION_CLOCK_WIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

        return refresh
    }

    /**
     * If no ids are remembered yet, they are looked up and stored first; the notification targets
     * R.id.list, which makes the host call onDataSetChanged on each row factory.
     */
    override fun notifyDataChanged(context: Context) {
        if (BaseWidgetProvider.logConfig.enabled) Log.d(
            TAG,
            "notifyDataChanged, appWidgetIds == ${appWidgetIds()?.let{ Arrays.toString(it)}}"
        )
        if ((appWidgetIds()?.size ?: 0) == 0)
            rememberWidgetIds(BaseWidgetProvider.getWidgetIds(context, DigitalWidgetProvider::class.java))

        AppWidgetManager.getInstance(context)
            .notifyAppWidgetViewDataChanged(appWidgetIds(), R.id.list)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (BaseWidgetProvider.logConfig.enabled) Log.d(TAG, "onReceive, action = ${intent?.action}")
        when (intent?.action) {
            Intent.ACTION_TIMEZONE_CHANGED,
            "app.terratime.action.CLOCK_CHANGED",
            "app.terratime.action.CLOCK_DELETED" -> {
                // An emptied list no longer matches the database count, so the next loadZones
                // reloads every place.
                DigitalAdapterService.clocks.clear()
                notifyDataChanged(context)
            }

            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED,
            "com.motorola.blur.home.ACTION_SET_WIDGET_SIZE" -> {
                // Clearing the cache makes each factory measure its widget again on the next data
                // refresh.
                DigitalAdapterService.widgetSizes.clear()
                notifyDataChanged(context)
            }

            // Disabling is left entirely to the base class, which still receives it below.
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
            }
        }
        super.onReceive(context, intent)
    }
}
