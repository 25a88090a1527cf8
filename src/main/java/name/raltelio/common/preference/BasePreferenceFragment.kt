/*
 * Routes list preferences on this settings screen to the package's own list dialog, leaving every
 * other dialog preference to the standard handling.
 */
package name.raltelio.common.preference

import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * A default [PreferenceFragmentCompat] that supports [name.raltelio.common.preference] classes
 */
abstract class BasePreferenceFragment: PreferenceFragmentCompat() {
    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is ListPreference) {
            val dialogFragment = ListPreferenceDialog.newInstance(preference.key)
            // The dialog looks up its preference by key through its target fragment, so this link
            // must be set before the dialog is shown.
            @Suppress("DEPRECATION")
            dialogFragment.setTargetFragment(this, 0)
            dialogFragment.show(parentFragmentManager, tag)
        } else // Don't do any other customization
            super.onDisplayPreferenceDialog(preference)
    }
}
