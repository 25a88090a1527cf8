/*
 * Receives location-change broadcasts and hands each fix to the shared DeviceLocation instance. It
 * acts only on intents whose action is the package name plus ".action.GEO_LOCATION_CHANGE" and
 * that carry a Location under LocationManager's location-changed key; anything else is ignored,
 * including a null intent.
 */
package name.raltelio.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class DeviceLocationReceiver extends BroadcastReceiver
{
    private final static AppSettings.DebugFlags flags = AppSettings.debugFlags;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (flags.enabled)
            Log.d("DeviceLocationReceiver", "onReceive: " + intent);

        // A null intent yields an empty action, which can never equal the package-specific action
        // checked below.
        String action = intent == null ? "" : intent.getAction();
        Location newLocation =
                intent == null ? null : (Location)intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);

        if ((context.getPackageName() + ".action.GEO_LOCATION_CHANGE").equals(action) && null != newLocation)
        {
            if (flags.enabled)
                Log.i("DeviceLocationReceiver", "onReceive ACTION_LOCATION_CHANGE, newLocation: " +
                    newLocation.getLatitude() + ", " + newLocation.getLongitude());
            DeviceLocation.getInstance(context).acceptLocation(newLocation);
        }
    }
}
