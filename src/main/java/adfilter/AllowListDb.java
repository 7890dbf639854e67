/*
 * Keeps a set of allowed hosts in a one-column SQLite table and mirrors it in an in-memory set,
 * which is loaded once when the single instance is built. Lookups such as contains and
 * isBlockedRequest read only the set. insert, delete and clear change the set and the table
 * together, while remember changes only the set, so its hosts are lost when the instance is
 * rebuilt. loadEntries and countMatches run paged, filtered queries on a table named by the
 * caller.
 */
package adfilter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.history.HistoryDatabase;
import app.history.HistoryEntry;
import net.belvavio.browser.it.etc.UrlUtils;

public class AllowListDb extends SQLiteOpenHelper {

    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile AllowListDb instance = null;
    private final SQLiteDatabase database;
    private final Set<String> allowed;
    private boolean upgraded;

    private AllowListDb(Context context, String name, int version) {
        super(context, name, null, version);
        // Opening the database here runs onCreate or onUpgrade first, so loadAll on the next line
        // finds the allow table in place.
        database = getReadableDatabase();
        allowed = loadAll();
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * The context is used only on the first call; later calls return the cached instance until
     * resetInstance clears it.
     */
    public static AllowListDb getInstance(Context c) {
        if (instance == null) {
            synchronized (AllowListDb.class) {
                if (instance == null) {
                    instance = new AllowListDb(c, "allowCustom", 4);
                }
            }
        }
        return instance;
    }

    private Set<String> loadAll() {
        Set<String> out = new HashSet<>();
        try (Cursor cur = database.rawQuery("select * from allow", null)) {
            while (cur.moveToNext()) {
                // Column 0 is aduri, the only column onCreate creates.
                out.add(cur.getString(0));
            }
        }
        return out;
    }


    public void insert(String host) {
        // The HashSet collapses duplicate hosts, but the table has no unique constraint, so
        // inserting a host twice stores two rows; delete removes them all.
        allowed.add(host);
        database.execSQL("insert into allow values(?)", new Object[]{host});
    }

    public void remember(String host) {
        allowed.add(host);
    }

    public boolean contains(String host) {
        // A null host counts as not allowed instead of being looked up.
        return host != null && allowed.contains(host);
    }

    /**
     * Main-frame requests are judged by their own host and subresources by the host of the parent
     * page; true means that host is not in the set, so an image on an allowed page gives false.
     */
    protected boolean isBlockedRequest(WebResourceRequest req, String parentUrl) {
        boolean isAllowed = req.isForMainFrame()
                ? contains(req.getUrl().getHost())
                : contains(UrlUtils.extractHost(parentUrl));
        return !isAllowed;
    }

    public void delete(String host) {
        allowed.remove(host);
        database.execSQL("delete from allow where aduri=?", new Object[]{host});
    }

    public int countMatches(String table, String query) {
        // The keyword is wrapped in % on both sides, so it matches anywhere inside aduri.
        String sql = "SELECT COUNT(*) FROM " + table + " WHERE aduri LIKE '%" + HistoryDatabase.sanitizeKeyword(query) + "%'";
        try (SQLiteStatement stmt = getReadableDatabase().compileStatement(sql)) {
            return (int) stmt.simpleQueryForLong();
        }
    }

    public void clear() {
        allowed.clear();
        database.execSQL("delete from allow");
        // VACUUM rebuilds the database file so the pages freed by the delete are given back.
        database.execSQL("VACUUM");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE allow ( aduri TEXT )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only upgrades from versions below 3 set upgraded and delete rows; an upgrade from 3 to 4
        // does nothing.
        if (oldVersion < 3) {
            upgraded = true;
            sqLiteDatabase.execSQL("DELETE FROM custom");
        }
    }

    public ArrayList<HistoryEntry> loadEntries(String table, String query, int offset) {
        ArrayList<HistoryEntry> items = new ArrayList<>();
        // Each page holds up to 30 rows starting at offset, so offset 60 gives rows 61 to 90. A
        // null query lists every row, otherwise only rows whose aduri contains the keyword.
        String sql = (query == null)
                ? "SELECT * FROM " + table + " limit " + offset + ", 30"
                : "SELECT * FROM " + table + " where aduri like '%" + HistoryDatabase.sanitizeKeyword(query)
                + "%' limit " + offset + ", 30";
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    items.add(new HistoryEntry(c.getString(0), null));
                }
                // Within one page the rows come back in reverse order; each entry carries aduri
                // and a null second value.
                Collections.reverse(items);
            }
        }
        return items;
    }
}
