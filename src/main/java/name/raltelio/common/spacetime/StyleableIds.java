/*
 * Holds two integer flags set to zero and two single-element integer arrays, all assigned once in
 * the static initializer block.
 */
package name.raltelio.common.spacetime;

public final class StyleableIds {
    public static final int emptyFlagB; // 0
    public static final int emptyFlagD; // 0
    public static final int[] attrIds;
    public static final int[] styleIds;
    static {
    emptyFlagB = 0;	emptyFlagD = 0;
    attrIds = new int[] {
       0x7f0401ad
    } ;
    styleIds = new int[] {
       0x7f040038
       };
    }
}
