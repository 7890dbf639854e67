/*
 * A RecyclerView adapter that shows SiteItem rows as tiles or list rows; the compact flag picks
 * the layout when holders are created. Each item maps to a view type: headers are 1, placeholders
 * of kind 0 or less are 2, other items of kind 0 or less are 3, and ordinary items are 0.
 * onCreateViewHolder styles a holder once per type, and onBindViewHolder fills in the title, icon,
 * search highlight and checkbox. The list is shared with callers through getItems and setItems,
 * and the add, insert and remove methods do not notify the RecyclerView, so callers must send the
 * matching notify call.
 */
package app.bookmark;

import app.shared.AppUtils;
import app.shared.LocaleUtils;
import app.ui.Settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

import ui.binding.FrameCheckBinding;
import ui.binding.LinearCheckBinding;

public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * One bold span and one color span are built once and reused for every highlighted title.
     */
    private final StyleSpan boldSpan;
    private final ForegroundColorSpan colorSpan;
    private ArrayList<SiteItem> items;
    private String searchQuery;
    protected Context context;
    /**
     * compact is read only in onCreateViewHolder, so it must be set before any holders are
     * created.
     */
    private boolean compact = false, selectionMode = false;

    public ItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
        this.boldSpan = new StyleSpan(Typeface.BOLD);
        this.colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_50));
    }

    public void insertItem(int position, SiteItem item) {
        items.add(position, item);
    }

    public void addItem(SiteItem item) {
        items.add(item);
    }

    public void checkAll() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(true);
        }
        // SiteItem.setChecked ignores items of kind 0, so those stay unchecked.
        notifyItemRangeChanged(0,getItemCount());
    }

    public ArrayList<SiteItem> getItems() {
        return items;
    }

    public SiteItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the checked items in list order. With rec false, a checked header anywhere makes the
     * result empty: a checked bookmark followed by a checked header returns an empty list.
     */
    public ArrayList<SiteItem> getSelectedItems(boolean rec) {
        ArrayList<SiteItem> selected = new ArrayList<>();
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            SiteItem item = getItem(i);
            if(item.isChecked()) {
                if (!rec && item.isHeader()) {
                    selected.clear();
                    return selected;
                }
                selected.add(item);
            }
        }
        return selected;
    }

    public int indexOfItem(SiteItem item) {
        return items.indexOf(item);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isCompact() {
        return compact;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        SiteItem sc = this.getItem(position);
        // Placeholder items keep the icon and hidden title that were set when the holder was
        // created.
        if(sc.isPlaceholder()) return;
        if (sc.getBitmap() != null) {
            holder.icon.setImageBitmap(sc.getBitmap());
        } else {
            // With no bitmap, items of kind 0 return here before their title and checkbox are set;
            // headers keep their three-dot icon, and other items get an empty icon.
            if (sc.getKind() == 0) return;
            if(!sc.isHeader())
                holder.icon.setImageDrawable(null);
        }
        if(searchQuery != null && !searchQuery.isEmpty() && sc.getTitle() != null) {
            String title = sc.getTitle().toLowerCase(LocaleUtils.locale);
            // The query is stored lowercased and the title is lowercased with the same locale; the
            // indices of the first match are then applied to the original title. Query ne on Daily
            // News gives start 6 and end 8, marking Ne.
            int start = title.indexOf(searchQuery);
            if (start>-1) {
                int end = start + searchQuery.length();
                SpannableStringBuilder builder = new SpannableStringBuilder(sc.getTitle());
                builder.setSpan(boldSpan,start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(colorSpan,start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.title.setText(builder);
            } else {
                holder.title.setText(sc.getTitle());
            }
        } else {
            holder.title.setText(sc.getTitle());
        }
        // Checkboxes appear only in selection mode and never for items of kind 0; visibility is
        // changed only when it differs.
        if (isSelectionMode() && sc.getKind() != 0) {
            if(holder.checkBox.getVisibility() == View.GONE)
                holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(sc.isChecked());
        } else if (holder.checkBox.getVisibility() == View.VISIBLE) {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Both bindings fill the same icon, title and checkbox fields, so the bind code does not
        // depend on the layout.
        if (compact) {
            FrameCheckBinding dataBinding = FrameCheckBinding.inflate(inflater, parent, false);
            holder = new ItemViewHolder(dataBinding);
        } else {
            LinearCheckBinding dataBinding = LinearCheckBinding.inflate(inflater, parent, false);
            holder = new ItemViewHolder(dataBinding);
        }
        switch (viewType) {
            case 1: {
                if (MainActivity.customTypeface != null)
                    holder.title.setTypeface(MainActivity.customTypeface);
                holder.icon.setImageResource(AppUtils.getThemeAttrResourceId(context, R.attr.themeThreeDotIcon));
            } break;
            // Placeholder type: a close icon moved 22 dp down, with the title hidden.
            case 2: {
                ((FrameLayout.LayoutParams) holder.icon.getLayoutParams()).setMargins(0, Settings.dpToPx(22.0f), 0, 0);
                holder.icon.setImageResource(R.drawable.ic_close_24);
                holder.title.setVisibility(View.GONE);
            } break;
            case 3: {
                if (compact) {
                    ((FrameLayout.LayoutParams) holder.icon.getLayoutParams()).setMargins(0, Settings.dpToPx(22.0f), 0, 0);
                }
                holder.icon.setImageResource(AppUtils.getThemeAttrResourceId(context, R.attr.themeAddIcon));
                if (LocaleUtils.isRtl()) {
                    holder.icon.setRotationY(180f); // 수직 대칭
                }
                holder.title.setVisibility(View.GONE);
            } break;
            case 0: {
                if (MainActivity.customTypeface != null)
                    holder.title.setTypeface(MainActivity.customTypeface);
            } break;
        }
        return holder;
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void removeItem(SiteItem item) {
        items.remove(item);
    }

    public void clearItems() {
        items.clear();
    }

    public void toggleItem(int position) {
        SiteItem item = getItem(position);
        item.setChecked(!item.isChecked());
        notifyItemChanged(position);
    }

    public void setItems(ArrayList<SiteItem> items) {
        this.items = items;
    }

    public void checkItem(SiteItem item) {
        item.setChecked(true);
        notifyItemChanged(items.indexOf(item));
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Leaving selection mode unchecks every item, and the whole list is redrawn to show or
        // hide the checkboxes.
        if(!selectionMode) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setChecked(false);
            }
        }
        notifyDataSetChanged();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void addPlaceholder(boolean isOfficialMode) {
        // Kind -1 makes this item type 2 when the flag is true and type 3, the add-icon tile, when
        // it is false.
        SiteItem homeItem = new SiteItem();
        homeItem.setPlaceholder(isOfficialMode);
        homeItem.setKind(-1);
        items.add(homeItem);
    }

    public void setSearchQuery(String searchQuery) {
        // Stored lowercased so that only the titles need lowercasing at bind time; null turns
        // highlighting off.
        if(searchQuery != null)
            this.searchQuery = searchQuery.toLowerCase(LocaleUtils.locale);
        else
            this.searchQuery = null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's kind value, not its position.
        return items.get(position).getKind();
    }

    @Override
    public int getItemViewType(int position) {
        SiteItem sc = items.get(position);
        if (sc.isHeader()) {
            return 1;
        } else if (sc.getKind() <= 0) {
            return sc.isPlaceholder() ? 2 : 3;
        }
        return 0;
    }
}
