/*
 * Builds a BasePanel that shows an optional title above a column of text rows and label-plus-icon
 * rows. Rows are kept in items by the add methods, and only create inflates the layout and calls
 * refresh to place them. Rows and title settings must therefore be given before create, although
 * removeItem also takes a row out of the layout afterwards. Whether the screen counts as narrow is
 * decided once per process and shared by every panel.
 */
package app.ui2;

import app.ui.Settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;

import ui.binding.ScrollDividerBinding;

public class ToolbarPanel extends BasePanel {
    /**
     * Static and computed only by the first panel constructed. For example, a measured size of 280
     * by 600 gives a short side of 280, which is below 300, so the screen counts as narrow.
     */
    private static Boolean narrowScreen;
    private final Context context;
    private final List<View> items;
    /**
     * -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so text rows span the width and fit their text
     * height.
     */
    private final LinearLayout.LayoutParams itemLayoutParams;
    private final int horizontalPadding;
    private final int verticalPadding;
    private ScrollDividerBinding toolbarBinding;
    private String title;
    private int titleMaxLines = 0;
    private int titleTextSize = 0;

    public ToolbarPanel(Context context) {
        super(context);
        this.context = context;
        items = new ArrayList<>();
        itemLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        horizontalPadding = Settings.dpToPx(20.0F);
        verticalPadding = Settings.dpToPx(14.0F);
        // The measured size read here is whatever the panel's root view holds at construction
        // time.
        if (narrowScreen == null) {
            View rootView = getView();
            int shortSide = Math.min(rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
            narrowScreen = shortSide < 300;
        }
    }

    private ImageView createIconView() {
        ImageView iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(android.R.attr.selectableItemBackground));
        iconView.setPadding(Settings.dpToPx(12.0F), 0, Settings.dpToPx(12.0F), 0);
        return iconView;
    }

    private TextView createLabelView(int textRes) {
        return buildTextView(getString(textRes));
    }

    private TextView buildTextView(String text) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(itemLayoutParams);
        textView.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(android.R.attr.selectableItemBackground));
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(MainActivity.sessionStore.getThemeData(2130969071));
        textView.setText(text);
        return textView;
    }

    private void refresh() {
        LinearLayout row = toolbarBinding.itemLayout;
        // On narrow screens the item row is stretched to MATCH_PARENT width.
        if (narrowScreen) {
            row.getLayoutParams().width = -1;
            row.requestLayout();
        }
        if (title != null) {
            TextView titleView = toolbarBinding.textValue;
            titleView.setText(title);
            // A value of 0 or less leaves the layout's own max lines and text size in place.
            if (titleMaxLines > 0) {
                titleView.setMaxLines(titleMaxLines);
            }
            if (titleTextSize > 0) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
            }
        } else {
            // Without a title, the row is emptied before the items are appended.
            row.removeAllViews();
        }
        for (int i = 0; i < items.size(); i++) {
            row.addView(items.get(i));
        }
    }

    /**
     * The label takes weight 1 and fills the space left beside a fixed 48dp-square icon. The icon
     * view is returned so callers can change it later.
     */
    public ImageView addIconButton(int textRes, View.OnClickListener itemClick, Drawable iconDrawable, View.OnClickListener iconClick) {
        LinearLayout itemRow = new LinearLayout(context);
        TextView label = createLabelView(textRes);
        LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams) label.getLayoutParams();
        labelParams.weight = 1f;
        itemRow.addView(label, labelParams);
        ImageView iconView = createIconView();
        // Separate targets are wired only when both listeners are given. Otherwise the whole row
        // takes itemClick, which may be null.
        if (itemClick != null && iconClick != null) {
            label.setOnClickListener(itemClick);
            iconView.setOnClickListener(iconClick);
        } else {
            itemRow.setOnClickListener(itemClick);
        }
        // With no drawable the icon is GONE, and the label takes the full width.
        if (iconDrawable == null) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageDrawable(iconDrawable);
        }
        itemRow.addView(iconView, new LinearLayout.LayoutParams(Settings.dpToPx(48.0F), Settings.dpToPx(48.0F)));
        items.add(itemRow);
        return iconView;
    }

    public TextView addTextItemRes(int textRes) {
        return addTextItem(getString(textRes));
    }

    public TextView addTextItem(String text) {
        TextView item = buildTextView(text);
        items.add(item);
        return item;
    }

    /**
     * Removing from both the list and the layout works before and after create.
     */
    public void removeItem(View item) {
        items.remove(item);
        toolbarBinding.itemLayout.removeView(item);
    }

    public void setTitleRes(int textRes) {
        setTitle(context.getString(textRes));
    }

    public void setTitle(String text) {
        title = text;
    }

    public void setTitleMaxLines(int maxLines) {
        titleMaxLines = maxLines;
    }

    public void setTitleTextSize(int sizeSp) {
        titleTextSize = sizeSp;
    }

    @Override
    public void create() {
        super.create();
        toolbarBinding = ScrollDividerBinding.inflate(getLayoutInflater());
        setContentView(toolbarBinding.getRoot());
        // refresh runs only here, so rows added after create never reach the layout.
        refresh();
    }
}
