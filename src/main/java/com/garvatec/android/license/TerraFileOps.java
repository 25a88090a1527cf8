/*
 * Checks the current network against a stored download preference before handing image fetches to
 * the shared file helper, which is built with the server image path. The preference letter is
 * cached in a static field that is loaded on the first construction and shared by all instances.
 * loadSettings rereads it, and it must be called again for a changed setting to take effect here.
 */
package com.garvatec.android.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import name.raltelio.common.BaseApp;
import name.raltelio.common.FileOperations;

/** Routines for handling files */
public class TerraFileOps extends FileOperations {
    public static final boolean DOLOG = false;
    static String TAG;

    private ConnectivityManager connMgr;
    private TelephonyManager telMgr;

    public TerraFileOps(Context context) {
        super(context,TerraTimeApp.SERVER_IMAGE_PATH);
        TAG = getClass().getSimpleName();
        final Context appContext = context.getApplicationContext();
        connMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        telMgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the first instance reads preferences; later instances reuse the cached letter.
        if( dataNetwork == null ) loadSettings(appContext);
    }

    /**
     * Download preference letter from the data_download key, 'h' when the key is unset, and null
     * until first loaded. It is static and volatile so every instance and thread sees one value.
     */
    private static volatile Character dataNetwork = null;

    public static void loadSettings(Context context) {
        final SharedPreferences settings = BaseApp.getSharedPrefs(context);
        dataNetwork = settings.getString("data_download","h").charAt(0);
    }

    /**
     * Fetch the requested bitmap through the superclass, but only if a suitable
     * internet connection is available for the user's data download setting.
     *
     * @return the superclass result, or an empty StringBuilder if no suitable connection
     */
    @Override
    public StringBuilder fetchBitmap(StringBuilder filename, boolean isForegroundApp) {
        boolean result = false;
        int netType = -1, netSubType = -1;
        // With this platform flag set, the network checks are skipped and the download always
        // proceeds.
        if( BaseApp.IS_BB ) {
            result = true;
        } else if( connMgr != null ) {
            final NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
            // The network must be up and connected. In the background, the system background-data
            // setting must also allow it.
            if ( netInfo != null && netInfo.isAvailable() && netInfo.isConnected()
                    && netInfo.getState() == NetworkInfo.State.CONNECTED
                    && (isForegroundApp || connMgr.getBackgroundDataSetting()) ) {
                netType = netInfo.getType();
                netSubType = netInfo.getSubtype();
                if( DOLOG ) Log.d(TAG,"netType = "+netType+", netSubType = "+netSubType);
                // The order of tests matters. 'w' permits Wi-Fi only. Otherwise Wi-Fi or any type
                // numbered at or above WiMAX passes, GPRS or CDMA subtypes fail, 'h' passes only
                // when not roaming, and any other letter such as 'r' passes. Example: 'h' on a
                // roaming mobile LTE link gives false.
                if( dataNetwork == 'w' ) result = (netType == ConnectivityManager.TYPE_WIFI);
                else if( netType == ConnectivityManager.TYPE_WIFI || netType >= ConnectivityManager.TYPE_WIMAX ) result = true;
                else if( netSubType == TelephonyManager.NETWORK_TYPE_GPRS || netSubType == TelephonyManager.NETWORK_TYPE_CDMA ) result = false;
                else if( dataNetwork == 'h' ) result = !telMgr.isNetworkRoaming();
                else result = true;
            }
        }
        // A refused fetch returns an empty builder rather than null, and both network codes are
        // logged, each -1 when no active network qualified.
        if( !result ) {
            Log.i(TAG,"fetchBitmap of "+filename+" failed - no high-speed internet detected. netType = "
                    +netType+", netSubtype = "+netSubType);
            return new StringBuilder();
        }
        return super.fetchBitmap(filename,isForegroundApp);
    }

}
