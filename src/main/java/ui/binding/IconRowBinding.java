/*
 * Binds a LinearLayout row to three required children, two ImageViews and a TextView, each found
 * by numeric resource ID. inflate creates the row from a layout resource and passes it to bind.
 * bind looks the children up in a fixed order and returns a holder only when all three exist.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

public final class IconRowBinding {
    private final LinearLayout root;

    public final ImageView iconLeft;

    public final ImageView iconRight;

    public final TextView caption;

    private IconRowBinding(LinearLayout root, ImageView iconLeft, ImageView iconRight, TextView caption) {
        this.root = root;
        this.iconLeft = iconLeft;
        this.iconRight = iconRight;
        this.caption = caption;
    }

    public static IconRowBinding bind(View view) {
        // id always holds the ID of the lookup being tried, so after a failed step it names the
        // first missing child. If both icons are found but the caption is not, id is 2131362184
        // when the exception is built.
        int id = 2131362181;
        ImageView iconLeft = (ImageView) ViewBindings.findChildViewById(view, 2131362181);
        if (iconLeft != null) {
            id = 2131362182;
            ImageView iconRight = (ImageView) ViewBindings.findChildViewById(view, 2131362182);
            if (iconRight != null) {
                id = 2131362184;
                TextView caption = (TextView) ViewBindings.findChildViewById(view, 2131362184);
                if (caption != null) {
                    return new IconRowBinding((LinearLayout) view, iconLeft, iconRight, caption);
                }
            }
        }

        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }

    public static IconRowBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(2131558429, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRoot() {
        return root;
    }
}
