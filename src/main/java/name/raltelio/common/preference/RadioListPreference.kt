package name.raltelio.common.preference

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
import name.raltelio.common.ui.ThemeAttrs
import name.raltelio.common.ui.CheckBoxDrawables

/**
 * @property context [Context] of the app
 * @property attrs [AttributeSet] for `RadioListPreference` defined in XML file
 * @property defStyleAttr default style attributes are from the attribute `radioListPreferenceStyle`
 */
class RadioListPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = ThemeUtils.getThemeAttrId(context, ThemeAttrs.radioListPreferenceStyle, android.R.attr.checkBoxPreferenceStyle)
) : MultiSelectListPreference(context, attrs, defStyleAttr) {
    /**
     * Related sibling preferences whose checked state should be true only if the state for this
     * preference is false.
     */
    private val siblings = HashSet<RadioListPreference>()

    /** UI checked state of this preference (or *null* at startup) */
    private var checkedState: Boolean? = null

    /** The checkbox user interface element */
    private var checkBox: CompoundButton? = null

    /** The listener, if any, which wants to intercept clicks on this preference */
    private var clickListener: Preference.OnPreferenceClickListener? = null

    /**
     * Kept here instead of being passed to the base class, so j0 below can consult it before any
     * checking happens.
     */
    override fun setOnPreferenceClickListener(l: Preference.OnPreferenceClickListener?) {
        clickListener = l
    }

    /**
     * Bind the checkbox of this `RadioListPreference`.
     *
     * @param holder The `PreferenceViewHolder` which provides the views to be
     * updated.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        // Substitute checkbox displays
        val branckButton = holder.findViewById(android.R.id.checkbox)
        // The view may be missing or not a CompoundButton; the drawable is then left as it is.
        if (branckButton is CompoundButton) {
            with(CheckBoxDrawables) {
                when {
                    // LOLLIPOP is API 21; older releases get the other drawable.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> branckButton.setButtonDrawable(bLoollipop)
                    else -> branckButton.setButtonDrawable(bPreLollipop)
                }
            }
        }
        // Manage the state of the checkbox
        checkBox = holder.findViewById(android.R.id.checkbox) as? CompoundButton
        // Apply any state set before the checkbox was bound
        if (checkedState != null && checkBox != null) {
            // A state set before binding is applied to the new widget.
            checkBox!!.isChecked = checkedState!!
        }
        // With no values selected, a tap takes the full j0 path (listener, then inherited
        // handling); otherwise it only checks this box and unchecks its siblings.
        checkBox?.setOnClickListener {
            if (values.isEmpty()) j0() // Nothing selected yet; handle as a normal click
            else setChecked(true)
        }
        super.onBindViewHolder(holder)
    }

    /**
     * Let the click listener intercept this event; if it's not handled, set the checkbox and
     * then pass along to inherited behavior.
     */
    override fun j0() {
        // A null listener counts as unhandled. Returning true skips both checking and the
        // inherited behavior.
        val handled = clickListener?.onPreferenceClick(this) ?: false
        if (!handled) {
            setChecked(true)
            super.j0()
        }
    }

    /**
     * Collect sibling instances of this `RadioListPreference` from the parent group.
     *
     * @param parent The parent of this `Preference` in the hierarchy.
     */
    override fun o0(parent: Preference, immediate: Boolean) {
        super.o0(parent, immediate)
        if (parent is PreferenceGroup) with(parent) {
            // HashSet keeps repeated calls from adding duplicates, and this instance is skipped.
            for (i in preferenceCount - 1 downTo 0) {
                val preference = getPreference(i)
                if (preference is RadioListPreference && preference != this@RadioListPreference) {
                    siblings.add(preference)
                    // Each sibling also learns of this one, so checking either one unchecks the
                    // other.
                    preference.siblings.add(this@RadioListPreference) // Reflect symmetry
                }
            }
        }
    }

    /** Whether this box is checked. */
    val isChecked: Boolean get() = checkBox?.isChecked ?: checkedState ?: false

    /**
     * Set the checked state of this `RadioListPreference`.
     *
     * @param checked `true` to set this `RadioListPreference` checked, `false` otherwise
     */
    fun setChecked(checked: Boolean) {
        // checkedState holds the value only while no widget is bound. After binding, the widget is
        // the source of truth, and isChecked reads it first.
        if (checkBox == null) checkedState = checked
        else {
            checkBox?.isChecked = checked
            checkedState = null // Doesn't override checkBox state
        }
        if (summaryProvider != null) {
            summaryProvider?.provideSummary(this)
            c0()
        }
        // Uncheck siblings when this one is checked
        if (checked) for (preference in siblings) preference.setChecked(false)
    }
}
