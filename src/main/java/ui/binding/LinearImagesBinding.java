/*
 * Holds typed references to the children of the linear_images layout: two ImageViews and a
 * TextView under a LinearLayout root. inflate creates the view unattached, optionally adds it to
 * the parent, and passes it to bind. bind looks up the three ids in order and throws
 * NullPointerException naming the first one absent.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class LinearImagesBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView image1;

  @NonNull
  public final ImageView image2;

  @NonNull
  public final TextView title;

  private LinearImagesBinding(@NonNull LinearLayout rootView, @NonNull ImageView image1,
      @NonNull ImageView image2, @NonNull TextView title) {
    this.rootView = rootView;
    this.image1 = image1;
    this.image2 = image2;
    this.title = title;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LinearImagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent may be null only when attachToParent is false, since otherwise addView is called on
    // it.
    View root = inflater.inflate(R.layout.linear_images, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinearImagesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookup order is image1, image2, title, so with image2 and title both absent, the message
    // names image2.
    missingId: {
      id = R.id.image1;
      ImageView image1 = ViewBindings.findChildViewById(rootView, R.id.image1);
      if (image1 == null) {
        break missingId;
      }

      id = R.id.image2;
      ImageView image2 = ViewBindings.findChildViewById(rootView, R.id.image2);
      if (image2 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded. A root that is not a LinearLayout throws
      // ClassCastException here.
      return new LinearImagesBinding((LinearLayout) rootView, image1, image2, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
