package name.raltelio.common.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.joda.time.MutableDateTime
import org.joda.time.format.DateTimeFormat

/**
 * Picks a date and time: a "current time" box, date and time rows, a "zone" list for subclasses
 * to fill, and an OK/cancel bar. The start time is the intent's name.raltelio.common.date_time_value
 * extra, else now (with the box ticked). Both buttons reach onClick; the base closes the activity.
 */
open class BaseDateTimeFragment : PreferenceFragmentCompat(), View.OnClickListener {
    var instant = MutableDateTime()
    lateinit var currentPref: CheckBoxPreference
    private var datePref: Preference? = null
    private var timePref: Preference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.date_time_zone, rootKey)
        val extras = activity?.intent?.extras
        val given = extras?.containsKey("name.raltelio.common.date_time_value") == true
        if (given) instant = MutableDateTime(extras!!.getLong("name.raltelio.common.date_time_value"))
        currentPref = findPreference("current_time")!!
        currentPref.isChecked = !given
        datePref = findPreference<Preference>("date")?.apply {
            setOnPreferenceClickListener {
                DatePickerDialog(requireContext(), { _, y, m, d -> pick { instant.setDate(y, m + 1, d) } },
                        instant.year, instant.monthOfYear - 1, instant.dayOfMonth).show()
                true
            }
        }
        timePref = findPreference<Preference>("time")?.apply {
            setOnPreferenceClickListener {
                TimePickerDialog(requireContext(), { _, h, m -> pick { instant.setTime(h, m, 0, 0) } },
                        instant.hourOfDay, instant.minuteOfHour, DateFormat.is24HourFormat(requireContext())).show()
                true
            }
        }
        updateSummary()
    }

    /** Applies a picked date or time; one in the zone's daylight-saving gap keeps the instant. */
    private fun pick(change: () -> Unit) {
        try {
            change()
        } catch (e: IllegalArgumentException) {
            // IllegalFieldValueException or IllegalInstantException: that wall time doesn't exist
        }
        updateSummary()
    }

    /** Shows the instant's date and time, in its zone, on the date and time rows. */
    fun updateSummary() {
        datePref?.summary = DateTimeFormat.mediumDate().print(instant)
        timePref?.summary = DateTimeFormat.shortTime().print(instant)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = super.onCreateView(inflater, container, savedInstanceState)
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            inflater.inflate(R.layout.button_bar, this, true)
            findViewById<TextView>(R.id.close_button).setText(R.string.cancel)
            findViewById<View>(R.id.close_area).setOnClickListener(this@BaseDateTimeFragment)
            findViewById<View>(R.id.positive_button).setOnClickListener(this@BaseDateTimeFragment)
        }
    }

    override fun onClick(v: View) {
        activity?.finish()
    }
}
