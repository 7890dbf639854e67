/*
 * Builds the bar settings page in code and holds typed references to its views. A full-size
 * FrameLayout root with an opaque background holds an empty container and four vertical sections:
 * edit, order, size and opacity. Each section starts hidden, and callers show the one they need by
 * changing its visibility. The section and grid helpers attach each new view to its parent before
 * returning it, so inflate only has to wire the returned references into the constructor.
 */
package ui.binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.shared.AppUtils;
import net.belvavio.browser.R;

/**
 * The bottom-bar settings page: the main list container, and the hidden sub views for editing the
 * buttons (tap and long-press bars with their label rows, add/remove), their order, the bar size
 * (preview and size list) and the opacity. Built in code.
 */
public final class BarSettingsBinding {
    /**
     * Private; callers reach it through getRoot.
     */
    private final FrameLayout rootView;
    public final FrameLayout container;
    /**
     * All four sections are siblings in the root FrameLayout, so they sit on top of each other at
     * the top edge. If more than one is visible at a time, they overlap.
     */
    public final LinearLayout editLayout, orderLayout, sizeLayout, opacityLayout;
    public final RecyclerView tapBar, tapLabels, longPressBar, longPressLabels, orderList, sizePreview, sizeList;
    public final Button addButton, removeButton;
    public final SeekBar opacitySeekBar;
    public final TextView opacityText;

    private BarSettingsBinding(FrameLayout rootView, FrameLayout container, LinearLayout editLayout, LinearLayout orderLayout,
                               LinearLayout sizeLayout, LinearLayout opacityLayout, RecyclerView tapBar, RecyclerView tapLabels,
                               RecyclerView longPressBar, RecyclerView longPressLabels, RecyclerView orderList,
                               RecyclerView sizePreview, RecyclerView sizeList, Button addButton, Button removeButton,
                               SeekBar opacitySeekBar, TextView opacityText) {
        this.rootView = rootView;
        this.container = container;
        this.editLayout = editLayout;
        this.orderLayout = orderLayout;
        this.sizeLayout = sizeLayout;
        this.opacityLayout = opacityLayout;
        this.tapBar = tapBar;
        this.tapLabels = tapLabels;
        this.longPressBar = longPressBar;
        this.longPressLabels = longPressLabels;
        this.orderList = orderList;
        this.sizePreview = sizePreview;
        this.sizeList = sizeList;
        this.addButton = addButton;
        this.removeButton = removeButton;
        this.opacitySeekBar = opacitySeekBar;
        this.opacityText = opacityText;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Creates a vertical section that starts GONE and adds it to the parent with FrameLayout
     * params, which fit the root FrameLayout that every call passes in.
     */
    private static LinearLayout section(Context c, ViewGroup parent) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setVisibility(View.GONE);
        parent.addView(l, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return l;
    }

    /**
     * Creates a six-column grid and appends it to a section. With one span per item, twelve items
     * fill two rows of six.
     */
    private static RecyclerView grid(Context c, ViewGroup parent) {
        RecyclerView r = new RecyclerView(c);
        r.setLayoutManager(new GridLayoutManager(c, 6));
        parent.addView(r, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return r;
    }

    public static BarSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        Context c = inflater.getContext();
        FrameLayout root = new FrameLayout(c);
        // The root has no parent yet to supply layout params, so full-size params are set
        // directly. They apply once the caller adds it to a parent.
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Opaque, so the page and its sub views cover the settings list it is opened over.
        root.setBackgroundResource(AppUtils.getThemeAttrResourceId(c, R.attr.listBackgroundColor));
        FrameLayout container = new FrameLayout(c);
        root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The container is added to the root first and the sections after it, so a visible section
        // is drawn above the container.
        LinearLayout edit = section(c, root);
        RecyclerView tapBar = grid(c, edit);
        RecyclerView tapLabels = grid(c, edit);
        RecyclerView longPressBar = grid(c, edit);
        RecyclerView longPressLabels = grid(c, edit);
        LinearLayout buttons = new LinearLayout(c);
        Button add = new Button(c);
        add.setText("+");
        Button remove = new Button(c);
        // The remove button starts GONE, so only "+" shows until the caller reveals it.
        remove.setText("\u2212");
        remove.setVisibility(View.GONE);
        buttons.addView(add);
        buttons.addView(remove);
        edit.addView(buttons);

        LinearLayout order = section(c, root);
        // Also six columns, but added without explicit params, so it gets the vertical
        // LinearLayout's default params.
        RecyclerView orderList = new RecyclerView(c);
        orderList.setLayoutManager(new GridLayoutManager(c, 6));
        order.addView(orderList);

        LinearLayout size = section(c, root);
        RecyclerView sizePreview = grid(c, size);
        // The size section stacks a six-column preview above a single-column vertical list.
        RecyclerView sizeList = new RecyclerView(c);
        sizeList.setLayoutManager(new LinearLayoutManager(c));
        size.addView(sizeList);

        LinearLayout opacity = section(c, root);
        TextView opacityText = new TextView(c);
        SeekBar seek = new SeekBar(c);
        // The bar has eleven positions, 0 to 10. opacityText stays empty until the caller sets it.
        seek.setMax(10);
        opacity.addView(opacityText);
        opacity.addView(seek);

        // When attach is true but parent is null, the root is returned without being attached.
        if (attach && parent != null) parent.addView(root);
        // Seven of these arguments are RecyclerViews, so swapping two of them would still compile;
        // the order must match the constructor's parameters exactly.
        return new BarSettingsBinding(root, container, edit, order, size, opacity, tapBar, tapLabels, longPressBar,
                longPressLabels, orderList, sizePreview, sizeList, add, remove, seek, opacityText);
    }
}
