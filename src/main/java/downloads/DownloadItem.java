package downloads;

/**
 * One licence row: the library (title), its copyright/licence line (subtitle) and the group name
 * the row belongs to (e.g. the acknowledgements or the ad-filter lists), which picks the full text.
 */
public class DownloadItem {
    private final String title;
    private final String subtitle;
    private final String name;

    public DownloadItem(String title, String subtitle, String name) {
        this.title = title;
        this.subtitle = subtitle;
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /** The group name. */
    public String getName() {
        return name;
    }
}
