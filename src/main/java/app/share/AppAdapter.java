package app.share;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the share sheet: the pinned (recent) apps first, then every app that accepts the share.
 * In icon mode a row is an icon above its label (grid cell); otherwise icon and label side by side.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;

        Holder(LinearLayout row, ImageView icon, TextView label) {
            super(row);
            this.icon = icon;
            this.label = label;
        }
    }

    private final Context context;
    private final ArrayList<AppInfo> items = new ArrayList<>();
    private int pinnedCount;
    private boolean showIcons;

    public AppAdapter(Context context) {
        this.context = context;
    }

    public void addTopItems(List<AppInfo> top) {
        items.addAll(pinnedCount, top);
        pinnedCount += top.size();
    }

    public void addItems(List<AppInfo> list) {
        items.addAll(list);
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    public void clear() {
        items.clear();
        pinnedCount = 0;
    }

    public AppInfo getItem(int position) {
        return items.get(position);
    }

    public int getPinnedCount() {
        return pinnedCount;
    }

    /** Replaces a pinned row; false when the position is not a pinned row. */
    public boolean replaceItem(int position, AppInfo app) {
        if (position < 0 || position >= pinnedCount) return false;
        items.set(position, app);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return showIcons ? 1 : 0;
    }

    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics()));
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(viewType == 1 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(viewType == 1 ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(8), dp(8), dp(8));
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView icon = new ImageView(c);
        row.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView label = new TextView(c);
        label.setMaxLines(2);
        if (viewType == 1) label.setGravity(Gravity.CENTER_HORIZONTAL);
        else label.setPaddingRelative(dp(16), 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(row, icon, label);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        AppInfo app = items.get(position);
        holder.icon.setImageDrawable(app.getIcon());
        holder.label.setText(app.getLabel());
    }
}
