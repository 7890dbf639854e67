/*
 * Gives typed access to four child views of a layout whose root is a ConstraintLayout. inflate
 * builds the view tree and hands it to bind. bind looks up every child in a fixed order and either
 * returns a binding holding all of them or throws. Instances are made only through these two
 * factories.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import net.belvavio.browser.R;

public final class DownloadItemBinding {
  private final ConstraintLayout rootView;

  public final ImageView thumbnail;

  public final TextView fileNameText;

  public final TextView sizeText;

  public final TextView statusText;

  private DownloadItemBinding(ConstraintLayout rootView, ImageView thumbnail,
      TextView fileNameText, TextView sizeText, TextView statusText) {
    this.rootView = rootView;
    this.thumbnail = thumbnail;
    this.fileNameText = fileNameText;
    this.sizeText = sizeText;
    this.statusText = statusText;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static DownloadItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout parameters only; the view is
    // attached here instead, so attachToParent must be false when parent is null.
    View root = inflater.inflate(2131558434, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DownloadItemBinding bind(View rootView) {
    int id;
    // id is set before each search so that a break leaves it naming the missing view; if the size
    // view is absent, id still holds the third ID when the message is built.
    missingId: {
      id = 2131361980;
      ImageView thumbnail = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.page_container;
      TextView fileNameText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fileNameText == null) {
        break missingId;
      }

      id = 2131362332;
      TextView sizeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sizeText == null) {
        break missingId;
      }

      id = 2131362594;
      TextView statusText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      return new DownloadItemBinding((ConstraintLayout) rootView, thumbnail, fileNameText, sizeText,
          statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
