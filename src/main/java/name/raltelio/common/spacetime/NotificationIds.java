package name.raltelio.common.spacetime;

/**
 * Ids of the app's notifications.
 */
public final class NotificationIds {
	public static final int ALARM = 1;
}
