/*
 * Binds a tab-item layout with a LinearLayout root, exposing seven child views found by id, two of
 * them untyped divider views. bind checks them in a fixed order and throws a NullPointerException
 * naming the first one that is missing. inflate creates the layout, optionally attaches it to a
 * parent and always finishes through bind.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;
import net.belvavio.browser.R;

public final class TabItemBinding2 {

    private final LinearLayout rootView;

    public final ImageView badgeIcon;

    public final FrameLayout badgeFrame;

    public final TextView titleText;

    public final LinearLayout contentLayout;

    public final ImageView iconView;

    public final View bottomDivider;

    public final View topDivider;

    /**
     * The two leading parameters are both plain View, so swapping topDivider and bottomDivider
     * still compiles but binds each field to the other view.
     */
    private TabItemBinding2(LinearLayout rootView, View topDivider, View bottomDivider, TextView titleText,
            ImageView iconView, LinearLayout contentLayout, FrameLayout badgeFrame, ImageView badgeIcon) {
        this.rootView = rootView;
        this.topDivider = topDivider;
        this.bottomDivider = bottomDivider;
        this.titleText = titleText;
        this.iconView = iconView;
        this.contentLayout = contentLayout;
        this.badgeFrame = badgeFrame;
        this.badgeIcon = badgeIcon;
    }

    /**
     * Nested null checks let only the innermost branch construct the binding. Any missing view
     * falls through to the throw, and casts to ImageView, TextView, LinearLayout or FrameLayout
     * raise ClassCastException for a view of the wrong class.
     */
    @NonNull
    public static TabItemBinding2 bind(@NonNull View rootView) {
        int id;
        missingId: {
            // This is the same R.id.divider that ListBinding uses for its divider. Here it fills
            // topDivider, without a cast.
            id = R.id.divider;
            View topDivider = ViewBindings.findChildViewById(rootView, id);
            if (topDivider != null) {
                id = 2131361916;
                View bottomDivider = ViewBindings.findChildViewById(rootView, id);
                if (bottomDivider != null) {
                    id = 2131361917;
                    TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (titleText != null) {
                        id = 2131362072;
                        ImageView iconView = (ImageView) ViewBindings.findChildViewById(rootView, id);
                        if (iconView != null) {
                            id = 2131362232;
                            LinearLayout contentLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (contentLayout != null) {
                                id = 2131362269;
                                FrameLayout badgeFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                                if (badgeFrame != null) {
                                    id = 2131362470;
                                    ImageView badgeIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                    if (badgeIcon != null) {
                                        // The root is cast only after all seven lookups succeed.
                                        return new TabItemBinding2((LinearLayout) rootView, topDivider, bottomDivider, titleText,
                                                iconView, contentLayout, badgeFrame, badgeIcon);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id still holds the failed lookup's id, which is resolved to its resource name for the
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static TabItemBinding2 inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, and manual attaching requires a non-null parent when
        // attachToParent is true.
        View root = inflater.inflate(2131558483, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
