package name.raltelio.common.geo

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location

/**
 * Re-broadcast intent for use with PendingIntent.getBroadcast().
 *
 * @see PlatformLocationDelegate
 * @see FusedLocationDelegate
 */
class LocationReceiverProxy : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val location = LocationDelegate.getLocationFromIntent(intent)
        // A fix equal to the one last forwarded to the same receiver is dropped; it is neither stored nor forwarded.
        val originKey = intent.data.toString()
        if (location != null && !LocationUtils.isSameLocation(lastForwarded[originKey], location)) {
            lastForwarded[originKey] = location
            /** Retain the Location for use by others. */
            LocationDelegate.setLastLocation(location)

            /** Redirect the broadcast Intent to the receiver named in its data URI. */
            val originClass = intent.data
            originClass?.let {
                context.sendBroadcast(
                    Intent(intent).setComponent(ComponentName.unflattenFromString(it.host + it.path)))
            }
        }
    }

    companion object {
        private val lastForwarded = HashMap<String, Location>()
    }
}
