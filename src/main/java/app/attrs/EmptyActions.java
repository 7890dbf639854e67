/*
 * Holds one static method that does nothing when called.
 */
package app.attrs;

public final class EmptyActions {
    public static void noOp() {
        // Intentionally empty.
    }
}
