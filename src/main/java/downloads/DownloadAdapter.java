/*
 * Shows DownloadItem rows in a RecyclerView, each a vertical row with a larger title over a
 * smaller subtitle. onCreateViewHolder builds the rows in code, and onBindViewHolder fills them
 * from the shared item list. addItem and addLicense append to that list and report the single
 * inserted position.
 */
package downloads;

import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** Licence list (settings licence page and the open-source screen): title above its licence line. */
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, subtitle;

        Holder(LinearLayout row, TextView title, TextView subtitle) {
            super(row);
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    /**
     * The caller's list itself is kept, not copied. Items added here also appear in it, and
     * changes made to it elsewhere reach the adapter without any notify call.
     */
    private final ArrayList<DownloadItem> items;

    public DownloadAdapter(ArrayList<DownloadItem> items) {
        this.items = items;
    }

    public void addItem(String title, String subtitle, String name) {
        items.add(new DownloadItem(title, subtitle, name));
        // The new row is always the last one. With three items, the add makes four and position 3
        // is reported as inserted.
        notifyItemInserted(items.size() - 1);
    }

    /** A row of the open-source screen, which has no groups. */
    public void addLicense(String title, String licence) {
        // A null group name marks the row as belonging to no group.
        addItem(title, licence, null);
    }

    public DownloadItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 12 dp converted to pixels and rounded, for example 24 px at density 2.
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics()));
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(parent.getContext());
        title.setTextSize(16);
        TextView subtitle = new TextView(parent.getContext());
        subtitle.setTextSize(12);
        row.addView(title);
        row.addView(subtitle);
        return new Holder(row, title, subtitle);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // Only title and subtitle are shown; the group name is not used for display.
        DownloadItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.subtitle.setText(item.getSubtitle());
    }
}
