package name.raltelio.common;

public class Defaults {
	public static int retryCount = 2;
	/**
	 * 16 * 1000 = 16000 ms, which is 16 seconds.
	 */
	public static int timeoutMillis = 16 * 1000;
}
