/*
 * A WorkManager job that reads a widget id and a place id from its input data, loads that place
 * and the widget's settings, and draws the clock face into the cache. It then broadcasts the clock
 * update action to the widget's provider, so the widget redraws.
 */
package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.garvatec.android.poly.UserDatabase

/** Draws the face of a clock widget's place into the cache, then has that widget redrawn. */
class ClockImageryWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val appWidgetId = inputData.getInt("appWidgetId", 0)
        val place = UserDatabase.getInstance(applicationContext).loadZone(applicationContext, inputData.getInt("clock_luid", 0))
        ClockWidgetSpecs.load(applicationContext, appWidgetId).getClockSpecs(place).createGraphics().drawFace(false, true)
        AppWidgetManager.getInstance(applicationContext).getAppWidgetInfo(appWidgetId)?.provider?.let {
            // When the manager does not know the widget id, there is no provider, so no broadcast
            // is sent; the job still reports success.
            applicationContext.sendBroadcast(Intent(ResizableClockWidget.ACTION_CLOCK_WIDGET_UPDATE).setComponent(it)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId)))
        }
        return Result.success()
    }
}
