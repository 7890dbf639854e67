/*
 * Holds typed references to the children of the constraint_form layout, whose root is a
 * ConstraintLayout. inflate builds the layout without attaching it, optionally adds it to the
 * parent itself, then hands the root to bind. bind looks up each required child by id in a fixed
 * order and returns a binding only when all six are found; otherwise it throws
 * NullPointerException naming the first missing id.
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

public final class ConstraintFormBinding {
  /**
   * Root of the bound layout, reachable only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final ImageView icon1;

  @NonNull
  public final ImageView icon2;

  @NonNull
  public final TextView text1;

  @NonNull
  public final ImageView icon3;

  @NonNull
  public final TextView text2;

  private ConstraintFormBinding(@NonNull ConstraintLayout rootView, @NonNull EditText editText,
      @NonNull ImageView icon1, @NonNull ImageView icon2, @NonNull TextView text1,
      @NonNull ImageView icon3, @NonNull TextView text2) {
    this.rootView = rootView;
    this.editText = editText;
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.text1 = text1;
    this.icon3 = icon3;
    this.text2 = text2;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConstraintFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater take layout params from it without adding
    // the view. When attachToParent is true, parent must be non-null, or addView below throws.
    View root = inflater.inflate(R.layout.constraint_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConstraintFormBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in declaration order, so if icon1 and icon2 are both absent, the error names
    // icon1.
    missingId: {
      id = R.id.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, R.id.edit_text);
      if (editText == null) {
        break missingId;
      }

      id = R.id.icon1;
      ImageView icon1 = ViewBindings.findChildViewById(rootView, R.id.icon1);
      if (icon1 == null) {
        break missingId;
      }

      id = R.id.icon2;
      ImageView icon2 = ViewBindings.findChildViewById(rootView, R.id.icon2);
      if (icon2 == null) {
        break missingId;
      }

      // Field names differ from the ids here: text1 comes from form_text1, and text2 from
      // form_text2.
      id = R.id.form_text1;
      TextView text1 = ViewBindings.findChildViewById(rootView, R.id.form_text1);
      if (text1 == null) {
        break missingId;
      }

      id = R.id.icon3;
      ImageView icon3 = ViewBindings.findChildViewById(rootView, R.id.icon3);
      if (icon3 == null) {
        break missingId;
      }

      id = R.id.form_text2;
      TextView text2 = ViewBindings.findChildViewById(rootView, R.id.form_text2);
      if (text2 == null) {
        break missingId;
      }

      // The cast happens only after every child is found, so a root that is not a ConstraintLayout
      // fails with ClassCastException rather than the missing-view error.
      return new ConstraintFormBinding((ConstraintLayout) rootView, editText, icon1, icon2, text1,
          icon3, text2);
    }
    // The numeric id is turned back into its resource name so the message identifies the view
    // readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
