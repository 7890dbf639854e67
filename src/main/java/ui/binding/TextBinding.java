package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

public final class TextBinding {
    private final ConstraintLayout root;

    public final TextView label;

    private TextBinding(ConstraintLayout root, TextView label) {
        this.root = root;
        this.label = label;
    }

    public static TextBinding bind(View view) {
        TextView label = (TextView) ViewBindings.findChildViewById(view, 2131361986);
        if (label == null) {
            String name = view.getResources().getResourceName(2131361986);
            throw new NullPointerException("Missing required view with ID: " + name);
        }
        return new TextBinding((ConstraintLayout) view, label);
    }

    public static TextBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // Inflating with attachToRoot false lets the parent supply layout params without adding
        // the view. It is added below only when attach is true, and a null parent then throws.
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
