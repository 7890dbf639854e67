package app.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.list.SettingsAdapter;
import app.popupmenu.MenuAdapter;
import app.shared.AesCbcCodec;
import app.shared.CipherHelper;
import app.ui.Settings;
import net.belvavio.browser.AppStart;
import net.belvavio.browser.BrowserMenuFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import stubs.keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class HistoryDatabaseTest {

    private static void visit(SQLiteDatabase db, String url, long day) {
        ContentValues v = new ContentValues();
        v.put("title", url);
        v.put("url", url);
        v.put("day", day);
        db.insert("history", null, v);
    }

    /** Clearing a range removes the visits inside it and keeps older ones; "all" empties the list. */
    @Test
    public void clearByRangeKeepsOlderVisits() {
        HistoryDatabase.clearInstance();
        HistoryDatabase h = HistoryDatabase.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = h.getWritableDatabase();
        long now = System.currentTimeMillis();
        visit(db, "https://a.example/", now - 10 * 60_000L);          // 10 minutes ago
        visit(db, "https://b.example/", now - 5 * 3_600_000L);        // 5 hours ago
        visit(db, "https://c.example/", now - 3 * 86_400_000L);       // 3 days ago

        h.clearHistoryRange(0);                                        // last hour
        assertEquals(2, h.countHistoryMatching(""));
        h.clearHistoryRange(1);                                        // last day
        assertEquals(1, h.countHistoryMatching(""));
        assertEquals("https://c.example/", h.searchHistory("", 0).get(0).getUrl());
        h.clearHistoryRange(4);                                        // everything
        assertEquals(0, h.countHistoryMatching(""));
    }

    /** The database opened again, as at a start, with the keystore installed and no saved logins. */
    private static HistoryDatabase reopenedWithNoLogins() {
        AndroidKeyStoreStandIn.install();
        HistoryDatabase.clearInstance();
        HistoryDatabase h = HistoryDatabase.getInstance(RuntimeEnvironment.getApplication());
        h.clearAutos();
        return h;
    }

    /** Logins saved in the legacy format are re-encrypted with the keystore key once; the export copy goes back to the legacy format. */
    @Test
    public void savedLoginsMigrateToKeystoreAndExportAsLegacy() throws Exception {
        HistoryDatabase h = reopenedWithNoLogins();
        String legacyUser = AesCbcCodec.encrypt("alice");
        assertTrue(CipherHelper.needsMigration(legacyUser));
        h.saveAutoFill("https://login.example", "user", legacyUser, "pass", AesCbcCodec.encrypt("s3cret'\""));

        Settings.putBoolean("keystore_migrated", false);
        HistoryDatabase.migrateEncryptedAutos(RuntimeEnvironment.getApplication());
        AutoFillEntry e = h.getAutoFillEntries("https://login.example/page").get(0);
        assertFalse(CipherHelper.needsMigration(e.getUserId()));
        assertFalse(CipherHelper.needsMigration(e.getPassword()));
        assertEquals("alice", CipherHelper.decrypt(e.getUserId()));
        assertEquals("s3cret'\"", CipherHelper.decrypt(e.getPassword()));

        File copy = HistoryDatabase.copyAndMigrateDatabase(RuntimeEnvironment.getApplication());
        try (SQLiteDatabase c = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cur = c.rawQuery("SELECT u_value, p_value FROM autos", null)) {
            assertTrue(cur.moveToFirst());
            assertTrue(CipherHelper.needsMigration(cur.getString(0)));
            assertEquals("alice", AesCbcCodec.decrypt(cur.getString(0)));
            assertEquals("s3cret'\"", AesCbcCodec.decrypt(cur.getString(1)));
        }
    }

    /** A site the user chose "never" for offers no autofill after a restart (result cache emptied). */
    @Test
    public void blockedSiteHasNoAutoFillAfterRestart() throws Exception {
        HistoryDatabase h = reopenedWithNoLogins();
        h.saveAutoFill("https://shop.example", "user", CipherHelper.encrypt("bob"), "pass", CipherHelper.encrypt("pw"));
        h.blockOrigin("https://shop.example");
        net.belvavio.browser.it.etc.RequestHeaderCache.clearResultCache();
        assertFalse(h.hasAutoFill("https://shop.example/login"));
    }

    /** A saved password with a quote reaches the fill script as the same JavaScript string. */
    @Test
    public void fillScriptKeepsQuotesInPassword() throws Exception {
        AndroidKeyStoreStandIn.install();
        String script = HistoryDatabase.getInstance(RuntimeEnvironment.getApplication())
                .buildAutoFillScript("user", "pass", CipherHelper.encrypt("bob"), CipherHelper.encrypt("it's"));
        assertTrue(script, script.contains("var tp='it\\'s';"));
    }

    // Lists fill from the app's executor threads; the main looper is idled until the rows are there.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the site data page (the bar's clear-data screen) and taps its saved-passwords row; the list then shows the logins. */
    private static RecyclerView openSavedPasswords(MainActivity main) {
        BrowserMenuFragment.showDeleteData(main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        RecyclerView list = AppStart.findLast(main.getWindow().getDecorView(), RecyclerView.class,
                r -> r.isShown() && r.getAdapter() instanceof SettingsAdapter);
        AppStart.tapRow(list, ((SettingsAdapter) list.getAdapter()).indexOfKey("pw"));
        return list;
    }

    /** Saved passwords: editing one of two logins saved for a site changes that login only. */
    @Test
    public void editedLoginLeavesOtherLoginOfSite() throws Exception {
        HistoryDatabase h = reopenedWithNoLogins();
        h.saveAutoFill("https://shop.example", "user", CipherHelper.encrypt("alice"), "pass", CipherHelper.encrypt("pw1"));
        h.saveAutoFill("https://shop.example", "user", CipherHelper.encrypt("bob"), "pass", CipherHelper.encrypt("pw2"));
        MainActivity main = AppStart.start("https://example.com/").get();
        RecyclerView logins = openSavedPasswords(main);
        waitFor(() -> logins.getChildCount() == 2);
        AppStart.tapRow(logins, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppStart.findLast(main.getWindow().getDecorView(), EditText.class, e -> e.isShown()
                && main.getString(R.string.site_security_general_username).contentEquals(e.getHint())).setText("carol");
        AppStart.findLast(main.getWindow().getDecorView(), View.class, v -> v.isShown() && v.getId() == R.id.labelText).performClick();   // OK
        int carols = 0;
        for (AutoFillEntry e : h.getAutoFillEntries("https://shop.example/"))
            if ("carol".equals(CipherHelper.decrypt(e.getUserId()))) carols++;
        assertEquals(1, carols);
    }

    /** Taps the row of the given item id in the popup menu shown on screen. */
    private static void tapMenuItem(MainActivity main, int itemId) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = AppStart.findLast(main.getWindow().getDecorView(), RecyclerView.class,
                r -> r.isShown() && r.getAdapter() instanceof MenuAdapter);
        MenuAdapter menu = (MenuAdapter) rows.getAdapter();
        int i = 0;
        while (menu.getItem(i).getItemId() != itemId) i++;
        rows.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Saved passwords: the logins found by a search and cleared from the list are gone from storage. */
    @Test
    public void searchedLoginClearedFromListIsDeleted() throws Exception {
        HistoryDatabase h = reopenedWithNoLogins();
        h.saveAutoFill("https://shop.example", "user", CipherHelper.encrypt("bob"), "pass", CipherHelper.encrypt("pw"));
        MainActivity main = AppStart.start("https://example.com/").get();
        RecyclerView logins = openSavedPasswords(main);
        waitFor(() -> logins.getChildCount() == 1);
        View more = AppStart.findLast(main.getWindow().getDecorView(), View.class, v -> v.isShown() && v.getId() == R.id.back_image2);
        more.performClick();
        tapMenuItem(main, 1);                                                       // Search
        AppStart.findLast(main.getWindow().getDecorView(), EditText.class, e -> e.isShown()
                && main.getString(android.R.string.search_go).contentEquals(e.getHint())).setText("shop");
        waitFor(() -> logins.getChildCount() == 1);
        more.performClick();
        tapMenuItem(main, 0);                                                       // Delete all (the found ones)
        AppStart.findLast(main.getWindow().getDecorView(), View.class, v -> v.isShown() && v.getId() == R.id.labelText).performClick();   // OK
        waitFor(() -> logins.getAdapter().getItemCount() == 0);
        assertEquals(0, h.countAutosMatching(""));
    }
}
