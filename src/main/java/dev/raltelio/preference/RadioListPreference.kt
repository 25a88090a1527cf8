/*
 * Makes a list preference act as one radio button among its RadioListPreference siblings in a
 * group, so checking one sets every registered sibling to unchecked. Siblings are linked both ways
 * when the preference is attached to a PreferenceGroup. Once a view is bound, the checked state
 * lives on its CompoundButton; before that it is kept as a pending value that onBindViewHolder
 * applies. A stored click listener can consume clicks; otherwise a click checks this item and runs
 * the default list-preference handling.
 */
package dev.raltelio.preference

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import androidx.preference.MultiSelectListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceViewHolder
import name.raltelio.common.ThemeUtils
import name.raltelio.common.ui.Attrs
import name.raltelio.common.ui.Drawables

open class RadioListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int =
        ThemeUtils.resolveThemeAttr(context, Attrs.checkBoxPreferenceStyle, android.R.attr.checkBoxPreferenceStyle)) :
        MultiSelectListPreference(context, attrs, defStyle) {
    /**
     * Filled by onParentChanged on both sides, so each pair of radio preferences in one group
     * knows about the other.
     */
    private val siblings = HashSet<RadioListPreference>()
    private var checkBox: CompoundButton? = null
    /**
     * Holds a requested state while no checkbox is bound; null means nothing is pending.
     */
    private var pendingChecked: Boolean? = null

    private var clickListener: OnPreferenceClickListener? = null

    /**
     * The listener is kept here and not passed to super, so onClick can decide whether the default
     * handling runs.
     */
    override fun setOnPreferenceClickListener(listener: OnPreferenceClickListener?) {
        clickListener = listener
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        val view = holder.findViewById(android.R.id.checkbox)
        if (view is CompoundButton) {    // pick the radio drawable matching the platform version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setButtonDrawable(Drawables.radioButton)
            } else {
                view.setButtonDrawable(Drawables.radioButtonCompat)
            }
        }

        checkBox = holder.findViewById(android.R.id.checkbox) as? CompoundButton
        // Applies a state that was set before binding; pendingChecked is left as is here, so it is
        // applied again on each later bind.
        if (checkBox != null && pendingChecked != null)
            checkBox!!.isChecked = pendingChecked == true

        // When no values are selected, a tap goes through onClick (listener, then default
        // handling); otherwise it only checks this item.
        checkBox?.setOnClickListener {
            if (values.isEmpty())
                onClick()
            else
                isChecked = true
        }

        super.onBindViewHolder(holder)
    }

    override fun onClick() {
        val listener = clickListener
        // Default handling runs unless a listener returns true; a listener returning false still
        // lets the item become checked.
        if (listener == null || true != listener.onPreferenceClick(this)) {
            isChecked = true
            super.onClick()
        }
    }

    override fun onParentChanged(parent: Preference, disableChild: Boolean) {
        super.onParentChanged(parent, disableChild)
        if (parent is PreferenceGroup) {
            for (i in parent.preferenceCount - 1 downTo 0) {
                val preference = parent.getPreference(i)
                // The set ignores repeat links if the same preference is attached again.
                if (preference is RadioListPreference && preference != this) {
                    siblings.add(preference)
                    preference.siblings.add(this)
                }
            }
        }
    }

    /**
     * Reads the bound button first, then the pending value, and gives false if neither exists.
     */
    var isChecked: Boolean
        get() = checkBox?.isChecked ?: pendingChecked ?: false
        set(checked) {
            if (checkBox == null)
                pendingChecked = checked
            else {
                checkBox!!.isChecked = checked
                pendingChecked = null
            }
            // Asks for the summary again and notifies, so the row is rebound with the new state.
            if (summaryProvider != null) {
                summaryProvider?.provideSummary(this)
                notifyChanged()
            }
            // Siblings only ever receive false, so this loop runs for the checked item alone and
            // does not recurse further.
            if (checked) {
                for (sibling in siblings) {
                    sibling.isChecked = false
                }
            }
        }
}
