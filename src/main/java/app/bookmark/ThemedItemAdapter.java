/*
 * An ItemAdapter that, when a bind carries a payload, reapplies only the theme-dependent resources
 * to an existing holder; a bind with no payload falls back to the full bind in ItemAdapter.
 */
package app.bookmark;

import app.shared.AppUtils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class ThemedItemAdapter extends ItemAdapter {
    public ThemedItemAdapter(Context context) {
        super(context);
    }
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position, @NonNull List<Object> payloads) {
        if(payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // Clears the background first and then sets the selectable background resolved from the
        // context's current theme.
        holder.itemView.setBackgroundResource(0);
        holder.itemView.setBackgroundResource(AppUtils.getThemeAttrResourceId(context, android.R.attr.selectableItemBackground));
        // Types 0 and 1 get the typeface, text color and checkbox drawable, type 1 also gets its
        // three-dot icon, and type 3 gets its add icon; type 2 only gets the background. The title
        // text and favicon are left as they were.
        switch(this.getItemViewType(position)) {
            case 0: {
                holder.title.setTypeface(MainActivity.customTypeface);
                holder.title.setTextColor(AppUtils.getThemeAttrData(context, R.attr.textColor));
                holder.checkBox.setBackgroundResource(AppUtils.getThemeAttrResourceId(context, R.attr.themeCheckBox));
            } break;
            case 1: {
                holder.title.setTypeface(MainActivity.customTypeface);
                holder.title.setTextColor(AppUtils.getThemeAttrData(context, R.attr.textColor));
                holder.icon.setImageResource(AppUtils.getThemeAttrResourceId(context, R.attr.themeThreeDotIcon));
                holder.checkBox.setBackgroundResource(AppUtils.getThemeAttrResourceId(context, R.attr.themeCheckBox));
            } break;
            case 3: {
                holder.icon.setImageResource(AppUtils.getThemeAttrResourceId(context, R.attr.themeAddIcon));
            } break;
        }
    }
}
