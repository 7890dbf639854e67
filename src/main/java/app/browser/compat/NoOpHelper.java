/*
 * Offers a static method whose body is empty, so calling it does nothing.
 */
package app.browser.compat;

public final class NoOpHelper {

    public static void noop() {
    }
}
