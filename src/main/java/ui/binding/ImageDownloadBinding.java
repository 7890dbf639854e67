/*
 * Inflates R.layout.image_download and looks up its recycler, overlay and five action views by id
 * once, in the constructor. Callers use these through the public fields and getRoot.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import net.belvavio.browser.R;

/**
 * Typed references to R.layout.image_download.
 */
public final class ImageDownloadBinding {
  private final ConstraintLayout rootView;
  public final RecyclerView recyclerView;
  public final View overlay;
  public final View downloadButton;
  public final View selectButton;
  public final View searchButton;
  public final View attachButton;
  public final View shareButton;

  /**
   * findViewById returns null for an id the layout lacks, so a missing view shows up as a null
   * field rather than an error here.
   */
  private ImageDownloadBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
    recyclerView = rootView.findViewById(R.id.recyclerView);
    overlay = rootView.findViewById(R.id.overlay);
    downloadButton = rootView.findViewById(R.id.downloadButton);
    selectButton = rootView.findViewById(R.id.selectButton);
    searchButton = rootView.findViewById(R.id.searchButton);
    attachButton = rootView.findViewById(R.id.attachButton);
    shareButton = rootView.findViewById(R.id.shareButton);
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ImageDownloadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params get resolved; attaching happens
    // separately below. The cast throws if the layout's root is not a ConstraintLayout.
    ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.image_download, parent, false);
    // Callers must pass a non-null parent when attachToParent is true, because addView is called
    // on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return new ImageDownloadBinding(root);
  }
}
