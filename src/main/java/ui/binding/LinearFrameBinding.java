/*
 * Holds typed references to the children of the linear_frame layout, whose root is a LinearLayout.
 * Two inflate overloads feed bind: the one-argument form inflates with no parent and never
 * attaches. bind finds five required children by id in a fixed order and either returns the
 * binding or throws NullPointerException naming the first id it could not find.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class LinearFrameBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound from the linear_back id, so the field name does not match its id.
   */
  @NonNull
  public final LinearLayout next;

  @NonNull
  public final ImageView image1;

  @NonNull
  public final ImageView image2;

  @NonNull
  public final TextView textBack;

  @NonNull
  public final FrameLayout visible;

  private LinearFrameBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout next,
      @NonNull ImageView image1, @NonNull ImageView image2, @NonNull TextView textBack,
      @NonNull FrameLayout visible) {
    this.rootView = rootView;
    this.next = next;
    this.image1 = image1;
    this.image2 = image2;
    this.textBack = textBack;
    this.visible = visible;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinearFrameBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LinearFrameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent makes the addView call below throw.
    View root = inflater.inflate(R.layout.linear_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinearFrameBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each id is stored before its lookup, so a break reports exactly the view that failed. If
    // several views are missing, only the earliest in this order is named.
    missingId: {
      id = R.id.linear_back;
      LinearLayout next = ViewBindings.findChildViewById(rootView, R.id.linear_back);
      if (next == null) {
        break missingId;
      }

      // The image fields read back_image1 and back_image2, not image1 and image2.
      id = R.id.back_image1;
      ImageView image1 = ViewBindings.findChildViewById(rootView, R.id.back_image1);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.back_image2;
      ImageView image2 = ViewBindings.findChildViewById(rootView, R.id.back_image2);
      if (image2 == null) {
        break missingId;
      }

      id = R.id.text_back;
      TextView textBack = ViewBindings.findChildViewById(rootView, R.id.text_back);
      if (textBack == null) {
        break missingId;
      }

      id = R.id.visible;
      FrameLayout visible = ViewBindings.findChildViewById(rootView, R.id.visible);
      if (visible == null) {
        break missingId;
      }

      // Casting the root to LinearLayout comes last, so a wrong root type surfaces as
      // ClassCastException only when all children exist.
      return new LinearFrameBinding((LinearLayout) rootView, next, image1, image2, textBack,
          visible);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
