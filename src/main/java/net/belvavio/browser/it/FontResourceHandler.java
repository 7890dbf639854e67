/*
 * Keeps one font's bytes in static state and serves them to a WebView as a resource response. load
 * must succeed and set loaded before the getters and createResponse are used. On any failure,
 * reset clears every field. path is the font's name with a leading slash.
 */
package net.belvavio.browser.it;

import app.shared.PageTools;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import app.font.SettingItem;

class FontResourceHandler {
    private static SettingItem source;
    private static String path;
    private static byte[] data;
    static boolean loaded;

    static void load(Context c, SettingItem f) {
        source = f;
        try {
            InputStream input;
            // A non-empty package name reads from that app's assets, under fonts/ for
            // com.monotype. packages; otherwise the path is a file on disk.
            if(!source.getPackageName().isEmpty()) {
                String folder = "";
                if(f.getPackageName().startsWith("com.monotype.")) folder = "fonts/";
                input = c.createPackageContext(source.getPackageName(), 0).getAssets().open(folder+source.getPath());
            } else {
                input = new FileInputStream(source.getPath());
            }
            data = PageTools.readAllBytes(input);
            path = "/" + source.getName();
            loaded = true;
        } catch (Exception ignore) {
            reset();
        }
    }

    static String getFileName() {
        return source.getFileName();
    }

    static SettingItem getSource() {
        return source;
    }

    static String getSourceName() {
        return source.getName();
    }

    static WebResourceResponse createResponse() {
        // A fresh stream on each call lets every response read the bytes from the start.
        return new WebResourceResponse("application/octet-stream",
                null, 200, "OK",
                WebTabFragment.extraHeaders, new ByteArrayInputStream(data));
    }

    static String getPath() {
        return path;
    }

    static void reset() {
        loaded = false;
        path = null;
        source = null;
        data = null;
    }
}
