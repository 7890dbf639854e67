/*
 * An empty final class that declares no fields, methods or constructors.
 */
package net.belvavio.browser.it;

public final class Constants {
}
