package net.belvavio.browser.it.etc;

/** Placeholder class with an empty hook. */
public final class ReservedHolderO {
  /**
   * Does nothing. It is called just before a pinned shortcut is built.
   */
  public static void prepare() {}
}
