/*
 * Answers hasSystemFeature queries through a method looked up by reflection once. Fixed device
 * rules for Nook, BlackBerry, one Archos product and the emulator are checked before the platform
 * is asked. feature must be non-null, because the "passive" test always calls equals on it.
 */
package name.raltelio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

/** Reflection wrapper for PackageManager hasSystemFeature **/
public class WrapPackageManager {

	private static Method myHasSystemFeature = null;
	private static PackageManager myPkgMgr = null;

	static {
		try {
			myHasSystemFeature = PackageManager.class.getMethod("hasSystemFeature", new Class[] { String.class });
		} catch (NoSuchMethodException nsme) {
		}
	};

	public static boolean hasSystemFeature(Context context, String feature) {
		// Starts as true, so when no rule matches and the reflective method is missing, every
		// feature is reported present.
		boolean result = true;
		if (BaseApplication.isNook && (feature.equals(PackageManager.FEATURE_CAMERA)
				|| feature.equals(PackageManager.FEATURE_LOCATION)
				|| feature.equals(PackageManager.FEATURE_LOCATION_GPS)
				|| feature.equals(PackageManager.FEATURE_LOCATION_NETWORK)
				|| feature.equals(PackageManager.FEATURE_BLUETOOTH) || feature.equals(PackageManager.FEATURE_TELEPHONY)
				|| feature.equals(PackageManager.FEATURE_TELEPHONY_CDMA) || feature
					.equals(PackageManager.FEATURE_TELEPHONY_GSM))) {
			result = false;
		} else if (BaseApplication.isBlackBerry && feature.equals(PackageManager.FEATURE_LOCATION_NETWORK)) {
			result = false;
		} else if (android.os.Build.PRODUCT.equals("Archos 70 Internet Tablet")
				&& (feature.equals("android.hardware.location.gps") || feature
						.equals("android.hardware.sensor.compass"))) {
			// this device doesn't support these features
			result = false;
		} else if (BaseApplication.isEmulator && feature.equals("android.hardware.location.gps")) {
			result = true;
		} 
		else if (feature.equals("passive")) {
			// "passive" is answered only from the API level and never asks the platform.
			result = BaseApplication.sdkVersion >= Build.VERSION_CODES.FROYO;
		} else if (myHasSystemFeature != null) {
			if (myPkgMgr == null) {
				// The PackageManager from the first caller's context is cached statically and
				// reused for all later calls.
				myPkgMgr = context.getPackageManager();
			}
			try {
				result = (Boolean) myHasSystemFeature.invoke(myPkgMgr, new Object[] { feature });
			} catch (Exception e) {
				e.printStackTrace();
				// A failed reflective call prints its stack trace and reports the feature as
				// absent.
				result = false;
			}
		}
		return result;
	}
}
