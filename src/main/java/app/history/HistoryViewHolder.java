/*
 * Holds the views of one history row inflated from RowCheckBinding; subtitleView stays null unless
 * the adapter adds a header label through setSubtitleView.
 */
package app.history;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ui.binding.RowCheckBinding;

class HistoryViewHolder extends RecyclerView.ViewHolder {
  public TextView urlView;
  public TextView titleView;
  public TextView subtitleView;
  public View menuButton;
  public CheckBox checkBox;
  public ImageView thumbnailView;

  public HistoryViewHolder(RowCheckBinding b) {
    super(b.getRoot());
    checkBox = b.selectBox;
    titleView = b.rowText;
    urlView = b.detailText;
    thumbnailView = b.leftIcon;
    menuButton = b.rightIcon;
  }

  /**
   * Called only for header view types, so binding a non-header row must not touch this view.
   */
  public void setSubtitleView(TextView subtitleView) {
    this.subtitleView = subtitleView;
  }
}
