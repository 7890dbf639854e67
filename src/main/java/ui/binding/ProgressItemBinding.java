/*
 * Binds a ConstraintLayout item to eight required children: two plain Views, three ImageViews, two
 * TextViews and a ProgressBar. inflate builds the hierarchy from a layout resource and passes it
 * to bind. bind looks the children up one by one and builds the holder only if all are found. Two
 * lookups use generated R.id constants and the rest use numeric resource IDs; both kinds are
 * resolved the same way at run time.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import net.belvavio.browser.R;

public final class ProgressItemBinding {
    private final ConstraintLayout root;

    public final View header;

    public final ImageView icon;

    public final View divider;

    public final ProgressBar progress;

    public final TextView titleText;

    public final TextView subtitleText;

    public final ImageView actionOne;

    public final ImageView actionTwo;

    private ProgressItemBinding(ConstraintLayout root, View header, ImageView icon, View divider, ProgressBar progress, TextView titleText, TextView subtitleText, ImageView actionOne, ImageView actionTwo) {
        this.root = root;
        this.header = header;
        this.icon = icon;
        this.divider = divider;
        this.progress = progress;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.actionOne = actionOne;
        this.actionTwo = actionTwo;
    }

    public static ProgressItemBinding bind(View view) {
        // As in every step, id is set before the lookup, so a failed lookup leaves the missing
        // child's ID for the error message. If header and icon exist but the lookup under
        // 2131362261 fails, the message names that ID.
        int id = R.id.header;
        View header = ViewBindings.findChildViewById(view, R.id.header);
        if (header != null) {
            id = 2131362205;
            ImageView icon = (ImageView) ViewBindings.findChildViewById(view, 2131362205);
            if (icon != null) {
                id = 2131362261;
                View divider = ViewBindings.findChildViewById(view, 2131362261);
                if (divider != null) {
                    id = R.id.progress;
                    ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(view, R.id.progress);
                    if (progress != null) {
                        id = 2131362404;
                        TextView titleText = (TextView) ViewBindings.findChildViewById(view, 2131362404);
                        if (titleText != null) {
                            id = 2131362540;
                            TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, 2131362540);
                            if (subtitleText != null) {
                                id = 2131362612;
                                ImageView actionOne = (ImageView) ViewBindings.findChildViewById(view, 2131362612);
                                if (actionOne != null) {
                                    id = 2131362620;
                                    ImageView actionTwo = (ImageView) ViewBindings.findChildViewById(view, 2131362620);
                                    if (actionTwo != null) {
                                        // All eight locals are non-null here. The root is the
                                        // bound view cast to ConstraintLayout, which throws
                                        // ClassCastException for any other root type.
                                        return new ProgressItemBinding((ConstraintLayout) view, header, icon, divider, progress, titleText, subtitleText, actionOne, actionTwo);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }

    /**
     * When attach is true, parent must be non-null because the view is added to it before binding.
     * When attach is false, parent only supplies LayoutParams for the root.
     */
    public static ProgressItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(2131558571, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public ConstraintLayout getRoot() {
        return root;
    }
}
