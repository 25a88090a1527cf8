/*
 * Holds three fixed integer constants that other code reads by name.
 */
package name.raltelio.common.spacetime;

public final class ResourceIdsJ {
    public static final int firstResId = 0x7f1100f1;
    public static final int secondResId = 0x7f110301;
    public static final int thirdResId = 0x7f110302;

}
