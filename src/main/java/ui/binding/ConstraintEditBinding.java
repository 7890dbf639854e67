/*
 * Wraps the views of the constraint_edit layout in one object so callers reach each child through
 * a typed field instead of repeated lookups. Both inflate methods end in bind, and bind can also
 * be handed a root that was inflated elsewhere. bind resolves the required children by ID in a
 * fixed order. It builds the binding only when every child is found; otherwise it throws, naming
 * the first ID that was absent.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class ConstraintEditBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, because bind passes the cast root for both parameters.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView valueText;

  @NonNull
  public final EditText inputText;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final ImageView iconImage;

  private ConstraintEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentLayout, @NonNull TextView labelText,
      @NonNull TextView titleText, @NonNull TextView valueText, @NonNull EditText inputText,
      @NonNull TextView hintText, @NonNull ImageView iconImage) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.labelText = labelText;
    this.titleText = titleText;
    this.valueText = valueText;
    this.inputText = inputText;
    this.hintText = hintText;
    this.iconImage = iconImage;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConstraintEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConstraintEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so attaching happens through the addView below. The
    // parent is still passed so the root can take layout parameters from it. With attachToParent
    // true, parent must not be null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.constraint_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConstraintEditBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress, so that leaving the block early leaves the ID of the
    // missing child here.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a ConstraintLayout fails with
      // ClassCastException rather than the missing-view error.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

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

      id = R.id.valueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = R.id.inputText;
      EditText inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.iconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      // Reached only when all six lookups returned non-null views.
      return new ConstraintEditBinding(contentLayout, contentLayout, labelText, titleText,
          valueText, inputText, hintText, iconImage);
    }
    // Example: if labelText is found but titleText is not, id still equals R.id.titleText here, so
    // the message carries the resource name of that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
