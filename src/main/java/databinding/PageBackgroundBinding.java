/*
 * Builds the view tree for one background page entirely in code and exposes its child views as
 * public fields for the caller to fill. A root FrameLayout holds a padded vertical LinearLayout.
 * Its upper part is a FrameLayout that stacks the cropped preview with a check mark in the
 * top-start corner and a delete icon in the top-end corner, and a centred one-line title sits
 * below it. Instances come only from inflate, and getRoot hands out the outer view.
 */
package databinding;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One page of the home-page background picker, built in code: a framed thumbnail with a check
 * mark and a delete button over it, and the file name below.
 */
public final class PageBackgroundBinding {
    private final FrameLayout root;
    public final LinearLayout frame;
    public final ImageView preview;
    public final ImageView checkMark;
    public final ImageView deleteButton;
    public final TextView title;

    private PageBackgroundBinding(Context context) {
        // Sizes are given in dp and scaled by the display density. At density 2, for example, the
        // 6 dp padding becomes 12 px; the int cast truncates any fraction.
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (6 * density);
        root = new FrameLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.setPadding(pad, pad, pad, pad);
        root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout box = new FrameLayout(context);
        // Height 0 with weight 1 lets the image box take all the height the title leaves free.
        frame.addView(box, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        preview = new ImageView(context);
        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        box.addView(preview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        checkMark = new ImageView(context);
        checkMark.setImageResource(android.R.drawable.checkbox_on_background);
        // Both overlays share the box with the preview and are drawn over it, since they are added
        // after it.
        box.addView(checkMark, new FrameLayout.LayoutParams((int) (24 * density), (int) (24 * density), Gravity.TOP | Gravity.START));
        deleteButton = new ImageView(context);
        deleteButton.setImageResource(android.R.drawable.ic_menu_delete);
        box.addView(deleteButton, new FrameLayout.LayoutParams((int) (32 * density), (int) (32 * density), Gravity.TOP | Gravity.END));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setSingleLine();
        frame.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The inflater is used only for its context. Parent is touched only when attachToParent is
     * true; otherwise the caller must add getRoot() itself.
     */
    public static PageBackgroundBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        PageBackgroundBinding binding = new PageBackgroundBinding(inflater.getContext());
        if (attachToParent) parent.addView(binding.root);
        return binding;
    }

    public View getRoot() {
        return root;
    }
}
