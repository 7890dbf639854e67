/*
 * Binds a panel layout with a LinearLayout root, exposing ten row LinearLayouts, three TextViews
 * and one separator view found by id. bind checks the fourteen views in ascending id order and
 * stops at the first absent one. It throws a NullPointerException naming that view's resource.
 * inflate creates the layout, optionally attaches it to a parent and then calls bind, so no
 * instance exists with a missing view.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBindings;

public final class PanelBinding {

    /**
     * The inflated root, reachable only through getRoot.
     */
    private final LinearLayout rootView;

    public final TextView titleText;

    public final LinearLayout firstRow;

    public final LinearLayout headerRow;

    public final LinearLayout footerRow;

    public final TextView subtitleText;

    public final LinearLayout sixthRow;

    public final LinearLayout secondRow;

    public final LinearLayout fifthRow;

    public final LinearLayout seventhRow;

    public final LinearLayout eighthRow;

    public final TextView footerText;

    public final LinearLayout thirdRow;

    /**
     * Declared as plain View because bind takes it without a cast, so its widget class is not
     * checked.
     */
    public final View separator;

    public final LinearLayout fourthRow;

    /**
     * Copies each parameter into the field of the same name. The parameters are mostly
     * LinearLayout, so swapping two of them compiles but binds the wrong rows. bind's argument
     * list must match this order.
     */
    private PanelBinding(LinearLayout rootView, LinearLayout headerRow, TextView titleText, LinearLayout firstRow,
            LinearLayout secondRow, LinearLayout thirdRow, TextView subtitleText, LinearLayout fourthRow, LinearLayout fifthRow,
            LinearLayout sixthRow, LinearLayout seventhRow, View separator, LinearLayout eighthRow, TextView footerText,
            LinearLayout footerRow) {
        this.rootView = rootView;
        this.headerRow = headerRow;
        this.titleText = titleText;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.thirdRow = thirdRow;
        this.subtitleText = subtitleText;
        this.fourthRow = fourthRow;
        this.fifthRow = fifthRow;
        this.sixthRow = sixthRow;
        this.seventhRow = seventhRow;
        this.separator = separator;
        this.eighthRow = eighthRow;
        this.footerText = footerText;
        this.footerRow = footerRow;
    }

    /**
     * Nests fourteen lookups inside null checks, and only the innermost branch returns. A missing
     * view drops control out of the labeled block to the throw. Each view is cast to its declared
     * type when found, so a wrong widget class raises ClassCastException at that step.
     */
    @NonNull
    public static PanelBinding bind(@NonNull View rootView) {
        // Reassigned before each lookup, so it names the missing view when a check fails.
        int id;
        missingId: {
            id = 2131361902;
            LinearLayout headerRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (headerRow != null) {
                id = 2131361903;
                TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (titleText != null) {
                    id = 2131361929;
                    LinearLayout firstRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (firstRow != null) {
                        id = 2131362187;
                        LinearLayout secondRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                        if (secondRow != null) {
                            id = 2131362225;
                            LinearLayout thirdRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (thirdRow != null) {
                                id = 2131362226;
                                TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (subtitleText != null) {
                                    // For example, if headerRow through subtitleText are found but
                                    // fourthRow is not, id was last set here. The message then
                                    // names fourthRow, and the remaining seven lookups never run.
                                    id = 2131362375;
                                    LinearLayout fourthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                    if (fourthRow != null) {
                                        id = 2131362391;
                                        LinearLayout fifthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (fifthRow != null) {
                                            id = 2131362447;
                                            LinearLayout sixthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                            if (sixthRow != null) {
                                                id = 2131362481;
                                                LinearLayout seventhRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                if (seventhRow != null) {
                                                    id = 2131362483;
                                                    View separator = ViewBindings.findChildViewById(rootView, id);
                                                    if (separator != null) {
                                                        id = 2131362654;
                                                        LinearLayout eighthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                        if (eighthRow != null) {
                                                            id = 2131362655;
                                                            TextView footerText = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (footerText != null) {
                                                                id = 2131362657;
                                                                LinearLayout footerRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                if (footerRow != null) {
                                                                    // The root cast to LinearLayout happens only after
                                                                    // all children were found.
                                                                    return new PanelBinding((LinearLayout) rootView, headerRow, titleText,
                                                                            firstRow, secondRow, thirdRow, subtitleText, fourthRow, fifthRow, sixthRow,
                                                                            seventhRow, separator, eighthRow, footerText, footerRow);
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
        }
        // Turns the id of the failed lookup into its resource name. getResourceName throws
        // Resources.NotFoundException instead for an id the resources do not contain.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static PanelBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false, so the new root is returned and parent only supplies its
        // layout params.
        View root = inflater.inflate(2131558485, parent, false);
        // Attaching is done by hand. With attachToParent true and a null parent, addView on null
        // throws NullPointerException before bind runs.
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
