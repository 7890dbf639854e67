/*
 * Holds two layout resource IDs, assigned once in the static block.
 */
package resources;

public final class LayoutIds {
    public static final int layoutSecond;
    public static final int layoutFirst;

    static {
        layoutFirst = 2131427330;
        layoutSecond = 2131427344;
    }
}
