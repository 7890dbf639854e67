/*
 * Binds four child views of a LinearLayout-rooted layout, two FrameLayout containers, a text view
 * and an image, into one holder. inflate produces the tree, and bind resolves the children by ID
 * in order, throwing on the first missing one.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

public final class TabItemBinding {
  private final LinearLayout rootView;

  /**
   * A FrameLayout container; the cast in bind requires that class or a subclass under its ID.
   */
  public final FrameLayout iconContainer;

  public final TextView labelText;

  public final FrameLayout badgeContainer;

  public final ImageView closeIcon;

  private TabItemBinding(LinearLayout rootView, FrameLayout iconContainer,
      TextView labelText, FrameLayout badgeContainer,
      ImageView closeIcon) {
    this.rootView = rootView;
    this.iconContainer = iconContainer;
    this.labelText = labelText;
    this.badgeContainer = badgeContainer;
    this.closeIcon = closeIcon;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root is neither attached nor given parent-derived layout
   * parameters.
   */
  public static TabItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static TabItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // addView runs only when attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(2131558576, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static TabItemBinding bind(View rootView) {
    int id;
    missingId: {
      id = 2131361899;
      FrameLayout iconContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (iconContainer == null) {
        break missingId;
      }

      id = 2131362594;
      TextView labelText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = 2131362639;
      FrameLayout badgeContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (badgeContainer == null) {
        break missingId;
      }

      id = 2131362646;
      ImageView closeIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      // The root cast to LinearLayout runs last, so a root of another class is reported by
      // ClassCastException only after every child has been found.
      return new TabItemBinding((LinearLayout) rootView, iconContainer, labelText, badgeContainer,
          closeIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
