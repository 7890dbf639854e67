/*
 * Builds a tab tile entirely in code and keeps references to the views that a caller fills in. The
 * inflater is used only for its Context, and the parent only when attaching. Sizes come from
 * TabListItemBinding.dp, so every dimension scales with screen density.
 */
package binding;

import android.content.Context;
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
 * Tile of the tab switcher's grid and carousel: a header (favicon, title, close button) over a
 * thumbnail, in a FrameLayout root that also holds the menu anchor (id menu). Built in code.
 */
public final class TabGridItemBinding {
    private final FrameLayout rootView;
    public final LinearLayout container;
    public final ImageView favicon;
    public final TextView title;
    public final ImageView closeButton;
    public final ImageView thumbnail;

    private TabGridItemBinding(FrameLayout rootView, LinearLayout container, ImageView favicon, TextView title, ImageView closeButton, ImageView thumbnail) {
        this.rootView = rootView;
        this.container = container;
        this.favicon = favicon;
        this.title = title;
        this.closeButton = closeButton;
        this.thumbnail = thumbnail;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * The resulting tile is 196 dp tall: a 36 dp header plus a 160 dp thumbnail, stacked in the
     * vertical container.
     */
    public static TabGridItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        Context c = inflater.getContext();
        FrameLayout root = new FrameLayout(c);
        root.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout container = new LinearLayout(c);
        container.setOrientation(LinearLayout.VERTICAL);
        root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Only the start side is padded, so the close button sits flush against the end edge.
        header.setPadding(TabListItemBinding.dp(c, 8), 0, 0, 0);
        container.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TabListItemBinding.dp(c, 36)));
        ImageView favicon = new ImageView(c);
        header.addView(favicon, new LinearLayout.LayoutParams(TabListItemBinding.dp(c, 16), TabListItemBinding.dp(c, 16)));
        TextView title = new TextView(c);
        title.setSingleLine(true);
        title.setPadding(TabListItemBinding.dp(c, 8), 0, TabListItemBinding.dp(c, 4), 0);
        // A width of 0 with weight 1 gives the title all the width the favicon and the close
        // button leave free. The single line keeps the header at one row.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        ImageView closeButton = new ImageView(c);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        header.addView(closeButton, new LinearLayout.LayoutParams(TabListItemBinding.dp(c, 36), TabListItemBinding.dp(c, 36)));
        ImageView thumbnail = new ImageView(c);
        // CENTER_CROP fills the full-width, 160 dp area without distortion and cuts off whatever
        // overflows.
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(thumbnail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TabListItemBinding.dp(c, 160)));
        // A 1 px view pinned to the top end corner. It exists only so that something can locate it
        // by R.id.menu and anchor a menu there.
        View anchor = new View(c);
        anchor.setId(R.id.menu);
        root.addView(anchor, new FrameLayout.LayoutParams(1, 1, Gravity.END | Gravity.TOP));
        // When attachToParent is true but parent is null, the tile is returned unattached.
        if (attachToParent && parent != null) parent.addView(root);
        return new TabGridItemBinding(root, container, favicon, title, closeButton, thumbnail);
    }
}
