/*
 * Answers whether the device has a feature by first applying fixed answers for known device
 * families and the emulator, then asking the package manager through a method found by reflection.
 * The order of checks decides which answer wins: the NOOK rules run first, so they override the
 * emulator rules. A feature that no rule matches, and that is not queried, is reported present.
 */
package name.raltelio.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;

public class FeatureUtils {
	/**
	 * Stays null if the lookup fails at class load; hasFeature then returns true for unlisted
	 * features on non-emulator devices.
	 */
	private static Method hasSystemFeatureMethod;
	static {
		try { hasSystemFeatureMethod = PackageManager.class.getMethod("hasSystemFeature", String.class); } catch (NoSuchMethodException x) {}
	}

	/**
	 * Cached from the first context passed in and reused for every later call.
	 */
	private static PackageManager packageManager;

	public static boolean hasFeature(Context context, String feature) {

		if (BaseApplication.isNook) {
			if (feature.equals(PackageManager.FEATURE_CAMERA)) {
				return false;
			} else if (feature.equals(PackageManager.FEATURE_LOCATION)) {
				return false;
			} else if (feature.equals(PackageManager.FEATURE_LOCATION_GPS)) {
				return false;
			} else if (feature.equals(PackageManager.FEATURE_LOCATION_NETWORK)) {
				return BaseApplication.isNookHoneycombPlus;
			} else if (feature.equals(PackageManager.FEATURE_BLUETOOTH)) {
				return false;
			} else if (feature.equals(PackageManager.FEATURE_TELEPHONY)) {
				return false;
			} else if (feature.equals(PackageManager.FEATURE_TELEPHONY_CDMA)) {
				return false;
			} else if (feature.equals(PackageManager.FEATURE_TELEPHONY_GSM)) {
				return false;
			}
		}
		if (BaseApplication.isBlackBerry) {
			if (feature.equals(PackageManager.FEATURE_LOCATION_NETWORK)) {
				return false;
			}
		}
		if (Build.PRODUCT.equals("Archos 70 Internet Tablet")) {
			if (feature.equals(PackageManager.FEATURE_LOCATION_GPS)) {
				return false;
			} else if (feature.equals(PackageManager.FEATURE_SENSOR_COMPASS)) {
				return false;
			}
		}

		// On the emulator, features other than compass and location skip the query and reach the
		// final true.
		if (BaseApplication.isEmulator) {
			if (feature.equals(PackageManager.FEATURE_SENSOR_COMPASS)) {
				return false;
			}
			if (feature.equals(PackageManager.FEATURE_LOCATION_NETWORK) || feature.equals(PackageManager.FEATURE_LOCATION_GPS)) {
				return true;
			}
		} else {
			if (BaseApplication.isAmazonHoneycombPlus && feature.equals(PackageManager.FEATURE_LOCATION_NETWORK)) {
				return true;
			}

			if (feature.equals("passive")) {
				return (BaseApplication.sdkVersion>=Build.VERSION_CODES.FROYO);
			}

			if (hasSystemFeatureMethod!=null) {
				try {
					if (packageManager==null) packageManager = context.getPackageManager();
					return (Boolean)hasSystemFeatureMethod.invoke(packageManager, feature);
				} catch (Exception e) {e.printStackTrace();}
				return false;
			}
		}

		return true;
	}
}
