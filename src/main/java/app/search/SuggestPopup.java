/*
 * Shows a list of search suggestions next to a text input, built from browsing history and an
 * online suggestion service. Each edit made while the input is focused goes through search, which
 * records the query and hands this same object to a shared executor. run then reads history and
 * fetches online suggestions off the UI thread, and posts the list back to the UI thread to fill
 * the adapter and make the container visible. The query and skipUpdate fields are shared between
 * the two threads: dismiss sets skipUpdate, so a result that arrives later closes the popup
 * instead of showing. Tapping an item loads it into the activity, and a long press opens a menu to
 * open it in a new tab, edit, share or delete it from history.
 */
package app.search;

import app.history.HistoryDatabase;
import app.history.HistoryItem;
import app.popupmenu.MenuAdapter;
import app.share.ShareMenu;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.ConnectionHeaders;

import ui.binding.ListBinding;

import org.json.JSONArray;
import org.json.JSONException;

import touch.RecyclerTouchListener;

/**
 * The class is its own background job, so every lookup runs the same run method and reads whatever
 * query holds when the job starts.
 */
public class SuggestPopup implements Runnable, RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener {
    private final MainActivity activity;
    private final EditText et;
    private final ViewGroup container;
    private final View dismissView;
    private final RecyclerView list;
    private final SuggestionAdapter adapter;
    /**
     * Starts empty, so the first non-empty text always differs from it and starts a lookup.
     */
    private String query = "";

    /**
     * shown mirrors the container's visibility. skipUpdate is set by resetQuery and cleared by the
     * next search, and tells a pending result to dismiss rather than display.
     */
    private boolean shown, skipUpdate;
    /**
     * These static switches are shared by every instance; run reads them to pick its sources and
     * the history limit.
     */
    public static boolean historyEnabled, onlineEnabled;

    @SuppressLint("ClickableViewAccessibility")
    public SuggestPopup(MainActivity a, EditText textView) {
        activity = a;
        et = textView;
        ListBinding binding = ListBinding.inflate(a.getLayoutInflater());
        container = binding.getRoot();
        list = binding.recyclerView;
        list.setItemAnimator(null);
        list.setOnTouchListener(new RecyclerTouchListener(list, this, this));
        adapter = new SuggestionAdapter(this);
        list.setAdapter(adapter);
        dismissView = binding.divider;
        // A touch on the divider is consumed and dismisses with fromInput true, which also takes
        // focus away from the input.
        dismissView.setOnTouchListener((v, event) -> {
            dismiss(true);
            return true;
        });
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made while the input has focus start a lookup, so text set while it
                // is unfocused does not open the list.
                if (textView.isFocused())
                    search(s.toString());
            }
        });
    }

    private void clearItems() {
        // The count is read before clearing so that the removal notice covers every old row.
        int size = adapter.getItemCount();
        adapter.clearSuggestions();
        adapter.notifyItemRangeRemoved(0, size);
    }

    private void hide(boolean fromInput) {
        if (isShown()) {
            shown = false;
            clearItems();
            container.setVisibility(View.GONE);
            if (fromInput) et.clearFocus();
        }
    }

    // Reads the charset parameter of a Content-Type header, defaulting to UTF-8
    private static Charset parseCharset(String contentType) {
        // With a null header or no usable charset parameter, the method falls back to UTF-8. For
        // example, "text/plain; charset=\"ISO-8859-1\"" splits into two parts; the second is
        // trimmed, matched without regard to case, and stripped of quotes to give ISO-8859-1. An
        // unknown name throws, the exception is ignored, and the loop moves on to the next
        // parameter.
        if (contentType != null) {
            String[] params = contentType.split(";");
            for (String param : params) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0,
                        "charset=".length())) {
                    try {
                        String charset = param.substring("charset=".length()).
                                replace("\"", "").trim();
                        return Charset.forName(charset);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return StandardCharsets.UTF_8;
    }

    private void refreshAdapter() {
        adapter.clearSuggestions();
        // Setting the same adapter again makes the RecyclerView drop its current item views and
        // bind new ones.
        list.setAdapter(adapter);
    }

    // Downloads the body of the given URL as text; returns what was read so far on failure
    private String fetchUrl(String stringUrl) {
        StringBuilder builder = new StringBuilder();
        HttpURLConnection conn = null;
        try {
            URL url = new URL(stringUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            // The 3-second connect and read limits stop a slow server from holding the executor
            // thread. A timeout throws, and the text read so far is returned.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // Because gzip and deflate are accepted, the body may arrive compressed; decodeStream
            // is passed the response's Content-Encoding along with the raw stream.
            conn.setRequestProperty("Accept-Encoding","gzip, deflate");
            conn.setRequestProperty("User-Agent", "Stargon/6.5.5");
            InputStream inputStream = ConnectionHeaders.decodeStream(conn.getContentEncoding(), conn.getInputStream());
            String line;
            Charset charset = parseCharset(conn.getContentType());
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charset))) {
                // Lines are joined with the platform line separator, which the JSON parser treats
                // as whitespace.
                while((line = br.readLine()) != null){
                    builder.append(line);
                    builder.append(System.lineSeparator());
                }
            }
            if (inputStream != null) inputStream.close();
        } catch (Exception ignored) {
        }
        // This sits outside the try, so the connection is released after success and after a
        // caught exception alike.
        if (conn != null) {
            conn.disconnect();
        }
        return builder.toString();
    }

    private void search(String text) {
        // Each new edit clears skipUpdate, so results can show again after an earlier dismiss.
        skipUpdate = false;
        if (text.isEmpty()){
            query = "";
            clearItems();
            return;
        }
        // If the text matches the last lookup, no new job is queued, so repeated callbacks with
        // unchanged text do not send duplicate requests.
        if (!query.equals(text)) {
            query = text;
            RequestHeaderCache.executor.execute(this);
        }
    }

    private void resetQuery() {
        // Emptying query also lets the next search with the same text pass the equality check in
        // search.
        skipUpdate = true;
        query = "";
    }

    @Override
    public void onItemClick(View view, int position) {
        HistoryItem item = adapter.getSuggestion(position);
        if (item == null) return;
        String url = item.getUrl();
        // An item without a URL is a text suggestion; its title is passed on with a tab character
        // appended.
        if (url == null) {
            activity.loadInput(item.getTitle() + '\t');
            return;
        }
        activity.loadInput(url);
    }

    EditText getInput() {
        return et;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public void dismiss(boolean fromInput) {
        resetQuery();
        hide(fromInput);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        view.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.colorClickable));
        MenuAdapter popupMenu = new MenuAdapter(activity);
        HistoryItem item = adapter.getSuggestion(position);
        if (item == null) return true;
        popupMenu.addItem(1, 1, R.string.new_tab_menu);
        String url = item.getUrl();
        // A text suggestion gets only the new-tab entry and opens its title. A history item with a
        // URL also gets open, select-text, share and delete.
        if (url == null) {
            url = item.getTitle();
        } else {
            popupMenu.addItem(2, 2, R.string.open);
            popupMenu.addItem(3, 3, android.R.string.selectTextMode);
            popupMenu.addItem(4, 4, R.string.share);
            popupMenu.addItem(5, 5, R.string.delete);
        }
        // A copy that is never reassigned, so the listener lambda can capture it.
        String openUrl = url;
        popupMenu.setOnItemClickListener((menu, mi) -> {
            menu.dismiss();
            switch (mi.getItemId()) {
                case 1:
                    dismiss(true);
                    activity.newTab(openUrl, false, true);
                    break;
                case 2:
                    dismiss(true);
                    activity.newTab(openUrl, false, true);
                    break;
                case 3:
                    // The caret is placed at the end of the title. If the input still has focus,
                    // the text watcher then runs search on that title.
                    et.setText(item.getTitle());
                    et.setSelection(et.getText().length());
                    break;
                case 4:
                    ShareMenu shareMenu = new ShareMenu(activity);
                    shareMenu.shareText(item.getUrl(), item.getTitle());
                    break;
                case 5:
                    // After deleting, the current query is saved, cleared and searched again.
                    // Clearing first makes search see a change and queue a fresh lookup.
                    HistoryDatabase.getInstance(activity).deleteHistoryByTitle(item.getTitle());
                    String rq = query;
                    resetQuery();
                    search(rq);
                    break;
            }
        });
        // Removes the highlight that was set when the long press began.
        popupMenu.setDismissListener(() -> view.setBackground(null));
        popupMenu.showAt(view, Gravity.END);
        return true;
    }

    public boolean isShown() {
        return shown;
    }

    public void setBottomPadding(int padding) {
        container.setPadding(0, 0, 0, padding);
    }

    // Collects history matches and online suggestions in the background, then shows them on the UI thread
    @Override
    public void run() {
        // A snapshot of the field, because a later edit can change query while this job runs; the
        // history lookup and the request then use the same text.
        String query = this.query;
        ArrayList<HistoryItem> items = new ArrayList<>();
        int maxCount = 0;
        // History is skipped in private mode. It returns at most 2 rows when online suggestions
        // are on, leaving room for them, and up to 10 otherwise.
        if (historyEnabled && !MainActivity.privateMode) {
            ArrayList<HistoryItem> list = HistoryDatabase.getInstance(activity).getFrequentHistory(query,
                    onlineEnabled ? 2: 10);
            int size = list.size();
            for (int i = 0; i < size; i++) {
                items.add(list.get(i));
                // maxCount counts history rows toward a limit of 10. With 2 history rows, the
                // online loop stops after 8 suggestions (2+8=10), so the list holds 11 items once
                // the query row is added.
                maxCount++;
            }
        }
        if (onlineEnabled) {
            // The typed query itself goes first among the online rows and is not counted toward
            // maxCount.
            HistoryItem prefixItem = new HistoryItem();
            prefixItem.setTitle(query);
            items.add(prefixItem);
            try {
                // The system property "suggest.url" points the lookup at another suggest server.
                String apiUrl = System.getProperty("suggest.url", "https://suggestqueries.google.com/complete/search?client=firefox&q=") + URLEncoder.encode(query, StandardCharsets.UTF_8.name());
                // The second element of the response holds the suggestion strings
                JSONArray ja = new JSONArray(fetchUrl(apiUrl)).getJSONArray(1);
                String[] items2 = new String[ja.length()];
                int size = ja.length();
                for (int i = 0; i < size; i++) {
                    items2[i] = ja.getString(i);
                    // Skip a first suggestion that only repeats the query
                    if (!(i == 0 && items2[0].equals(query))) {
                        HistoryItem item = new HistoryItem();
                        item.setTitle(items2[i]);
                        items.add(item);
                        if (++maxCount >=10) break;
                    }
                }
            } catch (JSONException | UnsupportedEncodingException ignored) {
            }
        }
        // Adapter and view changes are posted back to the UI thread.
        list.post(() -> {
            // If dismiss ran or the input lost focus while the job was working, the results are
            // thrown away.
            if (!skipUpdate && et.isFocused()) {
                adapter.setSuggestions(items);
                if (MainActivity.scrollToTopOnUpdate)
                    list.post(() -> list.scrollToPosition(0));
                // Only the first non-empty result makes the container visible and turns off
                // swipe-to-refresh; later results just replace the items.
                if (!isShown() && adapter.getItemCount() > 0) {
                    shown = true;
                    container.setVisibility(View.VISIBLE);
                    activity.viewBinding.swipeRefresh.setEnabled(false);
                }
            } else {
                // If the list is not shown, hide does nothing here, but resetQuery still clears
                // query and sets skipUpdate.
                dismiss(true);
            }
        });
    }

    public void setInverted(boolean inverted) {
        refreshAdapter();
        // In inverted mode the divider becomes the first child, and the list is reversed and
        // stacked from the end, so the first suggestion is drawn at the bottom.
        if (inverted) {
            // The divider is removed before it is added again, because adding a view that already
            // has a parent throws IllegalStateException.
            container.removeView(dismissView);
            container.addView(dismissView, 0);
        } else {
            container.removeView(dismissView);
            container.addView(dismissView);
        }
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        if (layout != null) {
            layout.setReverseLayout(inverted);
            layout.setStackFromEnd(inverted);
        }
    }

    public void applyTheme() {
        refreshAdapter();
        list.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.recyclerListStyle));
    }
}
