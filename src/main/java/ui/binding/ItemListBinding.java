/*
 * Inflates R.layout.item_list and looks up the name, extension and info texts, the thumbnail and
 * the check box by id. These are the same five ids the grid row uses, so code that fills either
 * row can share field names.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.belvavio.browser.R;

/**
 * Typed references to R.layout.item_list (a file row of the locker's folder browser).
 */
public final class ItemListBinding {
  private final View rootView;
  public final TextView nameText;
  public final TextView extensionText;
  public final TextView infoText;
  public final ImageView thumbnailView;
  public final CheckBox checkBox;

  /**
   * An id the layout lacks leaves its field null, because findViewById returns null instead of
   * failing.
   */
  private ItemListBinding(View rootView) {
    this.rootView = rootView;
    nameText = rootView.findViewById(R.id.nameText);
    extensionText = rootView.findViewById(R.id.extensionText);
    infoText = rootView.findViewById(R.id.infoText);
    thumbnailView = rootView.findViewById(R.id.thumbnailView);
    checkBox = rootView.findViewById(R.id.checkBox);
  }

  public View getRoot() {
    return rootView;
  }

  public static ItemListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_list, parent, false);
    // Callers must pass a non-null parent when attachToParent is true, because addView is called
    // on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemListBinding(root);
  }
}
