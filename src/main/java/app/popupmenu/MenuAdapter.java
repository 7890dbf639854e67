/*
 * Builds and shows a popup menu: callers add items, then showAt sorts them by order, wraps them in
 * a RecyclerView and places it in a PopupLayout anchored to a view. Each item's flag bits serve as
 * its view type, so rows are inflated with or without the start and end icons. Row and end-icon
 * clicks go to one OnItemClickListener, with the pressed flag telling them apart. The popup field
 * is set only by showAt, so dismiss and getAnchorView need a prior show.
 */
package app.popupmenu;

import app.ui.Settings;

import app.shared.AppUtils;
import app.shared.GeneralUtils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.Collections;

import androidx.appcompat.view.ContextThemeWrapper;

import net.belvavio.browser.R;
import touch.RecyclerTouchListener;

import ui.binding.LinearImagesBinding;

public class MenuAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Used for string and drawable lookups and for inflating rows; PopupLayout later casts it to
     * ComponentActivity.
     */
    private final Context context;
    /**
     * Insertion order until createRecyclerView sorts it in place by order; adapter positions index
     * this list.
     */
    private final ArrayList<MenuItem2> items;
    /**
     * Display size in pixels, read once in the constructor, and used to cap the preferred width.
     */
    private final Point displaySize;
    private PopupLayout popup;
    private RecyclerTouchListener.OnBindListener bindListener;
    private PopupLayout.OnDismissListener dismissListener;
    private OnItemClickListener itemClickListener;
    /**
     * Stamped onto every item added afterwards; change it before adding items to put them in
     * another group.
     */
    private int groupId = 0;
    /**
     * A nonzero value replaces the measured width in showAt.
     */
    private int popupWidth = 0;

    public MenuAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displaySize = new Point();
        display.getSize(displaySize);
    }

    public MenuItem2 addItem(int itemId, int order, int title) {
        return addMenuItem(itemId, order, null, context.getString(title), null);
    }

    public MenuItem2 addItemWithIcon(int itemId, int order, int icon, int caption) {
        return addMenuItem(
            itemId, order,
            loadIcon(context, icon),
            context.getString(caption),
            null);
    }

    public MenuItem2 addItemWithIconAndDrawable(int itemId, int order, int icon, int caption, Drawable endIcon) {
        return addMenuItem(
            itemId, order,
            loadIcon(context, icon),
            context.getString(caption),
            endIcon);
    }

    public MenuItem2 addItemWithDrawable(int itemId, int order, int caption, Drawable endIcon) {
        return addMenuItem(itemId, order, null, context.getString(caption), endIcon);
    }

    /**
     * All the add methods funnel here; duplicates are not checked, so two items may share an id
     * and findItemByGroupAndId returns the first.
     */
    public MenuItem2 addMenuItem(int itemId, int order, Drawable icon, String caption, Drawable endIcon) {
        MenuItem2 menuItem = new MenuItem2(groupId, itemId, order, icon, caption, endIcon);
        items.add(menuItem);
        return menuItem;
    }

    public MenuItem2 addItemWithTitle(int itemId, int order, String title) {
        return addMenuItem(itemId, order, null, title, null);
    }

    /**
     * The size is read before clearing so the removal notice covers the old range; a popup that
     * was never shown is skipped.
     */
    public void clear() {
        int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
        if (popup != null)
            dismiss();
    }

    public RecyclerView createRecyclerView(int backgroundColor) {
        // Collections.sort is stable, so items with equal order keep the order they were added in.
        Collections.sort(items, (a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
        RecyclerView recyclerView = new RecyclerView(new ContextThemeWrapper(context, R.style.Theme_Browser_Google));
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT));
        recyclerView.setBackgroundColor(backgroundColor);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(this);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations keeps rows from cross-fading when an item is re-bound.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        return recyclerView;
    }

    public void dismiss() {
        popup.dismiss();
    }

    public Drawable getCheckIcon() {
        return ContextCompat.getDrawable(context, 2131230867);
    }

    public MenuItem2 findItemById(int itemId) {
        // Searches group 0 only, whatever setGroupId last set.
        return findItemByGroupAndId(0, itemId);
    }

    public MenuItem2 findItemByGroupAndId(int groupId, int itemId) {
        for (int i = 0; i < items.size(); i++) {
            MenuItem2 item = items.get(i);
            if (item.getItemId() == itemId && item.getGroupId() == groupId)
                return item;
        }
        return null;
    }

    public int getGroupId() {
        return groupId;
    }

    public MenuItem2 getItem(int index) {
        return items.get(index);
    }

    /**
     * Returns the live list, so changes callers make to it change the adapter's data.
     */
    public ArrayList<MenuItem2> getItems() {
        return items;
    }

    public int indexOfItem(MenuItem2 item) {
        return items.indexOf(item);
    }

    /**
     * icon is a theme attribute, resolved to a drawable resource id through AppUtils before
     * loading.
     */
    public Drawable loadIcon(Context context, int icon) {
        return ContextCompat.getDrawable(context, AppUtils.getThemeAttrResourceId(context, icon));
    }

    public View getAnchorView() {
        return popup.getTargetView();
    }

    /**
     * Width is the widest row: measured title at 14sp, plus icon and gap when there is a start
     * icon, plus the end icon, then 72dp of side room, capped at the display width. For example, a
     * 120px title with both icons, where the conversions give 22, 10, 28 and 72px, yields
     * 120+32+28+72 = 252px.
     */
    public int getPreferredWidth() {
        int endIconSize = Settings.dpToPx(28);
        int iconSize = Settings.dpToPx(22);
        int iconGap = Settings.dpToPx(10);

        Paint textPaint = new Paint();
        textPaint.setTextSize(Settings.spToPx(14));
        float maxWidth = 0;

        for (int i = 0; i < items.size(); i++) {
            MenuItem2 item = items.get(i);
            float width = textPaint.measureText(item.getTitle());
            if (item.getIcon() != null)
                width += iconSize + iconGap;
            if (item.getEndIcon() != null)
                width += endIconSize;
            maxWidth = Math.max(maxWidth, width);
        }

        return (int) Math.min(maxWidth + Settings.dpToPx(72), displaySize.x);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The bind listener runs before the row's own views are filled in.
        if (bindListener != null)
            bindListener.onBind(holder.itemView, position);

        MenuItem2 item = items.get(position);
        holder.icon.setImageDrawable(item.getIcon());
        holder.label.setText(item.getTitle());
        holder.endIcon.setImageDrawable(item.getEndIcon());

        MenuAdapter adapter = this;
        // The position is read at click time rather than captured, so the listener follows the row
        // if items move.
        holder.itemView.setOnClickListener(view -> {
            MenuItem2 clickedItem = adapter.items.get(holder.getAdapterPosition());
            if (adapter.itemClickListener != null)
                adapter.itemClickListener.onItemClick(adapter, clickedItem);
        });

        holder.endIcon.setOnClickListener(view -> {
            MenuItem2 clickedItem = adapter.items.get(holder.getAdapterPosition());
            // pressed stays true only while the listener runs, letting it tell an end-icon tap
            // from a whole-row tap.
            clickedItem.setPressed(true);
            if (adapter.itemClickListener != null)
                adapter.itemClickListener.onItemClick(adapter, clickedItem);
            clickedItem.setPressed(false);
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearImagesBinding binding = LinearImagesBinding.inflate(LayoutInflater.from(context), parent, false);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());
        ItemViewHolder holder = new ItemViewHolder(binding);
        // viewType is the item's flags: bit 1 shows the start icon, bit 2 the end icon.
        boolean hasIcon = (viewType & 1) == 1;
        if (hasIcon) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // Rows without a start icon get 10dp of end padding on the label instead.
            holder.label.setPaddingRelative(0, 0, Settings.dpToPx(10), 0);
        }
        boolean hasEndIcon = (viewType & 2) == 2;
        if (hasEndIcon) {
            holder.endIcon.setVisibility(View.VISIBLE);
        }
        return holder;
    }

    public void setBindListener(RecyclerTouchListener.OnBindListener listener) {
        bindListener = listener;
    }

    public void setDismissListener(PopupLayout.OnDismissListener onDismiss) {
        dismissListener = onDismiss;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void show(View anchorView) {
        showAt(anchorView, Gravity.START);
    }

    /**
     * A new PopupLayout is made on every call; the dismiss listener is copied now, so later
     * setDismissListener calls don't reach a popup already shown.
     */
    public void showAt(View anchorView, int where) {
        popup = new PopupLayout(context);
        popup.setWidth(popupWidth == 0 ? getPreferredWidth() : popupWidth);
        popup.setContentView(createRecyclerView(AppUtils.getThemeAttrData(context, 2130968619)));
        popup.setFocusable(true);
        popup.setOnDismissListener(dismissListener);
        // Asks for 48dp per row; PopupLayout clips this to the room left in its container.
        popup.setHeight(Settings.dpToPx(48) * getItemCount());
        popup.show(anchorView, where);
    }

    public void showCheckIcon(int groupId, int itemId) {
        MenuItem2 item = findItemByGroupAndId(groupId, itemId);
        // Setting an end icon also sets flag bit 2, so the row's view type changes on its next
        // bind.
        if (item != null)
            item.setEndIcon(getCheckIcon());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the flags keeps holders inflated for one icon layout from being reused for
        // another.
        return items.get(position).getFlags();
    }

    public interface OnItemClickListener {
        void onItemClick(MenuAdapter menu, MenuItem2 item);
    }
}
