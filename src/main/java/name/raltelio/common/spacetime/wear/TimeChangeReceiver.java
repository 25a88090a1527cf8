package name.raltelio.common.spacetime.wear;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.wearable.complications.ProviderUpdateRequester;
import android.util.Log;

import java.util.List;

/**
 * A BroadcastReceiver that directs all complication data sources in this package to be updated.
 */
public class TimeChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "TimeChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent.getAction());

        // Find every complication data source in this package and request an update of each.
        Intent myIntent = new Intent();
        // Restricting the query to this package means only this app's own data sources are
        // updated.
        myIntent.setPackage(context.getPackageName());
        myIntent.setAction("android.support.wearable.complications.ACTION_COMPLICATION_UPDATE_REQUEST");

        PackageManager manager =  context.getPackageManager();
        // If no service matches, the list is empty and nothing is requested.
        List<ResolveInfo> list = manager.queryIntentServices(myIntent, PackageManager.GET_META_DATA);

        for (ResolveInfo entry: list) {
            ComponentInfo component = entry.serviceInfo;

            // The component is built from this package and the service's class name.
            ComponentName dataSource = new ComponentName(context, component.name);
            // Each data source is asked to refresh all of its active complications.
            new ProviderUpdateRequester(context, dataSource).requestUpdateAll();
        }
    }
}
