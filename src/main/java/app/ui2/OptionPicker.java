/*
 * Presents a row whose label opens a popup menu of options. Picking one updates the shown label,
 * the title from the summaries, an optional help link, the callback and the stored value.
 * applyOptions must run before cancelTouch, which builds the value view and applies the current
 * index. value starts as the constructor argument and is replaced by values[selectedIndex] on
 * every select, including the one cancelTouch makes.
 */
package app.ui2;

import app.popupmenu.MenuAdapter;

import app.popupmenu.MenuItem2;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.annotation.NonNull;

import net.belvavio.browser.MainActivity;

public class OptionPicker extends InputItemView implements MenuAdapter.OnItemClickListener {
    private final Context context;
    private TextView valueView, detailView;
    /**
     * Stays 0 when the given value matches no entry in values.
     */
    private int selectedIndex = 0;
    private String[] options, values, linkUrls = null, summaries;
    private ValueCallback<Integer> valueCallback = null;
    private String value;

    public OptionPicker(Context context, String value) {
        super(context, value);
        this.context = context;
        this.value = value;
    }

    /**
     * The index must be in range for options and values, and for summaries when set; the callback
     * fires on every call, including the initial one from cancelTouch.
     */
    private void select(int index) {
        selectedIndex = index;
        valueView.setText(options[selectedIndex]);
        if (summaries != null) setTitle(summaries[selectedIndex]);
        if (detailView != null) updateLink(selectedIndex);
        if (valueCallback != null) valueCallback.onReceiveValue(index);
        value = values[selectedIndex];
    }
    /**
     * Shows the detail view only when a non-empty link exists for index i; its text comes from a
     * string resource whose first URL span is swapped for one that opens that link in a new tab
     * and closes the picker.
     */
    private void updateLink(int i) {
        if (linkUrls != null && i < linkUrls.length && !linkUrls[i].isEmpty()) {
            detailView.setVisibility(View.VISIBLE);

            CharSequence text = context.getResources().getText(2131886613);
            SpannableStringBuilder spannable = new SpannableStringBuilder(text);

            // Strips leading whitespace before the span offsets are read, so start and end match
            // the trimmed text.
            while (Character.isWhitespace(spannable.charAt(0))) {
                spannable.delete(0, 1);
            }

            // replace the text's first link with one that opens the option's URL in the browser
            URLSpan urlSpan = spannable.getSpans(0, spannable.length(), URLSpan.class)[0];
            int start = spannable.getSpanStart(urlSpan);
            int end = spannable.getSpanEnd(urlSpan);
            spannable.removeSpan(urlSpan);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    MainActivity.getInstance().newTab(linkUrls[i], false, false);
                    dismiss();
                }
            };

            spannable.setSpan(clickableSpan, start, end, 0);
            detailView.setText(spannable);
        } else {
            detailView.setVisibility(View.GONE);
        }
    }
    public void setLinkView(TextView def_link) {
        // The link array is indexed like the options, so entry i belongs to option i; updateLink
        // hides the detail view when the array is shorter.
        linkUrls = context.getResources().getStringArray(2130903054);
        detailView = def_link;
        setCustomView(detailView);
    }

    /**
     * Changes the index without touching views, callback or value; it shows on screen only at the
     * next select, such as the one in cancelTouch.
     */
    public void setSelectedIndexSilently(int index) {
        this.selectedIndex = index;
    }

    @Override
    public void onItemClick(MenuAdapter adapter, MenuItem2 item) {
        adapter.dismiss();
        // The menu item id is the option index, as set when cancelTouch builds the menu.
        select(item.getItemId());
    }

    @Override
    public void cancelTouch() {
        super.cancelTouch();
        valueView = new TextView(context);
        View button = wrapWithIcon(valueView, 0, 16);
        button.setOnClickListener((v) -> {
            MenuAdapter adapter = new MenuAdapter(context);
            // Each item gets the option index as both id and order, and the check mark marks the
            // current selection.
            for (int i = 0; i < options.length; i++) adapter.addItemWithTitle(i, i, options[i]);
            adapter.showCheckIcon(0, selectedIndex);
            adapter.setOnItemClickListener(this);
            adapter.show(valueView);
        });
        addViewFirst(button);
        select(selectedIndex);
    }

    public void setValueCallback(ValueCallback<Integer> callback) {
        valueCallback = callback;
    }

    /**
     * Reports 0 until cancelTouch has built the value view.
     */
    public int getSelectedIndex() {
        return valueView != null ? selectedIndex : 0;
    }
    public String getValue() {
        return value;
    }
    /**
     * Takes the first entry of values equal to the current value; without a match, selectedIndex
     * keeps what it held before.
     */
    public void applyOptions(OptionData optionData) {
        options = optionData.getOptions();
        summaries = optionData.getSummaries();
        values = optionData.getValues();
        if (value != null) {
            for (int i = 0; i < values.length; i++) {
                if(values[i].equals(value)) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        if (summaries != null && selectedIndex < summaries.length) {
            this.setTitle(summaries[selectedIndex]);
        }
    }

    /**
     * Int values are matched as their decimal strings, e.g. 3 matches a values entry "3".
     */
    public OptionPicker(Context context, int value) {
        this(context, String.valueOf(value));
    }
}
