package app.util.hook;

/** Decides whether an object matches, reading it through the given adapter. */
public interface Matcher2<R> {
    boolean matches(Object it, Adapter p);

    /** Gives a matcher access to the object's parts. */
    interface Adapter {
    }
}
