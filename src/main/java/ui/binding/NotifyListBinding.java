/*
 * Binds the notify_list layout, whose root is a NotifyLinearLayout, to typed fields for three
 * images, a list container and a RecyclerView. inflate builds the layout and hands its root to
 * bind. bind finds each child, throws naming the first ID it cannot find, and otherwise constructs
 * the binding. The root is reachable from outside only through the public notifyLayout field,
 * which holds the same object as the private rootView.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;
import net.belvavio.browser.widget.NotifyLinearLayout;

public final class NotifyListBinding {
  @NonNull
  private final NotifyLinearLayout rootView;

  @NonNull
  public final ImageView actionImage;

  @NonNull
  public final NotifyLinearLayout notifyLayout;

  @NonNull
  public final ImageView badgeImage;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final ImageView menuImage;

  @NonNull
  public final RecyclerView recyclerList;

  private NotifyListBinding(@NonNull NotifyLinearLayout rootView, @NonNull ImageView actionImage,
      @NonNull NotifyLinearLayout notifyLayout, @NonNull ImageView badgeImage,
      @NonNull LinearLayout listContainer, @NonNull ImageView menuImage,
      @NonNull RecyclerView recyclerList) {
    this.rootView = rootView;
    this.actionImage = actionImage;
    this.notifyLayout = notifyLayout;
    this.badgeImage = badgeImage;
    this.listContainer = listContainer;
    this.menuImage = menuImage;
    this.recyclerList = recyclerList;
  }

  @NonNull
  public static NotifyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.notify_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotifyListBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that a failure reports the right resource name.
    int id;
    missingId: {
      id = R.id.actionImage;
      ImageView actionImage = ViewBindings.findChildViewById(rootView, id);
      if (actionImage == null) {
        break missingId;
      }

      // The root is cast after the first lookup. A missing actionImage is therefore reported
      // before a wrong root type would raise ClassCastException.
      NotifyLinearLayout notifyLayout = (NotifyLinearLayout) rootView;

      id = R.id.badgeImage;
      ImageView badgeImage = ViewBindings.findChildViewById(rootView, id);
      if (badgeImage == null) {
        break missingId;
      }

      id = R.id.listContainer;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.menuImage;
      ImageView menuImage = ViewBindings.findChildViewById(rootView, id);
      if (menuImage == null) {
        break missingId;
      }

      id = R.id.recyclerList;
      RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerList == null) {
        break missingId;
      }

      // The same root object is passed twice, once as rootView and once as notifyLayout.
      return new NotifyListBinding(notifyLayout, actionImage, notifyLayout, badgeImage,
          listContainer, menuImage, recyclerList);
    }
    // Only a break reaches this point; the missing ID's resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
