package com.garvatec.android

import android.content.Context
import android.content.Intent
import com.garvatec.android.poly.TimeChangeBus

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

    /** The selected saved place, or null when none is selected (or it is gone). */
    @JvmStatic
    fun getSelectedRecord(context: Context?): dev.raltelio.chrono.SavedPlace? = context?.let { c ->
        selectedId?.let { com.garvatec.android.poly.UserDatabase.getInstance(c).loadZone(c, it) }
    }
}
