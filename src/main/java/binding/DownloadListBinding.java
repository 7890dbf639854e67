/*
 * Holds typed references to the views of the download list layout, which are looked up once by id
 * when the binding is created. inflate builds the view tree and can optionally add it to a parent.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import net.belvavio.browser.R;

/**
 * Typed references to R.layout.download_list.
 */
public final class DownloadListBinding {
  private final ConstraintLayout rootView;
  public final RecyclerView recyclerView;
  public final TextView downloadText;
  public final TextView selectText;
  public final TextView firstOptionText;
  public final TextView secondOptionText;
  public final TextView thirdOptionText;
  public final View loadingView;
  public final View downloadButton;
  public final View selectButton;
  public final View downloadIcon;
  public final View selectIcon;
  public final View firstOptionIcon;
  public final View secondOptionIcon;
  public final View thirdOptionIcon;

  /**
   * Each field is looked up by id under the root. An id absent from the layout leaves its field
   * null.
   */
  private DownloadListBinding(ConstraintLayout rootView) {
    this.rootView = rootView;
    recyclerView = rootView.findViewById(R.id.recyclerView);
    downloadText = rootView.findViewById(R.id.downloadText);
    selectText = rootView.findViewById(R.id.selectText);
    firstOptionText = rootView.findViewById(R.id.firstOptionText);
    secondOptionText = rootView.findViewById(R.id.secondOptionText);
    thirdOptionText = rootView.findViewById(R.id.thirdOptionText);
    loadingView = rootView.findViewById(R.id.loadingView);
    downloadButton = rootView.findViewById(R.id.downloadButton);
    selectButton = rootView.findViewById(R.id.selectButton);
    downloadIcon = rootView.findViewById(R.id.downloadIcon);
    selectIcon = rootView.findViewById(R.id.selectIcon);
    firstOptionIcon = rootView.findViewById(R.id.firstOptionIcon);
    secondOptionIcon = rootView.findViewById(R.id.secondOptionIcon);
    thirdOptionIcon = rootView.findViewById(R.id.thirdOptionIcon);
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static DownloadListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach=false, so the root gets layout params generated for that
    // parent without being added yet. The cast requires the layout's root element to be a
    // ConstraintLayout.
    ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.download_list, parent, false);
    if (attachToParent) {
      // attachToParent requires a non-null parent here.
      parent.addView(root);
    }
    return new DownloadListBinding(root);
  }
}
