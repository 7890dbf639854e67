/*
 * Empty final class with no fields, methods or behavior.
 */
package net.belvavio.browser.it;

public final class PlaceholderOne {
}
