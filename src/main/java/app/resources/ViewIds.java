/*
 * Fixed view ids, inlined into callers as compile-time constants.
 */
package app.resources;

public final class ViewIds {
  public static final int firstViewId = 2131362172;

  public static final int secondViewId = 2131362509;

  public static final int thirdViewId = 2131362648;
}
