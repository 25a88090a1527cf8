package name.raltelio.common.spacetime;

/**
 * Ids of the views inside a DigitalClock layout.
 */
public final class ClockIds {
	public static final int time = R.id.time;
	public static final int am_pm = R.id.am_pm;
}
