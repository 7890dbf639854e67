/*
 * Binds five child views of a ConstraintLayout-rooted layout, four text views and one SeekBar,
 * into a single holder. inflate builds the tree and calls bind, which resolves each child by ID in
 * order and throws on the first one missing.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

public final class ProgressItemBinding2 {
  private final ConstraintLayout rootView;

  public final TextView titleText;

  public final TextView detailText;

  public final TextView statusText;

  /**
   * Although named as a progress bar, the field is typed SeekBar, so bind's cast fails with
   * ClassCastException if a plain ProgressBar sits under its ID.
   */
  public final SeekBar progressBar;

  public final TextView percentText;

  private ProgressItemBinding2(ConstraintLayout rootView, TextView titleText,
      TextView detailText, TextView statusText, SeekBar progressBar,
      TextView percentText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.detailText = detailText;
    this.statusText = statusText;
    this.progressBar = progressBar;
    this.percentText = percentText;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent and no attachment, the root gets no parent-derived layout parameters until
   * the caller adds it.
   */
  public static ProgressItemBinding2 inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ProgressItemBinding2 inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps inflation from attaching; the explicit addView does it instead, and
    // requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(2131558435, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ProgressItemBinding2 bind(View rootView) {
    int id;
    // id changes just before each search, so on a break it still holds the ID that failed, which
    // the throw below reports.
    missingId: {
      id = 2131361934;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131362265;
      TextView detailText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = 2131362275;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = 2131362386;
      SeekBar progressBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = 2131362575;
      TextView percentText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (percentText == null) {
        break missingId;
      }

      return new ProgressItemBinding2((ConstraintLayout) rootView, titleText, detailText,
          statusText, progressBar, percentText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
