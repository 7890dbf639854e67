/*
 * Holds typed references to a TextView and a RecyclerView inside the scroll_recycler layout, whose
 * root is a ScrollView. inflate creates the view unattached, adds it to the parent if asked, and
 * calls bind. bind resolves list_title and then recycler, and throws NullPointerException naming
 * the first one missing.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import net.belvavio.browser.R;

public final class ScrollRecyclerBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final RecyclerView recyclerView;

  private ScrollRecyclerBinding(@NonNull ScrollView rootView, @NonNull TextView title,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.title = title;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollRecyclerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A null parent is fine only when attachToParent is false, because addView is called
    // otherwise.
    View root = inflater.inflate(R.layout.scroll_recycler, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollRecyclerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The title field is bound from list_title and the list from recycler, so the field names do
    // not match the ids.
    missingId: {
      id = R.id.list_title;
      TextView title = ViewBindings.findChildViewById(rootView, R.id.list_title);
      if (title == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recycler);
      if (recyclerView == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails here with ClassCastException, after both children
      // were found.
      return new ScrollRecyclerBinding((ScrollView) rootView, title, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
