package name.raltelio.common.preference

import android.text.TextUtils

import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import dev.raltelio.preference.RadioListPreference

/**
 * Generic implementation of [Preference.SummaryProvider] which sets a preference's summary to the
 * String representation of its value.
 *
 * @property noValueText the summary to be displayed if the value is not set
 * @property comparator if non-`null`, used to sort multi-value summaries
 */
class PreferenceSummaryProvider(
    private val noValueText: CharSequence = "",
    private var comparator: Comparator<CharSequence>? = null
): Preference.SummaryProvider<Preference> {
    /**
     * Generate a comma-delimited list of entity names corresponding to the selected values, sorted
     * according to the `comparator` property, if it exists.
     *
     * @param preference a preference with multiple selections enabled
     * @return the sorted string of comma-delimited values
     */
    private fun joinSelectedEntries(preference: MultiSelectListPreference): CharSequence {
        // Copied so sorting never reorders the preference's own set. Without a comparator the
        // order is the set's iteration order.
        val selectedValues = ArrayList(preference.values)
        // Sorts the stored values, not the display names. For example, values {"b","a"},
        // entryValues ["a","b"] and entries ["Alpha","Beta"] give "Alpha, Beta" with natural
        // ordering.
        comparator?.run { selectedValues.sortWith(this) }
        val entryValues = ArrayList<CharSequence>(selectedValues.size)
        selectedValues.map {
            // Toss value if not found in entryValues[] => index = -1
            val index: Int = preference.entryValues.indexOf(it)
            // Values missing from entryValues are dropped. If all are dropped, the result is an
            // empty string, not noValueText.
            if (index > -1) entryValues.add(preference.entries[index])
        }
        return entryValues.joinToString(", ")
    }

    override fun provideSummary(preference: Preference): CharSequence? {
        // The RadioListPreference branch must stay above MultiSelectListPreference, because it is
        // a subclass and would otherwise never match.
        return when (preference) {
            is EditTextPreference -> {
                if (TextUtils.isEmpty((preference as EditTextPreference).text)) noValueText
                else preference.text
            }
            is ListPreference -> {
                if (TextUtils.isEmpty((preference as ListPreference).value)) noValueText
                else preference.entry
            }
            is RadioListPreference -> {
                // A radio item shows its selections only while it is checked.
                if ((preference as RadioListPreference).isChecked && !preference.values.isEmpty())
                    joinSelectedEntries(preference)
                else noValueText
            }
            is MultiSelectListPreference -> {
                if ((preference as MultiSelectListPreference).values.isEmpty()) noValueText
                else joinSelectedEntries(preference)
            }
            else -> noValueText
        }
    }
}
