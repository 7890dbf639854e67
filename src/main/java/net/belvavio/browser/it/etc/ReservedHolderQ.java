package net.belvavio.browser.it.etc;

/** Empty placeholder class. */
public final class ReservedHolderQ {
}
