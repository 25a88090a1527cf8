/*
 * Holds a single fixed integer constant that other code reads by name.
 */
package name.raltelio.common.spacetime;

public final class ResourceIdsD {
    public static final int resId = 0x7f08018a;

}
