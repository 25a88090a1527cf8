package name.raltelio.common

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import de.greenrobot.event.EventBus

/**
 * Runtime permissions: checks them, and explains the location permission before asking for it.
 */
object PermissionRequestor {
    @JvmStatic
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Shows why the location is wanted; OK then asks for the location permission. */
    @JvmStatic
    fun showRationale(activity: Activity, rationale: String) {
        AlertDialog.Builder(activity)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
    /** Shows why a permission is wanted; OK then asks for it, Cancel cancels the dialog it returns. */
    @JvmStatic
    fun requestPermission(activity: Activity, rationale: String, permission: String): AlertDialog {
        return AlertDialog.Builder(activity)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok) { _, _ -> ActivityCompat.requestPermissions(activity, arrayOf(permission), 0) }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .show()
    }

    /** A permission's result, posted on the EventBus. */
    class PermissionEvent(@JvmField val permission: String, @JvmField val grantResult: Int)

    /**
     * Asks for the permission in the "permission_name" extra on behalf of a service (a watch
     * face), after showing the "rationale" extra, and posts each result as a [PermissionEvent].
     */
    class RequestActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val permission = intent.getStringExtra("permission_name")!!
            // Declining the rationale answers the waiting service as a denial.
            if (savedInstanceState == null)
                requestPermission(this, intent.getStringExtra("rationale") ?: "", permission).setOnCancelListener {
                    onRequestPermissionsResult(0, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
                }
        }

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            permissions.forEachIndexed { i, permission -> EventBus.getDefault().post(PermissionEvent(permission, grantResults[i])) }
            finish()
        }
    }

    /**
     * Asks for the location permission once the user has read the rationale; with [background]
     * (Android 10, where both are granted in one prompt) the background location too.
     */
    @JvmStatic
    fun request(activity: Activity, rationale: String, background: Boolean) {
        val permissions = arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (background) permissions += Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 0)
    }
}
