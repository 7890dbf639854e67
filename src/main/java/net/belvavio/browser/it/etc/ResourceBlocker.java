/*
 * Static state that decides whether page resources are blocked by type. The rBlock setting packs
 * bits: 1 means blocking is on, 2 images, 4 video and other media, and 8 pauses blocking while on
 * Wi-Fi. showBlockDialog turns blocking off if it is on, or else asks which kinds to block, saves
 * the choice and starts blocking through restore. shouldBlock combines the flags with the MIME
 * type, the URL extension and, for unknown types, a HEAD request.
 */
package net.belvavio.browser.it.etc;

import app.ui.Settings;

import app.ui2.DialogItemView;

import app.shared.NetworkMonitor;

import android.content.Context;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.belvavio.browser.MainActivity;

import org.json.JSONObject;

public class ResourceBlocker {
    private static int blockFlags;
    private static boolean suppressed;
    private static NetworkMonitor mediaSniffer;
    public static boolean enabled;

    public static void showBlockDialog(Context c, ValueCallback<Integer> cb){
        // Unset defaults to 2: images preselected, blocking off.
        int setting = Settings.getIntOr("rBlock", 2);
        // If blocking is already on, this call switches it off and reports 0 without showing the
        // dialog.
        if((setting & 1) == 1){
            reset();
            cb.onReceiveValue(0);
            return;
        }
        DialogItemView box = new DialogItemView(c, null);
        CheckBox opt0 = box.checkBoxFromResource(2131886176, 10);
        CheckBox opt1 = box.checkBoxFromResource(2131886177, 10);
        CheckBox opt2 = box.checkBoxFromResource(2131886522, 0);
        if((setting & 2) == 2) opt0.setChecked(true);
        if((setting & 4) == 4) opt1.setChecked(true);
        if((setting & 8) == 8) opt2.setChecked(true);
        box.setMessageRes(2131886175);
        box.addExtraView(opt0);
        box.addExtraView(opt1);
        box.addExtraView(opt2);
        box.setClickListeners(view -> {
            box.dismiss();
            int flags = 0;
            if(opt0.isChecked()) flags |= 2;
            if(opt1.isChecked()) flags |= 4;
            if(opt2.isChecked()) flags |= 8;
            // Bit 8 alone picks nothing to block, so it counts as an empty choice. Example: images
            // plus the third box gives 2|8 = 10, which is saved as 11 and started.
            if(flags > 0 && flags != 8){
                Settings.putInt("rBlock", flags | 1);
                // restore reads back the value just saved, so start receives the new flags.
                restore();
                cb.onReceiveValue(1);
            }else{
                reset();
                cb.onReceiveValue(0);
            }
        }, view -> {
            box.dismiss();
            // Cancel reports -1 and leaves the setting and the state unchanged.
            cb.onReceiveValue(-1);
        });
        box.setHideTitle(true);
        box.show();
    }

    public static boolean isBlocking(int type){
        // type may hold several bits, and all of them must be set; nothing is blocked while
        // suppressed.
        return ((blockFlags & type) == type) && !suppressed;
    }

    public static boolean isStaticResource(String url){
        return url.endsWith(".css") || url.contains(".css?") ||
                url.endsWith(".js") || url.contains(".js?") ||
                url.endsWith(".json") || url.contains(".json?");
    }

    /**
     * Sends a HEAD request with the given headers and 5-second timeouts; any status of 400 or
     * more, and any failure, gives null.
     */
    private static String fetchContentType(String url, Map<String, String> headersMap){
        HttpURLConnection con = null;
        try{
            con = (HttpURLConnection)(new URL(url)).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setDoInput(false);
            con.setRequestMethod("HEAD");
            for(String key:headersMap.keySet())
                con.setRequestProperty(key, headersMap.get(key));
            con.setRequestProperty("Connection", "close");
            int code = con.getResponseCode();
            if(code >= 400) throw new Exception();
            con.disconnect();
            return con.getContentType();
        }catch(Exception ae){
            if(con != null) con.disconnect();
        }
        return null;
    }

    public static boolean isImageUrl(String url){
        return url.endsWith(".jpg") || url.contains(".jpg?") ||
                url.endsWith(".jpeg") || url.contains(".jpeg?") ||
                url.endsWith(".gif") || url.contains(".gif?") ||
                url.endsWith(".png") || url.contains(".png?") ||
                url.endsWith(".webp") || url.contains(".webp?") ||
                url.endsWith(".ico") || url.contains(".ico?");
    }

    public static boolean shouldBlock(String url, String mime, Map<String, String> headers){
        boolean blockImg = isBlocking(2);
        boolean blockVid = isBlocking(4);
        boolean result = false;
        boolean blockAudio = false;
        if(blockImg && (mime.startsWith("image/") || isImageUrl(url))) result = true;
        if(!result && blockVid){
            if(mime.startsWith("video/") || isVideoUrl(url)) result = true;
            // Media checks follow video blocking; audio is only caught through the fetched content
            // type below.
            blockAudio = true;
        }
        if(!result && blockAudio && mime.startsWith("*/*") && !isStaticResource(url)){
            mime = fetchContentType(url, headers);
            if(mime != null && (mime.startsWith("video/") || mime.startsWith("audio/") ||
                    mime.startsWith("application/octet-stream") || mime.startsWith("application/vnd.yt-ump") ||
                    mime.startsWith("application/x-mpegurl"))) result = true;
        }
        // URLs tagged by reloadImage are let through
        if(result) return !url.contains("_t=1025");
        return false;
    }

    public static void reset(){
        // Saves the current flags with bit 1 cleared, so the kind choices stay in the setting.
        Settings.putInt("rBlock", blockFlags & ~1);
        if(mediaSniffer != null){
            mediaSniffer.stop();
            mediaSniffer = null;
        }
        enabled = false;
        suppressed = false;
        blockFlags = 0;
    }

    public static void start(int flags){
        blockFlags = flags;
        // Blocking counts as enabled only when bit 1 is set.
        enabled = (flags & 1) == 1;
        if((flags & 8) == 8){
            mediaSniffer = new NetworkMonitor(MainActivity.getInstance(), new NetworkMonitor.ConnectionListener() {
                @Override
                public void onDisconnected() {}

                @Override
                public void onConnected() {
                    if((flags & 8) == 8){
                        // Each connect event sets suppressed from whether the connection is Wi-Fi;
                        // onDisconnected leaves it unchanged.
                        suppressed = MainActivity.sessionStore.isWifiConnected();
                    }
                }
            });
            mediaSniffer.setReportChanges(true);
        }
    }

    public static void restore(){
        int value = Settings.getIntOr("rBlock", 2);
        if((value & 1) == 1) start(value);
    }

    public static void reloadImage(WebView webview, String imgSrc, ValueCallback<Boolean> cb){
        // Adds the _t=1025 marker that shouldBlock lets through, as a new query string or as an
        // extra parameter.
        String newSrc = imgSrc.contains("?") ? imgSrc + "&_t=1025" : imgSrc + "?_t=1025";
        // JSON quoting turns both sources into valid JavaScript string literals, and CSS.escape
        // keeps the first one valid inside the attribute selector.
        String srcLiteral = JSONObject.quote(imgSrc);
        String newSrcLiteral = JSONObject.quote(newSrc);
        // Only the first element whose src starts with imgSrc is checked, and it is reloaded only
        // if its naturalWidth is 1; the script then returns 1.
        webview.evaluateJavascript("(function() {var x = document.querySelectorAll('*[src^=\"' + CSS.escape(" + srcLiteral + ") + '\"]');" +
                "if(x.length>0 && x[0].naturalWidth==1){x[0].src=" + newSrcLiteral + "; return 1;}})();", e -> {
            // The callback receives null only when nothing was reloaded; after a reload it is
            // never called.
            if(!e.equals("1")) cb.onReceiveValue(null);
        });
    }

    public static boolean isVideoUrl(String url){
        return url.endsWith(".mp4") || url.contains(".mp4?") ||
                url.endsWith(".m3u8") || url.contains(".m3u8?") ||
                url.endsWith(".mpeg") || url.contains(".mpeg?") ||
                url.endsWith(".webm") || url.contains(".webm?") ||
                url.endsWith(".m4v") || url.contains(".m4v?") ||
                url.endsWith(".mkv") || url.contains(".mkv?");
    }
}
