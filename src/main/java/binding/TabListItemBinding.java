/*
 * Builds a tab list row in code: a fixed 56 dp root around a horizontal container. It also
 * supplies the dp helper that the other code-built bindings in this package use. Callers set the
 * favicon, title and close button through the public fields.
 */
package binding;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.belvavio.browser.R;

/**
 * Row of the tab switcher's list: favicon, title and close button in a container, inside a
 * FrameLayout root that also holds the anchor (id menu) of the row's menu. Built in code.
 */
public final class TabListItemBinding {
    private final FrameLayout rootView;
    public final LinearLayout container;
    public final ImageView favicon;
    public final TextView title;
    public final ImageView closeButton;

    private TabListItemBinding(FrameLayout rootView, LinearLayout container, ImageView favicon, TextView title, ImageView closeButton) {
        this.rootView = rootView;
        this.container = container;
        this.favicon = favicon;
        this.title = title;
        this.closeButton = closeButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Multiplies dp by the display density and truncates. For example, 20 dp at a density of 2.625
     * gives 52.5, which becomes 52 px.
     */
    static int dp(Context c, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    public static TabListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        Context c = inflater.getContext();
        FrameLayout root = new FrameLayout(c);
        // The row height is fixed at 56 dp, and the container fills it so that its children can be
        // centred vertically.
        root.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 56)));
        LinearLayout container = new LinearLayout(c);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER_VERTICAL);
        container.setPadding(dp(c, 16), 0, dp(c, 8), 0);
        root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView favicon = new ImageView(c);
        container.addView(favicon, new LinearLayout.LayoutParams(dp(c, 20), dp(c, 20)));
        TextView title = new TextView(c);
        title.setSingleLine(true);
        title.setPadding(dp(c, 16), 0, dp(c, 8), 0);
        // A width of 0 with weight 1 lets the title take the space between the 20 dp favicon and
        // the 40 dp close button.
        container.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageView closeButton = new ImageView(c);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // The 8 dp padding on each side of the 40 dp button leaves a 24 dp icon inside a larger
        // touch target.
        closeButton.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
        container.addView(closeButton, new LinearLayout.LayoutParams(dp(c, 40), dp(c, 40)));
        View anchor = new View(c);
        anchor.setId(R.id.menu);
        // A 1 px menu anchor at the end edge, halfway down the row, found through R.id.menu.
        root.addView(anchor, new FrameLayout.LayoutParams(1, 1, Gravity.END | Gravity.CENTER_VERTICAL));
        if (attachToParent && parent != null) parent.addView(root);
        return new TabListItemBinding(root, container, favicon, title, closeButton);
    }
}
