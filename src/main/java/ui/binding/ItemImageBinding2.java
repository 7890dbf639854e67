/*
 * Inflates R.layout.item_image2 and looks up the square image, GIF badge, count text and select
 * button by id once. The root is never cast, so any View type works.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.belvavio.browser.R;
import net.belvavio.browser.widget.SquareImageView;

/**
 * Typed references to R.layout.item_image2 (a cell of the page's image list).
 */
public final class ItemImageBinding2 {
  private final View rootView;
  public final SquareImageView image;
  public final View gifBadge;
  public final TextView countText;
  public final View selectButton;

  /**
   * An id the layout lacks leaves its field null, because findViewById returns null instead of
   * failing.
   */
  private ItemImageBinding2(View rootView) {
    this.rootView = rootView;
    image = rootView.findViewById(R.id.image);
    gifBadge = rootView.findViewById(R.id.gifBadge);
    countText = rootView.findViewById(R.id.countText);
    selectButton = rootView.findViewById(R.id.selectButton);
  }

  public View getRoot() {
    return rootView;
  }

  public static ItemImageBinding2 inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_image2, parent, false);
    // Callers must pass a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemImageBinding2(root);
  }
}
