/*
 * Holds a single fixed integer constant that other code reads by name.
 */
package name.raltelio.common.spacetime;

public final class ResourceIdsG {
    public static final int resId = 0x7f0c009d;

}
