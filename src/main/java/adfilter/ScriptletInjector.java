/*
 * Stores JavaScript snippets per key and, for a list of keys, joins their snippets into one
 * script. Lines of the form //scriptlet(name, args) are rewritten into applyScriptlet calls. The
 * scriptlet library from the app's assets is placed before the first such call.
 */
package adfilter;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class ScriptletInjector {
    private final Context context;
    private final Map<String, String> scripts;
    /**
     * Shared by all instances. It holds the library once loaded, or an empty string after a read
     * failure, and in either case the asset is not read again.
     */
    static String scriptletSource;

    ScriptletInjector(Context context) {
        this.context = context;
        this.scripts = new HashMap();
    }

    private String loadScriptlet(Context context) {
        String source = scriptletSource;
        if (source != null) {
            return source;
        }
        try (InputStream stream = context.getAssets().open("scriptlet.js")) {
            byte[] bytes = new byte[stream.available()];
            stream.read(bytes);
            scriptletSource = new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            scriptletSource = "";
        }
        return scriptletSource;
    }

    private String buildScriptletCall(String line) {
        StringBuilder sb = new StringBuilder();
        // Strips "//scriptlet(" and the final ")", splits on commas and quotes each trimmed part.
        // For example, "//scriptlet(abort, foo)" gives applyScriptlet("abort", "foo");.
        String[] args = line.substring("//scriptlet(".length(), line.length() - 1).split(",");
        sb.append("applyScriptlet(\"");
        sb.append(args[0].trim());
        sb.append("\"");
        for (int i = 1; i < args.length; i++) {
            sb.append(", \"");
            sb.append(args[i].trim());
            sb.append("\"");
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * Each key keeps one newline-joined string, and a script already contained in it is not added
     * again.
     */
    void addScript(String keys, String script) {
        for (String key : keys.split(",", -1)) {
            String existing = this.scripts.get(key);
            if (existing != null) {
                if (!existing.contains(script)) {
                    this.scripts.put(key, existing + "\n" + script);
                }
            } else {
                this.scripts.put(key, script);
            }
        }
    }

    void reset() {
    }

    public String buildScripts(String[] keys) {
        StringBuilder sb = null;
        // needsLibrary is local, so each returned string includes the library at most once.
        boolean needsLibrary = true;
        for (String key : keys) {
            String script = this.scripts.get(key);
            if (script != null) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                // Lines are trimmed and each is followed by a newline. Only lines that both start
                // with "//scriptlet(" and end with ")" are rewritten.
                for (String line : script.split("\n")) {
                    String trim = line.trim();
                    if (!trim.startsWith("//scriptlet(") || !trim.endsWith(")")) {
                        sb.append(trim);
                    } else {
                        // The scriptlet library is prepended once, before the first scriptlet call.
                        if (needsLibrary) {
                            sb.append(loadScriptlet(this.context));
                            sb.append("\n");
                            needsLibrary = false;
                        }
                        sb.append(buildScriptletCall(trim));
                    }
                    sb.append("\n");
                }
            }
        }
        // Returns null when none of the keys has scripts.
        return sb != null ? sb.toString() : null;
    }
}
