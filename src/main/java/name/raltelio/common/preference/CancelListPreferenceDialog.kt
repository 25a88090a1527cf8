package name.raltelio.common.preference

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log

import name.raltelio.common.BaseApplication

/**
 * A [ListPreferenceDialog] that passes a `null` value to the preference's change listener
 * when the user cancels the dialog
 */
open class CancelListPreferenceDialog: ListPreferenceDialog() {
    companion object {
        private val logConfig = BaseApplication.loggingConfig

        /**
         * Companion objects are not inherited, so this copy is needed to create the subclass
         * rather than a plain ListPreferenceDialog.
         */
        fun newInstance(key: String?): CancelListPreferenceDialog {
            val fragment = CancelListPreferenceDialog()
            val args = Bundle(1)
            // The base dialog finds its preference under the "key" argument.
            args.putString("key", key)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        if (logConfig.enabled) Log.d("CancelEventListFragment", "Cancelled")
        // A null new value marks the cancel. The listener is told before the inherited cancel
        // handling runs.
        preference.onPreferenceChangeListener?.onPreferenceChange(preference, null)
        super.onCancel(dialog)
    }
}
