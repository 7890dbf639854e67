/*
 * Keeps a SQLite table of downloads with one row per download. The full item is stored as Gson
 * JSON in the struct column, while name, mimeType, size, day, fin and author are kept as separate
 * columns for searching, sorting and counting. Rows are written from DownloadItem objects or built
 * from an HlsStream, whose segment progress is saved by rewriting only the JSON. Listing and bulk
 * deletion both start from a fixed SQL string and insert the sort key and the optional filter at
 * fixed character offsets.
 */
package app.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import app.download.list.DownloadItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Opens download.db at schema version 2, so SQLiteOpenHelper runs onCreate on a fresh database and
 * onUpgrade on a version 1 one.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    public DownloadDatabase(Context context) {
        super(context, "download.db", null, 2);
    }
    /**
     * Matches rows whose name or author contains query and, when mime is non-empty, whose mimeType
     * starts with mime; e.g. "cat" and "video/" bind "%cat%", "%cat%" and "video/%". An empty
     * query binds "%%", which matches any non-null name or author.
     */
    public int countSearchResults(String query, String mime) {
        String stringBuilder = "SELECT COUNT(*) FROM download WHERE (name LIKE ? or author Like ?)" +
                (!mime.isEmpty() ? " and mimeType LIKE ?;" : "");
        SQLiteDatabase database = getReadableDatabase();
        try (SQLiteStatement stringBuilderStatement = database.compileStatement(stringBuilder)) {
            stringBuilderStatement.bindString(1, "%" + query + "%");
            stringBuilderStatement.bindString(2, "%" + query + "%");
            if (!mime.isEmpty()) {
                stringBuilderStatement.bindString(3, mime + "%");
            }
            return (int)stringBuilderStatement.simpleQueryForLong();
        }
    }

    public long getDownloadDay(int id) {
        SQLiteDatabase database = getReadableDatabase();
        // The int id is concatenated as a number literal; simpleQueryForLong throws
        // SQLiteDoneException if no row has this _ID.
        String stringBuilder = "select day from download where _ID =" + id;
        SQLiteStatement stringBuilderStatement = database.compileStatement(stringBuilder);
        return stringBuilderStatement.simpleQueryForLong();
    }

    public void insertDownload(DownloadItem item) {
        SQLiteDatabase database = getReadableDatabase();
        // Values fill the columns by position in onCreate order, so getLocalPath lands in
        // mimeType, the current time in day, the queued flag as 0 or 1 in fin, and getSavedName in
        // author.
        String sql = "INSERT INTO download VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        database.execSQL(sql, new Object[]{
                item.getDownloadId(),
                item.getFileName(),
                item.toJson(),
                item.getLocalPath(),
                item.getSizeBytes(),
                System.currentTimeMillis(),
                item.isQueued() ? 1 : 0,
                item.getSavedName()
        });
    }

    /**
     * Builds an item from the task's getters as paired below and inserts it, not queued; without a
     * segment list the part count keeps its default.
     */
    public void insertFromTask(HlsStream task) {
        DownloadItem item = new DownloadItem();
        item.setDownloadId(task.getRetries());
        item.setUrl(task.getChecksum());
        item.setFileName(task.getFileName());
        item.setMimeType(task.getExtension());
        item.setReferrer(task.getUrl());
        item.setHeaders(task.getRequestHeaders());
        item.setSizeBytes(task.getEstimatedSize());
        item.setLocalPath(task.getSource().getMimeType());
        item.setSavedName(task.getTitle());
        item.setQueued(false);
        if (task.getSegmentUrls() != null) {
            item.setPartCount(task.getSegmentUrls().size());
        }

        insertDownload(item);
    }
    public ArrayList<DownloadItem> queryDownloads(String search, String mime, int sortOrder, int offset) {
        return queryDownloadsWithLimit(search, mime, sortOrder, offset, 20);
    }

    public ArrayList<DownloadItem> queryDownloadsWithLimit(String search, String mime, int sortOrder, int offset, int limit) {
        ArrayList<DownloadItem> result = new ArrayList();
        // Offset and limit are concatenated ints, e.g. offset 40 ends the string in "limit 40,
        // 20". A sortOrder outside 0 to 3 returns the empty list before the database is touched.
        StringBuilder query = new StringBuilder("SELECT struct,fin FROM download ORDER BY limit " + offset + ", " + limit);
        // the sort key goes right after "ORDER BY", the filter right after the table name
        if (sortOrder == 0) query.insert(41, " day desc ");
        else if (sortOrder == 1) query.insert(41, " day asc ");
        else if (sortOrder == 2) query.insert(41, " name asc ");
        else if (sortOrder == 3) query.insert(41, " size desc ");
        else return result;
        // args stays null when neither search nor mime is given, so every row is listed in the
        // chosen order.
        String[] args = null;
        if (!mime.isEmpty()) {
            // Offset 31 lies before the sort key already placed at 41, so this later insert does
            // not shift the key. Once mime is set the name/author pattern is bound as well, and
            // the "etc/" choice matches the "text/" prefix.
            query.insert(31, " where (name like ? or author like ?) and mimeType like ?");
            args = new String[]{"%" + search + "%", "%" + search + "%", (mime.equals("etc/") ? "text/" : mime) + "%"};
        } else if (!search.isEmpty()) {
            // E.g. sortOrder 0 with search "cat" runs "SELECT struct,fin FROM download where name
            // like ? or author like ? ORDER BY  day desc limit 0, 20".
            query.insert(31, " where name like ? or author like ?");
            args = new String[]{"%" + search + "%", "%" + search + "%"};
        }
        SQLiteDatabase database = getReadableDatabase();
        try (Cursor cursor = database.rawQuery(query.toString(), args)) {
            // Each struct value is parsed into a DownloadItem, and its queued flag is then
            // overwritten from whether fin is 1.
            if (cursor != null && cursor.getCount() > 0) {
                Gson g = new Gson();
                Type type = new TypeToken<DownloadItem>() {}.getType();
                while (cursor.moveToNext()) {
                    DownloadItem item = (DownloadItem) g.fromJson(cursor.getString(0), type);
                    item.setQueued(cursor.getInt(1) == 1);
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Rewrites only name, struct and mimeType (from getLocalPath, as in insertDownload) of the row
     * keyed by the download id; no row changes if the id is absent.
     */
    public void updateDownload(DownloadItem item) {
        SQLiteDatabase database = getReadableDatabase();
        String query = "UPDATE download SET name=?, struct=?, mimeType=? WHERE _ID=?";
        database.execSQL(query, new Object[]{item.getFileName(), item.toJson(), item.getLocalPath(), item.getDownloadId()});
    }

    /**
     * Replaces only the struct JSON with a new item built from the task, which records the segment
     * count and getErrorCount as completed parts. Fields not set here are not taken from the old
     * JSON. Does nothing without a segment list.
     */
    public void updateStructFromTask(HlsStream task) {
        if (task.getSegmentUrls() != null) {
            DownloadItem item = new DownloadItem();
            item.setDownloadId(task.getRetries());
            item.setUrl(task.getChecksum());
            item.setFileName(task.getFileName());
            item.setMimeType(task.getExtension());
            item.setReferrer(task.getUrl());
            item.setHeaders(task.getRequestHeaders());
            item.setSizeBytes(task.getEstimatedSize());
            item.setPartCount(task.getSegmentUrls().size());
            item.setCompletedParts(task.getErrorCount());
            SQLiteDatabase database = getReadableDatabase();
            String query = "UPDATE download SET struct=? WHERE _ID=?";
            database.execSQL(query, new Object[]{item.toJson(), task.getRetries()});
        }
    }

    public void updateStruct(HlsStream task) {
        if (task.getSegmentUrls() != null) {
            DownloadItem item = new DownloadItem();
            item.setDownloadId(task.getRetries());
            item.setFileName(task.getFileName());
            item.setMimeType(task.getExtension());
            item.setUrl(task.getChecksum());
            item.setReferrer(task.getUrl());
            item.setHeaders(task.getRequestHeaders());
            item.setSizeBytes(task.getEstimatedSize());
            item.setPartCount(task.getSegmentUrls().size());
            item.setCompletedParts(task.getErrorCount());
            SQLiteDatabase database = getReadableDatabase();
            String query = "UPDATE download SET struct=? WHERE _ID=?";
            database.execSQL(query, new Object[]{item.toJson(), item.getDownloadId()});
        }
    }

    /**
     * Deletes every matching row after the first offset rows in the chosen order, e.g. offset 20
     * keeps the first page of 20. 2147483647 is the largest int, so the limit leaves out no later
     * rows. A sortOrder outside 0 to 3 deletes nothing.
     */
    public void deleteDownloads(String search, String mime, int sortOrder, int offset) {
        StringBuilder query = new StringBuilder("DELETE FROM download WHERE _ID IN (SELECT _ID FROM (SELECT _ID FROM download ORDER BY LIMIT " + offset + ", " + 2147483647 + ")a);");
        // the sort key goes right after "ORDER BY", the filter right after the inner table name
        if (sortOrder == 0) query.insert(85, " day desc ");
        else if (sortOrder == 1) query.insert(85, " day asc ");
        else if (sortOrder == 2) query.insert(85, " name asc ");
        else if (sortOrder == 3) query.insert(85, " size desc ");
        else return;
        // Offsets 76 (after the inner "download") and 85 (after "BY") play the roles of 31 and 41
        // in queryDownloadsWithLimit, with the filter again inserted second.
        Object[] args = new Object[0];
        if (!mime.isEmpty()) {
            query.insert(76, " where (name like ? or author like ?) and mimeType like ?");
            args = new Object[]{"%" + search + "%", "%" + search + "%", (mime.equals("etc/") ? "text/" : mime) + "%"};
        } else if (!search.isEmpty()) {
            query.insert(76, " where name like ? or author like ?");
            args = new Object[]{"%" + search + "%", "%" + search + "%"};
        }
        SQLiteDatabase database = getReadableDatabase();
        database.execSQL(query.toString(), args);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE download (  _ID INTEGER PRIMARY KEY, name TEXT, struct TEXT,  mimeType TEXT,  size INTEGER, day INTEGER, fin INTEGER, author TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A version 1 database gains the author column; its existing rows read NULL there.
        if (oldVersion < 2) {
            database.execSQL("ALTER TABLE download ADD COLUMN author TEXT");
        }
    }

    public void deleteDownload(int downloadId) {
        SQLiteDatabase database = getReadableDatabase();
        StringBuilder query = new StringBuilder()
            .append("DELETE FROM download WHERE _ID=")
            .append(downloadId);
        database.execSQL(query.toString());
    }

    /**
     * Sets fin to 1, which queryDownloadsWithLimit reads back as the queued flag.
     */
    public void markFinished(int downloadId) {
        SQLiteDatabase database = getReadableDatabase();
        StringBuilder query = new StringBuilder()
            .append("UPDATE download SET fin=1 WHERE _ID=")
            .append(downloadId);
        database.execSQL(query.toString());
    }

    public String getAuthor(int downloadId) {
        SQLiteDatabase database = getReadableDatabase();
        String query = "select author from download where _ID =" + downloadId;
        SQLiteStatement statement = database.compileStatement(query);
        return statement.simpleQueryForString();
    }

    /**
     * An empty prefix counts all rows; "video/" binds "video/%".
     */
    public int countByMimeType(String mimePrefix) {
        String query = "SELECT COUNT(*) FROM download" +
            (!mimePrefix.isEmpty() ?
                " where mimeType like ?;" :
                "");
        SQLiteDatabase database = getReadableDatabase();
        SQLiteStatement statement = database.compileStatement(query);
        if (!mimePrefix.isEmpty()) {
            statement.bindString(1, mimePrefix + "%");
        }
        return (int)statement.simpleQueryForLong();
    }
}
