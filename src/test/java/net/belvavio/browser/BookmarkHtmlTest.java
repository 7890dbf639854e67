/*
 * Checks the Netscape bookmark HTML path of BookmarkHtml against BookmarkDb: writeEntries renders
 * the stored folder tree, and parseLine, fed one line at a time, rebuilds it. The rows helper
 * flattens the database into sorted folder|title|url strings, so two states compare with one
 * equals. parseLine returns the folder in effect after a line, and each call takes the previous
 * result, so lines must be fed in order starting from the root folder "". Each test clears the
 * database first so that rows from other tests do not count.
 */
package net.belvavio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.TreeSet;

import app.bookmark.BookmarkDb;
import app.bookmark.SiteItem;

/** Bookmarks written as Netscape bookmark HTML read back into the same folders, titles and URLs. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkHtmlTest {

    /**
     * Breadth-first walk: folders grows while it is iterated, so each header found queues its full
     * path (parent/title, or just title at the root) for a later pass.
     */
    private static TreeSet<String> rows(BookmarkDb db) {
        TreeSet<String> all = new TreeSet<>();
        ArrayList<String> folders = new ArrayList<>();
        folders.add("");
        for (int i = 0; i < folders.size(); i++) {
            for (SiteItem s : db.getItemsByFolder(folders.get(i))) {
                // A folder header records the marker "folder" in place of a URL; the TreeSet sorts
                // the rows, so only content is compared.
                all.add(s.getFolder() + "|" + s.getTitle() + "|" + (s.isHeader() ? "folder" : s.getUrl()));
                if (s.isHeader()) folders.add(s.getFolder().isEmpty() ? s.getTitle() : s.getFolder() + "/" + s.getTitle());
            }
        }
        return all;
    }

    @Test
    public void exportThenImportKeepsFoldersTitlesAndUrls() {
        BookmarkDb db = BookmarkDb.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        db.addFolderIfMissing("", "Work");
        db.addFolderIfMissing("Work", "News");
        // The & characters in the title and the query string, and the angle brackets in the next
        // title, have to be escaped on writing and decoded on reading.
        db.saveBookmark(site("", "Search & more", "https://search.example/?q=1&x=2"));
        db.saveBookmark(site("Work", "Mail <inbox>", "https://mail.example/"));
        db.saveBookmark(site("Work/News", "Paper", "http://paper.example/today"));
        TreeSet<String> before = rows(db);

        StringBuilder html = new StringBuilder("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<DL><p>\n");
        new BookmarkHtml(db, null).writeEntries(html, "");
        html.append("\n</DL><p>\n");

        db.clearAll();
        BookmarkHtml reader = new BookmarkHtml(db, new ArrayList<>());
        String folder = "";
        // Each line's result is the folder for the next line; after the closing </DL> the walk
        // must be back at the root, as asserted next.
        for (String line : html.toString().split("\n")) folder = reader.parseLine(folder, line);

        assertEquals("", folder);
        assertEquals(before, rows(db));
        assertTrue(before.contains("Work|Mail <inbox>|https://mail.example/"));
    }

    private static SiteItem site(String folder, String title, String url) {
        SiteItem s = new SiteItem();
        s.setFolder(folder);
        s.setTitle(title);
        s.setUrl(url);
        return s;
    }

    /** A file from another browser, with &amp; and &quot; in titles, imports the plain characters. */
    @Test
    public void importDecodesEntitiesInTitles() {
        BookmarkDb db = BookmarkDb.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        BookmarkHtml reader = new BookmarkHtml(db, new ArrayList<>());
        String folder = "";
        for (String line : new String[]{"<DT><H3 ADD_DATE=\"1\">R&amp;D</H3>", "<DL><p>",
                "<DT><A HREF=\"https://tv.example/\">Tom &amp; &quot;Jerry&quot;</A>", "</DL><p>"})
            folder = reader.parseLine(folder, line);
        // The folder name R&D is decoded as well, so the bookmark inside it is stored under the
        // folder "R&D".
        assertEquals(new TreeSet<>(java.util.List.of("|R&D|folder", "R&D|Tom & \"Jerry\"|https://tv.example/")), rows(db));
    }
}
