package name.raltelio.common;

public class Defaults {
	/** Decimal places of coordinates shown and stored for a place. */
	public static int coordinatePrecision = 2;
	/**
	 * 16 * 1000 = 16000 m: fixes nearer to each other than this count as the same place.
	 */
	public static int freshDistance = 16 * 1000;
}
