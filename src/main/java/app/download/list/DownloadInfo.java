/*
 * Serializable value holder for a download's total byte size, title, position and count, each
 * written through its setter; title, total bytes and count can also be read back.
 */
package app.download.list;

import java.io.Serializable;

public class DownloadInfo implements Serializable {

    private long totalBytes;
    private String title;
    private int position;
    private int count;

    public void setTotalBytes(long totalBytes){
        this.totalBytes = totalBytes;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }
}
