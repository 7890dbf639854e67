/*
 * Holds four color resource ids as integer constants for lookup through the app's resources.
 */
package app.device;

public final class ColorResIds {

  public static final int RES_ID_1 = 2131099914;

  public static final int RES_ID_2 = 2131099915;

  public static final int RES_ID_3 = 2131099918;

  public static final int RES_ID_4 = 2131099919;

}
