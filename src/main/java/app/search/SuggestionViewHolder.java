/*
 * Holds the views of one suggestion row for either layout: both constructors set the title, icon
 * and clickable row view, while only the RowCheckBinding constructor sets subtitle, and the
 * adapter treats a null subtitle as the query-suggestion layout.
 */
package app.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ui.binding.IconRowBinding;
import ui.binding.RowCheckBinding;

class SuggestionViewHolder extends RecyclerView.ViewHolder {

    TextView title;
    TextView subtitle;

    ImageView icon;
    View row;

    SuggestionViewHolder(IconRowBinding b) {
        super(b.getRoot());
        title = b.caption;
        icon = b.iconLeft;
        // The binding's right icon is the view that SuggestionAdapter gives the row's click
        // listener.
        row = b.iconRight;
    }

    SuggestionViewHolder(RowCheckBinding b) {
        super(b.getRoot());
        title = b.rowText;
        icon = b.leftIcon;
        row = b.rightIcon;
        subtitle = b.detailText;
    }
}
