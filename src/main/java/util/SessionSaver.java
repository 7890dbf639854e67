package util;

import android.app.Activity;

import net.belvavio.browser.MainActivity;

/**
 * Saves the tab session every minute while started, so a killed process loses at most a minute of tabs.
 * One per process; start does nothing while already running.
 */
public final class SessionSaver implements Runnable {
    static final long INTERVAL = 60_000L;
    private static SessionSaver instance;
    private boolean running;

    private SessionSaver() {
    }

    public static synchronized SessionSaver getInstance() {
        if (instance == null) instance = new SessionSaver();
        return instance;
    }

    public void start(Activity activity) {
        if (running || activity == null) return;
        running = true;
        MainActivity.mainHandler.postDelayed(this, INTERVAL);
    }

    public static void stop() {
        SessionSaver saver = instance;
        if (saver != null) {
            saver.running = false;
            MainActivity.mainHandler.removeCallbacks(saver);
        }
    }

    @Override
    public void run() {
        if (!running) return;
        MainActivity main = MainActivity.getInstance();
        if (main != null && !main.isFinishing()) main.saveSessionIfNeeded();
        MainActivity.mainHandler.postDelayed(this, INTERVAL);
    }
}
