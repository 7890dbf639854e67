/*
 * Holds typed references to seventeen child views of a ConstraintLayout-rooted layout: image
 * icons, text views, plain View dividers and overlay, and a ConstraintLayout Group. Either inflate
 * form produces the tree and hands it to bind. bind looks each child up in a fixed order and
 * throws on the first absent one; otherwise it returns a binding built around the cast root. No
 * state is kept besides these references.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBindings;

public final class PlaylistItemBinding {
  private final ConstraintLayout rootView;

  public final ImageView icon;

  /**
   * This and the other divider fields are typed View, so bind takes the found view without a cast
   * and any view class under their IDs is accepted.
   */
  public final View dividerTop;

  public final View dividerBottom;

  public final View dividerMiddle;

  public final View dividerEnd;

  public final ImageView badgeStart;

  public final ImageView badgeEnd;

  /**
   * A ConstraintLayout Group draws nothing; visibility set on it carries over to each view it
   * references.
   */
  public final Group groupMeta;

  /**
   * Also typed View, so the overlay may be any view class in the layout.
   */
  public final View selectionOverlay;

  public final ImageView playIcon;

  /**
   * Play and pause icons are both required; the binding holds both and does not decide which one
   * shows, leaving that to callers.
   */
  public final ImageView pauseIcon;

  public final TextView titleText;

  public final ImageView moreIcon;

  public final ImageView dragHandle;

  public final TextView primaryText;

  public final TextView secondaryText;

  public final TextView tertiaryText;

  private PlaylistItemBinding(ConstraintLayout rootView, ImageView icon,
      View dividerTop, View dividerBottom, View dividerMiddle,
      View dividerEnd, ImageView badgeStart, ImageView badgeEnd,
      Group groupMeta, View selectionOverlay, ImageView playIcon,
      ImageView pauseIcon, TextView titleText, ImageView moreIcon,
      ImageView dragHandle, TextView primaryText, TextView secondaryText,
      TextView tertiaryText) {
    this.rootView = rootView;
    this.icon = icon;
    this.dividerTop = dividerTop;
    this.dividerBottom = dividerBottom;
    this.dividerMiddle = dividerMiddle;
    this.dividerEnd = dividerEnd;
    this.badgeStart = badgeStart;
    this.badgeEnd = badgeEnd;
    this.groupMeta = groupMeta;
    this.selectionOverlay = selectionOverlay;
    this.playIcon = playIcon;
    this.pauseIcon = pauseIcon;
    this.titleText = titleText;
    this.moreIcon = moreIcon;
    this.dragHandle = dragHandle;
    this.primaryText = primaryText;
    this.secondaryText = secondaryText;
    this.tertiaryText = tertiaryText;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root gets no layout parameters from a parent
   * until the caller adds it somewhere.
   */
  public static PlaylistItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PlaylistItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // attachToRoot false lets parent supply layout parameters only; addView then attaches, so
    // attachToParent must be false when parent is null.
    View root = inflater.inflate(2131558433, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static PlaylistItemBinding bind(View rootView) {
    int id;
    // id is assigned before each search, so a break out of this block leaves it naming the missing
    // view; if the drag handle is absent, id holds the fourteenth ID and the message names that
    // view.
    missingId: {
      id = 2131361946;
      ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = 2131361950;
      View dividerTop = ViewBindings.findChildViewById(rootView, id);
      if (dividerTop == null) {
        break missingId;
      }

      id = 2131361951;
      View dividerBottom = ViewBindings.findChildViewById(rootView, id);
      if (dividerBottom == null) {
        break missingId;
      }

      id = 2131361952;
      View dividerMiddle = ViewBindings.findChildViewById(rootView, id);
      if (dividerMiddle == null) {
        break missingId;
      }

      id = 2131361953;
      View dividerEnd = ViewBindings.findChildViewById(rootView, id);
      if (dividerEnd == null) {
        break missingId;
      }

      id = 2131361954;
      ImageView badgeStart = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (badgeStart == null) {
        break missingId;
      }

      id = 2131361955;
      ImageView badgeEnd = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (badgeEnd == null) {
        break missingId;
      }

      id = 2131362196;
      // The Group is a child of the ConstraintLayout like any other view, so it is found by ID the
      // same way and is just as required.
      Group groupMeta = (Group) ViewBindings.findChildViewById(rootView, id);
      if (groupMeta == null) {
        break missingId;
      }

      id = 2131362200;
      View selectionOverlay = ViewBindings.findChildViewById(rootView, id);
      if (selectionOverlay == null) {
        break missingId;
      }

      id = 2131362235;
      ImageView playIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (playIcon == null) {
        break missingId;
      }

      id = 2131362405;
      ImageView pauseIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (pauseIcon == null) {
        break missingId;
      }

      id = 2131362408;
      // A view of another class under this ID raises ClassCastException here, before the null
      // check, rather than the missing-view error.
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131362424;
      ImageView moreIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (moreIcon == null) {
        break missingId;
      }

      id = 2131362475;
      ImageView dragHandle = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = 2131362478;
      TextView primaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (primaryText == null) {
        break missingId;
      }

      id = 2131362629;
      TextView secondaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondaryText == null) {
        break missingId;
      }

      id = 2131362673;
      TextView tertiaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tertiaryText == null) {
        break missingId;
      }

      // Reached only after all seventeen searches succeed, so no field is null; the root cast to
      // ConstraintLayout still throws ClassCastException if the layout's top element is another
      // class.
      return new PlaylistItemBinding((ConstraintLayout) rootView, icon, dividerTop, dividerBottom,
          dividerMiddle, dividerEnd, badgeStart, badgeEnd, groupMeta, selectionOverlay, playIcon,
          pauseIcon, titleText, moreIcon, dragHandle, primaryText, secondaryText, tertiaryText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
