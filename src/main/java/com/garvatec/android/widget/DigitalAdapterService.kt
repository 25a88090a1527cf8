/*
 * Supplies the rows of the digital clock list widget: one row per saved place, each showing a
 * label, the time in that place's zone, an AM/PM marker and a day-offset icon. The companion holds
 * a clock list and a per-widget size cache that every factory shares. loadZones refills the list
 * from the user database only when its size differs from the database count. The host calls
 * onDataSetChanged first, which refreshes the formatter, size hint and local zone, and then calls
 * getCount and getViewAt. With no saved places there is still one placeholder row showing the app
 * name and the device time.
 */
package com.garvatec.android.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.garvatec.android.ClockTimeFormatter
import com.garvatec.android.license.R
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.UserDatabase
import dev.raltelio.chrono.SavedPlace
import name.raltelio.common.BaseApplication
import name.raltelio.common.WidgetSizes
import name.raltelio.common.spacetime.DateTimeUtility
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import java.text.DateFormat
import java.text.DateFormatSymbols
import java.util.concurrent.ConcurrentHashMap

private const val TAG = "DigitalAdapterService"

class DigitalAdapterService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return ViewFactory(
            this,
            intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        )
    }

    internal class ViewFactory(context: Context, private val widgetId: Int) : RemoteViewsFactory {
        private val appContext: Context = context.applicationContext
        private var timeFormatter: ClockTimeFormatter = ClockTimeFormatter(appContext)
        /**
         * Index 0 is the AM marker and index 1 the PM marker, taken from the default locale when
         * the factory is built.
         */
        private val amPmStrings: Array<String> = DateFormatSymbols().amPmStrings
        /**
         * Null until onDataSetChanged runs; its x value is compared against the estimated label
         * width in getViewAt.
         */
        private var sizeHint: Point? = null
        /**
         * Reference zone for the day-offset icon, re-read on every data refresh.
         */
        private var zone: DateTimeZone = LocalZone.getTimeZone(appContext)

        override fun onCreate() {}

        override fun onDestroy() {}

        /**
         * Reloads the list if needed so the count matches the database; an empty list still yields
         * 1 so the host asks for the placeholder row.
         */
        override fun getCount(): Int {
            loadZones(appContext)
            val rv = clocks.size.coerceAtLeast(1)

            if (logConfig.enabled) Log.d(TAG, "getCount: $rv")
            return rv
        }

        override fun getViewAt(i: Int): RemoteViews {
            val views = RemoteViews(appContext.packageName, R.layout.widget_digital_item)
            val now = BaseWidgetProvider2.now()
            val clock = if (clocks.isEmpty()) {
                if (logConfig.enabled) Log.v(TAG, "getViewAt $i (empty clock list)")
                null
            } else {
                synchronized(clocks) {
                    clocks[i]
                }
            }
            if (clock == null) {
                views.setTextViewText(R.id.city, appContext.getText(R.string.app_name))
                views.setOnClickFillInIntent(R.id.widget_item, Intent())
            } else {
                if (logConfig.enabled) Log.v(TAG, "getViewAt $i, clock = $clock")
                // A label of n characters is estimated at n * 9, so a 20-character label needs
                // sizeHint.x above 180 to be shown in full, and otherwise the short name is used;
                // with no size hint the threshold is 0, so the short name is always chosen.
                val desc =
                    clock.getLabelOrDescription(appContext, now)
                // rough estimate of the text width against the widget width
                if ((desc?.length ?: 0) * 9 < (if (sizeHint != null) sizeHint!!.x else 0))
                    views.setTextViewText(R.id.city, desc) else
                    views.setTextViewText(
                        R.id.city,
                        clock.getShortName(appContext, now)
                    )
                // The clock flagged as the current location gets its own background drawable.
                if (clock.isCurrentLocation) views.setInt(
                    R.id.widget_item,
                    "setBackgroundResource",
                    R.drawable.digital_item_background_local
                )
                else views.setInt(
                    R.id.widget_item,
                    "setBackgroundResource",
                    R.drawable.digital_item_background
                )
                // Both DateTimes share the same instant and differ only in zone; a daysBetween
                // result of +2, +1, -1 or -2 picks a calendar icon, and any other value, including
                // 0, hides the icon.
                val indicator = when (DateTimeUtility.daysBetween(
                    DateTime(now, zone),
                    DateTime(now, clock.timeZone)
                )) {
                    +2 -> R.drawable.ic_calendar_plus2_white_18
                    +1 -> R.drawable.ic_calendar_plus1_white_18
                    -1 -> R.drawable.ic_calendar_minus1_white_18
                    -2 -> R.drawable.ic_calendar_minus2_white_18
                    else -> 0
                }
                if (indicator == 0) views.setViewVisibility(R.id.icon, View.GONE) else {
                    views.setViewVisibility(R.id.icon, View.VISIBLE)
                    views.setImageViewResource(R.id.icon, indicator)
                }
                // The fill-in intent is merged into the list's pending intent template, so a click
                // opens the template activity with the place id under "clock_luid"; the
                // placeholder row adds an empty intent, so clicking it opens the same activity
                // without that extra.
                views.setOnClickFillInIntent(
                    R.id.widget_item,
                    Intent().putExtra("clock_luid", clock.placeId)
                )
            }
            // For the placeholder row the clock is null, and Joda treats a null zone as the
            // default zone, so the device's own time is shown.
            val time = DateTime(now, clock?.timeZone)
            views.setTextViewText(R.id.time, timeFormatter.formatWithoutMarker(time))
            // In 24-hour mode the marker is cleared; otherwise hours 0 to 11 get the AM string and
            // 12 to 23 the PM string.
            if (android.text.format.DateFormat.is24HourFormat(appContext)) views.setTextViewText(R.id.am_pm, null) else views.setTextViewText(
                R.id.am_pm,
                if (time.hourOfDay < 12) amPmStrings[0] else amPmStrings[1]
            )
            return views
        }

        override fun getLoadingView(): RemoteViews? {
            return RemoteViews(appContext.packageName, R.layout.widget_digital_item)
        }

        override fun getViewTypeCount(): Int {
            return 1
        }

        /**
         * Every row reports id 0 and ids are declared unstable, so the host cannot match rows
         * across refreshes by id.
         */
        override fun getItemId(i: Int): Long {
            return 0
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * The size is fetched once per widget id and cached; the provider clears the cache on
         * resize broadcasts, which makes the next call here measure again.
         */
        override fun onDataSetChanged() {
            if (logConfig.enabled) Log.d(TAG, "onDataSetChanged, appWidgetId = $widgetId")
            timeFormatter = ClockTimeFormatter(appContext)
            sizeHint = widgetSizes[widgetId]
            if (sizeHint == null) {
                sizeHint = WidgetSizes.getWidgetSize(
                    appContext,
                    AppWidgetManager.getInstance(appContext),
                    widgetId
                )
                widgetSizes[widgetId] = sizeHint!! // pre-fetch dimensions
            }

            loadZones(appContext)

            zone = LocalZone.getTimeZone(appContext)
        }

    }

    companion object {
        private val logConfig = BaseApplication.loggingConfig
        /**
         * Shared by all widgets and guarded by locking on the list itself; the provider clears it
         * on clock or zone changes, which sets its size to 0 and forces a reload whenever the
         * database holds any zones.
         */
        val clocks = ArrayList<SavedPlace>()
        /**
         * Keyed by app widget id; thread-safe because host callbacks and broadcast handling can
         * touch it from different threads.
         */
        val widgetSizes = ConcurrentHashMap<Int, Point>()

        /**
         * The reload check compares counts only, so edits that keep the count unchanged are picked
         * up only after the list is cleared; rows for which createZone returns null are skipped,
         * leaving the list shorter than the count, so each later call reloads again.
         */
        fun loadZones(context: Context) {

            synchronized(clocks) {
                UserDatabase.getInstance(context).let { db ->
                    if (clocks.size != db.countZones) // todo: need better invalidation
                        // The list is cleared only after the query returns a cursor, and use
                        // closes the cursor even if reading throws.
                        db.queryAllZones().also { clocks.clear() }.use { cur ->
                            while (cur.moveToNext()) {
                                UserDatabase.createZone(context, cur)?.let {
                                    clocks.add(it)
                                    if (logConfig.enabled) Log.v(TAG, "loadZones loaded ${clocks.last()}")
                                }
                            }
                        }
                }
            }
            if (logConfig.enabled) Log.d(TAG, "done with loadZones, size = ${clocks.size}")
        }
    }
}
