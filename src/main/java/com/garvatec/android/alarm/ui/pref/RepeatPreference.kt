/*
 * Lets the user pick the weekdays an alarm repeats on and keeps an AlarmDays model and the summary
 * in step with the checked values. Labels come from the locale's weekday names in Monday-first
 * order, paired by position with the string form of AlarmDays.DAYS. Every change listener is
 * wrapped so that the model and summary are updated before the supplied listener decides.
 * setDaysOfWeek and setSunTimes push state in from outside, and each rebuilds the summary.
 */
package com.garvatec.android.alarm.ui.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import com.garvatec.android.license.R
import com.garvatec.android.poly.SolarCalculator
import dev.raltelio.alarm.AlarmDays
import java.text.DateFormatSymbols

/**
 * A multi-select preference for choosing the days of the week on which an
 * alarm repeats.
 *
 */
class RepeatPreference(context: Context, attrs: AttributeSet?) :
    MultiSelectListPreference(context, attrs) {
    private var sunTimes: SolarCalculator? = null

    fun getDaysOfWeek(): AlarmDays {
        return daysOfWeek
    }

    init {
        entries = arrayOfNulls(7)
        val days = DateFormatSymbols().weekdays
        // entries run from Monday to Sunday
        for (i in 1..7) {
            // The weekday array is indexed from Sunday at 1 to Saturday at 7, so i = 1 reads index
            // 2 (Monday), and i = 7 wraps to index 1 (Sunday).
            entries[i - 1] = days[1 + (i % 7)]
        }
        entryValues = Array(AlarmDays.DAYS.size) { i ->
            AlarmDays.DAYS[i].toString()
        }
        // The wrapper built by the override reads daysOfWeek only when a change arrives, so it is
        // not affected by daysOfWeek being initialised after this block.
        setOnPreferenceChangeListener(AcceptAllListener)
    }

    private var daysOfWeek = AlarmDays()

    //convenience method to append sun time to summary
    private fun updateSummary(daysOfWeek: AlarmDays) {
        val summary = StringBuilder(daysOfWeek.getDescription(context, true))
        // The sun-time description is appended only when a calculator is set and reports itself as
        // not valid.
        if (sunTimes != null && !sunTimes!!.isValid) {
            summary.append(' ')
            summary.append(
                context.getString(R.string.parentheses,
                    context.getString(R.string.in_name, sunTimes?.describe(context))
                )
            )
        }
        super.setSummary(summary)
    }

    override fun setOnPreferenceChangeListener(suppliedListener: Preference.OnPreferenceChangeListener?) {
        super.setOnPreferenceChangeListener(object : OnPreferenceChangeListener {
            override fun onPreferenceChange(
                preference: Preference,
                newValue: Any
            ): Boolean {
                // A value that is not a HashSet leaves the model and summary unchanged but is
                // still passed to the supplied listener.
                val strings_set = newValue as? HashSet<*>
                if (strings_set != null) {
                    // Every entry value is visited, so days missing from the new set are cleared,
                    // not just left as they were.
                    for (string_value in entryValues) {
                        getDaysOfWeek().setDay(
                            string_value.toString().toInt(),
                            strings_set.contains(string_value)
                        )
                    }
                    updateSummary(getDaysOfWeek())
                }
                // The supplied listener's answer decides whether the change is kept, and the
                // change is accepted when no listener is given.
                return suppliedListener?.onPreferenceChange(preference, newValue) ?: true
            }
        })
    }

    fun setDaysOfWeek(value: AlarmDays) {
        // Sets the checked values from the days of the new AlarmDays built from the argument.
        daysOfWeek = AlarmDays(value)
        val days = daysOfWeek.days
        values = HashSet(days.map { it.toString() })
        updateSummary(daysOfWeek)
    }

    fun setSunTimes(c: SolarCalculator?) {
        sunTimes = c
        updateSummary(daysOfWeek)
    }

    /**
     * Default listener installed at construction, so the wrapper always runs even when no listener
     * is supplied.
     */
    private object AcceptAllListener : OnPreferenceChangeListener {
        override fun onPreferenceChange(
            preference: Preference,
            newValue: Any
        ): Boolean {
            return true
        }
    }
}
