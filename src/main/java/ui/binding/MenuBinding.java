/*
 * Binds a menu layout whose root is a LinearLayout, exposing sixteen row LinearLayouts, six
 * TextView labels and two separator views found by id. bind looks the twenty-four views up one by
 * one in ascending id order and stops at the first one that is absent. The failure is reported
 * through a NullPointerException carrying that view's resource name. inflate creates the layout,
 * optionally attaches it to a parent and always finishes through bind. The result is immutable
 * once built.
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

public final class MenuBinding {

    /**
     * The inflated root, exposed only through getRoot. It is the object bind received, cast to
     * LinearLayout.
     */
    private final LinearLayout rootView;

    /**
     * The public fields are declared in a different order from the constructor parameters. Only
     * the constructor's parameter order matters when building an instance.
     */
    public final LinearLayout thirdRow;

    public final TextView firstLabel;

    public final LinearLayout sixthRow;

    public final LinearLayout sixteenthRow;

    public final TextView sixthLabel;

    public final LinearLayout firstRow;

    public final LinearLayout secondRow;

    public final LinearLayout fifthRow;

    public final TextView fourthLabel;

    public final LinearLayout ninthRow;

    public final LinearLayout fourteenthRow;

    public final LinearLayout seventhRow;

    public final LinearLayout tenthRow;

    public final LinearLayout eighthRow;

    /**
     * separatorA and separatorB are declared as plain View because bind never casts them, so any
     * widget class with their ids is accepted.
     */
    public final View separatorB;

    public final LinearLayout fifteenthRow;

    public final LinearLayout thirteenthRow;

    public final TextView thirdLabel;

    public final LinearLayout eleventhRow;

    public final LinearLayout twelfthRow;

    public final TextView secondLabel;

    public final View separatorA;

    public final LinearLayout fourthRow;

    public final TextView fifthLabel;

    /**
     * Copies each parameter into the field of the same name. Most parameters share the types
     * LinearLayout or TextView, so two swapped arguments of one type still compile but bind each
     * field to the other's view. The argument list in bind must stay in this exact order.
     */
    private MenuBinding(LinearLayout rootView, LinearLayout firstRow, LinearLayout secondRow, LinearLayout thirdRow,
            TextView firstLabel, LinearLayout fourthRow, TextView secondLabel, LinearLayout fifthRow, LinearLayout sixthRow,
            View separatorA, TextView thirdLabel, LinearLayout seventhRow, LinearLayout eighthRow, LinearLayout ninthRow,
            LinearLayout tenthRow, LinearLayout eleventhRow, TextView fourthLabel, View separatorB, LinearLayout twelfthRow,
            TextView fifthLabel, LinearLayout thirteenthRow, LinearLayout fourteenthRow, LinearLayout fifteenthRow,
            TextView sixthLabel, LinearLayout sixteenthRow) {
        this.rootView = rootView;
        this.firstRow = firstRow;
        this.secondRow = secondRow;
        this.thirdRow = thirdRow;
        this.firstLabel = firstLabel;
        this.fourthRow = fourthRow;
        this.secondLabel = secondLabel;
        this.fifthRow = fifthRow;
        this.sixthRow = sixthRow;
        this.separatorA = separatorA;
        this.thirdLabel = thirdLabel;
        this.seventhRow = seventhRow;
        this.eighthRow = eighthRow;
        this.ninthRow = ninthRow;
        this.tenthRow = tenthRow;
        this.eleventhRow = eleventhRow;
        this.fourthLabel = fourthLabel;
        this.separatorB = separatorB;
        this.twelfthRow = twelfthRow;
        this.fifthLabel = fifthLabel;
        this.thirteenthRow = thirteenthRow;
        this.fourteenthRow = fourteenthRow;
        this.fifteenthRow = fifteenthRow;
        this.sixthLabel = sixthLabel;
        this.sixteenthRow = sixteenthRow;
    }

    /**
     * Performs twenty-four lookups inside nested null checks, and only the innermost branch
     * constructs the binding. When any lookup yields null, control leaves the labeled block and
     * reaches the throw below. Each view is cast to its declared type as soon as it is found, so a
     * view of the wrong class raises ClassCastException at that step, and later views are never
     * examined.
     */
    @NonNull
    public static MenuBinding bind(@NonNull View rootView) {
        // Updated before every lookup so that, after a failed check, it still holds the id of the
        // view that was not found.
        int id;
        missingId: {
            // findChildViewById searches beneath rootView and returns null, not an exception, when
            // no view has the id. The if below relies on that.
            id = 2131361864;
            LinearLayout firstRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (firstRow != null) {
                id = 2131361949;
                LinearLayout secondRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                if (secondRow != null) {
                    id = 2131361990;
                    LinearLayout thirdRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (thirdRow != null) {
                        id = 2131361991;
                        TextView firstLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (firstLabel != null) {
                            // For example, if firstRow through firstLabel are all found but
                            // fourthRow is missing, id was last set here. The error message then
                            // carries fourthRow's resource name, and secondLabel onward are never
                            // looked up.
                            id = 2131362022;
                            LinearLayout fourthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (fourthRow != null) {
                                id = 2131362023;
                                TextView secondLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (secondLabel != null) {
                                    id = 2131362148;
                                    LinearLayout fifthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                    if (fifthRow != null) {
                                        id = 2131362175;
                                        LinearLayout sixthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (sixthRow != null) {
                                            id = 2131362177;
                                            // Left uncast, matching the View-typed separatorA
                                            // field, so only a missing id can make this step fail.
                                            View separatorA = ViewBindings.findChildViewById(rootView, id);
                                            if (separatorA != null) {
                                                id = 2131362178;
                                                TextView thirdLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                if (thirdLabel != null) {
                                                    id = 2131362186;
                                                    LinearLayout seventhRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                    if (seventhRow != null) {
                                                        id = 2131362207;
                                                        LinearLayout eighthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                        if (eighthRow != null) {
                                                            id = 2131362229;
                                                            LinearLayout ninthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                            if (ninthRow != null) {
                                                                id = 2131362258;
                                                                LinearLayout tenthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                if (tenthRow != null) {
                                                                    id = 2131362318;
                                                                    LinearLayout eleventhRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                    if (eleventhRow != null) {
                                                                        id = 2131362319;
                                                                        TextView fourthLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                        if (fourthLabel != null) {
                                                                            id = 2131362443;
                                                                            // Like separatorA, this view is taken without a
                                                                            // cast.
                                                                            View separatorB = ViewBindings.findChildViewById(rootView, id);
                                                                            if (separatorB != null) {
                                                                                id = 2131362444;
                                                                                LinearLayout twelfthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                if (twelfthRow != null) {
                                                                                    id = 2131362445;
                                                                                    TextView fifthLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                    if (fifthLabel != null) {
                                                                                        id = 2131362446;
                                                                                        LinearLayout thirteenthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                        if (thirteenthRow != null) {
                                                                                            id = 2131362482;
                                                                                            LinearLayout fourteenthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                            if (fourteenthRow != null) {
                                                                                                id = 2131362621;
                                                                                                LinearLayout fifteenthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                if (fifteenthRow != null) {
                                                                                                    id = 2131362622;
                                                                                                    TextView sixthLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (sixthLabel != null) {
                                                                                                        id = 2131362635;
                                                                                                        LinearLayout sixteenthRow = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (sixteenthRow != null) {
                                                                                                            // The root is cast to LinearLayout only here, after
                                                                                                            // every child lookup succeeded. A root of another
                                                                                                            // class therefore surfaces as ClassCastException
                                                                                                            // only when all twenty-four children exist.
                                                                                                            return new MenuBinding((LinearLayout) rootView,
                                                                                                                    firstRow, secondRow, thirdRow, firstLabel, fourthRow, secondLabel, fifthRow,
                                                                                                                    sixthRow, separatorA, thirdLabel, seventhRow, eighthRow, ninthRow, tenthRow,
                                                                                                                    eleventhRow, fourthLabel, separatorB, twelfthRow, fifthLabel, thirteenthRow,
                                                                                                                    fourteenthRow, fifteenthRow, sixthLabel, sixteenthRow);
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
        // Reached on any failed lookup. The id left in the variable is turned into its resource
        // name, and getResourceName throws Resources.NotFoundException instead if the resources do
        // not know that id.
        String missingId = rootView.getResources().getResourceName(id);
        // Callers receive an unchecked exception for a layout that does not match the binding,
        // never a partially filled object.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * The only inflate overload here, so callers always supply parent and attachToParent. Passing
     * null and false yields a detached root with no layout params from a container.
     */
    @NonNull
    public static MenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false, so the inflater returns the new root and not parent. A
        // non-null parent only provides the root's layout params.
        View root = inflater.inflate(2131558484, parent, false);
        // Attaching is done by hand. attachToParent true with a null parent makes addView run on
        // null and throw NullPointerException before bind is reached.
        if (attachToParent) {
            parent.addView(root);
        }
        // Child lookups start at the new root, so views already inside parent never satisfy these
        // ids.
        return bind(root);
    }

    /**
     * Returns the same LinearLayout bind received.
     */
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }
}
