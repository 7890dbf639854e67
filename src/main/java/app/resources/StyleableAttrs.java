/*
 * Fixed attribute-id arrays and small index constants, all static; the int constants are
 * compile-time constants inlined into callers, so changing one requires recompiling every user.
 */
package app.resources;

public final class StyleableAttrs {
  public static final int indexZero = 0;

  public static final int indexOne = 1;

  public static final int indexTwo = 2;

  /**
   * The alt indices restart at zero, so altIndexZero equals indexZero and only the names tell them
   * apart.
   */
  public static final int altIndexZero = 0;

  public static final int altIndexOne = 1;

  public static final int[] firstAttrIds = new int[] {16843173, 16843551, 16844359, 2130968625, 2130969117};

  public static final int[] secondAttrIds = new int[] {2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024};

  public static final int[] thirdAttrIds = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130969016, 2130969025, 2130969026, 2130969027, 2130969635};

  public static final int[] fourthAttrIds = new int[] {16842755, 16842960, 16842961};

  /**
   * Repeats the first and last ids of fourthAttrIds, dropping its middle entry.
   */
  public static final int[] fifthAttrIds = new int[] {16842755, 16842961};

  public static final int[] sixthAttrIds = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

  public static final int[] seventhAttrIds = new int[] {16843173, 16844052};
}
