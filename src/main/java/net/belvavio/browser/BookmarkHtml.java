/*
 * Converts bookmarks between the database and the HTML bookmark markup of DT, H3 and DL tags.
 * writeEntries exports: it walks one folder's rows from nedB, writes each folder as an H3 block
 * whose nested DL it fills by calling itself, and writes each link with its icon embedded as a PNG
 * data URI. parseLine imports one line per call and returns the folder path that the caller must
 * pass back as topFolder for the next line. Links are queued in the shared sites list and written
 * to the database only when a closing DL line arrives.
 */
package net.belvavio.browser;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.bookmark.SiteItem;
import app.bookmark.BookmarkDb;

class BookmarkHtml {
    private BookmarkDb nedB;
    private ArrayList<SiteItem> sites;
    /**
     * Group 2 is the link text. The whole link, from the opening tag to the closing tag, must sit
     * on one line to match.
     */
    private final Pattern linkPattern = Pattern.compile("(<DT><A[^>]+[>])([^<]*)(</A>)");
    private final Pattern folderPattern = Pattern.compile("(<DT><H3[^>]*[>])([^<]*)(</H3>)");
    /**
     * Only http and https targets are captured. Any other scheme leaves href empty, and parseLine
     * then drops that link.
     */
    private final Pattern hrefPattern = Pattern.compile("<A.*?HREF=\"(http[s]?://[^\"]*)\"[^>]*>");
    private final Pattern nameP = Pattern.compile("(<A[^>]+[>])([^<]*)(</A>)");

    BookmarkHtml(BookmarkDb nedB, ArrayList<SiteItem> sites) {
        this.sites = sites;
        this.nedB = nedB;
    }

    /**
     * A missing bitmap gives an empty string, so the exported tag carries ICON="" rather than
     * omitting the attribute.
     */
    private String encodeIcon(Bitmap icon) {
        if (icon == null) return "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        return "data:image/png;base64,"
                + Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<". Slashes then become spaces,
     * which keeps a title from adding a level to the slash-separated folder paths that parseLine
     * builds. Apostrophes and percent signs are removed, so "It&#39;s" ends as "Its".
     */
    private String unescapeHtml(String t) {
        return t.replace("&lt;","<").replace("&gt;",">").replace("&quot;","\"")
                .replace("&#39;","'").replace("&#039;","'").replace("&amp;","&")
                .replace("/"," ").replace("'","").replace("%","");
    }
    private String escapeHtml(String t) {
        return t.replace("<","&lt;").replace(">", "&gt;");
    }

    /**
     * Folder keys are the folder's title alone at the top level and "parent/title" below it.
     * Example: the header "Docs" inside "Work" recurses with "Work/Docs", the same path parseLine
     * produces on import.
     */
    public void writeEntries(StringBuilder sb, String topFolder) {
        String stx = System.lineSeparator();
        ArrayList<SiteItem> sites = nedB.getItemsByFolder(topFolder);
        int end = sites.size();
        for (int i = 0; i < end; i++) {
            SiteItem si = sites.get(i);
            String folder, href, icon;
            if(si.isHeader()){
                folder = escapeHtml(si.getTitle());
                sb.append("<DT><H3 FOLDED>").append(folder).append("</H3>").append(stx)
                        .append("<DL><p>").append(stx);
                String sfolder = si.getFolder();
                if (sfolder.isEmpty()) writeEntries(sb, si.getTitle());
                else writeEntries(sb, sfolder + "/" + si.getTitle());
                sb.append(stx).append("</DL><p>").append(stx);
            } else {
                href = si.getUrl();
                String title = escapeHtml(si.getTitle());
                icon = encodeIcon(si.getBitmap());
                sb.append("<DT><A HREF=\"").append(href).append("\" ICON=\"")
                        .append(icon).append("\">").append(title).append("</A>");
                // Links get a separator only between entries, not after the last one; a folder
                // block adds its own separators around the closing DL.
                if(i < end - 1) sb.append(stx);
            }
        }
    }

    public String parseLine(String topFolder, String line) {
        String title, href;
        Matcher matcher = folderPattern.matcher(line);
        if (matcher.find() && matcher.groupCount() > 1) {
            title = Objects.requireNonNull(matcher.group(2));
            title = unescapeHtml(title);
            // A folder whose title already exists under the same parent is not added again, so
            // repeated names merge their links into one folder.
            if(nedB.countTitle(topFolder, title) == 0)
                nedB.addFolderIfMissing(topFolder, title);
            // Descends one level, for example topFolder "Work" and title "Docs" give "Work/Docs",
            // and an empty topFolder gives just "Docs".
            return topFolder.isEmpty() ? title : topFolder+"/"+title;
        } else {
            matcher = linkPattern.matcher(line);
            if(matcher.find()) {
                Matcher hrefM = hrefPattern.matcher(matcher.group());
                if(hrefM.find() && matcher.groupCount() > 0) {
                    href = hrefM.group(1);
                } else href = "";
                hrefM = nameP.matcher(matcher.group());
                if(hrefM.find() && matcher.groupCount() > 1) {
                    title = Objects.requireNonNull(hrefM.group(2));
                    title = unescapeHtml(title);
                } else title = "";
                // A link is queued only when both a title and an http(s) address were found.
                if(!title.isEmpty() && href != null && !href.isEmpty()) {
                    SiteItem si = new SiteItem();
                    si.setFolder(topFolder);
                    si.setTitle(title);
                    si.setUrl(href);
                    sites.add(si);
                }
                return topFolder;
            } else if(line.contains("</DL>")) {
                // Everything queued since the last closing DL is saved last-to-first. Each item
                // keeps the folder it was parsed under, even if it belongs to a parent of the
                // folder now closing.
                for (int i = sites.size() - 1; i >= 0; i--) {
                    SiteItem si = sites.get(i);
                    nedB.saveBookmark(si);
                }
                sites.clear();
                // Goes up one level: "Work/Docs" becomes "Work", and "Work" becomes "".
                int index = topFolder.lastIndexOf("/");
                return index > -1 ? topFolder.substring(0, index) : "";
            }
        }
        return topFolder;
    }

}
