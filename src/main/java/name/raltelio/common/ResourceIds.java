package name.raltelio.common;

/**
 * Resource ids used by the library project.
 */
public final class ResourceIds {
	/**
	 * Read as a string array by BaseApplication.getLocaleEntries.
	 */
	public static final int localeArrayId = R.array.locales;
}
