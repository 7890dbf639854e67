package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.settings.IntPair;
import app.shared.LocaleUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Settings.init(context);
    }

    /** Toolbar slot map: stored as JSON by putPageMap and read back pairwise by getPageMap; bad JSON gives an empty map. */
    @Test
    public void pageMapRoundTripAndDefaults() {
        assertEquals("https://www.google.com/search?q=", Settings.getOffer());
        Map<Integer, IntPair> map = new HashMap<>();
        map.put(0, new IntPair(22, 1));
        map.put(4, new IntPair(26, 12));
        Settings.putPageMap("bFun", map);
        // Read through a fresh init, as after a restart.
        Settings.init(context);
        Map<Integer, IntPair> back = Settings.getPageMap("bFun");
        assertEquals(2, back.size());
        assertEquals(26, back.get(4).getAction());
        assertEquals(12, back.get(4).second());
        Settings.putString("bFun", "{broken");
        assertTrue(Settings.getPageMap("bFun").isEmpty());
    }

    /** The language chosen in settings ("lng"/"country") becomes the app locale; removing it falls back to the default. */
    @Test
    public void chosenLanguageAppliesLocale() {
        Settings.putString("lng", "ar");
        Settings.putString("country", "EG");
        LocaleUtils.applyLocale(context);
        assertEquals("ar", LocaleUtils.locale.getLanguage());
        assertTrue(LocaleUtils.isRtl());
        assertEquals("ar", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Settings.removePref("lng");
        Settings.removePref("country");
        LocaleUtils.applyLocale(context);
        assertEquals(LocaleUtils.defaultLocale, LocaleUtils.locale);
    }
}
