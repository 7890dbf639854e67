package net.belvavio.browser.it;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.browser.compat.AnnotatedParams;
import net.belvavio.browser.MainActivity;

/**
 * Removes stale tab files from the session directory: every "N.bundle" / "N.txt" that the session
 * index (stargon.pot) no longer names. The index itself and any other file stay.
 */
public final class CacheCleaner {
    private CacheCleaner() {
    }

    public static void clean(File session) {
        if (session == null || !session.isDirectory()) return;
        AnnotatedParams index = MainActivity.sessionStore.readStargonPot(session);
        if (index == null || index.getValues() == null) return;
        Set<String> kept = new HashSet<>(Arrays.asList(index.getValues()));
        File[] files = session.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName();
            if ((name.endsWith(".bundle") || name.endsWith(".txt")) && !kept.contains(name)) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }
}
