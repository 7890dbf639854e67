/*
 * Binds the row_check layout, with a LinearLayout root, to two icons, a row text, a checkbox and a
 * detail text. inflate creates the root and passes it to bind. bind checks the five children in a
 * fixed order and either returns the binding or throws with the name of the first missing ID.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class RowCheckBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final TextView rowText;

  @NonNull
  public final CheckBox selectBox;

  @NonNull
  public final TextView detailText;

  /**
   * Private, so every instance comes from bind with all five children already resolved.
   */
  private RowCheckBinding(@NonNull LinearLayout rootView, @NonNull ImageView leftIcon,
      @NonNull ImageView rightIcon, @NonNull TextView rowText, @NonNull CheckBox selectBox,
      @NonNull TextView detailText) {
    this.rootView = rootView;
    this.leftIcon = leftIcon;
    this.rightIcon = rightIcon;
    this.rowText = rowText;
    this.selectBox = selectBox;
    this.detailText = detailText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches through the inflater. With attachToParent true and a null parent, addView
    // throws.
    View root = inflater.inflate(R.layout.row_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCheckBinding bind(@NonNull View rootView) {
    // Holds the ID of the current lookup, so a failure can report exactly which child was absent.
    int id;
    missingId: {
      id = R.id.leftIcon;
      ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon == null) {
        break missingId;
      }

      id = R.id.rightIcon;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      id = R.id.rowText;
      TextView rowText = ViewBindings.findChildViewById(rootView, id);
      if (rowText == null) {
        break missingId;
      }

      id = R.id.selectBox;
      CheckBox selectBox = ViewBindings.findChildViewById(rootView, id);
      if (selectBox == null) {
        break missingId;
      }

      id = R.id.detailText;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all five lookups succeed.
      return new RowCheckBinding((LinearLayout) rootView, leftIcon, rightIcon, rowText,
          selectBox, detailText);
    }
    // Example: if leftIcon, rightIcon and rowText are found but selectBox is not, id is
    // R.id.selectBox and detailText is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
