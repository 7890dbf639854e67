/*
 * Keeps site tiles in the home table through the shared BookmarkDatabase base class, seeding it
 * with every default site and migrating older schemas. Unlike BookmarkDb, an import always places
 * the new row last and checks duplicates only within the target folder. Default sites keep their
 * list order and their special flag instead of being reversed or skipped.
 */
package app.bookmark;

import app.history.HistoryDatabase;
import app.shared.DefaultSites;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class HomeDb extends BookmarkDatabase {
    public HomeDb(Context context) {
        // Schema version 7; onUpgrade runs the base upgrade and then the sp migration.
        super(context, "homeHelper.db", null, 7);
        setTableName("home");
    }
    private void migrateSpecialUrls(SQLiteDatabase db, int oldVersion) {
        // Databases older than version 5 lack the sp column, so it is added with default 0. It is
        // then set to 1 for rows matching two known special URLs, the first by prefix through the
        // trailing % and the second by exact match.
        if(oldVersion < 5) {
            db.execSQL("alter table home add column sp INTEGER default 0");
            db.execSQL("update home set sp=1 where url like'" + HistoryDatabase.escapeQuotes("https://link.coupang.com/re/AFFHOME?lptag=YOUR_AFFILIATE_ID") + "%'");
            db.execSQL("update home set sp=1 where url ='" + HistoryDatabase.escapeQuotes("https://www.gamezop.com/?id=YOUR_PARTNER_ID") + "'");
        }
    }
    @Override
    public int importBookmark(SiteItem s, boolean __) {
        final String url = s.getUrl();
        if (this.countByUrlInFolder(s.getFolder(), url) != 0)
            return -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String folder = HistoryDatabase.escapeQuotes(s.getFolder());
        String sql = "INSERT INTO " + "home" + " "
                + "VALUES(null, "
                + 0 + ",'"
                + HistoryDatabase.escapeQuotes(s.getTitle()) + "', '"
                + HistoryDatabase.escapeQuotes(url) + "', '"
                + folder + "', "
                + 0 + ", 0);";
        db.execSQL(sql);
        // The id is read on the same connection right after the insert, before placeLast renumbers
        // the places.
        SQLiteStatement statement = db.compileStatement("select last_insert_rowid()");
        int lastID = (int) statement.simpleQueryForLong();
        statement.close();
        this.placeLast(db);
        return lastID;
    }
    public ArrayList<SiteItem> getItems() {
        return this.queryBookmarks("SELECT * FROM " + "home" + " WHERE folder = '" + HistoryDatabase.escapeQuotes(currentFolder) + "' order by place asc");
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        db.execSQL(super.createTableSql("home"));
        StringBuilder sBuilder = new StringBuilder();
        DefaultSites defaultSites = new DefaultSites();
        ArrayList<SiteItem> sites = defaultSites.getDefaults();
        int size = sites.size();
        for(int i = 0; i < size; i++) {
            SiteItem item = sites.get(i);

            sBuilder.setLength(0);
            sBuilder.append("INSERT INTO ").append("home").append(" ");
            sBuilder.append("VALUES(");
            sBuilder.append("null, ");
            // Place is the index in the default list, so ascending place keeps the list order.
            sBuilder.append(i).append(", ");
            sBuilder.append("'").append(HistoryDatabase.escapeQuotes(item.getTitle())).append("', ");
            sBuilder.append("'").append(HistoryDatabase.escapeQuotes(item.getUrl())).append("', ");
            // Appends the single quote in range 0 to 1 and then the closing quote, giving an empty
            // folder.
            sBuilder.append("'", 0, 1).append("', "); // folder
            sBuilder.append("0, ");
            // Special defaults are stored with sp 1 rather than skipped.
            if(item.isSpecial())
                sBuilder.append("1) ");
            else
                sBuilder.append("0) ");
            db.execSQL(sBuilder.toString());
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        this.migrateSpecialUrls(db, oldVersion);
    }
}
