/*
 * Shows a dialog titled with the app's version label and trims its button panel to one close
 * button that dismisses it. show() adds the dialog synchronously with showNow and then builds a
 * child transaction that places an instance of the given BaseAboutFragment subclass into the
 * dialog's content frame. Because showNow runs first, the dialog is already added when its child
 * fragment manager is used.
 */
package name.raltelio.common.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import name.raltelio.common.BaseApplication

class GeoDialogFragment : UEDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)

        if (debugFlags.enabled) {
            Log.d("GeoDialogFragment", "onCreateView")
        }

        // The version label comes from BaseAboutFragment and replaces any title the base dialog
        // set.
        val verName = BaseAboutFragment.getAppVersionLabel(requireActivity())
        setTitle(verName)

        // Copied to a local so the null check holds; when binding is null the footer is left as
        // the base class built it.
        val mainBinding = binding
        if (null != mainBinding) {
            val buttonPanel = mainBinding.buttonPanel

            // A single footer button remains, labelled close, and tapping it dismisses the dialog.
            buttonPanel.negativeButton.visibility = View.GONE

            buttonPanel.footerFrame.setOnClickListener {
                dismiss()
            }

            buttonPanel.footerTitle.setText(R.string.close)
        }

        return v
    }

    companion object {
        private val debugFlags: BaseApplication.LoggingConfig = BaseApplication.loggingConfig

        @JvmStatic
        fun show(activity: AppCompatActivity,
                 innerClass: Class<out BaseAboutFragment?>) {
            val d = GeoDialogFragment()
            d.showNow(activity.supportFragmentManager, "GeoDialogFragment")

            val t = d.childFragmentManager.beginTransaction()
            // Created by reflection, so the class needs an accessible no-argument constructor or
            // this call throws.
            val bAF = innerClass.newInstance()
            t.replace(R.id.content_frame, bAF)
            // An asynchronous commit, so the inner fragment appears after show() returns.
            t.commit()
        }
    }
}
