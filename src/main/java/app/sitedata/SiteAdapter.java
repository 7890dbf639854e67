/*
 * Keeps rows in an in-memory list, and keeps the current category string that decides which store
 * delete writes to. The cookie store and the allow-list store are injected through setters; while
 * they are null, deletes for their categories do nothing. Store deletions run on
 * RequestHeaderCache.executor, while list and view updates happen on the caller's thread. A
 * TextWatcher copies the search field's text into filter.
 */
package app.sitedata;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import adfilter.AllowListDb;
import app.bookmark.BookmarkDb;
import app.data.cookies.CookieReader;
import app.history.HistoryDatabase;
import app.history.HistoryEntry;
import net.belvavio.browser.it.etc.RequestHeaderCache;

/**
 * Rows of one site-data category (cookie hosts, popup rules, allow list, geolocation, saved
 * logins). Removing a row also deletes it from the store of its category. While a search field is
 * set, the rows whose key contains its text are the "selected" ones that removeSelected deletes.
 */
public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, state;

        Holder(LinearLayout row, TextView title, TextView state) {
            super(row);
            this.title = title;
            this.state = state;
        }
    }

    private final Activity activity;
    private final ArrayList<HistoryEntry> items = new ArrayList<>();
    /**
     * An empty category matches no case in delete, so nothing is deleted until setCategory is
     * called.
     */
    private String category = "";
    private AllowListDb allowListDb;
    private CookieReader cookieReader;
    private EditText editText;
    /**
     * Null while no search field is attached; read by removeSelected.
     */
    private String filter;
    private final TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            filter = s.toString();
        }
    };

    public SiteAdapter(Activity activity) {
        this.activity = activity;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setAllowListDb(AllowListDb db) {
        this.allowListDb = db;
    }

    public void setCookieReader(CookieReader reader) {
        this.cookieReader = reader;
    }

    /** The search field whose text selects rows; null ends the search. */
    public void setEditText(EditText editText) {
        // Detaches the watcher from the previous field, so that field's edits stop changing
        // filter.
        if (this.editText != null) this.editText.removeTextChangedListener(watcher);
        this.editText = editText;
        // Starts from the text already in the field, so a preset search selects rows right away.
        filter = editText != null ? editText.getText().toString() : null;
        if (editText != null) editText.addTextChangedListener(watcher);
    }

    /**
     * Sends no change notification, so the caller must refresh the view after adding.
     */
    public void addItems(List<HistoryEntry> list) {
        items.addAll(list);
    }

    public void clearItems() {
        // The count is taken before clear, because the range notification needs the old size.
        int n = items.size();
        items.clear();
        notifyItemRangeRemoved(0, n);
    }

    public HistoryEntry getItem(int position) {
        return items.get(position);
    }

    public int indexOf(HistoryEntry entry) {
        return items.indexOf(entry);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Deletes the entry from its category's store (on the executor) and drops the row. */
    public void removeItem(int position) {
        HistoryEntry entry = items.remove(position);
        notifyItemRemoved(position);
        // The category is copied now, so the background delete uses the category in force at
        // removal time even if setCategory runs later.
        String category = this.category;
        RequestHeaderCache.executor.execute(() -> delete(entry, category));
    }

    /**
     * Deletes every listed row matching the search text (all rows without one) from the store,
     * then runs done on the main thread.
     */
    public void removeSelected(Runnable done) {
        ArrayList<HistoryEntry> selected = new ArrayList<>();
        for (HistoryEntry e : items) {
            String key = e.getKey();
            // With no filter, or an empty one, every row is selected, including rows whose key is
            // null; delete then skips those null keys.
            if (filter == null || filter.isEmpty() || (key != null && key.contains(filter))) selected.add(e);
        }
        String category = this.category;
        // Leaves items and the view as they are and changes only the stores. For example, filter
        // "ad" over keys "ads.com" and "news.com" deletes only "ads.com".
        RequestHeaderCache.executor.execute(() -> {
            for (HistoryEntry e : selected) delete(e, category);
            // Runs only after every selected entry has been deleted.
            activity.runOnUiThread(done);
        });
    }

    private void delete(HistoryEntry entry) {
        // Uses the category field as it is when this runs.
        delete(entry, category);
    }

    private void delete(HistoryEntry entry, String category) {
        String key = entry.getKey();
        if (key == null) return;
        // The "allow" and "custom" categories share the allow-list store. The "pw" category also
        // passes the entry id to pick the saved login.
        switch (category) {
            case "cookie":
                if (cookieReader != null) cookieReader.deleteHost(key);
                break;
            case "allow":
            case "custom":
                if (allowListDb != null) allowListDb.delete(key);
                break;
            case "popup":
                BookmarkDb.getInstance(activity).removePopup(key);
                break;
            case "geo":
                GeolocationPermissions.getInstance().clear(key);
                break;
            case "pw":
                HistoryDatabase.getInstance(activity).deleteAutoFill(key, entry.getId());
                break;
        }
    }

    private int dp(float v) {
        // Converts dp to pixels and rounds; at density 2.0, 16 dp gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics()));
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setPadding(dp(16), dp(12), dp(16), dp(12));
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(parent.getContext());
        // Width 0 with weight 1 lets the title take all the space the state label does not use.
        row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView state = new TextView(parent.getContext());
        row.addView(state);
        return new Holder(row, title, state);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        HistoryEntry entry = items.get(position);
        holder.title.setText(entry.getTitle());
        String state = entry.getState();
        // "1" shows a check mark and "0" shows a cross. Any other non-null state leaves the label
        // empty but still visible.
        holder.state.setText("1".equals(state) ? "\u2713" : "0".equals(state) ? "\u2715" : null);
        // A null state removes the label from the layout.
        holder.state.setVisibility(state != null ? View.VISIBLE : View.GONE);
    }
}
