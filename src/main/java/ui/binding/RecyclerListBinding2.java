/*
 * Binds the recycler_list layout, with a LinearLayout root, to a header image, a RecyclerView, a
 * nested list container and a menu image. Callers inflate through inflate, which passes the new
 * root to bind, or call bind on an existing root. bind performs four lookups in order and throws
 * on the first one that comes back null.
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

public final class RecyclerListBinding2 {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView headerImage;

  @NonNull
  public final RecyclerView itemList;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final ImageView menuImage;

  private RecyclerListBinding2(@NonNull LinearLayout rootView, @NonNull ImageView headerImage,
      @NonNull RecyclerView itemList, @NonNull LinearLayout listContainer,
      @NonNull ImageView menuImage) {
    this.rootView = rootView;
    this.headerImage = headerImage;
    this.itemList = itemList;
    this.listContainer = listContainer;
    this.menuImage = menuImage;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerListBinding2 inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching happens through addView, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.recycler_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerListBinding2 bind(@NonNull View rootView) {
    // Records which ID is being looked up, for the error path.
    int id;
    missingId: {
      id = R.id.headerImage;
      ImageView headerImage = ViewBindings.findChildViewById(rootView, id);
      if (headerImage == null) {
        break missingId;
      }

      id = R.id.itemList;
      // Assigned directly to RecyclerView by the generic lookup; a view of another class under
      // this ID would throw ClassCastException.
      RecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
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

      // Reached only with all four children present; the root must be a LinearLayout for the cast
      // to pass.
      return new RecyclerListBinding2((LinearLayout) rootView, headerImage, itemList,
          listContainer, menuImage);
    }
    // Example: if headerImage and itemList exist but listContainer does not, the message names
    // listContainer, and menuImage is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
