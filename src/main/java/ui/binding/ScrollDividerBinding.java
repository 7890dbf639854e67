/*
 * Binds the scroll_divider layout, with a ScrollView root, to a LinearLayout, a divider held as a
 * plain View, and a text view. Both inflate overloads pass their result to bind. bind looks up the
 * three children in order, throws naming the first one missing, and otherwise builds the binding.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class ScrollDividerBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout itemLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView textValue;

  private ScrollDividerBinding(@NonNull ScrollView rootView, @NonNull LinearLayout itemLayout,
      @NonNull View divider, @NonNull TextView textValue) {
    this.rootView = rootView;
    this.itemLayout = itemLayout;
    this.divider = divider;
    this.textValue = textValue;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollDividerBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root is neither attached nor given layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScrollDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done after inflation by addView, which needs a non-null parent when the flag is
    // true.
    View root = inflater.inflate(R.layout.scroll_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollDividerBinding bind(@NonNull View rootView) {
    // The ID being searched; it is left unchanged by a failing lookup, so the error names that ID.
    int id;
    missingId: {
      id = R.id.itemLayout;
      LinearLayout itemLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemLayout == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.textValue;
      TextView textValue = ViewBindings.findChildViewById(rootView, id);
      if (textValue == null) {
        break missingId;
      }

      // The root must be a ScrollView; the cast is checked only after all three children are
      // found.
      return new ScrollDividerBinding((ScrollView) rootView, itemLayout, divider, textValue);
    }
    // Example: if itemLayout is found but divider is not, the message names divider, and textValue
    // is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
