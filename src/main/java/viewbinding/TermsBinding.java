/*
 * Inflates the first-run terms layout and holds its checkbox and agree button, failing at once if
 * either view is missing; tests reach the same views through their IDs to accept the terms.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import net.belvavio.browser.R;

/** Views of the first-run terms screen (layout terms_agreement). */
public final class TermsBinding {
    private final FrameLayout rootView;
    public final CheckBox checkBox;
    public final View agreeButton;

    private TermsBinding(FrameLayout rootView, CheckBox checkBox, View agreeButton) {
        this.rootView = rootView;
        this.checkBox = checkBox;
        this.agreeButton = agreeButton;
    }

    public static TermsBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.terms_agreement, null, false);
        CheckBox checkBox = root.findViewById(R.id.terms_check);
        View agree = root.findViewById(R.id.terms_agree);
        // Both views are required, so a layout without either ID fails here at inflation rather
        // than later on first use.
        if (checkBox == null || agree == null)
            throw new NullPointerException("Missing required view in terms_agreement");
        return new TermsBinding((FrameLayout) root, checkBox, agree);
    }

    public FrameLayout getRoot() {
        return rootView;
    }
}
