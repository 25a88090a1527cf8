/*
 * Holds four fixed integer constants that other code reads by name; none are computed here.
 */
package name.raltelio.common.spacetime;

public final class ResourceIdsH {
    public static final int firstResId = 0x7f0e0004;
    public static final int secondResId = 0x7f0e0005;
    public static final int thirdResId = 0x7f0e0006;
    public static final int fourthResId = 0x7f0e001a;

}
