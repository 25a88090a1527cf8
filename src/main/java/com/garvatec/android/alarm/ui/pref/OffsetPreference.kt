/*
 * Shows each minute value in entryValues as a readable label and converts between the stored
 * minute string and an offset in milliseconds. Labels are built once at construction, so every
 * entry value must parse as an integer or construction throws; negative minutes read as before,
 * positive as after, and zero as none.
 */
package com.garvatec.android.alarm.ui.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import com.garvatec.android.license.R

/*
 * A ListPreference for choosing an offset in minutes before or after an event
 * 
 */
class OffsetPreference(context: Context, attrs: AttributeSet?) :
    ListPreference(context, attrs) {
    init {
        val res = context.resources
        val entries = List(entryValues.size) { i ->
            val minutes = entryValues[i].toString().toInt()
            if (minutes == 0) res.getString(R.string.none)
            else {
                // Under an hour, minutes are shown; otherwise whole hours by integer division, so
                // -90 gives a quantity of 1 and the before format, and 90 minutes is shown as one
                // hour.
                val lbl_offset =
                    if (Math.abs(minutes) < 60) res.getQuantityString(
                        R.plurals.minutes,
                        Math.abs(minutes),
                        Math.abs(minutes)
                    )
                    else res.getQuantityString(
                        R.plurals.hours,
                        Math.abs(minutes) / 60, Math.abs(minutes) / 60
                    )
                val format_string = if (minutes < 0) R.string.before else R.string.after
                res.getString(format_string, lbl_offset, "")
            }
        }
        this.entries = entries.toTypedArray<CharSequence?>()
    }

    // the stored value is in minutes, the offset in milliseconds
    fun setOffset(value: Long) {
        // Integer division truncates toward zero, so 90000 ms is stored as "1" and -150000 ms as
        // "-2".
        this.value = (value / 60000L).toString()
    }

    fun getOffset(): Long {
        // Multiplies as Long, so "-90" returns -5400000 ms.
        return value.toInt() * 60000L
    }
}
