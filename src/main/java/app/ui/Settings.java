/*
 * Static access point over one private SharedPreferences file named "value" and the display
 * metrics, giving the rest of the app typed getters and setters for browser options. init must run
 * before any other call, because prefs and metrics stay null until then; isInitialized reports
 * whether it has run. Most setters go through putInt, putBoolean, putFloat or putString, which
 * write asynchronously with apply and drop editor exceptions; setSecretSwitch instead writes
 * synchronously with commit. Getters read through getIntOr, getBooleanOr, getStringOr and getFloat
 * with a default per key. Some keys hold packed data: theme3 keeps a dark flag under mask 8,
 * tCombine stores a boolean as 0 or 1, and fontStyle and page maps are stored as JSON text.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import app.font.SettingItem;
import app.settings.IntPair;
import app.shared.GeneralUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.ResultLauncher;

import org.json.JSONObject;

public class Settings {
    /**
     * Null until init; the accessors dereference it with no check, so calling one before init
     * throws NullPointerException.
     */
    private static SharedPreferences prefs;
    /**
     * Captured once in init and used only by the dp and sp conversions, so a later density change
     * is not seen until init runs again.
     */
    private static DisplayMetrics metrics;
    /**
     * Kept in memory only and never written to prefs; isNightMode compares it with 2.
     */
    public static int mode;

    public static String getOffer() {
        // Falls back to a Google search prefix when the key is unset; setOffer ignores null, so
        // this key never holds null through that path.
        return prefs.getString("Offer", "https://www.google.com/search?q=");
    }

    public static void setHomeUrl(String value) {
        putString("homeUrl", value);
    }


    /**
     * apply queues the disk write and returns at once; if the editor throws, the exception is
     * dropped and the old value stays.
     */
    private static void putFloat(String name, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putFloat(name, value);
            editor.apply();
        } catch (Exception ignored) {}
    }

    /**
     * Gson writes the Integer keys as JSON object names and each IntPair as an object of its
     * fields, which is the shape getPageMap parses back.
     */
    public static void putPageMap(String key, Map<Integer, IntPair> value) {
        putString(key, new Gson().toJson(value));
    }

    /**
     * Returns "" rather than null when no pattern is stored, because getString defaults to the
     * empty string.
     */
    public static String getPattern() {
        return getString("pattern");
    }

    public static void setSSuggestion(boolean value) {
        putBoolean("sSuggestion", value);
    }

    /**
     * scaledDensity includes the user's font scale, so 14sp at a scaledDensity of 3.0 gives 42 px,
     * rounded to the nearest pixel.
     */
    public static int spToPx(float sp) {
        return Math.round(sp * metrics.scaledDensity);
    }

    public static void setSFastPage(boolean value) {
        putBoolean("sFastPage", value);
    }

    /**
     * Unset keys read as false; use getBooleanOr for keys whose default must be true.
     */
    public static boolean getBoolean(String name) {
        return prefs.getBoolean(name, false);
    }

    public static void setLockerKind(int value) {
        putInt("lockerKind", value);
    }

    public static void setFixSwitch(boolean value) {
        putBoolean("fixSwitch", value);
    }

    public static void setDnsUrl(String value) {
        putString("dnsUrl", value);
    }

    // mode 2 together with the dark flag of theme3 means night mode
    public static boolean isNightMode() {
        return mode == 2 && isDarkFlag();
    }

    public static boolean isSwipeSwitch() {
        return getBooleanOr("swipeSwitch", true);
    }

    public static void setPopup(boolean value) {
        putBoolean("popup", value);
    }

    public static boolean isSecretSwitch() {
        return getBoolean("secretSwitch");
    }

    /**
     * Unrounded counterpart of dpToPx: 1.5dp at density 2.75 gives 4.125 rather than 4.
     */
    public static float dpToPxFloat(float dp) {
        return dp * metrics.density;
    }

    public static void setBright(float value) {
        putFloat("bright", value);
    }

    public static void setSwipeSens(int value) {
        putInt("swipeSens", value);
    }

    public static void init(Context context) {
        // The same file backs every key in this class; calling init again rebinds both fields to
        // the given context.
        prefs = context.getSharedPreferences("value", Context.MODE_PRIVATE);
        metrics = context.getResources().getDisplayMetrics();
    }

    public static void putInt(String name, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putInt(name, value);
            editor.apply();
        } catch (Exception ignored) {}
    }

    public static int getLockerKind() {
        // Reads as 1 until setLockerKind stores something else.
        return getIntOr("lockerKind", 1);
    }

    public static String getBOrder0() {
        // Six-character default returned when bOrder0 has never been set.
        return getStringOr("bOrder0", "012345");
    }

    public static float getBright(float defaultValue) {
        return getFloat("bright", defaultValue);
    }

    public static void applyBrightness(Activity activity) {
        // -1 is the sentinel for "never set", so with no stored value the activity's brightness is
        // not touched at all.
        float bright = Settings.getFloat("bright", -1);
        if (bright != -1)
            GeneralUtils.setScreenBrightness(activity, bright);
    }

    public static int getIntOr(String name, int defaultValue) {
        return prefs.getInt(name, defaultValue);
    }

    public static boolean isFontBold() {
        return getBoolean("fontBold");
    }

    public static File getDownloadDir() {
        // Resolution order: the stored downPath, else the default downloads directory; a stored
        // path that is not an existing directory also falls back to the default, which is created
        // if missing. If mkdirs fails, the returned File may still not exist.
        String path = getStringOr("downPath", null);
        File down;
        if (path == null)
            down = GeneralUtils.getDownloadsDirectory();
        else
            down = new File(path);
        if (!down.isDirectory()) {
            down = GeneralUtils.getDownloadsDirectory();
            if (!down.isDirectory()) down.mkdirs();
        }
        return down;
    }

    // A saved content URI is returned only while it is still usable; below API 24 the
    // default folder is returned when the permission check passes
    public static String getDownloadPath(Context context) {
        String path = getStringOr("downPath", null);
        // Only content: tree URIs are checked here; one whose write access is gone yields "", not
        // the default folder.
        if (path != null && path.startsWith("content:")) {
            DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(path));
            if (document != null && document.canWrite())
                return path;
            return "";
        }
        // Every path that is not a content: URI ends here: on API 24 and above the result is
        // always "", so a stored plain file path is never returned by this method.
        if (Build.VERSION.SDK_INT < 24 && ResultLauncher.hasStoragePermission(context))
            return GeneralUtils.getDownloadsDirectory().getAbsolutePath();
        return "";
    }

    public static boolean isBackgroundPlay() {
        return getBoolean("backgroundPlay");
    }

    public static int getFullScreen1() {
        return getIntOr("fullScreen1", 10);
    }

    public static boolean isDnsVpn() {
        return getBoolean("dnsVpn");
    }

    /**
     * Unlike getBoolean, the caller supplies the default, which lets keys such as swipeSwitch read
     * as true while unset.
     */
    public static boolean getBooleanOr(String name, boolean defaultValue) {
        return prefs.getBoolean(name, defaultValue);
    }

    public static void setSwipeSwitch(boolean value) {
        putBoolean("swipeSwitch", value);
    }

    public static void setFontSize(int value) {
        putInt("fontSize", value);
    }

    public static void setPattern(String value) {
        putString("pattern", value);
    }

    public static void setFontBold(boolean value) {
        putBoolean("fontBold", value);
    }

    /**
     * Can return null when the caller passes null as the default, as getDownloadDir and
     * getFontStyle do.
     */
    public static String getStringOr(String name, String defaultValue) {
            return prefs.getString(name, defaultValue);
    }

    public static String getString(String name) {
        return prefs.getString(name, "");
    }

    public static void setPagerForceEdge(boolean value) {
        putBoolean("pagerForceEdge", value);
    }

    public static boolean isPagerForceEdge() {
        return getBoolean("pagerForceEdge");
    }

    public static void setDnsVpn(boolean value) {
        putBoolean("dnsVpn", value);
    }

    public static SettingItem getFontStyle() {
        // Returns null when the key is unset, empty, unparsable, or holds the JSON literal null
        // written by setFontStyle for the default style.
        String json = getStringOr("fontStyle", null);
        if (json != null && !json.isEmpty()) {
            try {
                Type type = new TypeToken<SettingItem>() {}.getType();
                return (SettingItem) new Gson().fromJson(json, type);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static void setTheme3(int value) {
        putInt("theme3", value);
    }

    public static boolean isJavascript() {
        return getBooleanOr("javascript", true);
    }

    public static void setSaveFormData(boolean value) {
        putBoolean("saveFormData", value);
    }

    public static int getStartFastPage() {
        return getIntOr("startFastPage", 1);
    }

    /**
     * Stays false until acceptTerms writes true under terms0.
     */
    public static boolean isTermsAccepted() {
        return getBoolean("terms0");
    }

    public static String getHomeUrl() {
        return prefs.getString("homeUrl", "https://www.google.com");
    }

    public static void setBottomSize(int value) {
        putInt("bottomSize", value);
    }

    public static void setRefreshSens(int value) {
        putInt("refreshSens", value);
    }

    public static boolean isPopup() {
        return getBoolean("popup");
    }

    public static boolean isLinkSwitch() {
        return getBoolean("linkSwitch");
    }

    public static void setStartFastPageValue(int value) {
        putInt("startFastPage", value);
    }

    public static void setNBright(float value) {
        putFloat("nBright", value);
    }

    public static void setDarkMode(int value) {
        putInt("darkMode", value);
    }

    public static int getSwipeSens() {
        // Reads as 0 when unset, unlike refreshSens, which defaults to 300.
        return getInt("swipeSens");
    }

    public static void setDesktop(boolean value) {
        putBoolean("desktop", value);
    }

    public static String getDnsUrl() {
        return getString("dnsUrl");
    }

    public static void setDNT(boolean value) {
        putBoolean("DNT", value);
    }

    public static float getFloat(String name, float defaultValue) {
        return prefs.getFloat(name, defaultValue);
    }

    public static void removePref(String name) {
        // After removal, every getter for this key returns its own default again.
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.remove(name);
            editor.apply();
        } catch (Exception ignored) {}
    }

    public static void acceptTerms() {
        putBoolean("terms0", true);
    }

    public static void setDownNotify(boolean value) {
        putBoolean("down_notify", value);
    }

    public static void setLinkSwitch(boolean value) {
        putBoolean("linkSwitch", value);
    }


    public static void setAutoPlay(boolean value) {
        putBoolean("autoPlay", value);
    }

    public static boolean isTCombine() {
        // Any stored value other than 1 reads as false, so 2 or -1 also count as off.
        return getInt("tCombine") == 1;
    }

    public static boolean isFixSwitch() {
        return getBooleanOr("fixSwitch", true);
    }

    public static boolean isInitialized() {
        // Only tells whether init has run; metrics is set in the same call.
        return prefs != null;
    }


    public static void setSavePassData(boolean value) {
        putBoolean("savePassData", value);
    }

    public static boolean isSavePassData() {
        return getBooleanOr("savePassData", true);
    }

    public static float getNBright() {
        // Default of 0.65 applies until setNBright stores a value.
        return getFloat("nBright", (float) 0.65);
    }

    public static float getVideoBright() {
        // Stored as an int and widened to float, so a stored 40 comes back as 40.0f; -1 means
        // never set.
        return getIntOr("videoBright", -1);
    }

    public static void setSafeBrowsing(boolean value) {
        putBoolean("safeBrowsing", value);
    }

    public static boolean isDesktop() {
        return getBoolean("desktop");
    }

    public static boolean isPostTopSwitch() {
        return getBooleanOr("postTopSwitch", true);
    }

    public static void setPostTopSwitch(boolean value) {
        putBoolean("postTopSwitch", value);
    }

    public static void setAds(int value) {
        putInt("ads", value);
    }

    public static void setWifeSwitch(boolean value) {
        putBoolean("wifeSwitch", value);
    }

    public static boolean isWifeSwitch() {
        return getBoolean("wifeSwitch");
    }

    public static boolean hasKey(String key) {
        // True even when the stored value equals the getter default; hasSavedPages relies on this
        // to tell "unset" apart from "false".
        return prefs.contains(key);
    }

    public static boolean isInApp() {
        return getBooleanOr("inApp", true);
    }

    public static void setPerExit(boolean value) {
        putBoolean("perExit", value);
    }

    public static boolean isTabRestore() {
        return getBooleanOr("tabRestore", true);
    }

    public static boolean isForceSwitch() {
        return getBooleanOr("forceSwitch", true);
    }

    public static int getInt(String name) {
        // Unset keys read as 0, which getAds, getAdsCount and getTCombine return as their default.
        return prefs.getInt(name, 0);
    }

    public static int getBottomSize() {
        return getIntOr("bottomSize", 120);
    }

    public static void setOtherCookie(boolean value) {
        putBoolean("otherCookie", value);
    }

    public static boolean isOtherCookie() {
        return getBooleanOr("otherCookie", true);
    }

    public static void setCloseTabs(boolean value) {
        putBoolean("closeTabs", value);
    }

    public static void setVideoWidth2(int value) {
        putInt("videoWidth2", value);
    }

    public static boolean isDownNotify() {
        return getBooleanOr("down_notify", true);
    }

    public static int getAds() {
        return getInt("ads");
    }

    public static void setForceSwitch(boolean value) {
        putBoolean("forceSwitch", value);
    }

    public static void setAdsCount(int value) {
        putInt("adsCount", value);
    }

    public static void setInApp(boolean value) {
        putBoolean("inApp", value);
    }

    public static void setCookie(boolean value) {
        putBoolean("cookie", value);
    }

    public static int getFontSize() {
        return getIntOr("fontSize", 100);
    }

    public static void setScrollBarSwitch(boolean value) {
        putBoolean("scrollBarSwitch", value);
    }

    public static void setBackgroundPlay(boolean value) {
        putBoolean("backgroundPlay", value);
    }

    public static boolean isDNT(){
        return getBoolean("DNT");
    }

    public static void setRefreshSwitch(boolean value) {
        putBoolean("refreshSwitch", value);
    }

    public static void setVideoBright(int value) {
        putInt("videoBright", value);
    }

    public static void putBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putBoolean(name, value);
            editor.apply();
        } catch (Exception ignored) {}
    }

    public static void setFullScreen1(int value) {
        putInt("fullScreen1", value);
    }

    public static void setOffer(String value) {
        if (value == null)
            return;
        putString("Offer", value);
    }

    public static String getUserAgent(String defVal) {
        return getStringOr("userAgent", defVal);
    }

    public static void setTFixSwitch(boolean value) {
        putBoolean("tFixSwitch", value);
    }

    public static boolean isSSuggestion() {
        return getBooleanOr("sSuggestion", true);
    }

    public static void setMaxPage(int value) {
        putInt("maxPage", value);
    }

    public static boolean getBooleanSFastPage() {
        return getBooleanOr("sFastPage", true);
    }

    public static void setBOrder0(String value) {
        putString("bOrder0", value);
    }

    public static void setDownPath(String value) {
        putString("downPath", value);
    }

    public static void setUserAgent(String value) {
        putString("userAgent", value);
    }

    public static void setFontStyle(SettingItem item) {
        // The item named "default" is turned into null, so Gson stores the text null and
        // getFontStyle later returns null for it.
        if (item != null && item.getName().equals("default"))
            item = null;
        putString("fontStyle", new Gson().toJson(item));
    }

    public static void setClearCookie(boolean value) {
        putBoolean("clearCookie", value);
    }

    public static void setJavascript(boolean value) {
        putBoolean("javascript", value);
    }

    public static void setRender(boolean value) {
        putBoolean("render", value);
    }

    public static void setPageMain(boolean value) {
        putBoolean("page_main", value);
    }

    public static void setTCombine(boolean value) {
        // Stored as an int rather than a boolean, so it must be read through getTCombine or
        // isTCombine, never getBoolean.
        putInt("tCombine", value?1:0);
    }

    public static void setTabRestore(boolean value) {
        putBoolean("tabRestore", value);
    }

    public static void setBottomOpa(int value) {
        putInt("bottomOpa", value);
    }

    public static void setClearHistory(boolean value) {
        putBoolean("clearHistory", value);
    }

    public static boolean isClearHistory() {
        return getBoolean("clearHistory");
    }

    public static void setClearCache(boolean value) {
        putBoolean("clearCache", value);
    }

    public static boolean isClearCache() {
        return getBoolean("clearCache");
    }

    // bit 8 of theme3 holds the dark flag
    public static boolean isDarkFlag() {
        // With theme3 = 9, 9 & 8 = 8 gives true; with theme3 = 7, 7 & 8 = 0 gives false.
        return (getInt("theme3") & 8) == 8;
    }

    @SuppressLint("ApplySharedPref")
    public static void setSecretSwitch(boolean value) {
        // commit blocks until the value is on disk, so the switch is persisted when this returns,
        // unlike the apply-based setters; the lint suppression covers that call.
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putBoolean("secretSwitch", value);
            editor.commit();
        } catch (Exception ignored) {}
    }

    public static boolean isWebTheme() {
        return getBooleanOr("webTheme", true);
    }

    /**
     * The cached page_main flag wins once present. Without it, the history directory is inspected:
     * a missing directory or at most one file gives false, more files give true. Only false
     * results are cached here, so a true answer is recomputed on each call until setPageMain
     * stores it.
     */
    public static boolean hasSavedPages() {
        if (Settings.hasKey("page_main")) {
            return Settings.getBooleanOr("page_main", false);
        } else {
            // Without a live MainActivity instance, the directory is not examined and false is
            // cached.
            if (MainActivity.getInstance() != null) {
                File[] pages = MainActivity.sessionStore.getHistoryDirectory().listFiles();
                if (pages == null || pages.length <= 1) {
                    Settings.setPageMain(false);
                    return false;
                }
                return true;
            } else {
                Settings.setPageMain(false);
                return false;
            }
        }
    }

    public static boolean isCloseTabs() {
        return getBoolean("closeTabs");
    }

    // theme3 without the dark flag bit
    public static int getThemeBase() {
        // Clears the mask-8 flag and keeps the other bits, for example 9 gives 1 and 12 gives 4;
        // unset reads as 0.
        return getIntOr("theme3", 0) & ~8;
    }

    public static void setWebTheme(boolean value) {
        putBoolean("webTheme", value);
    }

    public static boolean isCookie() {
        return getBooleanOr("cookie", true);
    }

    public static boolean isSaveFormData() {
        return getBooleanOr("saveFormData", true);
    }

    public static boolean isScrollBarSwitch() {
        return getBooleanOr("scrollBarSwitch", true);
    }

    public static int getMaxPage() {
        return getIntOr("maxPage", 5);
    }

    public static int getBottomOpa() {
        return getIntOr("bottomOpa", 100);
    }

    public static int getAdsCount() {
        return getInt("adsCount");
    }

    public static boolean isClearCookie() {
        return getBoolean("clearCookie");
    }

    public static boolean isSafeBrowsing() {
        return getBooleanOr("safeBrowsing", true);
    }

    public static int getRefreshSens() {
        return getIntOr("refreshSens", 300);
    }

    public static int getVideoWidth2() {
        return getIntOr("videoWidth2", 0);
    }

    public static boolean isRefreshSwitch() {
        return getBooleanOr("refreshSwitch", true);
    }

    public static boolean isRender() {
        return getBooleanOr("render", true);
    }

    public static boolean isAutoPlay() {
        return getBooleanOr("autoPlay", true);
    }

    public static boolean isHSuggestion() {
        return getBooleanOr("hSuggestion", true);
    }

    public static int getDarkMode() {
        return getIntOr("darkMode", 0);
    }

    public static int getTCombine() {
        return getInt("tCombine");
    }

    public static boolean isTFixSwitch() {
        return getBooleanOr("tFixSwitch", true);
    }

    public static void putString(String name, String value) {
        // Android treats a null value like removing the key, so setDownPath(null) makes
        // getDownloadDir fall back to the default folder.
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.putString(name, value);
            editor.apply();
        } catch (Exception ignored) {}
    }

    public static int dpToPx(float dp) {
        // Rounds to whole pixels: 8dp at density 2.625 gives 21.
        return Math.round(dp * metrics.density);
    }

    public static boolean isPerExit() {
        return getBoolean("perExit");
    }

    // Each entry is stored as a JSON object whose first two values form the pair
    public static Map<Integer, IntPair> getPageMap(String key) {
        // An unset or empty key yields a new empty map rather than null.
        String json = getStringOr(key, "");
        if (json.isEmpty()) return new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> page = jsonObject.keys();
            Map<Integer, IntPair> pageMap = new HashMap<>();
            while (page.hasNext()) {
                String currentPage = page.next();
                // Each value must be a JSON object; any other type throws here, and the catch
                // below discards the whole map.
                JSONObject value = (JSONObject) jsonObject.get(currentPage);
                Iterator<String> v = value.keys();
                // Builds the pair from the first two values in the order keys() returns them, for
                // example {"2":{"a":10,"b":40}} gives key 2 with those two numbers. An entry with
                // fewer than two keys, or with values that are not JSON integers, throws and
                // empties the whole result.
                IntPair pair = new IntPair((Integer) value.get(v.next()), (Integer) value.get(v.next()));
                // Object names must be decimal integers, otherwise NumberFormatException sends
                // control to the catch.
                pageMap.put(Integer.valueOf(currentPage), pair);
            }
            return pageMap;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    public static void setHSuggestionValue(boolean value) {
        // hSuggestion reads as true until this stores false.
        putBoolean("hSuggestion", value);

    }
}
