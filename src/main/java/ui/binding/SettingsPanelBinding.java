/*
 * Binds a ConstraintLayout panel to fifteen required children: eight TextViews, three plain Views,
 * two ColorSwitch widgets, a ProgressBar and a Guideline. Both inflate overloads create the
 * hierarchy from one layout resource and pass its root to bind. bind looks up each child in a
 * fixed order and throws at the first one missing. The resulting holder's final fields give typed
 * access; it registers no listeners and changes no view state.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import net.belvavio.browser.R;
import net.belvavio.browser.widget.ColorSwitch;

import androidx.viewbinding.ViewBindings;

public final class SettingsPanelBinding {
    private final ConstraintLayout root;

    public final View panelBackground;

    public final TextView titleText;

    public final TextView subtitleText;

    public final TextView valueText;

    public final View separator;

    /**
     * toggleSwitch and secondaryToggle are typed as ColorSwitch, so a view of any other type under
     * either ID makes bind throw ClassCastException.
     */
    public final ColorSwitch toggleSwitch;

    public final TextView summaryText;

    public final View sectionDivider;

    /**
     * loadingBar is required like every other child; bind treats all fifteen as mandatory.
     */
    public final ProgressBar loadingBar;

    public final TextView captionText;

    /**
     * A Guideline only positions the views constrained to it and is not drawn. Its position can be
     * changed at run time through setGuidelineBegin, setGuidelineEnd or setGuidelinePercent.
     */
    public final Guideline guideline;

    public final TextView labelText;

    public final TextView hintText;

    public final ColorSwitch secondaryToggle;

    public final TextView footerText;

    /**
     * Private; only bind creates instances, after all fifteen lookups have succeeded.
     */
    private SettingsPanelBinding(ConstraintLayout root, View panelBackground, TextView titleText, TextView subtitleText, TextView valueText, View separator, ColorSwitch toggleSwitch, TextView summaryText, View sectionDivider, ProgressBar loadingBar, TextView captionText, Guideline guideline, TextView labelText, TextView hintText, ColorSwitch secondaryToggle, TextView footerText) {
        this.root = root;
        this.panelBackground = panelBackground;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.valueText = valueText;
        this.separator = separator;
        this.toggleSwitch = toggleSwitch;
        this.summaryText = summaryText;
        this.sectionDivider = sectionDivider;
        this.loadingBar = loadingBar;
        this.captionText = captionText;
        this.guideline = guideline;
        this.labelText = labelText;
        this.hintText = hintText;
        this.secondaryToggle = secondaryToggle;
        this.footerText = footerText;
    }

    /**
     * Uses one nesting level per child, so a successful path runs exactly fifteen lookups. Each
     * result's cast must match its field type, and view itself must be a ConstraintLayout. If view
     * is not a ViewGroup, the first lookup returns null and the error names 2131361865.
     */
    public static SettingsPanelBinding bind(View view) {
        int id = 2131361865;
        View panelBackground = ViewBindings.findChildViewById(view, 2131361865);
        if (panelBackground != null) {
            id = 2131361866;
            TextView titleText = (TextView) ViewBindings.findChildViewById(view, 2131361866);
            if (titleText != null) {
                id = 2131361869;
                TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, 2131361869);
                if (subtitleText != null) {
                    id = 2131361877;
                    TextView valueText = (TextView) ViewBindings.findChildViewById(view, 2131361877);
                    if (valueText != null) {
                        // The generated R.id.divider constant fills the separator field here; it
                        // resolves to the same number in every class that uses it.
                        id = R.id.divider;
                        View separator = ViewBindings.findChildViewById(view, R.id.divider);
                        if (separator != null) {
                            id = 2131361914;
                            ColorSwitch toggleSwitch = (ColorSwitch) ViewBindings.findChildViewById(view, 2131361914);
                            if (toggleSwitch != null) {
                                id = 2131361915;
                                TextView summaryText = (TextView) ViewBindings.findChildViewById(view, 2131361915);
                                if (summaryText != null) {
                                    id = 2131361928;
                                    View sectionDivider = ViewBindings.findChildViewById(view, 2131361928);
                                    if (sectionDivider != null) {
                                        id = 2131361973;
                                        ProgressBar loadingBar = (ProgressBar) ViewBindings.findChildViewById(view, 2131361973);
                                        if (loadingBar != null) {
                                            id = 2131362146;
                                            TextView captionText = (TextView) ViewBindings.findChildViewById(view, 2131362146);
                                            if (captionText != null) {
                                                id = 2131362200;
                                                // The Guideline is found by ID like any other child.
                                                // If it is absent, id is 2131362200 and every later
                                                // lookup is skipped.
                                                Guideline guideline = (Guideline) ViewBindings.findChildViewById(view, 2131362200);
                                                if (guideline != null) {
                                                    id = 2131362328;
                                                    TextView labelText = (TextView) ViewBindings.findChildViewById(view, 2131362328);
                                                    if (labelText != null) {
                                                        id = 2131362329;
                                                        TextView hintText = (TextView) ViewBindings.findChildViewById(view, 2131362329);
                                                        if (hintText != null) {
                                                            id = 2131362330;
                                                            ColorSwitch secondaryToggle = (ColorSwitch) ViewBindings.findChildViewById(view, 2131362330);
                                                            if (secondaryToggle != null) {
                                                                id = 2131362608;
                                                                TextView footerText = (TextView) ViewBindings.findChildViewById(view, 2131362608);
                                                                if (footerText != null) {
                                                                    // Every local is non-null here, so the holder never
                                                                    // contains a null field.
                                                                    return new SettingsPanelBinding((ConstraintLayout) view, panelBackground, titleText, subtitleText, valueText, separator, toggleSwitch, summaryText, sectionDivider, loadingBar, captionText, guideline, labelText, hintText, secondaryToggle, footerText);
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

        // Builds the message from the first ID that failed; getResourceName gives its
        // package:type/name form.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }

    /**
     * Passes a null parent, so the root's layout_ attributes are not turned into LayoutParams, and
     * attach is forced false.
     */
    public static SettingsPanelBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates detached, with parent only supplying LayoutParams. addView runs only when attach is
     * true, which needs a non-null parent, and bind runs afterwards in both cases.
     */
    public static SettingsPanelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        View view = inflater.inflate(2131558428, parent, false);
        if (attach) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Returns the ConstraintLayout passed to bind.
     */
    public ConstraintLayout getRoot() {
        return root;
    }
}
