/*
 * Holds the icon, label and end-icon views of one inflated menu row, so the adapter binds an item
 * without looking the views up again.
 */
package app.popupmenu;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ui.binding.LinearImagesBinding;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView endIcon;
    public ImageView icon;
    public TextView label;

    ItemViewHolder(LinearImagesBinding binding) {
        super(binding.getRoot());
        icon = binding.image1;
        label = binding.title;
        endIcon = binding.image2;
    }
}
