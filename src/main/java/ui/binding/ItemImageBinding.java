/*
 * Holds typed references to the eight children of the item_image layout and to its
 * ConstraintLayout root; the children include a SquareImageView and a ProgressBar. The root either
 * comes from inflate, which inflates without attaching and adds the view by hand when asked, or is
 * a view passed straight to bind. bind checks the children in declaration order and stops at the
 * first one it cannot find, reporting that ID's resource name in a NullPointerException. Only a
 * complete set of children yields an instance.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;
import net.belvavio.browser.widget.SquareImageView;

public final class ItemImageBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView inputText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final CheckBox selectBox;

  @NonNull
  public final SquareImageView squareImage;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView statusText;

  /**
   * Private, so instances come only from bind after every child has been checked for null.
   */
  private ItemImageBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView,
      @NonNull TextView inputText, @NonNull TextView subtitleText, @NonNull CheckBox selectBox,
      @NonNull SquareImageView squareImage, @NonNull TextView footerText,
      @NonNull ProgressBar progressBar, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.inputText = inputText;
    this.subtitleText = subtitleText;
    this.selectBox = selectBox;
    this.squareImage = squareImage;
    this.footerText = footerText;
    this.progressBar = progressBar;
    this.statusText = statusText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation. A true flag with a null parent makes addView throw
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemImageBinding bind(@NonNull View rootView) {
    // Last ID attempted; on failure it identifies the child that was missing.
    int id;
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.inputText;
      TextView inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.selectBox;
      CheckBox selectBox = ViewBindings.findChildViewById(rootView, id);
      if (selectBox == null) {
        break missingId;
      }

      id = R.id.squareImage;
      // The lookup is generic, so its result is assigned straight to SquareImageView. A view with
      // this ID of some other class would throw ClassCastException at this assignment.
      SquareImageView squareImage = ViewBindings.findChildViewById(rootView, id);
      if (squareImage == null) {
        break missingId;
      }

      id = R.id.footerText;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only after all eight lookups succeed.
      return new ItemImageBinding((ConstraintLayout) rootView, imageView, inputText, subtitleText,
          selectBox, squareImage, footerText, progressBar, statusText);
    }
    // Example: if every child through selectBox exists but squareImage does not, id holds
    // R.id.squareImage and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
