/*
 * Receives location broadcasts, extracts a location with LocationDelegate, and records each found
 * location as an unnamed NamedPlace on the DeviceLocation instance for the context. Intents
 * without a location are ignored, and debug and info logging happens only when the shared logging
 * config is enabled.
 */
package name.raltelio.common.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import name.raltelio.common.BaseApplication

class DeviceLocationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (logSettings.enabled) Log.d("DeviceLocationReceiver", "onReceive: $intent")
        val location = LocationDelegate.getLocationFromIntent(intent)
        if (location != null) {
            if (logSettings.enabled) Log.i(
                "DeviceLocationReceiver",
                "onReceive ACTION_LOCATION_CHANGE: $location"
            )
            DeviceLocation.getInstance(context)
                .addPlace(NamedPlace(null, location))
        }
    }

    companion object {
        private val logSettings = BaseApplication.loggingConfig
    }
}
