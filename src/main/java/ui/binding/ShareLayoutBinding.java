/*
 * Builds the share sheet in code, without a parent; the caller adds getRoot to its own window or
 * dialog. The vertical root holds a padded header row above a FrameLayout whose only child at
 * first is a centred ProgressBar. getMenuButton returns the same ImageView as the menuButton
 * field, typed as a plain View.
 */
package ui.binding;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.belvavio.browser.R;

/**
 * The share sheet: a header row (title, menu button with id R.id.menuButton) above a frame that
 * holds a loading view and the app list. Built in code.
 */
public final class ShareLayoutBinding {
    private final LinearLayout rootView;
    public final TextView title;
    public final ImageView menuButton;
    public final FrameLayout listContainer;

    private ShareLayoutBinding(LinearLayout rootView, TextView title, ImageView menuButton, FrameLayout listContainer) {
        this.rootView = rootView;
        this.title = title;
        this.menuButton = menuButton;
        this.listContainer = listContainer;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ShareLayoutBinding inflate(LayoutInflater inflater) {
        Context c = inflater.getContext();
        // Converts 12 dp to pixels for the current screen and rounds the result. For example, at
        // density 2.0 this gives 24 px.
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, c.getResources().getDisplayMetrics()));
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(c);
        title.setText(R.string.share);
        // The plain setTextSize(float) call takes sp units, so the title follows the user's font
        // scale.
        title.setTextSize(18);
        // A width of 0 with weight 1 gives the title all the width the menu button leaves, which
        // pushes the button to the right edge.
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ImageView menu = new ImageView(c);
        // The fixed id lets code that only has the view tree find the menu button with
        // findViewById.
        menu.setId(R.id.menuButton);
        menu.setImageResource(android.R.drawable.ic_menu_more);
        header.addView(menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(header);
        FrameLayout list = new FrameLayout(c);
        // Child 0 is the loading view, which ShareMenu removes once the app list has arrived.
        ProgressBar loading = new ProgressBar(c);
        list.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // WRAP_CONTENT height means the frame is only as tall as the spinner until the app list is
        // added, and then it grows to fit.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ShareLayoutBinding(root, title, menu, list);
    }

    public View getMenuButton() {
        return menuButton;
    }
}
