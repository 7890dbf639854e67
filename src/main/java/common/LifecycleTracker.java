package common;

/**
 * Tells MainActivity whether a resume is a return to the app (first start, after onStop, or after an
 * external open) rather than a resume from a mere pause (dialog, permission prompt, PiP).
 */
public final class LifecycleTracker {
    private static boolean stopped = true, external, paused;

    private LifecycleTracker() {
    }

    /** True once per return; the returning resume does not call onResume, so the flags are consumed here. */
    public static boolean isReturning() {
        boolean returning = stopped || external;
        stopped = false;
        external = false;
        paused = false;
        return returning;
    }

    /** An intent from outside opened a tab: the next resume counts as a return. */
    public static void markExternal() {
        external = true;
    }

    public static void onResume() {
        paused = false;
    }

    public static void onPause() {
        paused = true;
    }

    public static void onStop() {
        stopped = true;
    }

    /** A configuration change pauses nothing: a pending pause is forgotten. */
    public static void onConfigurationChanged() {
        paused = false;
    }

    public static boolean isPaused() {
        return paused;
    }

    /** Back to the process-start state for the next activity. */
    public static void release() {
        stopped = true;
        external = false;
        paused = false;
    }
}
