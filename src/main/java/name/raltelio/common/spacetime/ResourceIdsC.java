/*
 * Holds three fixed integer constants that other code reads by name.
 */
package name.raltelio.common.spacetime;

public final class ResourceIdsC {
    public static final int firstResId = 0x7f07008a;
    public static final int secondResId = 0x7f07008b;

    public static final int thirdResId = 0x7f0701c4;

}
