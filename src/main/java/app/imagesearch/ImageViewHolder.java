/*
 * Holds the views of one grid cell, taken once from the inflated binding, so ImageAdapter can bind
 * a row without looking views up again.
 */
package app.imagesearch;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.belvavio.browser.widget.SquareImageView;

import ui.binding.ItemImageBinding2;

class ImageViewHolder extends RecyclerView.ViewHolder {
    SquareImageView image;
    View gifBadge;
    TextView countText;
    View selectButton;

    public ImageViewHolder(ItemImageBinding2 binding) {
        super(binding.getRoot());
        image = binding.image;
        gifBadge = binding.gifBadge;
        countText = binding.countText;
        selectButton = binding.selectButton;
    }
}
