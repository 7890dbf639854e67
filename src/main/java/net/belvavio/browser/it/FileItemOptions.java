/*
 * Plain mutable holder for one file-list item's display and state values, filled through setters
 * and read through package-private fields.
 */
package net.belvavio.browser.it;

public class FileItemOptions {
    String title;
    String url;
    String name;
    String path;
    Object tag;
    boolean enabled;
    boolean hidden;
    boolean selected;
    boolean locked;
    int count;
    /**
     * offset starts at 0 and position stays -1 until setPosition is called.
     */
    int offset = 0;
    int position = -1;

    public void setSelected(boolean select) {
        selected = select;
    }

    public FileItemOptions() { }

    public void setName(String name) {
        this.name = name;
    }

    public void setTag(Object imageData) {
        this.tag = imageData;
    }

    /**
     * The argument is stored as it is, so true marks the item hidden.
     */
    public void setHidden(boolean show) {
        this.hidden = show;
    }

    public void setCount(int num) {
        this.count = num;
    }

    public void setLocked(boolean b) {
        this.locked = b;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPath(String root) {
        this.path = root;
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    public void setUrl(String s) {
        this.url = s;
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }
}
