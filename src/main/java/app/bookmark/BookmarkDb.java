/*
 * Keeps bookmarks in a singleton SQLite helper over the bookmark table, plus a popup table that
 * holds a per-origin allow or block choice. Reads go through getItemsByFolder and the inherited
 * queryBookmarks, ordered by the place column. An import inserts a row at place 0 and then
 * renumbers it by the placing mode, which is cached in favorOrder and stored in Settings.
 * shiftPlaces, resetPlaces and reversePlaces take the caller's open database and a flag that,
 * through folderClause, limits the change to currentFolder. Popup rows are added, looked up by
 * exact origin, searched by substring and cleared apart from bookmarks.
 */
package app.bookmark;

import app.history.HistoryDatabase;
import app.history.HistoryEntry;
import app.shared.DefaultSites;
import app.ui.Settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarkDb extends BookmarkDatabase {
    /**
     * Written under the class lock in getInstance but read outside it; volatile makes the unlocked
     * read see a fully built helper.
     */
    private static volatile BookmarkDb mInstance = null;
    /**
     * Null until getPlacingMode first reads Settings or setFavorOrder stores a value; after that
     * the cached value is used.
     */
    private Integer favorOrder = null;

    private BookmarkDb(Context c) {
        // Schema version 5; an installed database with a lower version goes through onUpgrade.
        super(c, "bookMark.db", null, 5);
        setTableName("bookmark");
    }
    public static void resetInstance() {
        mInstance = null;
    }
    // 모든 폴더가 아니면 현재 폴더로 한정하는 조건절
    private String folderClause(boolean allFolders) {
        // With allFolders false and folder News the result is: where folder='News', with the
        // quotes in the name escaped; with true it is empty, so the statement covers every folder.
        if(!allFolders)
            return " where folder='" + HistoryDatabase.escapeQuotes(currentFolder) + "'";
        return "";
    }
    /**
     * Appends the popup DDL to the builder and returns the whole builder text, so the builder must
     * be empty on entry; onCreate passes a fresh one and clears it before reusing it.
     */
    private String createPopupTable(StringBuilder builder) {
        builder.append("CREATE TABLE ");
        builder.append("popup");
        builder.append("(");
        builder.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
        builder.append("origin TEXT, ");
        builder.append("url TEXT, ");
        builder.append("allow_list INTEGER DEFAULT 0)");
        return builder.toString();
    }
    public void shiftPlaces(SQLiteDatabase db, boolean force) {
        // The flag goes straight to folderClause, so false limits both updates to currentFolder;
        // where becomes and because each statement already has its own where condition.
        String folderClause = this.folderClause(force).replace("where","and");
        // Rows at place 0 move to place 1 first, freeing the slot; the next update then puts every
        // folder row (fn=1) at place 0.
        db.execSQL(String.format("UPDATE %s set place=place+1 where place=0%s", "bookmark", folderClause));
        // place를 지정한 값으로 업데이트하라.
        db.execSQL(String.format("UPDATE %s set place=0 where fn=1%s", "bookmark", folderClause));
    }
    public void reversePlaces(SQLiteDatabase db, boolean folder) {
        this.resetPlaces(db, folder);
        // After resetPlaces sets place to _ID, place becomes MAX(_ID) minus _ID, with the maximum
        // taken over the whole table: ids 1, 2 and 5 get places 4, 3 and 0, so ascending place
        // lists the newest row first.
        db.execSQL(String.format("UPDATE %s set place=-(place-(select MAX(_ID) from %s))%s", "bookmark", "bookmark",this.folderClause(folder)));
    }
    public void resetPlaces(SQLiteDatabase db, boolean folder) {
        db.execSQL(String.format("UPDATE %s set place=_ID%s", "bookmark",this.folderClause(folder)));
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        // createTableSql comes from the parent class; the table must exist before the default rows
        // below are inserted.
        db.execSQL(createTableSql("bookmark"));
        // Table:popup 생성시작
        StringBuilder sBuilder = new StringBuilder();
        db.execSQL(this.createPopupTable(sBuilder));
        DefaultSites ds = new DefaultSites();

        ArrayList<SiteItem> sites = ds.getDefaults();
        // After the reversal, the last default site gets place 0, so ascending place shows the
        // defaults in reverse list order.
        Collections.reverse(sites);
        for(int i = 0; i < sites.size(); i++) {
            // Special sites are skipped, but i still counts them, so places can have gaps:
            // reversed defaults A, special S, B give A place 0 and B place 2.
            if(!sites.get(i).isSpecial()) {
                sBuilder.setLength(0);
                sBuilder.append("INSERT INTO ").append("bookmark").append(" ");
                sBuilder.append("VALUES(");
                // Values follow the column order: null lets AUTOINCREMENT pick _ID, then place,
                // the escaped title and url, an empty folder and two zero flags.
                sBuilder.append("null, ");
                sBuilder.append(i).append(", ");
                sBuilder.append("'").append(HistoryDatabase.escapeQuotes(sites.get(i).getTitle())).append("', ");
                sBuilder.append("'").append(HistoryDatabase.escapeQuotes(sites.get(i).getUrl())).append("', ");
                sBuilder.append("'', ");
                sBuilder.append("0, ");
                sBuilder.append("0) ");
                db.execSQL(sBuilder.toString());
            }
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // Each step tests only oldVersion, so an upgrade from 1 to 5 runs both steps in order.
        if(oldVersion < 3) {
            db.execSQL("ALTER TABLE bookmark ADD COLUMN sp INTEGER DEFAULT 0");
        }
        if(oldVersion < 5) {
            // The popup table may already exist, and CREATE TABLE fails on an existing table, so
            // its name is first looked up in sqlite_master.
            SQLiteStatement statement = db.compileStatement("SELECT count(*) FROM sqlite_master WHERE name='popup'");
            if(statement.simpleQueryForLong() == 0) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("CREATE TABLE ");
                sBuilder.append("popup");
                sBuilder.append("(");
                sBuilder.append("_ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
                sBuilder.append("origin TEXT, ");
                sBuilder.append("url TEXT, ");
                sBuilder.append("allow_list INTEGER DEFAULT 0)");
                db.execSQL(sBuilder.toString());
            }
        }
    }
    /**
     * Double-checked locking: the outer test skips the lock once the helper exists, and the inner
     * test stops two threads that both saw null from building two helpers. Only the first caller's
     * context is ever used.
     */
    public static BookmarkDb getInstance(Context c) {
        if (mInstance == null) {
            synchronized (BookmarkDb.class) {
                if (mInstance == null) {
                    mInstance = new BookmarkDb(c);
                }
            }
        }
        return mInstance;
    }
    /**
     * Stores one origin with an empty url and the given allow_list value, read by checkPopupAllow
     * as 1 allowed and 2 blocked; a null origin is ignored, and existing rows for the origin are
     * not checked.
     */
    public void addPopup(String ori, int allow) {
        if(ori == null) return;
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("INSERT INTO ").append("popup").append(" ");
        sBuilder.append("VALUES(");
        sBuilder.append("null, ");
        sBuilder.append("'").append(HistoryDatabase.escapeQuotes(ori)).append("', ");
        sBuilder.append("'', ");
        sBuilder.append(allow).append(")");
        db.execSQL(sBuilder.toString());
    }
    public void clearPopups() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE from popup");
        // Resetting the AUTOINCREMENT counter makes new popup ids start from 1 again; VACUUM then
        // shrinks the file, and it cannot run inside an open transaction.
        db.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = 'popup'");
        db.execSQL("VACUUM");
    }
    public ArrayList<SiteItem> getItems() {
        return getItemsByFolder(currentFolder);
    }
    public ArrayList<SiteItem> getItemsByFolder(String folder) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT * FROM ");
        sBuilder.append("bookmark");
        sBuilder.append(" WHERE folder");
        sBuilder.append(" = '");
        sBuilder.append(HistoryDatabase.escapeQuotes(folder));
        sBuilder.append("' order by place asc");
        return queryBookmarks(sBuilder.toString());
    }
    public ArrayList<HistoryEntry> getPopups(String key, int limit){
        ArrayList<HistoryEntry> items = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT * FROM ").append("popup");
        if(key != null) { // 문자열소거.
            sBuilder.append(" where origin like '%").append(HistoryDatabase.sanitizeKeyword(key)).append("%'");
        }
        // In SQLite's LIMIT a, b form the first number is an offset, so limit skips rows and each
        // call returns at most 30: limit 60 yields rows 61 to 90.
        sBuilder.append(" limit ").append(limit).append(", 30");
        try(Cursor cursor = db.rawQuery(sBuilder.toString(), null)) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Column 1 is origin and column 3 is allow_list; an allow_list of 1 becomes
                    // "1", and any other value, including the default 0, becomes "2".
                    items.add(new HistoryEntry(cursor.getString(1), cursor.getInt(3) == 1 ? "1" : "2"));
                    cursor.moveToNext();
                }
                // The page comes back in reverse of the query order; an empty result skips this
                // step.
                Collections.reverse(items);
            }
        }
        return items;
    }
    public int countPopups(String key){
        SQLiteDatabase db = this.getReadableDatabase();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT COUNT(*) FROM ").append("popup");
        // Uses the same substring filter as getPopups, so the count matches the rows that can be
        // paged through.
        sBuilder.append(" WHERE origin LIKE '%").append(HistoryDatabase.sanitizeKeyword(key)).append("%'");
        try (SQLiteStatement statement = db.compileStatement(sBuilder.toString())) {
            return (int) statement.simpleQueryForLong();
        }
    }
    /**
     * Reads allow_list for the exact origin. With no row the value stays 0, which matches neither
     * type 1 nor type 2, so an unknown origin is neither allowed nor blocked; any exception also
     * gives false.
     */
    public boolean checkPopupAllow(String ori, int type) { // type 1: 허용, 2: 차단
        if (ori == null) return false;
        SQLiteDatabase db = this.getReadableDatabase();
        try (Cursor cursor = db.rawQuery(String.format("SELECT allow_list FROM %s WHERE origin = '%s'", "popup", HistoryDatabase.escapeQuotes(ori)), null)) {
            int trueValue = 0;
            if(cursor.moveToFirst()) {
                trueValue = cursor.getInt(0);
            }
            return trueValue == type;
        } catch (Exception e) {
            return false;
        }
    }
    public boolean isPopupAllowed(String ori) {
        return checkPopupAllow(ori, 1);
    }
    public boolean isPopupBlocked(String ori) {
        return checkPopupAllow(ori, 2);
    }
    public void removePopup(String ori) {
        if(ori == null) return;
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DELETE from popup where origin='"+ HistoryDatabase.escapeQuotes(ori) + "'");
    }
    public void setFavorOrder(int order) {
        this.favorOrder = order;
        Settings.putInt("favor_order", order);
    }
    @Override
    public int getPlacingMode() {
        if(this.favorOrder == null)
            this.favorOrder = Settings.getIntOr("favor_order", 1);
        return this.favorOrder;
    }
    @Override
    public int importBookmark(SiteItem s, boolean excludeFolder) {
        // 북마크 중복검사
        final String url = s.getUrl();
        // With excludeFolder true, a URL already present in any folder counts as a duplicate;
        // otherwise only the target folder is checked. A duplicate returns -1 and nothing is
        // inserted.
        if (excludeFolder ? this.countByUrl(url) != 0 : this.countByUrlInFolder(s.getFolder(), url) != 0)
            return -1;

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "INSERT INTO " + "bookmark" + " " + "VALUES(null, " + 0 + ",'" + HistoryDatabase.escapeQuotes(s.getTitle()) + "', '" + HistoryDatabase.escapeQuotes(url) + "', '" + HistoryDatabase.escapeQuotes(s.getFolder()) + "', 0, 0);";
        db.execSQL(sql);
        // last_insert_rowid is tracked per connection, so this returns the id of the row that this
        // db just inserted.
        SQLiteStatement statement = db.compileStatement("select last_insert_rowid()");
        int lastID = (int) statement.simpleQueryForLong();
        statement.close();
        // Mode 2 calls insertAtPlace, mode 1 placeLast, and mode 0 the int overload of shiftPlaces
        // with the new id; any other mode leaves the row at place 0.
        switch(this.getPlacingMode()) {
            case 2:
                this.insertAtPlace(db, lastID);
                break;
            case 1:
                this.placeLast(db);
                break;
            case 0:
                this.shiftPlaces(db, lastID);
                break;
        }
        return lastID;
    }

    /** Bookmark order chosen in the clear dialog: 0 name, 1 URL, 2 time added. */
    public int getSortMode() {
        return Settings.getIntOr("bookmark_sort", 2);
    }

    /** Stores the order and renumbers the places of every folder in that order. */
    public void setSortMode(int mode) {
        Settings.putInt("bookmark_sort", mode);
        // Any mode other than 0 and 1 sorts by _ID, which is insertion order.
        String key = mode == 0 ? "title" : mode == 1 ? "url" : "_ID";
        // Each row's place becomes the number of rows with the same folder value that sort before
        // it, with ties broken by _ID, giving places 0 to n-1. Titles b (id 1), a (id 2) and a (id
        // 3) get places 2, 0 and 1. Folder rows are ranked together with bookmarks.
        getReadableDatabase().execSQL("UPDATE bookmark SET place=(SELECT COUNT(*) FROM bookmark b WHERE b.folder=bookmark.folder AND (b." + key + "<bookmark." + key + " OR (b." + key + "=bookmark." + key + " AND b._ID<bookmark._ID)))");
    }

    /** Deletes the bookmarks (not folders) whose page had no visit in the last two weeks: the table keeps no dates, history does. */
    public void deleteOlderBookmarks(SQLiteDatabase db, boolean clearIcons) {
        java.util.Set<String> recent = new java.util.HashSet<>();
        // The cutoff is now minus 14 times 86400000 ms, which is 1209600000 ms; the URLs of
        // history rows with a later day value go into the set.
        try (Cursor c = HistoryDatabase.getInstance(net.belvavio.browser.MainActivity.getInstance()).getReadableDatabase().rawQuery(
                "SELECT url FROM history WHERE day>?", new String[]{String.valueOf(System.currentTimeMillis() - 14L * 86400000L)})) {
            while (c.moveToNext()) recent.add(c.getString(0));
        }
        ArrayList<String> old = new ArrayList<>();
        // Only fn=0 rows are checked, and a URL must equal a recent history URL exactly, so the
        // same page under a different URL string counts as unvisited.
        try (Cursor c = db.rawQuery("SELECT _ID, url FROM bookmark WHERE fn=0", null)) {
            while (c.moveToNext()) if (!recent.contains(c.getString(1))) old.add(c.getString(0));
        }
        // Ids are collected first and deleted after the cursor is closed, each one bound as a
        // parameter.
        for (String id : old) db.execSQL("DELETE FROM bookmark WHERE _ID=?", new Object[]{id});
        // clearIcons reopens the shared bitmap cache that SiteItem fills with favicons.
        if (clearIcons) app.shared.BitmapCacheProvider.getCache().reopen(net.belvavio.browser.MainActivity.getInstance());
    }

    /** Deletes every bookmark (not folders) of every day. */
    public void deleteBookmarksByDay(SQLiteDatabase db, boolean clearIcons) {
        // Folder rows are kept, so the folders remain, now empty.
        db.execSQL("DELETE FROM bookmark WHERE fn=0");
        if (clearIcons) app.shared.BitmapCacheProvider.getCache().reopen(net.belvavio.browser.MainActivity.getInstance());
    }

    /** Deletes every folder with the bookmarks inside it. */
    public void deleteFolders(SQLiteDatabase db, boolean clearIcons) {
        // Removes folder rows and every row whose folder is non-empty; rows whose folder is empty
        // are kept.
        db.execSQL("DELETE FROM bookmark WHERE fn=1 OR folder!=''");
        if (clearIcons) app.shared.BitmapCacheProvider.getCache().reopen(net.belvavio.browser.MainActivity.getInstance());
    }
}
