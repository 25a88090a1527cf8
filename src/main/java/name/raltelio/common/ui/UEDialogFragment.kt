/*
 * Shows a dialog fragment whose content comes from MainLayoutBinding and whose window has no
 * system title. On dismissal it asks the host activity, by reflection, to run onResume. binding is
 * set only in onCreateView, so setTitle before that point changes nothing, because the safe calls
 * stop at null.
 */
package name.raltelio.common.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import name.raltelio.common.BaseApplication
import name.raltelio.common.ui.databinding.MainLayoutBinding

open class UEDialogFragment : DialogFragment() {
    var binding: MainLayoutBinding? = null
        private set
    companion object{
        /**
         * This is read once, when the companion object is first initialized.
         */
        private val config: BaseApplication.LoggingConfig = BaseApplication.loggingConfig

        fun invokeActivityMethod(activity: Activity, methodName: String) {
            try {
                // getMethod finds only public methods with no parameters. Any failure to find or
                // invoke one is caught and logged, and only logged when logging is enabled.
                val m = activity.javaClass.getMethod(methodName)
                m.invoke(activity)
            } catch (e: Exception) {
                if (config.enabled)
                    Log.w("UEDialogFragment", "Failed to invoke activity.$methodName", e)
            }

        }
    }


    fun setTitle(title: CharSequence) {
        binding?.buttonRowBinding?.titleText?.text = title
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = MainLayoutBinding.inflate(inflater)
        return binding?.root
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // requireActivity throws if the fragment is no longer attached at dismissal.
        invokeActivityMethod(requireActivity(), "onResume")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val getDialog = super.onCreateDialog(savedInstanceState)
        // This is requested on the new dialog before any content is set, which is when a window
        // feature can still be requested.
        getDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return getDialog
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
