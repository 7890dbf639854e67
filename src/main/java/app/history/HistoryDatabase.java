/*
 * Keeps browsing history and saved login entries in one SQLite database, history.db, with a
 * history table and an autos table, reached through one lazily created shared instance. History is
 * written by addHistory and read back newest first in pages of 30, by keyword, by visit count or
 * as recent URLs. Logins are written by saveAutoFill, blockOrigin and updateAutoFill and read by
 * getAutoFillEntries, getAutoFillById and buildAutoFillScript. hasAutoFill answers per origin
 * through RequestHeaderCache, so the methods that add, block, unblock or delete autos rows first
 * remove or overwrite that origin's cached answer. Stored user and password values pass through
 * CipherHelper, and migrateEncryptedAutos and copyAndMigrateDatabase rewrite them, in place or in
 * a cache copy.
 */
package app.history;

import app.ui.Settings;

import app.shared.CipherHelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.UrlUtils;
import net.belvavio.browser.it.etc.RequestHeaderCache;

/**
 * Every query is built as a string, so any text put inside quotes goes through escapeQuotes or
 * sanitizeKeyword first.
 */
public class HistoryDatabase extends SQLiteOpenHelper {
    /**
     * volatile lets the unsynchronized first check in getInstance see a fully constructed helper.
     */
    private static volatile HistoryDatabase instance;

    private HistoryDatabase(Context context) {
        // Schema version 2: onUpgrade uses it to add the autos table to databases created at
        // version 1.
        super(context, "history.db", null, 2);
    }

    public static void clearInstance() {
        // The next getInstance call builds a fresh helper from whatever Context it is given.
        instance = null;
    }

    /**
     * Doubles single quotes so the value stays inside a SQL string literal, for example O'Neil
     * becomes O''Neil; null gives an empty string.
     */
    public static String escapeQuotes(String s) {
        if (s == null) return "";
        return s.replace("'", "''");
    }

    /**
     * Makes a value safe to place between single quotes in the script built by
     * buildAutoFillScript.
     */
    private static String escapeJs(String s) {
        String str = String.valueOf(s);
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') sb.append('\\').append(c);
            else if (c < 0x20 || c == '<' || c == '>' || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Besides doubling quotes it drops every percent sign, so user text cannot add its own
     * wildcards to the '%…%' LIKE patterns built around it.
     */
    public static String sanitizeKeyword(String k) {
        if (k == null) return "";
        return k.replace("'", "''").replace("%", "");
    }

    /**
     * Double-checked locking: only the first caller that finds no instance takes the lock and
     * creates it.
     */
    public static HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (HistoryDatabase.class) {
                if (instance == null) {
                    instance = new HistoryDatabase(context);
                }
            }
        }
        return instance;
    }

    /**
     * True when at least one autos row exists for the origin, blocked or not.
     */
    private boolean hasAutoEntry(String origin) {
        final String q = "SELECT 1 FROM autos WHERE origin ='" + origin + "'";
        try (Cursor cursor = getReadableDatabase().rawQuery(q, null)) {
            return (cursor.moveToFirst() ? cursor.getInt(0) : 0) == 1;
        }
    }

    // Re-encrypts saved logins that still need migration; runs only once.
    public static void migrateEncryptedAutos(Context context) {
        // The Settings flag makes later calls return at once.
        if (Settings.getBoolean("keystore_migrated")) return;
        HistoryDatabase history = HistoryDatabase.getInstance(context);
        try (Cursor cursor = history.getReadableDatabase().rawQuery("SELECT _ID, u_value, p_value FROM autos", null)) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String uValue = cursor.getString(1);
                String pValue = cursor.getString(2);
                if (CipherHelper.needsMigration(uValue) || CipherHelper.needsMigration(pValue)) {
                    try {
                        String newU = CipherHelper.encrypt(CipherHelper.decrypt(uValue));
                        String newP = CipherHelper.encrypt(CipherHelper.decrypt(pValue));
                        history.getWritableDatabase().execSQL("UPDATE autos SET u_value='" + newU + "', p_value='" + newP + "' WHERE _ID=" + id);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Set after the loop even when the query or single rows failed, so rows whose
        // re-encryption threw are not retried.
        Settings.putBoolean("keystore_migrated", true);
    }

    private String buildAutosQuery(String origin) {
        // Only unblocked rows, newest ten by day.
        return "SELECT * FROM autos where origin ='" + origin + "' and block_list=0 order by day desc limit 10";
    }

    private StringBuilder appendAutosTable(StringBuilder sb) {
        sb.append(" CREATE TABLE autos ( ");
        sb.append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(" origin TEXT, ");
        sb.append(" u_element TEXT, ");
        sb.append(" u_value TEXT, ");
        sb.append(" p_element TEXT, ");
        sb.append(" p_value TEXT, ");
        sb.append(" day INTEGER, ");
        sb.append(" block_list INTEGER);");
        return sb;
    }

    // Copies the database into the cache dir and re-encodes the stored logins of the copy;
    // returns the original file if anything fails.
    public static File copyAndMigrateDatabase(Context context) {
        // The copy in the cache directory replaces any earlier copy of the same name.
        File dbFile = context.getDatabasePath("history.db");
        File cacheCopy = new File(context.getCacheDir(), "history.db");
        try {
            try (FileInputStream in = new FileInputStream(dbFile);
                 FileOutputStream out = new FileOutputStream(cacheCopy)) {
                byte[] buf = new byte[4096];
                int len;
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            // Copy failed: callers get the live database file instead.
            return dbFile;
        }
        try (SQLiteDatabase cacheDb = SQLiteDatabase.openDatabase(cacheCopy.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            try (Cursor cursor = cacheDb.rawQuery("SELECT _ID, u_value, p_value FROM autos", null)) {
                while (cursor.moveToNext()) {
                    int id = cursor.getInt(0);
                    String uValue = cursor.getString(1);
                    String pValue = cursor.getString(2);
                    // A row is rewritten when at least one of its two values does not need
                    // migration; only such values go through decrypt and encryptLegacy, and a
                    // value that needs migration is written back unchanged.
                    if (!CipherHelper.needsMigration(uValue) || !CipherHelper.needsMigration(pValue)) {
                        try {
                            if (!CipherHelper.needsMigration(uValue))
                                uValue = CipherHelper.encryptLegacy(CipherHelper.decrypt(uValue));
                            if (!CipherHelper.needsMigration(pValue))
                                pValue = CipherHelper.encryptLegacy(CipherHelper.decrypt(pValue));
                            cacheDb.execSQL("UPDATE autos SET u_value='" + uValue + "', p_value='" + pValue + "' WHERE _ID=" + id);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // Returned only after the whole loop; a row whose conversion threw is left as it was
            // in the copy.
            return cacheCopy;
        } catch (Exception e) {
            // Opening or reading the copy failed, so the live file is returned and the copy stays
            // in the cache dir.
            return dbFile;
        }
    }

    public void deleteHistoryByTitle(String title) {
        // Exact title match; removes every visit with that title.
        final String q = "DELETE FROM history WHERE title='" + escapeQuotes(title) + "'";
        getReadableDatabase().execSQL(q);
    }

    public ArrayList<AutoFillEntry> getAutoFillEntries(String url) {
        if (url != null) {
            // Entries are keyed by origin, not full URL, so all pages of one site share the same
            // logins.
            String origin = UrlUtils.getOrigin(url, true);
            if (origin != null) {
                try {
                    final String q = buildAutosQuery(origin);
                    try (Cursor cursor = getReadableDatabase().rawQuery(q, null)) {
                        ArrayList<AutoFillEntry> list = new ArrayList<>();
                        while (cursor.moveToNext()) {
                            // Marks the origin as having autofill, but only when a row came back;
                            // an empty result leaves the cache untouched.
                            RequestHeaderCache.putResult(origin, true);
                            // Columns by position: _ID, origin, u_element, p_element, u_value,
                            // p_value, so p_element is passed before u_value.
                            list.add(new AutoFillEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(4), cursor.getString(3), cursor.getString(5)));
                        }
                        return list;
                    }
                } catch (Exception ignored) {
                    // Any failure, for example in the query, is cached as no autofill for the
                    // origin and yields null.
                    RequestHeaderCache.putResult(origin, false);
                    return null;
                }
            }
        }
        return null;
    }

    public String buildAutoFillScript(String u, String p, String uVal, String pVal) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The script fills the last element named u, else the first email input, and the first
        // element named p, else the first password input; it sets each value and fires input and
        // keyup so page scripts notice. The user field is filled only when the decrypted username
        // is non-empty, and the password is set 1 ms later through setTimeout.
        return "(function(){var id=document.getElementsByName('" + escapeJs(u) + "');var pw=document.getElementsByName('" + escapeJs(p) + "');var ti='" + escapeJs(CipherHelper.decrypt(uVal)) + "';var tp='" + escapeJs(CipherHelper.decrypt(pVal)) + "';var fId;var fPw;function att(e, v){e.value=v;e.dispatchEvent(new Event('input'));e.dispatchEvent(new KeyboardEvent('keyup',{bubbles:true}));}if(id.length>0){for(var i=0;i<id.length;i++){fId=id[i];}}else{var i2=document.querySelector('input[type=\"email\"]');if(i2){fId=i2;}}if(pw.length>0){fPw=pw[0];}else{fPw=document.querySelector('input[type=\"password\"]'); }if(fId&&ti){att(fId,ti);}if(fPw){setTimeout(function(){att(fPw,tp)},1);}})();";
    }

    public ArrayList<HistoryItem> getHistoryPage(int page) {
        // An empty keyword makes the LIKE pattern '%%', which matches every row with a non-null
        // title or url.
        return searchHistory("", page);
    }

    public String[] getAutoFillById(int id) {
        try {
            // SELECT * column positions: 1 is origin, 3 is u_value, 5 is p_value.
            final String q = "SELECT * FROM autos where _ID ='" + id + "' limit 1";
            try (Cursor cursor = getReadableDatabase().rawQuery(q, null)) {
                if (cursor.moveToFirst()) {
                    // Returns origin with the decrypted user and password; null when the id is
                    // absent or decryption throws.
                    return new String[]{
                        cursor.getString(1),
                        CipherHelper.decrypt(cursor.getString(3)),
                        CipherHelper.decrypt(cursor.getString(5))
                    };
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public int countAutosMatching(String key) {
        String k = sanitizeKeyword(key);
        // Same filter as the keyed branch of getSiteRuleList, so it gives that list's total for
        // paging.
        final String q = "SELECT COUNT(*) FROM autos WHERE origin LIKE '%" + k + "%'";
        try (SQLiteStatement st = getReadableDatabase().compileStatement(q)) {
            return (int) st.simpleQueryForLong();
        }
    }

    public ArrayList<HistoryEntry> getSiteRuleList(String key, int offset) {
        ArrayList<HistoryEntry> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        final String q;
        if (key == null) {
            // LIMIT offset, 30 skips offset rows and returns up to 30, for example offset 60 gives
            // rows 61 to 90.
            q = "SELECT _ID, origin, block_list FROM autos ORDER BY day desc limit " + offset + ", 30";
        } else {
            String k = sanitizeKeyword(key);
            q = "SELECT _ID, origin, block_list FROM autos where origin like '%" + k + "%' order by day desc limit " + offset + ", 30";
        }
        try (Cursor cursor = db.rawQuery(q, null)) {
            while (cursor.moveToNext()) {
                // The second value is the inverse of block_list as a string: "1" for an allowed
                // origin, "0" for a blocked one.
                HistoryEntry entry = new HistoryEntry(cursor.getString(1), String.valueOf(cursor.getInt(2) == 0 ? 1 : 0));
                entry.setId(cursor.getInt(0));
                list.add(entry);
            }
        }
        return list;
    }

    public ArrayList<HistoryItem> getFrequentHistory(String keyword, int limit) {
        // keyword must be non-null; it is cut to its first 1000 characters before being placed in
        // the pattern.
        if (keyword.length() > 1000) keyword = keyword.substring(0, 1000);
        String k = sanitizeKeyword(keyword);
        // Only the newest 8000 ids are searched: with max _ID 10000, rows 2001 to 10000 qualify.
        // Rows are grouped by url and ordered by how often that url appears, and SQLite chooses
        // which row's title each group shows.
        final String q = "SELECT title, url FROM history WHERE (SELECT max(_ID) FROM history)-8000 < _ID AND (title LIKE '%" + k + "%' OR url LIKE '%" + k + "%') GROUP BY url ORDER BY count(url) DESC LIMIT " + limit;
        try (Cursor cursor = getReadableDatabase().rawQuery(q, null)) {
            ArrayList<HistoryItem> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.setTitle(cursor.getString(0));
                item.setUrl(cursor.getString(1));
                list.add(item);
            }
            return list;
        }
    }

    public String[] getRecentUrls() {
        // Distinct URLs of the newest rows, capped at 1800.
        final String q = "SELECT DISTINCT url FROM history order by _ID desc limit 1800";
        try (Cursor cursor = getReadableDatabase().rawQuery(q, null)) {
            // The array is sized from the cursor count, so each row gets exactly one slot.
            int count = cursor.getCount();
            if (count <= 0) return new String[0];
            String[] urls = new String[count];
            int i = 0;
            while (cursor.moveToNext()) {
                urls[i++] = cursor.getString(0);
            }
            return urls;
        }
    }

    public ArrayList<HistoryItem> searchHistory(String keyword, int offset) {
        // While history is hidden, searches return nothing instead of querying.
        if (MainActivity.hideHistory) return new ArrayList<>();
        String k = sanitizeKeyword(keyword);
        // Columns by position: _ID, title, url, day; pages of 30 starting at offset, newest id
        // first.
        final String q = "SELECT * FROM history WHERE title LIKE '%" + k + "%' OR url LIKE '%" + k + "%' order by _ID desc limit " + offset + ", 30";
        try (Cursor cursor = getReadableDatabase().rawQuery(q, null)) {
            ArrayList<HistoryItem> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.setRecordId(cursor.getInt(0));
                item.setTitle(cursor.getString(1));
                item.setUrl(cursor.getString(2));
                item.setTimestamp(cursor.getLong(3));
                list.add(item);
            }
            return list;
        }
    }

    public void addHistory(String title, String url) {
        // URLs containing '#', null values and URLs rejected by UrlUtils.isValidUrl are not
        // recorded.
        if (title != null && url != null && !url.contains("#") && UrlUtils.isValidUrl(url)) {
            long c = System.currentTimeMillis();
            String u = escapeQuotes(url);
            SQLiteDatabase db = this.getReadableDatabase();
            try {
                // Removes the same URL if it was stored within the last 3 minutes among the newest
                // 30 ids: with c = 1,000,000 only rows whose day exceeds 820,000 go. A quick
                // revisit therefore moves the entry to the top instead of adding a duplicate.
                db.execSQL("DELETE FROM history WHERE (SELECT max(_ID) FROM history)-30 < _ID AND day >" + (c - 3L * 60L * 1000) + " AND url='" + u + "'");
                // The null _ID lets AUTOINCREMENT assign the next id; day holds milliseconds since
                // the epoch.
                db.execSQL("INSERT INTO history VALUES(null, '" + escapeQuotes(title) + "', '" + u + "', '" + c + "')");
            } catch (Exception ignored) {
            }
        }
    }

    public boolean hasAutoFill(String url) {
        if (url != null) {
            String origin = UrlUtils.getOrigin(url, true);
            if (origin != null) {
                // A cached answer spares both queries; blockOrigin, unblockOrigin and the other
                // writers keep it current.
                Boolean cached = RequestHeaderCache.getCachedResult(origin);
                if (cached == null) {
                    // True only when the origin has rows and none of them is blocked.
                    cached = hasAutoEntry(origin) && !isOriginBlocked(origin);
                    RequestHeaderCache.putResult(origin, cached);
                }
                return cached;
            }
        }
        return false;
    }

    public boolean isOriginBlocked(String origin) {
        final String q = "SELECT 1 FROM autos WHERE origin ='" + origin + "' and block_list = 1";
        try (Cursor cursor = getReadableDatabase().rawQuery(q, null)) {
            return cursor.moveToFirst() && cursor.getInt(0) == 1;
        }
    }

    public void deleteAutoFill(String origin, int id) {
        // Dropping the cached answer makes the next hasAutoFill call recount rows for the origin.
        RequestHeaderCache.removeResult(origin);
        final String q = "DELETE FROM autos WHERE  _ID='" + id + "'";
        getReadableDatabase().execSQL(q);
    }

    public int countHistoryMatching(String key) {
        if (MainActivity.hideHistory) return 0;
        String k = sanitizeKeyword(key);
        final String q = "SELECT COUNT(*) FROM history WHERE title LIKE '%" + k + "%' OR url LIKE '%" + k + "%'";
        try (SQLiteStatement st = getReadableDatabase().compileStatement(q)) {
            return (int) st.simpleQueryForLong();
        }
    }

    public void saveAutoFill(String origin, String u, String uVal, String p, String pVal) {
        if (origin != null && u != null && p != null) {
            RequestHeaderCache.removeResult(origin);
            boolean hasEntry = hasAutoEntry(origin);
            String q = null;
            if (hasEntry) {
                // An existing row counts as the same login when origin and stored u_value both
                // match.
                String select = "SELECT 1 FROM autos WHERE origin ='" + origin + "' and u_value='" + uVal + "'";
                try (Cursor cursor = this.getReadableDatabase().rawQuery(select, null)) {
                    if ((cursor.moveToFirst() ? cursor.getInt(0) : 0) == 1) {
                        q = "update autos set u_element = '" + escapeQuotes(u) + "', p_element = '" + escapeQuotes(p) + "', p_value ='" + pVal + "', day = '" + System.currentTimeMillis() + "' where origin ='" + origin + "' and u_value='" + uVal + "'";
                    }
                }
            }
            // No matching login, so a new unblocked row is added with the current time as day.
            if (q == null)
                q = "insert into autos values(null, '" + origin + "', '" + escapeQuotes(u) + "', '" + uVal + "', '" + escapeQuotes(p) + "', '" + pVal + "', '" + System.currentTimeMillis() + "', 0)";
            this.getReadableDatabase().execSQL(q);
        }
    }

    public void blockOrigin(String origin) {
        if (origin == null) return;
        // Cached as false at once, so hasAutoFill reports no autofill without a query.
        RequestHeaderCache.putResult(origin, false);
        final String q;
        if (hasAutoEntry(origin)) {
            q = "update autos set day = '" + System.currentTimeMillis() + "', block_list = 1 where origin ='" + origin + "'";
        } else {
            // With no rows yet, a placeholder row with null fields records the block.
            q = "insert into autos values(null, '" + origin + "', null, null, null, null, '" + System.currentTimeMillis() + "', 1)";
        }
        getReadableDatabase().execSQL(q);
    }

    public void unblockOrigin(String origin) {
        if (origin == null) return;
        RequestHeaderCache.removeResult(origin);
        // Origins with no rows have nothing to unblock; day is refreshed so the row sorts first in
        // getSiteRuleList.
        if (hasAutoEntry(origin)) {
            final String q = "update autos set day = '" + System.currentTimeMillis() + "', block_list = 0 where origin ='" + origin + "'";
            getReadableDatabase().execSQL(q);
        }
    }

    public void updateAutoFill(int id, String[] args) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // args follows the shape returned by getAutoFillById: index 1 is the username and index 2
        // the password, both encrypted before storing; index 0 is not used.
        String query = "update autos set u_value='" + CipherHelper.encrypt(args[1]) +
                "', p_value ='" + CipherHelper.encrypt(args[2]) + "', day='" + System.currentTimeMillis() + "' where _ID=?";
        getReadableDatabase().execSQL(query, new Object[]{id});
    }

    public void clearHistoryRange(int option) {
        long now = System.currentTimeMillis();
        long time = -1;
        // Option 0, 1, 2 and 3 keep the last hour, day, week or 28 days respectively by deleting
        // rows newer than the cutoff; any other value clears everything.
        switch (option) {
            case 0:
                time = now - 3600000;
                break;
            case 1:
                time = now - 86400000;
                break;
            case 2:
                time = now - 604800000;
                break;
            case 3:
                // The L suffix is needed because 2,419,200,000 ms exceeds the int maximum of
                // 2,147,483,647.
                time = now - 2419200000L;
        }
        SQLiteDatabase db = getWritableDatabase();
        // A full clear also resets the AUTOINCREMENT counter so new ids start again at 1.
        if (time == -1) {
            db.execSQL("DELETE FROM history");
            db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'history'");
        } else {
            db.execSQL("DELETE FROM history WHERE day > " + time);
        }
        // VACUUM rebuilds the file so the space of deleted rows is released.
        db.execSQL("VACUUM");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLite) {
        StringBuilder sb = new StringBuilder();
        sb.append(" CREATE TABLE history ( ");
        sb.append(" _ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(" title TEXT, ");
        sb.append(" url TEXT, ");
        // day holds the visit time in milliseconds, as written by addHistory.
        sb.append(" day INTEGER );");
        sqLite.execSQL(sb.toString());
        sb.setLength(0);
        appendAutosTable(sb);
        sqLite.execSQL(sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int version) {
        // Version 1 databases had only the history table; autos is created with the same
        // definition onCreate uses.
        if (oldVersion < 2)
            sqLiteDatabase.execSQL(appendAutosTable(new StringBuilder()).toString());
    }

    public void clearAutos() {
        // Clearing the cached answers keeps hasAutoFill from reporting origins whose rows are
        // about to vanish.
        RequestHeaderCache.clearResultCache();
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM autos");
        // Resets the autos id counter so new rows start at 1 again.
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'autos'");
        db.execSQL("VACUUM");
    }

    public void deleteHistoryMatching(String key) {
        String k = sanitizeKeyword(key);
        // An empty key deletes every row whose title or url is non-null, since '%%' matches any
        // text.
        final String q = "DELETE FROM history WHERE title LIKE '%" + k + "%' OR url LIKE '%" + k + "%'";
        getReadableDatabase().execSQL(q);
    }

    public void deleteHistoryById(int id) {
        // Removes one visit by id, as returned in HistoryItem.setRecordId by searchHistory.
        final String q = "DELETE FROM history WHERE _ID='" + id + "'";
        getReadableDatabase().execSQL(q);
    }
}
