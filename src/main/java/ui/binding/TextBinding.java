/*
 * Binds a ConstraintLayout to one required TextView child found under R.id.page_container. inflate
 * builds the layout and passes it to bind, which throws if that child is missing.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;
import net.belvavio.browser.R;

public final class TextBinding {
    private final ConstraintLayout root;

    public final TextView label;

    private TextBinding(ConstraintLayout root, TextView label) {
        this.root = root;
        this.label = label;
    }

    /**
     * The lookup result is cast to TextView, so a view of another type under that ID makes bind
     * throw ClassCastException. The root must likewise be a ConstraintLayout.
     */
    public static TextBinding bind(View view) {
        TextView label = (TextView) ViewBindings.findChildViewById(view, R.id.page_container);
        if (label == null) {
            String name = view.getResources().getResourceName(R.id.page_container);
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return new TextBinding((ConstraintLayout) view, label);
    }

    public static TextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(2131558569, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    public ConstraintLayout getRoot() {
        return root;
    }
}
