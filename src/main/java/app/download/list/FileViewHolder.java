/*
 * Wraps one row view of either row kind so a RecyclerView adapter can reach its child views
 * directly. Each constructor takes one generated binding and copies that layout's views into the
 * public fields. The item_image constructor fills one group of fields, and the grid and list
 * constructors fill another, overlapping group.
 */
package app.download.list;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ui.binding.ItemGridBinding;
import ui.binding.ItemImageBinding;
import ui.binding.ItemListBinding;

/**
 * Row holder of the locker lists: download rows (item_image) and folder-browser rows (item_grid,
 * item_list). Views a layout lacks stay null.
 */
public class FileViewHolder extends RecyclerView.ViewHolder {
    /**
     * Only the item_image constructor sets these fields.
     */
    public TextView labelView, titleView, subtitleView, footerView;
    public ImageView imageView;
    public View menuButton;
    /**
     * checkBox is the only field that all three constructors set.
     */
    public CheckBox checkBox;
    public ProgressBar progressBar;
    /**
     * The grid and list constructors both set these fields.
     */
    public TextView nameText, extensionText, infoText;
    public ImageView thumbnailView;
    /**
     * Only the grid constructor sets these, so code handling list rows must expect null here.
     */
    public View selectionBadge, titleBackground;

    public FileViewHolder(ItemImageBinding binding) {
        super(binding.getRoot());
        labelView = binding.statusText;
        titleView = binding.inputText;
        subtitleView = binding.subtitleText;
        footerView = binding.footerText;
        imageView = binding.imageView;
        // The menu button is the layout's squareImage view.
        menuButton = binding.squareImage;
        checkBox = binding.selectBox;
        progressBar = binding.progressBar;
    }

    public FileViewHolder(ItemGridBinding binding) {
        super(binding.getRoot());
        nameText = binding.nameText;
        extensionText = binding.extensionText;
        infoText = binding.infoText;
        thumbnailView = binding.thumbnailView;
        checkBox = binding.checkBox;
        selectionBadge = binding.selectionBadge;
        titleBackground = binding.titleBackground;
    }

    public FileViewHolder(ItemListBinding binding) {
        super(binding.getRoot());
        nameText = binding.nameText;
        extensionText = binding.extensionText;
        infoText = binding.infoText;
        thumbnailView = binding.thumbnailView;
        checkBox = binding.checkBox;
    }
}
