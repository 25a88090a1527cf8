package com.garvatec.android

import android.content.Context
import android.content.Intent
import com.garvatec.android.poly.LocalZone
import com.garvatec.android.poly.TimeChangeBus
import com.garvatec.android.poly.UserDatabase
import dev.raltelio.chrono.SavedPlace
import org.joda.time.DateTime

/**
 * State shared by the clock screens: which saved place is selected.
 */
object ClockUtils {
    private var selectedId: Int? = null

    /** The id of the selected saved place, or null when none is selected. */
    @JvmStatic
    fun getSelectedId(): Int? = selectedId

    /** Selects a saved place (null for none) and tells the screens ("selection_changed"). */
    @JvmStatic
    fun setSelectedId(context: Context, id: Int?) {
        selectedId = id
        TimeChangeBus.broadcast(context, Intent("selection_changed").putExtra("selected_id", id ?: -1))
    }

    private var overrideTime: Long? = null

    /** Shows the clocks at a chosen time instead of now. */
    @JvmStatic
    fun setOverrideTime(millis: Long) {
        overrideTime = millis
    }

    /** Shows the clocks at the current time again. */
    @JvmStatic
    fun clearOverrideTime() {
        overrideTime = null
    }

    /** True while the clocks show the current time. */
    @JvmStatic
    fun isTimeCurrent(): Boolean = overrideTime == null

    /** The shown time: the override time, or now. */
    @JvmStatic
    fun getOverrideTimeMillis(): Long = overrideTime ?: System.currentTimeMillis()

    /** The selected saved place, or null when none is selected (the clocks then show the current location). */
    @JvmStatic
    fun getSelectedRecord(context: Context?): SavedPlace? = context?.let { c ->
        selectedId?.let { UserDatabase.getInstance(c).loadZone(c, it) }
    }

    /** The shown time in the selected place's zone, or in the current location's zone when none is selected. */
    @JvmStatic
    fun getCurrentDateTime(context: Context): DateTime =
        DateTime(getOverrideTimeMillis(), getSelectedRecord(context)?.timeZone ?: LocalZone.getTimeZone(context))
}
