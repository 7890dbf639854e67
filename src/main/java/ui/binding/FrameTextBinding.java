/*
 * Wraps a FrameLayout and its one required TextView child so callers get typed access to it.
 * inflate builds the layout from a resource and hands it to bind, which looks the child up and
 * throws at once if it is missing.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

public final class FrameTextBinding {
    private final FrameLayout rootView;

    public final TextView label;

    private FrameTextBinding(FrameLayout rootView, TextView label) {
        this.rootView = rootView;
        this.label = label;
    }

    public static FrameTextBinding bind(View view) {
        TextView label = (TextView) ViewBindings.findChildViewById(view, 2131362631);
        if (label == null) {
            String name = view.getResources().getResourceName(2131362631);
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        // The root is cast, not looked up, so a root of any other type throws ClassCastException
        // here.
        return new FrameTextBinding((FrameLayout) view, label);
    }

    public static FrameTextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(2131558572, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
