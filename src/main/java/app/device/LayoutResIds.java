/*
 * Holds two layout resource ids as integer constants for inflating views.
 */
package app.device;

public final class LayoutResIds {

  public static final int RES_ID_1 = 2131558578;

  public static final int RES_ID_2 = 2131558579;

}
