package name.raltelio.common;

/**
 * String resources used by the library's channel classes.
 */
public final class StringIds {
	public static final int launchError = R.string.launch_error;
	public static final int channelName = R.string.channel_name;
}
