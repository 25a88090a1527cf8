/*
 * Reads build constants from a helper class by reflection, so each constant below falls back to
 * null, false or Integer.MIN_VALUE when the class or field is absent. The constants are filled
 * once, at class initialization, in declaration order.
 */
package name.raltelio.common;

import java.lang.reflect.Field;

/**
 * Reads the build constants of the app's BuildConfig helper class via reflection.
 */
public class BuildConfigReader {
	public static final boolean DEBUG = readDebugFlag();

	public static final String APPLICATION_ID = (String)readBuildConfig("APPLICATION_ID");
	public static final String BUILD_TYPE = (String)readBuildConfig("BUILD_TYPE");

	static {
		String flavor = (String)readBuildConfig("FLAVOR");
		readVersionCode();
		String versionName = (String)readBuildConfig("VERSION_NAME");
	}

	/**
	 * Looks the class up by name on every call; any failure, such as a missing class or field, is
	 * printed and yields null.
	 */
	private static Object readBuildConfig(String fieldName) {

		Class<?> myClass;
		try {
			myClass = Class.forName("dev.raltelio.BuildConfigHelper");
			Field field = myClass.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	private static boolean readDebugFlag() {
		Object obj = readBuildConfig("DEBUG");
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else {
			return false;
		}
	}
	private static int readVersionCode() {
		Object obj = readBuildConfig("VERSION_CODE");
		if (obj instanceof Integer) {
			return (Integer) obj;
		}
		return Integer.MIN_VALUE;
	}
}
