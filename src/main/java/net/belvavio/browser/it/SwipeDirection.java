package net.belvavio.browser.it;

/** Swipes a ViewPagerFixed accepts: every direction, or leftward only. */
public enum SwipeDirection {
    all, left
}
