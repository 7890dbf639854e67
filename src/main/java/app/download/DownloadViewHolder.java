/*
 * Holds the views of one download row in a RecyclerView, taken from a HistoryItemBinding so the
 * adapter can fill the thumbnail, texts, overlay and menu button without looking them up again.
 */
package app.download;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.belvavio.browser.widget.SquareImageView;

import ui.binding.HistoryItemBinding;

public class DownloadViewHolder
        extends RecyclerView.ViewHolder {

    SquareImageView thumbnail;
    View selectionOverlay;
    TextView subtitleText;
    View menuButton;
    View iconView;
    TextView titleText;
    TextView statusText;
    TextView percentText;
    TextView sizeText;

    /**
     * Binding names don't match the roles: container is the selection overlay, icon the menu
     * button, duration the size text, layout the icon view, count the status and label the
     * percent.
     */
    public DownloadViewHolder(HistoryItemBinding binding) {
        super(binding.getRoot());
        thumbnail = binding.thumbnail;
        selectionOverlay = binding.container;
        menuButton = binding.icon;
        titleText = binding.title;
        subtitleText = binding.subtitle;
        sizeText = binding.duration;
        iconView = binding.layout;
        statusText = binding.count;
        percentText = binding.label;
    }
}
