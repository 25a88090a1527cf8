package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Point
import com.garvatec.android.clock.ClockSpecs
import com.garvatec.android.license.R
import com.garvatec.android.poly.UserDatabase
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.Utils
import name.raltelio.common.WidgetSizes

/** Settings of one clock widget, kept in the clock_widget table under the widget id. */
class ClockWidgetSpecs private constructor(private val context: Context, val appWidgetId: Int) {
    /** The geozone _id the widget shows; null until the user picks one (the first saved place is shown). */
    var locationId: Int? = null
    val widgetType: String =
        if (AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId)?.provider?.className ==
            StackWidgetProvider::class.java.name) "stack" else "1up"
    val layoutId: Int = if (widgetType == "stack") R.layout.widget_clock_stack else R.layout.widget_clock_1up
    val size: Point = WidgetSizes.getWidgetSize(context, AppWidgetManager.getInstance(context), appWidgetId)

    fun save() {
        val values = ContentValues()
        values.put("_id", appWidgetId)
        values.put("location_id", locationId)
        UserDatabase.getInstance(context).writableDatabase
            .insertWithOnConflict("clock_widget", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /** Face settings at the widget's size, showing [place] now. */
    fun getClockSpecs(place: SavedPlace?): ClockSpecs {
        val density = context.resources.displayMetrics.density
        val specs = ClockSpecs(context, (minOf(size.x, size.y) * density).toInt())
        place?.let { specs.setPlace(it) }
        return specs
    }

    companion object {
        /** The widget's row, made when the widget has none yet. */
        fun load(context: Context, appWidgetId: Int): ClockWidgetSpecs {
            val specs = ClockWidgetSpecs(context.applicationContext, appWidgetId)
            UserDatabase.getInstance(context).readableDatabase.rawQuery(
                "select location_id from clock_widget where _id = ?", arrayOf(appWidgetId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst()) specs.locationId = Utils.getIntOrNull(cursor, "location_id")
                else specs.save()
            }
            return specs
        }
    }
}
