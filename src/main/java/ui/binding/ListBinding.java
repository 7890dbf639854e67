/*
 * Binds a layout whose root is a LinearLayout holding a RecyclerView and a divider view. bind
 * looks both up by id and raises a NullPointerException naming the first missing resource. The
 * inflate overloads create the layout and always finish through bind.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import net.belvavio.browser.R;

public final class ListBinding {

    private final LinearLayout rootView;

    public final RecyclerView recyclerView;

    public final View divider;

    private ListBinding(LinearLayout rootView, RecyclerView recyclerView, View divider) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
        this.divider = divider;
    }

    @NonNull
    public static ListBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = 2131361895;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (recyclerView != null) {
                id = R.id.divider;
                View divider = ViewBindings.findChildViewById(rootView, id);
                if (divider != null) {
                    // The root is cast only after both lookups succeed. A root that is not a
                    // LinearLayout but does contain both children fails here with
                    // ClassCastException.
                    return new ListBinding((LinearLayout) rootView, recyclerView, divider);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static ListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ListBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the new root, not parent, is returned. Attaching is done
        // by hand and requires a non-null parent.
        View root = inflater.inflate(2131558482, parent, false);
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
