/*
 * Holds typed references to the views of the locker layout, which are looked up once by id when
 * the binding is created. inflate builds the layout without a parent, so no layout params are
 * generated for the root and a host must attach it itself. Each category (all, image, video,
 * audio, app, text) is represented by three views: a button, a tab and an indicator.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;

import net.belvavio.browser.R;

/**
 * Typed references to R.layout.locker (the download manager / folder browser screen).
 */
public final class LockerBinding {
  private final View rootView;
  public final TextView pathLabel;
  public final TextView titleText;
  public final TextView sortText;
  public final TextView cancelLabel;
  public final TextView pasteLabel;
  public final ImageView fab;
  public final AppBarLayout appBar;
  public final ConstraintLayout contentContainer;
  public final ProgressBar progressBar;
  public final ViewGroup findBarContainer;
  public final View actionButton;
  public final View allButton;
  public final View allTab;
  public final View allIndicator;
  public final View imageButton;
  public final View imageTab;
  public final View imageIndicator;
  public final View videoButton;
  public final View videoTab;
  public final View videoIndicator;
  public final View audioButton;
  public final View audioTab;
  public final View audioIndicator;
  public final View appButton;
  public final View appTab;
  public final View appIndicator;
  public final View textButton;
  public final View textTab;
  public final View textIndicator;
  public final View backArrow;
  public final View cancelBackground;
  public final View cancelButton;
  public final View closeButton;
  public final View confirmButton;
  public final View cutButton;
  public final View menuButton;
  public final View moveButton;
  public final View pasteButton;
  public final View pathContainer;
  public final View selectButtonOne;
  public final View selectButtonTwo;
  public final View selectionBar;
  public final View selectionPanel;
  public final View selectionToolbar;
  public final View sortButton;
  public final View toolbar;
  public final View infoButton;

  /**
   * Every lookup searches the root's whole subtree. An id absent from the layout leaves its field
   * null, and a view of another type makes the assignment fail with ClassCastException.
   */
  private LockerBinding(View rootView) {
    this.rootView = rootView;
    pathLabel = rootView.findViewById(R.id.pathLabel);
    titleText = rootView.findViewById(R.id.titleText);
    sortText = rootView.findViewById(R.id.sortText);
    cancelLabel = rootView.findViewById(R.id.cancelLabel);
    pasteLabel = rootView.findViewById(R.id.pasteLabel);
    fab = rootView.findViewById(R.id.fab);
    appBar = rootView.findViewById(R.id.appBar);
    contentContainer = rootView.findViewById(R.id.contentContainer);
    progressBar = rootView.findViewById(R.id.progressBar);
    findBarContainer = rootView.findViewById(R.id.findBarContainer);
    actionButton = rootView.findViewById(R.id.actionButton);
    allButton = rootView.findViewById(R.id.allButton);
    allTab = rootView.findViewById(R.id.allTab);
    allIndicator = rootView.findViewById(R.id.allIndicator);
    imageButton = rootView.findViewById(R.id.imageButton);
    imageTab = rootView.findViewById(R.id.imageTab);
    imageIndicator = rootView.findViewById(R.id.imageIndicator);
    videoButton = rootView.findViewById(R.id.videoButton);
    videoTab = rootView.findViewById(R.id.videoTab);
    videoIndicator = rootView.findViewById(R.id.videoIndicator);
    audioButton = rootView.findViewById(R.id.audioButton);
    audioTab = rootView.findViewById(R.id.audioTab);
    audioIndicator = rootView.findViewById(R.id.audioIndicator);
    appButton = rootView.findViewById(R.id.appButton);
    appTab = rootView.findViewById(R.id.appTab);
    appIndicator = rootView.findViewById(R.id.appIndicator);
    textButton = rootView.findViewById(R.id.textButton);
    textTab = rootView.findViewById(R.id.textTab);
    textIndicator = rootView.findViewById(R.id.textIndicator);
    backArrow = rootView.findViewById(R.id.backArrow);
    cancelBackground = rootView.findViewById(R.id.cancelBackground);
    cancelButton = rootView.findViewById(R.id.cancelButton);
    closeButton = rootView.findViewById(R.id.closeButton);
    confirmButton = rootView.findViewById(R.id.confirmButton);
    cutButton = rootView.findViewById(R.id.cutButton);
    menuButton = rootView.findViewById(R.id.menuButton);
    moveButton = rootView.findViewById(R.id.moveButton);
    pasteButton = rootView.findViewById(R.id.pasteButton);
    pathContainer = rootView.findViewById(R.id.pathContainer);
    selectButtonOne = rootView.findViewById(R.id.selectButtonOne);
    selectButtonTwo = rootView.findViewById(R.id.selectButtonTwo);
    selectionBar = rootView.findViewById(R.id.selectionBar);
    selectionPanel = rootView.findViewById(R.id.selectionPanel);
    selectionToolbar = rootView.findViewById(R.id.selectionToolbar);
    sortButton = rootView.findViewById(R.id.sortButton);
    toolbar = rootView.findViewById(R.id.toolbar);
    infoButton = rootView.findViewById(R.id.infoButton);
  }

  public View getRoot() {
    return rootView;
  }

  public static LockerBinding inflate(LayoutInflater inflater) {
    // With a null parent, the layout_ attributes on the layout's root element are not applied as
    // LayoutParams.
    return new LockerBinding(inflater.inflate(R.layout.locker, null, false));
  }
}
