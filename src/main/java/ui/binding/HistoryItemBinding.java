/*
 * Holds typed references to nine child views of a FrameLayout-rooted layout, one of them a
 * SquareImageView from the app's widget package. inflate creates the tree and passes it to bind.
 * bind checks each child in order and throws on the first absent one, so a returned binding has no
 * null fields.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.belvavio.browser.widget.SquareImageView;
import androidx.viewbinding.ViewBindings;

public final class HistoryItemBinding {
  private final FrameLayout rootView;

  public final RelativeLayout layout;

  public final TextView title;

  public final TextView subtitle;

  public final SquareImageView thumbnail;

  public final FrameLayout container;

  public final TextView duration;

  public final ImageView icon;

  public final TextView label;

  public final TextView count;

  private HistoryItemBinding(FrameLayout rootView, RelativeLayout layout,
      TextView title, TextView subtitle, SquareImageView thumbnail,
      FrameLayout container, TextView duration, ImageView icon,
      TextView label, TextView count) {
    this.rootView = rootView;
    this.layout = layout;
    this.title = title;
    this.subtitle = subtitle;
    this.thumbnail = thumbnail;
    this.container = container;
    this.duration = duration;
    this.icon = icon;
    this.label = label;
    this.count = count;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  public static HistoryItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Only this three-argument form exists, so callers always pass a parent argument, which may be
    // null only when attachToParent is false. Inflating with attachToRoot false gives the root
    // parent-derived layout parameters before the explicit addView.
    View root = inflater.inflate(2131558574, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static HistoryItemBinding bind(View rootView) {
    int id;
    // Nine searches run in a fixed order and any null result breaks to the throw below, so only
    // the first missing view is reported even if several are absent.
    missingId: {
      id = 2131362135;
      RelativeLayout layout = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = 2131362136;
      TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = 2131362140;
      TextView subtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = 2131362241;
      // The cast requires a SquareImageView or a subclass under this ID; a plain ImageView there
      // raises ClassCastException rather than the missing-view error.
      SquareImageView thumbnail = (SquareImageView) ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = 2131362273;
      FrameLayout container = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = 2131362274;
      TextView duration = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = 2131362364;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = 2131362372;
      TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = 2131362453;
      TextView count = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only here, after all nine children were found; a root of
      // another class then throws ClassCastException.
      return new HistoryItemBinding((FrameLayout) rootView, layout, title, subtitle, thumbnail,
          container, duration, icon, label, count);
    }
    // getResourceName gives the ID's package:type/entry name for the message, and itself throws
    // Resources.NotFoundException for an ID the resources do not know.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
