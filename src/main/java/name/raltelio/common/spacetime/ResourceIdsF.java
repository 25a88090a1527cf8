/*
 * Holds two fixed integer constants that other code reads by name.
 */
package name.raltelio.common.spacetime;

public final class ResourceIdsF {
    public static final int firstResId = 0x7f0a0009;
    public static final int secondResId = 0x7f0a000a;

}
