/*
 * Binds the scroll_options layout, whose root is a ScrollView, to a row layout, four text views,
 * two images and two checkboxes. The root comes either from one of the inflate overloads or from a
 * caller's view passed to bind. bind performs nine lookups in declaration order. A null result
 * ends the search at once with a NullPointerException naming that ID; nine successes produce the
 * binding.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class ScrollOptionsBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout layoutRow;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView valueText;

  @NonNull
  public final ImageView arrowImage;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final CheckBox firstCheckBox;

  @NonNull
  public final CheckBox secondCheckBox;

  /**
   * Private; bind is the only path to an instance, and it passes only views it has checked for
   * null.
   */
  private ScrollOptionsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout layoutRow,
      @NonNull TextView labelText, @NonNull TextView titleText, @NonNull TextView summaryText,
      @NonNull TextView valueText, @NonNull ImageView arrowImage, @NonNull ImageView iconImage,
      @NonNull CheckBox firstCheckBox, @NonNull CheckBox secondCheckBox) {
    this.rootView = rootView;
    this.layoutRow = layoutRow;
    this.labelText = labelText;
    this.titleText = titleText;
    this.summaryText = summaryText;
    this.valueText = valueText;
    this.arrowImage = arrowImage;
    this.iconImage = iconImage;
    this.firstCheckBox = firstCheckBox;
    this.secondCheckBox = secondCheckBox;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root is returned detached and without parent-derived layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScrollOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. With attachToParent true, parent must be non-null, or addView
    // throws.
    View root = inflater.inflate(R.layout.scroll_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollOptionsBinding bind(@NonNull View rootView) {
    // Rewritten before every lookup, so after a break it identifies the child that was not found.
    int id;
    missingId: {
      id = R.id.layoutRow;
      LinearLayout layoutRow = ViewBindings.findChildViewById(rootView, id);
      if (layoutRow == null) {
        break missingId;
      }

      id = R.id.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.summaryText;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = R.id.valueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.arrowImage;
      ImageView arrowImage = ViewBindings.findChildViewById(rootView, id);
      if (arrowImage == null) {
        break missingId;
      }

      id = R.id.iconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.firstCheckBox;
      // The two checkboxes are separate IDs; each must be present on its own for the binding to
      // succeed.
      CheckBox firstCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (firstCheckBox == null) {
        break missingId;
      }

      id = R.id.secondCheckBox;
      CheckBox secondCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (secondCheckBox == null) {
        break missingId;
      }

      // Reached only after all nine children are found. The root's cast to ScrollView is checked
      // only at this point.
      return new ScrollOptionsBinding((ScrollView) rootView, layoutRow, labelText, titleText,
          summaryText, valueText, arrowImage, iconImage, firstCheckBox, secondCheckBox);
    }
    // Example: if everything up to iconImage exists but firstCheckBox does not, id is
    // R.id.firstCheckBox and secondCheckBox is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
