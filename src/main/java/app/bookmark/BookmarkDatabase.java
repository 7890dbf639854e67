/*
 * Stores bookmarks and folders as rows of one SQLite table and reads and rewrites them with SQL
 * built per call. Each row holds an id, a place used for ordering, a title, a url, a
 * slash-separated folder path and two flags, fn marking folder rows and sp. Folder nesting exists
 * only in those path strings, so renaming or moving a folder also rewrites the path prefix of
 * every row beneath it using substr expressions. The table name and the current folder are shared
 * state: setTableName must run before any query, and setCurrentFolder decides where rename and
 * placement act. Every statement goes through getReadableDatabase, which reuses the handle
 * captured in onCreate or onUpgrade when there is one.
 */
package app.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import app.history.HistoryDatabase;

public class BookmarkDatabase extends SQLiteOpenHelper {
    /**
     * Concatenated into every statement, so it stays null until setTableName is called.
     */
    protected String tableName;
    /**
     * Path of the folder being browsed, where "" is the root; it is pasted into SQL string
     * literals, which is why setCurrentFolder strips quotes.
     */
    protected String currentFolder = "";
    /**
     * Handle kept from onCreate or onUpgrade; getReadableDatabase returns it in preference to the
     * superclass's.
     */
    private SQLiteDatabase db = null;

    BookmarkDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    // SQL expression replacing the path segment of oldTitleLength characters after prefixLength with newTitle
    private String folderRenameExpr(int prefixLength, int oldTitleLength, String newTitle) {
        // Example: folder "A/Old/x", prefixLength 2 for "A/", oldTitleLength 3, newTitle "New"
        // gives "A/" || 'New' || substr(folder, 6), where substr yields "/x", so the result is
        // "A/New/x"; quotes in newTitle are doubled to stay inside the literal.
        return " substr(folder, 1, " + prefixLength + ") || '" + newTitle.replace("'", "''") + "' || substr(folder, " + (prefixLength + oldTitleLength + 1) + ") ";
    }

    // SQL expression replacing the leading prefixLength - 1 characters of folder with newPrefix
    private String folderPrefixExpr(int prefixLength, String newPrefix) {
        // Example: old path "Old" gives prefixLength 4, so folder "Old/x" becomes 'New' || "/x" =
        // "New/x", and folder "Old" itself becomes "New" because substr past the end is empty.
        return "'" + newPrefix.replace("'", "''") + "' || substr(folder, " + prefixLength + ") ";
    }

    /**
     * The query must return columns in table order (id, place, title, url, folder, fn, sp); a
     * positive fn marks the item as a header and a positive sp marks it special, and the cursor is
     * closed by try-with-resources.
     */
    protected final ArrayList<SiteItem> queryBookmarks(String sql) {
        ArrayList<SiteItem> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                SiteItem site = new SiteItem();
                site.setKind(cursor.getInt(0));
                site.setOrder(cursor.getInt(1));
                site.setTitle(cursor.getString(2));
                site.setUrl(cursor.getString(3));
                site.setFolder(cursor.getString(4));
                site.setHeader(cursor.getInt(5) > 0);
                site.setSpecial(cursor.getInt(6) > 0);
                items.add(site);
            }
        }
        return items;
    }

    // 0: new folder goes first, 1: last in the table, 2: after the last folder of the current folder
    public int getPlacingMode() {
        // Always returns 1, so addBookmark always uses placeLast.
        return 1;
    }

    public ArrayList<SiteItem> getFeaturedBookmarks() {
        ArrayList<SiteItem> list = new ArrayList<>();
        // Only folder rows (fn=1) in place order; url is not selected, so the column indexes shift
        // and folder is read from index 3.
        String sql = "SELECT _ID,place,title,folder FROM " + tableName + " WHERE fn=1 order by place asc";
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                SiteItem site = new SiteItem();
                site.setKind(cursor.getInt(0));
                site.setOrder(cursor.getInt(1));
                site.setTitle(cursor.getString(2));
                site.setFolder(cursor.getString(3));
                site.setHeader(true);
                list.add(site);
            }
        }
        return list;
    }

    public void updateBookmark(SiteItem site) {
        // The row id travels in the item's kind field, as queryBookmarks fills it; title and url
        // are quote-escaped because they are pasted into the statement.
        String escapedTitle = HistoryDatabase.escapeQuotes(site.getTitle());
        String escapedUrl = HistoryDatabase.escapeQuotes(site.getUrl());

        String query = "UPDATE " + tableName +
                " set title='" + escapedTitle + "', url='" + escapedUrl +
                "' where _ID=" + site.getKind();

        getReadableDatabase().execSQL(query);
    }

    public void renameBookmark(int id, String oldTitle, String newTitle) {
        // Quote, percent and slash are removed, since slash separates path segments and the title
        // is pasted unbound into both statements.
        String sanitizedTitle = newTitle.replaceAll("['%/]", "");
        SQLiteDatabase database = getReadableDatabase();

        String updateQuery = "UPDATE " + tableName +
                " set title='" + sanitizedTitle +
                "' where _ID=" + id;
        database.execSQL(updateQuery);

        // Inside a folder only the segment after the current folder changes; at the root the old
        // title is the whole leading segment.
        if (!currentFolder.isEmpty()) {
            // Example: currentFolder "A" gives prefixLength 2, so the segment starts right after
            // "A/".
            int prefixLength = (currentFolder + "/").length();
            int oldTitleLength = oldTitle.length();
            String folderExpr = folderRenameExpr(prefixLength, oldTitleLength, sanitizedTitle);

            String oldPath = currentFolder + "/" + oldTitle;
            String subfolderQuery = "UPDATE " + tableName +
                    " set folder = (" + folderExpr +
                    ") where folder = ? or folder like ?";
            // Matches direct children, whose folder equals the old path, and deeper rows, whose
            // folder begins with it plus a slash.
            database.execSQL(subfolderQuery, new Object[]{oldPath, oldPath + "/%"});
        } else {
            // The +1 makes substr resume right after the old title, keeping the following slash
            // and the rest of the path.
            int prefixLength = oldTitle.length() + 1;
            String folderExpr = folderPrefixExpr(prefixLength, sanitizedTitle);

            String subfolderQuery = "UPDATE " + tableName +
                    " set folder = (" + folderExpr +
                    ") where folder = ? or folder like ?";
            database.execSQL(subfolderQuery, new Object[]{oldTitle, oldTitle + "/%"});
        }
    }

    public void moveBookmark(int id, int position, String targetFolder) {
        SQLiteDatabase database = getReadableDatabase();
        // The folder is changed first, so the MAX below already counts the moved row.
        String updateFolderQuery = "UPDATE " + tableName + " set folder = ? where _ID =" + id;
        database.execSQL(updateFolderQuery, new Object[]{targetFolder});

        String maxPlaceQuery = "SELECT MAX(place) FROM " + tableName + " WHERE folder = ?";
        int maxPlace = (int) DatabaseUtils.longForQuery(database, maxPlaceQuery, new String[]{targetFolder});

        // Which branch runs depends on how the folder's highest place compares with the requested
        // position; either branch shifts places across the whole table, not only the target
        // folder.
        if (maxPlace > position) {
            String decrementPlacesQuery = "UPDATE " + tableName + " set place = place-1 where place <= " + maxPlace;
            database.execSQL(decrementPlacesQuery);
        } else {
            String incrementPlacesQuery = "UPDATE " + tableName + " set place = place+1 where place >= " + maxPlace;
            database.execSQL(incrementPlacesQuery);
        }

        // The moved row finally takes the folder's former highest place.
        String setPlaceQuery = "UPDATE " + tableName + " set place=" + maxPlace + " where _ID=" + id;
        database.execSQL(setPlaceQuery);
    }

    public int importBookmark(SiteItem item, boolean isFolder) {
        throw null;
    }

    public int addBookmark(String title, String url) {
        String sanitizedTitle = url.replace("'", "").replace("%", "");
        SQLiteDatabase database = getReadableDatabase();

        String countQuery = "SELECT COUNT(*) FROM " + tableName +
                " WHERE fn=1 and folder = ? and title=?";
        long count = DatabaseUtils.longForQuery(database, countQuery, new String[]{title, sanitizedTitle});

        if (count == 0) {
            // Positional insert in table column order: null lets AUTOINCREMENT pick the id, place
            // starts at 0, url is empty, fn is 1 and sp is 0.
            String insertQuery = "INSERT INTO " + tableName +
                    " VALUES(null,0,?,'',?,1,0)";
            database.execSQL(insertQuery, new Object[]{sanitizedTitle, title});

            String lastInsertQuery = "select last_insert_rowid()";
            // Read right after the insert on the same connection so it returns this row's id; the
            // id is narrowed to int.
            int id = (int) database.compileStatement(lastInsertQuery).simpleQueryForLong();
            switch (getPlacingMode()) {
                case 0:
                    shiftPlaces(database, id);
                    break;
                case 2:
                    insertAtPlace(database, id);
                    break;
                case 1:
                    placeLast(database);
                    break;
            }
            // Returns the new id, or -1 below when a matching row already exists.
            return id;
        }
        return -1;
    }

    void placeLast(SQLiteDatabase db) {
        // Example: when the highest place in the table is 7, the row gets 8; it targets
        // last_insert_rowid, so it must run right after an insert on this connection, as
        // addBookmark and saveBookmark do.
        String query = "UPDATE " + tableName + " set place=(SELECT MAX(place)+1 from " + tableName + ") where _ID=last_insert_rowid()";
        db.execSQL(query);
    }

    void shiftPlaces(SQLiteDatabase db, int id) {
        // Moves every other row of the current folder down one place so the new row, left at place
        // 0, comes first.
        String query = "UPDATE " + tableName + " set place=place+1 where _ID!=" + id + " and folder='" + currentFolder + "'";
        db.execSQL(query);
    }

    void insertAtPlace(SQLiteDatabase db, int id) {
        // Puts the row one past the highest place among folder rows of the current folder, so it
        // lands after the existing folders.
        String updatePlaceQuery = "UPDATE " + tableName + " set place=MAX((SELECT MAX(place)+1 from " + tableName + " where fn=1 and folder='" + currentFolder + "'),0) where _ID='" + id + "'";
        db.execSQL(updatePlaceQuery);

        String getPlaceQuery = "SELECT place FROM " + tableName + " WHERE _ID='" + id + "'";
        long place = db.compileStatement(getPlaceQuery).simpleQueryForLong();

        // Place 0 means nothing precedes it, so every other row shifts down instead; otherwise
        // only rows at or after the new place move. Example: folders at 0 to 2 give place 3, and
        // rows at 3 and above become 4 and above.
        if (place == 0) {
            shiftPlaces(db, id);
        } else {
            String shiftPlacesQuery = "UPDATE " + tableName + " set place=place+1 where  _ID!='" + id + "' and folder='" + currentFolder + "' and place>='" + place + "'";
            db.execSQL(shiftPlacesQuery);
        }
    }

    public void deleteById(int id) {
        String query = "DELETE from " + tableName + " where _ID=" + id;
        getReadableDatabase().execSQL(query);
    }

    public void deleteFolder(int id, String folder) {
        // Removes the folder row by id together with every row whose path is that folder or lies
        // beneath it.
        String query = "DELETE from " + tableName + " where folder=? or folder like ? or _ID =" + id;
        getReadableDatabase().execSQL(query, new Object[]{folder, folder + "/%"});
    }

    public void deleteByUrl(String url) {
        // Deletes every row with this url, whatever its folder.
        String deleteQuery = "DELETE from " + tableName + " where url='" + HistoryDatabase.escapeQuotes(url) + "'";
        getReadableDatabase().execSQL(deleteQuery);
    }

    public void saveBookmark(SiteItem item) {
        String url = item.getUrl();
        String folder = item.getFolder();
        String title = item.getTitle();
        SQLiteDatabase db = getReadableDatabase();
        // An existing entry with the same url in the same folder is deleted first, so saving
        // replaces it rather than duplicating it.
        int count = countByUrlInFolder(folder, url);
        if (count != 0) {
            String escapedUrl = HistoryDatabase.escapeQuotes(url);
            String deleteQuery = "DELETE from " + tableName + " where folder=? and url='" + escapedUrl + "'";
            db.execSQL(deleteQuery, new Object[]{folder});
        }
        // Inserted as a non-folder row (fn 0, sp 0) at place 0, then moved past every other row by
        // placeLast.
        String insertQuery = "INSERT INTO " + tableName + " VALUES(null, 0,'" + HistoryDatabase.escapeQuotes(title) + "', '" + HistoryDatabase.escapeQuotes(url) + "', '" + HistoryDatabase.escapeQuotes(folder) + "', 0, 0)";
        db.execSQL(insertQuery);
        placeLast(db);
    }

    public ArrayList<SiteItem> searchBookmarks(String keyword) {
        String sanitizedKeyword = HistoryDatabase.sanitizeKeyword(keyword);
        ArrayList<SiteItem> list = new ArrayList<>();

        // SELECT * relies on the column order of createTableSql; folders come first, then higher
        // places, and sp is not read.
        String sql = "SELECT * FROM " + tableName +
                " WHERE title like '%" + sanitizedKeyword + "%' or url like '%" + sanitizedKeyword + "%' order by fn desc, place desc";

        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                SiteItem site = new SiteItem();
                site.setKind(cursor.getInt(0));
                site.setOrder(cursor.getInt(1));
                site.setTitle(cursor.getString(2));
                site.setUrl(cursor.getString(3));
                site.setFolder(cursor.getString(4));
                site.setHeader(cursor.getInt(5) > 0);
                list.add(site);
            }
        }
        return list;
    }

    public int countByUrl(String url) {
        String sanitizedUrl = HistoryDatabase.escapeQuotes(url);
        String query = "SELECT COUNT(*) FROM " + tableName + " WHERE url = '" + sanitizedUrl + "'";
        long count = getReadableDatabase().compileStatement(query).simpleQueryForLong();
        return (int) count;
    }

    int countByUrlInFolder(String folder, String url) {
        // The folder is bound as a parameter while the url is escaped and pasted in.
        String query = "SELECT COUNT(*) FROM " + tableName + " WHERE folder=? and url = '" + HistoryDatabase.escapeQuotes(url) + "'";
        long count = DatabaseUtils.longForQuery(getReadableDatabase(), query, new String[]{folder});
        return (int) count;
    }

    public int countFolderTitle(String folder, String title) {
        // Counts folder rows with this title directly inside folder; the title passes through
        // sanitizeKeyword before it is pasted in.
        String query = "SELECT COUNT(*) FROM " + tableName + " WHERE fn=1 and folder=? and title = '" + HistoryDatabase.sanitizeKeyword(title) + "'";
        long count = DatabaseUtils.longForQuery(getReadableDatabase(), query, new String[]{folder});
        return (int) count;
    }

    public void setCurrentFolder(String folder) {
        // Quotes are removed because currentFolder is concatenated into SQL literals elsewhere in
        // this class.
        currentFolder = folder.replace("'", "");
    }

    public void setPlace(int id, int place) {
        String sql = "UPDATE " + tableName + " set place=" + place + " where _ID=" + id;
        getReadableDatabase().execSQL(sql);
    }

    public void setTableName(String s) {
        tableName = s;
    }

    public int getPlace(int id) {
        String sql = "SELECT place FROM " + tableName + " WHERE _id=" + id;
        return (int) getReadableDatabase().compileStatement(sql).simpleQueryForLong();
    }

    public int countAll() {
        String query = "SELECT COUNT(*) FROM " + tableName;
        long count = getReadableDatabase().compileStatement(query).simpleQueryForLong();
        return (int) count;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Prefers the handle captured during onCreate or onUpgrade, otherwise opens one through
        // SQLiteOpenHelper.
        return db != null ? db : super.getReadableDatabase();
    }

    public void clearAll() {
        SQLiteDatabase database = getReadableDatabase();
        database.execSQL("DELETE from " + tableName);
        // Resetting the AUTOINCREMENT counter makes new ids start again at 1, and VACUUM then
        // shrinks the database file.
        database.execSQL("UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE name = '" + tableName + "'");
        database.execSQL("VACUUM");
    }

    /**
     * Creates a folder row titled title inside folder unless one already exists; its place stays 0
     * because no placement step follows.
     */
    public void addFolderIfMissing(String folder, String title) {
        String sanitizedTitle = title.replace("'", "").replace("%", "");
        SQLiteDatabase db = getReadableDatabase();

        String countQuery = "SELECT COUNT(*) FROM " + tableName +
                " WHERE fn=1 and folder = ? and title=?";
        int count = (int) DatabaseUtils.longForQuery(db, countQuery, new String[]{folder, sanitizedTitle});

        if (count == 0) {
            String insertQuery = "INSERT INTO " + tableName +
                    " VALUES(null,0,?,'',?,1,0)";
            db.execSQL(insertQuery, new Object[]{sanitizedTitle, folder});
        }
    }

    @Override
    public void onCreate(SQLiteDatabase kdb) {
        // Only keeps the handle so later calls reuse it while the helper is still opening.
        db = kdb;
    }

    @Override
    public void onUpgrade(SQLiteDatabase kdb, int oldVersion, int newVersion) {
        db = kdb;
    }

    /**
     * Column order matters: the positional INSERTs and the index-based cursor reads assume exactly
     * this sequence, and AUTOINCREMENT keeps the counter that clearAll resets.
     */
    protected String createTableSql(String tableName) {
        return " CREATE TABLE " + tableName +
                " (  _ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "  place INTEGER," +
                "  title TEXT," +
                "  url TEXT," +
                "  folder TEXT," +
                "  fn INTEGER," +
                "  sp INTEGER) ";
    }

    public int countTitle(String title, String folder) {
        String query = "SELECT COUNT(*) FROM " + tableName + " WHERE fn=1 and folder=? and title=?";
        long count = DatabaseUtils.longForQuery(getReadableDatabase(), query, new String[]{title, folder});
        return (int) count;
    }

    /**
     * Returns false without changing anything when toPath already holds a folder with this title.
     */
    public boolean moveFolder(String fromPath, String title, String toPath) {
        SQLiteDatabase database = getReadableDatabase();
        String checkExistenceQuery = "SELECT COUNT(*) FROM " + tableName + " WHERE fn=1 and folder = ? and title=?";
        int count = (int) DatabaseUtils.longForQuery(database, checkExistenceQuery, new String[]{toPath, title});

        if (count != 0) {
            return false;
        }

        // An empty path is the root, so no leading slash is added.
        String oldPath = fromPath.isEmpty() ? title : fromPath + "/" + title;
        String newPath = toPath.isEmpty() ? title : toPath + "/" + title;

        String updateFolderQuery = "UPDATE " + tableName + " set folder = ? where fn=1 and folder =? and title = ?";
        database.execSQL(updateFolderQuery, new Object[]{toPath, fromPath, title});

        // Example: fromPath "A", title "B", toPath "" gives oldPath "A/B" and prefixLength 4, so a
        // descendant "A/B/c" becomes "B" || "/c" = "B/c".
        int prefixLength = oldPath.length() + 1;
        String folderExpr = folderPrefixExpr(prefixLength, newPath);

        String updateSubfoldersQuery = "UPDATE " + tableName + " set folder =(" + folderExpr + ") where folder = ? or folder like ?";
        database.execSQL(updateSubfoldersQuery, new Object[]{oldPath, oldPath + "/%"});

        return true;
    }

    public String getCurrentFolder() {
        return currentFolder;
    }
}
