/*
 * Holds the icon, title and checkbox views of one row so that ItemAdapter can bind either layout
 * the same way; each constructor takes these views from one of the two generated bindings, the
 * frame or the linear one.
 */
package app.bookmark;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ui.binding.FrameCheckBinding;
import ui.binding.LinearCheckBinding;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView title;
    public CheckBox checkBox;

    ItemViewHolder(FrameCheckBinding dataBinding) {
        super(dataBinding.getRoot());
        this.icon = dataBinding.checkIcon;
        this.title = dataBinding.textView;
        this.checkBox = dataBinding.checkBox;
    }

    ItemViewHolder(LinearCheckBinding dataBinding) {
        super(dataBinding.getRoot());
        this.icon = dataBinding.checkIcon;
        this.title = dataBinding.textView;
        this.checkBox = dataBinding.checkBox;
    }
}
