/*
 * Shows a list of icon items in a RecyclerView and lets the user reorder them by dragging an icon.
 * Each item is built from a resource id, an int value and two keys, which are looked up in the
 * labels map for its title and subtitle. itemHeight selects between two row layouts in
 * onCreateViewHolder, so setItemHeight should be called before any rows are created. A drag helper
 * set through setDragHelper is wired to each icon on bind. getItems returns the live list, and no
 * mutator notifies the adapter, so callers must do that.
 */
package app.settings;

import app.ui.Settings;

import app.shared.AppUtils;
import app.shared.LocaleUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.belvavio.browser.MainActivity;

public class IconListAdapter extends RecyclerView.Adapter<ItemHolder> {

    private final Context context;
    public ItemTouchHelper dragHelper;
    /**
     * The backing list, returned live by getItems and getAllItems; its indices are the adapter
     * positions.
     */
    private final List<Item> items;
    private final Map<Integer, String> labels;
    /**
     * 0 means no fixed height, so rows use the large layout. Any positive value selects the small
     * layout at that height, in pixels as passed to LayoutParams.
     */
    private int itemHeight = 0;

    public IconListAdapter(Context context, Map<Integer, String> labels) {
        this.context = context;
        this.labels = labels;
        this.items = new ArrayList<>();
    }

    /**
     * A 19 dp tall icon with wrap-content width (-2), centred in a frame; used when itemHeight is
     * positive.
     */
    private View createSmallItemView() {
        ViewGroup wrapper = new FrameLayout(context);
        ImageView icon = new ImageView(context);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, Settings.dpToPx(19));
        layoutParams.gravity = Gravity.CENTER;
        wrapper.addView(icon, layoutParams);

        return wrapper;
    }

    /**
     * A fixed 28 dp square icon with 7 dp side margins and 16 dp top and bottom margins, so it
     * takes 42 by 60 dp including margins.
     */
    private View createLargeItemView() {
        ViewGroup wrapper = new FrameLayout(context);
        ImageView icon = new ImageView(context);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Settings.dpToPx(28), Settings.dpToPx(28));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(
                Settings.dpToPx(7),
                Settings.dpToPx(16),
                Settings.dpToPx(7),
                Settings.dpToPx(16)
        );
        wrapper.addView(icon, layoutParams);

        return wrapper;
    }

    /**
     * Title and subtitle come from labels under labelKeys.first() and labelKeys.second(); a key
     * missing from the map leaves that text null. position must lie in 0..size, or List.add
     * throws.
     */
    public void insertItemWithLabels(int position, int iconRes, int value, IntPair labelKeys) {
        Item item = new Item(iconRes);
        item.setValue(value);
        item.setTitle(labels.get(labelKeys.first()));
        item.setSubtitle(labels.get(labelKeys.second()));
        insertItem(position, item);
    }

    public void addItemWithLabels(int iconRes, int value, IntPair labelKeys) {
        Item item = new Item(iconRes);
        item.setValue(value);
        item.setTitle(labels.get(labelKeys.first()));
        item.setSubtitle(labels.get(labelKeys.second()));
        addItem(item);
    }

    /**
     * Neither this nor the other mutators call notify, so a bound RecyclerView must be notified by
     * the caller.
     */
    public void insertItem(int position, Item item) {
        items.add(position, item);
    }

    private void addItem(Item item) {
        items.add(item);
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void clearItems() {
        items.clear();
    }

    public void setItemTitle(int position, String title) {
        items.get(position).setTitle(title);
    }

    public void setItemSubtitle(int position, String subtitle) {
        items.get(position).setSubtitle(subtitle);
    }

    public void setItemIconRes(int position, int iconRes) {
        items.get(position).setIconRes(iconRes);
    }

    public List<Item> getItems() {
        return items;
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    public List<Item> getAllItems() {
        return items;
    }

    public void setItemHeight(int height) {
        this.itemHeight = height;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public void setDragHelper(ItemTouchHelper helper) {
        this.dragHelper = helper;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(ItemHolder holder, int position) {
        // Re-applies the fixed height on every bind, with match-parent width (-1).
        if (itemHeight > 0) {
            holder.itemView.setLayoutParams(new FrameLayout.LayoutParams(-1, itemHeight));
        }

        // contentView is the ImageView stored in onCreateViewHolder.
        ImageView icon = (ImageView) holder.contentView;
        holder.item = getItem(position);
        icon.setImageResource(holder.item.getIconRes());

        // Without a helper, no touch listener is set on this bind.
        if (dragHelper != null) {
            // pressing the icon hands the holder to the drag helper
            icon.setOnTouchListener((v, motionEvent) -> {
                // Dragging starts on the first touch, without a long press. Returning false leaves
                // the event unconsumed for the icon's other handlers.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragHelper.startDrag(holder);
                }
                return false;
            });
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // A positive height gives the small view stretched to that height; zero or less gives the
        // large view.
        if (itemHeight > 0) {
            itemView = createSmallItemView();
            itemView.setLayoutParams(new FrameLayout.LayoutParams(-1, itemHeight));
        } else {
            itemView = createLargeItemView();
        }

        // The theme's selectableItemBackground gives each row touch feedback.
        itemView.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(android.R.attr.selectableItemBackground));

        // Both layouts add the icon as the frame's only child, so index 0 is the icon in either
        // case.
        ImageView icon = (ImageView) ((FrameLayout) itemView).getChildAt(0);
        // In right-to-left locales the icon is mirrored by a 180 degree turn around the Y axis.
        if (LocaleUtils.isRtl())
            icon.setRotationY(180f);

        ItemHolder holder = new ItemHolder(itemView);
        holder.contentView = icon;
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * This is an inner class, not a static one, because setIconRes needs the adapter's context.
     * value is a free int that this adapter itself never reads.
     */
    public final class Item {
        private String title;
        private String subtitle;
        private int value;
        private int iconRes;

        public Item(int iconRes) {
            setIconRes(iconRes);
        }

        public String getTitle() {
            return title;
        }

        public int getValue() {
            return value;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        /**
         * The argument goes through AppUtils.getThemeAttrResourceId with the adapter's context, so
         * getIconRes returns that result rather than the raw argument. The constructor takes the
         * same path.
         */
        public void setIconRes(int iconRes) {
            this.iconRes = AppUtils.getThemeAttrResourceId(context, iconRes);
        }
    }
}
