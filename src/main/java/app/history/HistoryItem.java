/*
 * Model of one history row: title, url, subtitle, summary, database record id, timestamp, header
 * flag, and a selection state with its rank, plus the favicon bitmap inherited from FaviconLoader.
 * The adapter reads these fields to bind a row and changes the selected state, rank and header
 * flag as the list is edited. loadThumbnail fetches the favicon off the calling thread and then
 * signals the main handler.
 */
package app.history;

import core.MainHandler;

import android.graphics.Bitmap;

import net.belvavio.browser.it.etc.FaviconLoader;
import net.belvavio.browser.it.etc.RequestHeaderCache;

public class HistoryItem extends FaviconLoader {
  private boolean selected;
  /**
   * Zero means unranked; the adapter hands out positive ranks in selection order and reuses freed
   * ones.
   */
  private int rank = 0;
  private String title, url, subtitle, summary;
  /**
   * Marks the first row of a date group, which the adapter shows with an extra label.
   */
  private boolean header = false;
  /**
   * Id used to delete the entry from the history database when its row is removed.
   */
  private int recordId;
  /**
   * Milliseconds, formatted by the details popup and turned into the header date label.
   */
  private long timestamp;
  private boolean requested = false;

  @Override
  public Bitmap getBitmap() {
    return bitmap;
  }

  public int getRank() {
    return rank;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getSummary() {
    return summary;
  }

  public int getRecordId() {
    return recordId;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }

  public boolean isSelected() {
    return selected;
  }

  public boolean isHeader() {
    return header;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setRank(int rank) {
    this.rank = rank;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  /**
   * Loads the favicon for this item's url on the shared executor. It then posts what and obj to
   * MainHandler.handler, which happens whatever the load produced. The adapter passes the row
   * position and itself.
   */
  public void loadThumbnail(int what, Object obj) {
    requested = true;
    // The load runs on the executor, so the bitmap is only set later and the caller sees no result
    // right away.
    RequestHeaderCache.executor.execute(
        () -> {
          loadFavicon(getUrl());
          MainHandler.handler.obtainMessage(what, obj).sendToTarget();
        });
  }

  public void setRecordId(int recordId) {
    this.recordId = recordId;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setHeader(boolean header) {
    this.header = header;
  }
}
