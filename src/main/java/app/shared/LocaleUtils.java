package app.shared;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

import app.ui.Settings;

/**
 * The app language: the "lng"/"country" preferences (LanguageSettingsFragment) or, when unset, the
 * system language at process start. Also the locale-derived values other classes format with.
 */
public final class LocaleUtils {
    /** For case folding of keys. */
    public static final Locale ROOT = Locale.ROOT;
    /** For machine-readable numbers in file names (ASCII digits). */
    public static final Locale LOCALE = Locale.US;
    /** The system locale when the process started. */
    public static final Locale defaultLocale = Locale.getDefault();
    public static Locale locale = defaultLocale;
    public static String acceptLanguage = buildAcceptLanguage(defaultLocale);
    public static int layoutDirection = TextUtils.getLayoutDirectionFromLocale(defaultLocale);

    private LocaleUtils() {
    }

    /**
     * Called from an activity constructor (before it has resources): reads the chosen language and,
     * when one is set, makes the activity's resources use it.
     */
    public static void init(Activity activity) {
        load();
        if (locale != defaultLocale) {
            Configuration conf = new Configuration();
            conf.setLocale(locale);
            conf.setLayoutDirection(locale);
            activity.applyOverrideConfiguration(conf);
        }
    }

    public static boolean isRtl() {
        return layoutDirection == View.LAYOUT_DIRECTION_RTL;
    }

    /** Applies the app language to the resources of context (application or activity). */
    public static void applyLocale(Context context) {
        // Activities call this from their constructor (LockerActivity, VideoPlayerActivity), before
        // they have a base context or resources: the language then goes in as an override.
        if (context instanceof Activity && ((Activity) context).getBaseContext() == null) {
            init((Activity) context);
            return;
        }
        load();
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(locale);
        conf.setLayoutDirection(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    private static void load() {
        Locale chosen = defaultLocale;
        if (Settings.isInitialized()) {
            String lng = Settings.getString("lng");
            if (!lng.isEmpty()) {
                String country = Settings.getString("country");
                chosen = country.isEmpty() ? new Locale(lng) : new Locale(lng, country);
            }
        }
        locale = chosen;
        acceptLanguage = buildAcceptLanguage(chosen);
        layoutDirection = TextUtils.getLayoutDirectionFromLocale(chosen);
    }

    /** "pt-BR" gives "pt-BR,pt;q=0.9"; a language without country gives just the language. */
    private static String buildAcceptLanguage(Locale l) {
        String tag = l.toLanguageTag();
        return l.getCountry().isEmpty() ? tag : tag + "," + l.getLanguage() + ";q=0.9";
    }
}
