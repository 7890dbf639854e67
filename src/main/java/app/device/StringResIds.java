/*
 * Holds three string resource ids as integer constants for text lookup.
 */
package app.device;

public final class StringResIds {

  public static final int RES_ID_1 = 2131886726;

  public static final int RES_ID_2 = 2131886727;

  public static final int RES_ID_3 = 2131886728;

}
