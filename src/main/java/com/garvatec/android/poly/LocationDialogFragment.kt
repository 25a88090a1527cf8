/*
 * Non-cancelable dialog that hosts a LocalSettingsFragment for the device location, with a title
 * overflow menu and OK, Cancel and optional Delete buttons. show() builds and shows the dialog,
 * then puts the settings fragment into its content area. onAttachFragment keeps a reference to
 * that child, and each button click is passed to its handleClick; a true result dismisses the
 * dialog. On dismissal onResume is called on the host activity when it is one of two known types.
 */
package com.garvatec.android.poly

import android.Manifest
import android.content.DialogInterface
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garvatec.android.license.GlobeActivity
import com.garvatec.android.license.R
import name.raltelio.common.BaseApplication
import name.raltelio.common.PermissionRequestor
import name.raltelio.common.geo.DeviceLocation
import name.raltelio.common.geo.LocationUtils
import name.raltelio.common.ui.databinding.FragmentDialogSupportBinding

class LocationDialogFragment : DialogFragment(), View.OnClickListener {
    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity, noneSelected: Boolean = false) {
            val hasLocation = LocalSettingsFragment.hasLocation()
            if (!hasLocation && !PermissionRequestor.isGranted(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Posted to the main looper, so the rationale runs after show() returns rather
                // than in the middle of it.
                Handler(Looper.getMainLooper()).post {
                    PermissionRequestor.showRationale(activity, activity.getString(R.string.location_rationale))
                }
            }

            // show_delete is the inverse of noneSelected and decides in onCreateView whether the
            // neutral Delete button is shown.
            val fragment = LocationDialogFragment().also { it.arguments = Bundle(1).also { bundle ->
                bundle.putBoolean("show_delete", !noneSelected)
            } }
            // showNow runs the transaction at once, so the dialog is attached and its child
            // fragment manager can take the settings fragment on the next line.
            fragment.showNow(activity.supportFragmentManager, "GeoDialogFragment")
            fragment.childFragmentManager.beginTransaction().let {
                it.replace(R.id.content, LocalSettingsFragment())
                it.commit()
            }
        }

        private val logConfig = BaseApplication.loggingConfig
    }

    private var settingsFragment: LocalSettingsFragment? = null

    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        settingsFragment = childFragment as? LocalSettingsFragment
    }

    override fun onClick(v: View) {
        if (v.id == R.id.more) {
            val popup = PopupMenu(requireActivity(), v)
            popup.inflate(R.menu.menu_local_overflow)
            // Refresh is disabled while a location lookup is running.
            popup.menu.findItem(R.id.menu_refresh)?.isEnabled = !LocalSettingsFragment.isLocating
            // Without a GPS provider the GPS-only item is removed and prefs stays null; otherwise
            // the item's check mark mirrors the stored location_gps_only flag.
            val prefs = if (!LocationUtils.isProviderAvailable(activity, LocationManager.GPS_PROVIDER)) {
                    popup.menu.removeItem(R.id.menu_gps_only)
                    null
                } else
                    DeviceLocation.getPreferences(requireActivity()).also {
                        val itemGps = popup.menu.findItem(R.id.menu_gps_only)
                        itemGps?.isChecked = it.getBoolean("location_gps_only", false)
                    }
            popup.setOnMenuItemClickListener {
                if (it.itemId == R.id.menu_gps_only) {
                    prefs?.let {
                        // Stores the opposite of the item's current check state, so a checked item
                        // writes false.
                        it.edit()?.putBoolean("location_gps_only",
                            popup.menu.findItem(R.id.menu_gps_only)?.let { !it.isChecked } ?: false)?.let { it.apply() }
                    }
                }
                // Every menu item, including the GPS toggle, ends by asking the settings fragment
                // to refresh.
                settingsFragment?.handleClick(R.id.menu_refresh)
                true
            }
            popup.show()
            return
        }

        // With no settings fragment attached, the click dismisses the dialog.
        if (settingsFragment?.handleClick(v.id) ?: true) {
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches do not close the dialog.
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentDialogSupportBinding.inflate(inflater)
        binding.dialogTitle.title.text = activity?.getText(R.string.my_location)
        binding.dialogTitle.moreButton.also {
            // The id is replaced with R.id.more so onClick recognises this button and opens the
            // overflow menu.
            it.id = R.id.more
            it.setImageResource(R.drawable.ic_more_vert_white_24dp)
            it.setOnClickListener(this)
            it.visibility = View.VISIBLE
        }
        if (arguments?.getBoolean("show_delete") == true) {
            binding.buttonPanel.neutralButton.setOnClickListener(this)
            binding.buttonPanel.neutralText.setText(R.string.delete)
        } else {
            binding.buttonPanel.neutralButton.visibility = View.GONE
        }
        binding.buttonPanel.cancelButton.setOnClickListener(this)
        binding.buttonPanel.cancelText.setText(R.string.cancel)
        binding.buttonPanel.okButton.setOnClickListener(this)
        binding.buttonPanel.okText.setText(R.string.ok)
        return binding.root
    }

    override fun onDismiss(dialogInterface: DialogInterface) {
        // Calls onResume on the host when it is a LocationMgmtActivity or GlobeActivity; an
        // IllegalStateException there is logged and dismissal continues.
        try {
            (activity as? LocationMgmtActivity)?.onResume()
            (activity as? GlobeActivity)?.onResume()
        } catch (illegalStateException: IllegalStateException) {
            Log.e("GeoDialogFragment", "onResume failed (in onDismiss)", illegalStateException)
        }
        super.onDismiss(dialogInterface)
    }
}
