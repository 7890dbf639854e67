/*
 * Shows the suggestion rows of a SuggestPopup in a RecyclerView. Items without a URL are query
 * suggestions drawn with the icon-row layout, type 0; items with a URL use the check-row layout,
 * type 1, with a subtitle and thumbnail. Binding highlights the text typed in the host's input
 * inside each title, and a click either copies a query suggestion into that input and empties the
 * list or forwards a URL item to the host. setSuggestions replaces the list and sends range
 * notifications sized from the old and new counts.
 */
package app.search;

import app.history.HistoryItem;
import app.shared.LocaleUtils;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.belvavio.browser.MainActivity;

import ui.binding.IconRowBinding;
import ui.binding.RowCheckBinding;

class SuggestionAdapter extends RecyclerView.Adapter<SuggestionViewHolder> {

    private final SuggestPopup host;
    private final Activity activity;

    private final ArrayList<HistoryItem> suggestions;
    /**
     * Both spans are created once and attached to the highlight of every bound title.
     */
    private final StyleSpan boldSpan;
    private final ForegroundColorSpan colorSpan;
    private final EditText searchInput;

    SuggestionAdapter(SuggestPopup host) {
        this.host = host;
        // The activity comes from MainActivity.getInstance() and supplies the inflater and the
        // highlight colour; the input field is read from the host once, so it must exist when the
        // adapter is built.
        this.activity = MainActivity.getInstance();
        this.searchInput = host.getInput();

        suggestions = new ArrayList<>();
        boldSpan = new StyleSpan(Typeface.BOLD);
        colorSpan = new ForegroundColorSpan(ContextCompat.getColor(activity, 2131099702));
    }

    public void clearSuggestions() {
        suggestions.clear();
    }

    /**
     * Any position outside the list, including RecyclerView.NO_POSITION (-1), gives null instead
     * of throwing.
     */
    public HistoryItem getSuggestion(int position) {
        HistoryItem item = null;
        try {
            item = suggestions.get(position);
        } catch (Exception e) {
            // Position is out of range
        }
        return item;
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        // Here the position comes from RecyclerView and is in range, so item is not expected to be
        // null.
        HistoryItem item = getSuggestion(position);

        String title = item.getTitle();
        String query = searchInput.getText().toString();
        // Matching ignores case using the root locale. Title "Android Studio" with typed "stu"
        // gives start 8 and end 11, so "Stu" is bolded and coloured; an empty input gives start 0
        // and a zero-length highlight.
        int start = title.toLowerCase(LocaleUtils.ROOT).indexOf(query.toLowerCase(LocaleUtils.ROOT));

        // Highlight the typed text inside the title
        if (start > -1) {
            int end = start + query.length();
            SpannableStringBuilder span = new SpannableStringBuilder(title);
            span.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.title.setText(span);
        } else {
            holder.title.setText(title);
        }
        // Only check-row holders have a subtitle, so only URL items show the URL and a thumbnail.
        if (holder.subtitle != null) {
            holder.subtitle.setText(item.getUrl());
            if (item.getBitmap() != null) {
                holder.icon.setImageBitmap(item.getBitmap());
            } else {
                // Clearing the image first stops a recycled row from showing the previous item's
                // picture while loadThumbnail, given this position and adapter, fetches the new
                // one.
                if(holder.icon.getDrawable()!=null){
                    holder.icon.setImageDrawable(null);
                }
                item.loadThumbnail(position, this);
            }
        }
        // The position is read again at click time because rows may have moved since binding; a
        // stale row gets null and is ignored.
        holder.row.setOnClickListener(v -> {
            HistoryItem suggestion = getSuggestion(holder.getAdapterPosition());
            if (suggestion == null) return;
            if (suggestion.getUrl() == null) {
                searchInput.setText(suggestion.getTitle());
                // Puts the cursor at the end of the inserted text.
                searchInput.setSelection(searchInput.getText().length());
                // Clearing is posted to the input's queue so it runs after the current click and
                // text change have been handled; the count is taken first so the removal notice
                // covers every row.
                searchInput.post(() -> {
                    // Empty the list once a query suggestion has been picked
                    int size = getItemCount();
                    suggestions.clear();
                    notifyItemRangeRemoved(0, size);
                });
            } else {
                // URL items go to the host's onItemLongClick with the row view and its current
                // position, even for a plain click.
                host.onItemLongClick(holder.itemView, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SuggestionViewHolder holder;
        // Query rows are mirrored horizontally for right-to-left locales and flipped vertically
        // when MainActivity.flipVertical is set; check rows are left unrotated.
        if (viewType == 0) {
            holder = new SuggestionViewHolder(IconRowBinding.inflate(activity.getLayoutInflater(), parent, false));
            if (LocaleUtils.isRtl()) {
                holder.row.setRotationY(180);
            }

            if (MainActivity.flipVertical) {
                holder.row.setRotationX(180.0f);
            }
        } else {
            holder = new SuggestionViewHolder(RowCheckBinding.inflate(activity.getLayoutInflater(), parent, false));
        }
        // A custom typeface, when MainActivity holds one, applies to the title in both layouts.
        Typeface cFont = MainActivity.customTypeface;
        if (cFont != null) holder.title.setTypeface(cFont);
        return holder;
    }

    /**
     * The given list's items are copied into the adapter's own list. With 3 old and 5 new, rows 0
     * to 2 are marked changed and 2 inserted at 3; with 5 old and 2 new, rows 0 to 1 changed and 3
     * removed from 2; equal sizes only mark changes.
     */
    public void setSuggestions(ArrayList<HistoryItem> next) {
        int prev = suggestions.size();
        suggestions.clear();
        suggestions.addAll(next);
        int curr = next.size();

        // Notify only the affected rows instead of redrawing the whole list
        if (prev < curr) {
            // The new list is longer than before
            notifyItemRangeChanged(0, prev);
            notifyItemRangeInserted(prev, curr - prev);
        } else {
            notifyItemRangeChanged(0, curr);
            if (prev != curr) {
                // The new list is shorter than before
                notifyItemRangeRemoved(curr, prev - curr);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 for query suggestions with no URL, 1 for all others; onCreateViewHolder picks the
        // layout from it.
        if (suggestions.get(position).getUrl() == null) return 0;
        else return 1;
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }
}
