package app.history;

/**
 * A site row of the site-data lists: the origin and its value ("1" allowed, "2" blocked for
 * popups; "1"/"0" for saved-login rules), with the row id when it has one.
 */
public class HistoryEntry {
    private final String title;
    private String value;
    private int id;

    public HistoryEntry(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    /** The origin or host the row stands for (same as the title). */
    public String getKey() {
        return title;
    }

    /** The row's value, e.g. "1" allowed / "0" blocked; null until known. */
    public String getState() {
        return value;
    }

    public void setState(String state) {
        this.value = state;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
