/*
 * Binds a ConstraintLayout to fourteen required children, each found by resource ID: a
 * RecyclerView, a FrameLayout, seven ImageViews, a TextView and four plain Views. inflate builds
 * the hierarchy from a layout resource and delegates to bind. bind checks the children in a fixed
 * order and returns a holder only if all fourteen are present. The RecyclerView is only located
 * here; this class sets neither its adapter nor its layout manager.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import net.belvavio.browser.R;

public final class RecyclerListBinding {
    private final ConstraintLayout root;

    public final ImageView iconView;

    public final View dividerTop;

    public final View dividerBottom;

    /**
     * frame is typed as FrameLayout, so the view under its ID must be a FrameLayout or a subclass,
     * or bind throws ClassCastException.
     */
    public final FrameLayout frame;

    /**
     * imageOne through imageFive use five consecutive numeric IDs and are looked up in that order,
     * so the first absent one is the one reported.
     */
    public final ImageView imageOne;

    public final ImageView imageTwo;

    public final ImageView imageThree;

    public final ImageView imageFour;

    public final ImageView imageFive;

    public final View overlay;

    public final ImageView badge;

    public final TextView emptyText;

    public final View emptyView;

    /**
     * A RecyclerView displays nothing until an adapter and a layout manager are set on it.
     */
    public final RecyclerView recyclerView;

    /**
     * Private; only bind calls it, after every argument has been checked for null.
     */
    private RecyclerListBinding(ConstraintLayout root, ImageView iconView, View dividerTop, View dividerBottom, FrameLayout frame, ImageView imageOne, ImageView imageTwo, ImageView imageThree, ImageView imageFour, ImageView imageFive, View overlay, ImageView badge, TextView emptyText, View emptyView, RecyclerView recyclerView) {
        this.root = root;
        this.iconView = iconView;
        this.dividerTop = dividerTop;
        this.dividerBottom = dividerBottom;
        this.frame = frame;
        this.imageOne = imageOne;
        this.imageTwo = imageTwo;
        this.imageThree = imageThree;
        this.imageFour = imageFour;
        this.imageFive = imageFive;
        this.overlay = overlay;
        this.badge = badge;
        this.emptyText = emptyText;
        this.emptyView = emptyView;
        this.recyclerView = recyclerView;
    }

    /**
     * Each step sets id, looks up one child and continues only if that child was found. The final
     * cast requires view to be a ConstraintLayout. If view is not a ViewGroup at all, the first
     * lookup returns null and the error names 2131361899.
     */
    public static RecyclerListBinding bind(View view) {
        int id = 2131361899;
        ImageView iconView = (ImageView) ViewBindings.findChildViewById(view, 2131361899);
        if (iconView != null) {
            // This step uses a generated R.id constant instead of a number and behaves the same
            // way. SettingsPanelBinding uses the same constant for its separator field.
            id = R.id.divider;
            View dividerTop = ViewBindings.findChildViewById(view, R.id.divider);
            if (dividerTop != null) {
                id = 2131361919;
                View dividerBottom = ViewBindings.findChildViewById(view, 2131361919);
                if (dividerBottom != null) {
                    id = 2131361985;
                    FrameLayout frame = (FrameLayout) ViewBindings.findChildViewById(view, 2131361985);
                    if (frame != null) {
                        id = 2131362130;
                        ImageView imageOne = (ImageView) ViewBindings.findChildViewById(view, 2131362130);
                        if (imageOne != null) {
                            id = 2131362131;
                            ImageView imageTwo = (ImageView) ViewBindings.findChildViewById(view, 2131362131);
                            if (imageTwo != null) {
                                id = 2131362132;
                                ImageView imageThree = (ImageView) ViewBindings.findChildViewById(view, 2131362132);
                                if (imageThree != null) {
                                    id = 2131362133;
                                    ImageView imageFour = (ImageView) ViewBindings.findChildViewById(view, 2131362133);
                                    if (imageFour != null) {
                                        id = 2131362134;
                                        ImageView imageFive = (ImageView) ViewBindings.findChildViewById(view, 2131362134);
                                        if (imageFive != null) {
                                            id = 2131362312;
                                            View overlay = ViewBindings.findChildViewById(view, 2131362312);
                                            if (overlay != null) {
                                                id = 2131362339;
                                                ImageView badge = (ImageView) ViewBindings.findChildViewById(view, 2131362339);
                                                if (badge != null) {
                                                    id = 2131362594;
                                                    TextView emptyText = (TextView) ViewBindings.findChildViewById(view, 2131362594);
                                                    if (emptyText != null) {
                                                        id = 2131362598;
                                                        View emptyView = ViewBindings.findChildViewById(view, 2131362598);
                                                        if (emptyView != null) {
                                                            id = 2131362645;
                                                            // The RecyclerView lookup is last, so if it is the
                                                            // only missing child, every other lookup has already
                                                            // run before the exception.
                                                            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, 2131362645);
                                                            if (recyclerView != null) {
                                                                return new RecyclerListBinding((ConstraintLayout) view, iconView, dividerTop, dividerBottom, frame, imageOne, imageTwo, imageThree, imageFour, imageFive, overlay, badge, emptyText, emptyView, recyclerView);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // id here is the first ID whose lookup returned null; for example, with badge missing it
        // is 2131362339.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }

    /**
     * Inflates without attaching so the root gets LayoutParams from parent. When attach is true,
     * parent must be non-null, and the child lookups run after the view is added.
     */
    public static RecyclerListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(2131558430, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public ConstraintLayout getRoot() {
        return root;
    }
}
