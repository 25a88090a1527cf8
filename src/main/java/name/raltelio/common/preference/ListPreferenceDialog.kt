package name.raltelio.common.preference

import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreferenceDialogFragmentCompat

import name.raltelio.common.BaseApplication

/**
 * List preference dialog whose builder is adjusted unless running on an ARC device
 */
open class ListPreferenceDialog: ListPreferenceDialogFragmentCompat() {
    companion object {
        fun newInstance(key: String?): ListPreferenceDialog {
            val fragment = ListPreferenceDialog()
            val args = Bundle(1)
            args.putString("key", key)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Customize the dialog builder; left unchanged on ARC devices.
     *
     * @param builder The [AlertDialog.Builder] to be customized
     */
    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        // Runs after super, so it acts on the builder as super left it.
        super.onPrepareDialogBuilder(builder)

        // On ARC devices the builder is left unchanged.
        if (!BaseApplication.isArcDevice) builder.setNegativeButton(null, null)
    }
}
