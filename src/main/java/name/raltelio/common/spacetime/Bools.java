package name.raltelio.common.spacetime;

/**
 * Boolean resources: the location settings' defaults.
 */
public final class Bools {
	public static final int location_auto = R.bool.location_auto;
	public static final int location_manual = R.bool.location_manual;
}
