/*
 * Groups integer constants: eight index constants holding 0 to 3 in two sets of four, ONLY at 0,
 * and three arrays of resource attribute ids with four, four and one entries.
 */
package app.device;

public final class AttrResIds {

  public static final int FIRST = 0;

  public static final int SECOND = 1;

  public static final int THIRD = 2;

  public static final int FOURTH = 3;

  public static final int ALT_FIRST = 0;

  public static final int ALT_SECOND = 1;

  public static final int ALT_THIRD = 2;

  public static final int ALT_FOURTH = 3;

  public static final int ONLY = 0;

  public static final int[] ATTR_GROUP_A = {
    2130969677,    2130969678,    2130969680,    2130969683,  };

  public static final int[] ATTR_GROUP_B = {
    2130969679,    2130969681,    2130969684,    2130969685,  };

  public static final int[] ATTR_GROUP_C = {
    2130969682,  };


}
