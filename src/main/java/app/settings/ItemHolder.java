/*
 * A RecyclerView holder shared by both icon adapters, keeping the bound content view and its item.
 */
package app.settings;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class ItemHolder extends RecyclerView.ViewHolder {
    public Object contentView;
    public IconListAdapter.Item item;

    public ItemHolder(View itemView) {
        super(itemView);
    }
}
