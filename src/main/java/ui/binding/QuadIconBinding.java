/*
 * Binds a LinearLayout to four required ImageView children found by numeric resource ID. inflate
 * builds the layout from a resource and passes it to bind, which fails on the first missing icon.
 * The root is also exposed as the public content field, so getRoot and content return the same
 * object.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;

public final class QuadIconBinding {
    private final LinearLayout root;

    public final LinearLayout content;

    public final ImageView iconOne;

    public final ImageView iconTwo;

    public final ImageView iconThree;

    public final ImageView iconFour;

    private QuadIconBinding(LinearLayout root, LinearLayout content, ImageView iconOne, ImageView iconTwo, ImageView iconThree, ImageView iconFour) {
        this.root = root;
        this.content = content;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;
        this.iconFour = iconFour;
    }

    public static QuadIconBinding bind(View view) {
        // The root is cast rather than looked up because ViewBindings.findChildViewById only
        // searches below view and never returns view itself. This cast happens before any lookup,
        // so a root that is not a LinearLayout fails with ClassCastException even when every icon
        // exists.
        LinearLayout content = (LinearLayout) view;
        int id = 2131362277;
        ImageView iconOne = (ImageView) ViewBindings.findChildViewById(view, 2131362277);
        if (iconOne != null) {
            id = 2131362419;
            ImageView iconTwo = (ImageView) ViewBindings.findChildViewById(view, 2131362419);
            if (iconTwo != null) {
                id = 2131362475;
                ImageView iconThree = (ImageView) ViewBindings.findChildViewById(view, 2131362475);
                if (iconThree != null) {
                    id = 2131362508;
                    ImageView iconFour = (ImageView) ViewBindings.findChildViewById(view, 2131362508);
                    if (iconFour != null) {
                        // Passes content twice, so root and content are the same reference.
                        return new QuadIconBinding(content, content, iconOne, iconTwo, iconThree, iconFour);
                    }
                }
            }
        }

        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }

    public static QuadIconBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(2131558570, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public LinearLayout getRoot() {
        return root;
    }
}
