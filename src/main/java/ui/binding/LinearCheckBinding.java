/*
 * Binds the linear_check layout, whose root is a LinearLayout, to a checkbox, an icon and a text
 * view. inflate produces the root and hands it to bind. bind either returns a fully populated
 * binding or throws, naming the first child ID it could not find.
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

public final class LinearCheckBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final ImageView checkIcon;

  @NonNull
  public final TextView textView;

  private LinearCheckBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkBox,
      @NonNull ImageView checkIcon, @NonNull TextView textView) {
    this.rootView = rootView;
    this.checkBox = checkBox;
    this.checkIcon = checkIcon;
    this.textView = textView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinearCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached, then adds the root to parent only if asked. In that case parent must be
    // non-null.
    View root = inflater.inflate(R.layout.linear_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinearCheckBinding bind(@NonNull View rootView) {
    // Keeps the current lookup ID so the exception after the block names the missing view.
    int id;
    missingId: {
      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.checkIcon;
      ImageView checkIcon = ViewBindings.findChildViewById(rootView, id);
      if (checkIcon == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Built only after all three children are non-null. A root that is not a LinearLayout throws
      // ClassCastException here.
      return new LinearCheckBinding((LinearLayout) rootView, checkBox, checkIcon, textView);
    }
    // The break jumps here, and id still holds the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
