package dev.raltelio.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import name.raltelio.common.BaseApplication
import name.raltelio.common.Defaults
import name.raltelio.common.geo.LocationDelegate

/**
 * Reschedules alarms after boot and after a change of location.
 */
class AlarmInitReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (config.enabled) Log.d(this::class.java.simpleName, "onReceive: $action")
        when (action) {
            // Boot clears snooze state, then falls through to rescheduling below.
            Intent.ACTION_BOOT_COMPLETED ->
                AlarmUtils.setSnooze(context, -1, -1L)
            "name.raltelio.common.geo.action.GEO_LOCATION_CHANGE" -> {
                // proceed only if the broadcast includes a new location
                val newLoc = LocationDelegate.getLocationFromIntent(intent) ?: return
                val last = AlarmUtils.lastLocation
                // if the current location matches the location on the alarm list, stop here
                if (last != null && last.matches(
                        newLoc,
                        Defaults.freshDistance
                    )
                ) return
            }
        }
        // Every action not returned from above, including unrecognised ones, ends here. Expired
        // alarms are disabled first so the scheduler cannot pick them.
        AlarmUtils.disableExpiredAlarms(context)
        AlarmUtils.scheduleNextAlarm(context)
    }

    companion object {
        private val config = BaseApplication.loggingConfig
    }
}
