/*
 * Holds four drawable resource IDs as constants, each assigned once in the static block.
 */
package resources;

public final class DrawableIds {
    public static final int drawableFirst;
    public static final int drawableFourth;
    public static final int drawableSecond;
    public static final int drawableThird;

    static {
        drawableFirst = 2130837505;
        drawableSecond = 2130837506;
        drawableThird = 2130837523;
        drawableFourth = 2130837524;
    }
}
