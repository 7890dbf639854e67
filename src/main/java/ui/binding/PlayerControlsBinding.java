/*
 * Collects typed references to the views of a ConstraintLayout-rooted layout that holds a media3
 * PlayerView together with seek bars, image buttons, text views and ConstraintLayout helpers such
 * as Groups and Guidelines. Both inflate forms build the tree and pass it to bind, which searches
 * 37 children by ID in a fixed order and throws on the first one it cannot find. When every search
 * succeeds, one binding is built in which the root appears twice, as the private root and as
 * controlsContainer. Instances carry no state beyond these view references.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBindings;

public final class PlayerControlsBinding {
  private final ConstraintLayout rootView;

  /**
   * This field and the other View-typed ones are assigned without a cast in bind, so any view
   * class placed under their IDs is accepted.
   */
  public final View controlsBackground;

  /**
   * Never searched for by ID, so it can never cause a missing-view error; it is the same object
   * that getRoot returns.
   */
  public final ConstraintLayout controlsContainer;

  public final View topDivider;

  public final View bottomDivider;

  /**
   * A ConstraintLayout Group draws nothing itself; visibility set on it is applied to each view it
   * references.
   */
  public final Group progressGroup;

  public final SeekBar seekBar;

  public final TextView currentTimeText;

  public final ImageView playButton;

  public final Group bufferGroup;

  public final View bufferIndicator;

  public final TextView totalTimeText;

  public final TextView titleText;

  public final TextView subtitleText;

  public final ImageView previousButton;

  /**
   * Guidelines are invisible anchors for constraints, yet bind still requires this one and the end
   * guideline to be present.
   */
  public final Guideline startGuideline;

  public final Guideline endGuideline;

  public final TextView captionText;

  public final ImageView nextButton;

  public final ImageView fullscreenButton;

  /**
   * bind only finds this view and attaches no player to it, so whatever drives playback must be
   * set on it by the caller.
   */
  public final PlayerView playerView;

  public final ProgressBar loadingSpinner;

  public final SeekBar volumeSeekBar;

  public final ImageView muteButton;

  public final SeekBar speedSeekBar;

  public final ImageView repeatButton;

  public final View shuffleButton;

  public final Group chapterGroup;

  public final TextView chapterText;

  public final View chapterDivider;

  public final Group menuGroup;

  public final TextView menuText;

  public final TextView menuSubtext;

  public final View menuDividerTop;

  public final View menuDividerMiddle;

  public final View menuDividerBottom;

  public final Group extraGroup;

  public final SeekBar brightnessSeekBar;

  public final TextView extraText;

  private PlayerControlsBinding(ConstraintLayout rootView,
      View controlsBackground, ConstraintLayout controlsContainer,
      View topDivider, View bottomDivider, Group progressGroup,
      SeekBar seekBar, TextView currentTimeText, ImageView playButton,
      Group bufferGroup, View bufferIndicator, TextView totalTimeText,
      TextView titleText, TextView subtitleText, ImageView previousButton,
      Guideline startGuideline, Guideline endGuideline,
      TextView captionText, ImageView nextButton,
      ImageView fullscreenButton, PlayerView playerView,
      ProgressBar loadingSpinner, SeekBar volumeSeekBar,
      ImageView muteButton, SeekBar speedSeekBar, ImageView repeatButton,
      View shuffleButton, Group chapterGroup, TextView chapterText,
      View chapterDivider, Group menuGroup, TextView menuText,
      TextView menuSubtext, View menuDividerTop,
      View menuDividerMiddle, View menuDividerBottom,
      Group extraGroup, SeekBar brightnessSeekBar,
      TextView extraText) {
    this.rootView = rootView;
    this.controlsBackground = controlsBackground;
    this.controlsContainer = controlsContainer;
    this.topDivider = topDivider;
    this.bottomDivider = bottomDivider;
    this.progressGroup = progressGroup;
    this.seekBar = seekBar;
    this.currentTimeText = currentTimeText;
    this.playButton = playButton;
    this.bufferGroup = bufferGroup;
    this.bufferIndicator = bufferIndicator;
    this.totalTimeText = totalTimeText;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.previousButton = previousButton;
    this.startGuideline = startGuideline;
    this.endGuideline = endGuideline;
    this.captionText = captionText;
    this.nextButton = nextButton;
    this.fullscreenButton = fullscreenButton;
    this.playerView = playerView;
    this.loadingSpinner = loadingSpinner;
    this.volumeSeekBar = volumeSeekBar;
    this.muteButton = muteButton;
    this.speedSeekBar = speedSeekBar;
    this.repeatButton = repeatButton;
    this.shuffleButton = shuffleButton;
    this.chapterGroup = chapterGroup;
    this.chapterText = chapterText;
    this.chapterDivider = chapterDivider;
    this.menuGroup = menuGroup;
    this.menuText = menuText;
    this.menuSubtext = menuSubtext;
    this.menuDividerTop = menuDividerTop;
    this.menuDividerMiddle = menuDividerMiddle;
    this.menuDividerBottom = menuDividerBottom;
    this.extraGroup = extraGroup;
    this.brightnessSeekBar = brightnessSeekBar;
    this.extraText = extraText;
  }

  /**
   * Returns the same ConstraintLayout instance that controlsContainer holds, so adding or removing
   * children through either reference changes one tree.
   */
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout parameters from a parent and is not attached;
   * the caller must add it somewhere itself.
   */
  public static PlayerControlsBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static PlayerControlsBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets parent supply layout parameters only; the manual
    // addView follows, and attachToParent must be false whenever parent is null.
    View root = inflater.inflate(2131558575, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires rootView to be a ConstraintLayout containing all 37 IDs; the first ID that fails to
   * resolve is the one named in the thrown exception.
   */
  public static PlayerControlsBinding bind(View rootView) {
    int id;
    // Each null result breaks out of this labeled block to the throw after it, skipping the
    // constructor; because id is assigned just before each search, it names whichever view was
    // missing.
    missingId: {
      id = 2131361908;
      // This first search runs before rootView is cast; a root that is some other ViewGroup passes
      // it and then fails the cast with ClassCastException rather than a missing-view message.
      View controlsBackground = ViewBindings.findChildViewById(rootView, id);
      if (controlsBackground == null) {
        break missingId;
      }

      // the root layout doubles as the controls container
      ConstraintLayout controlsContainer = (ConstraintLayout) rootView;

      // Adding a required view means a new field, a constructor parameter, a search here and an
      // argument in the final constructor call. Those arguments must keep the constructor's
      // parameter order, since many share the type View and would be swapped without any compile
      // error.
      id = 2131361930;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = 2131361931;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = 2131361932;
      // Groups and Guidelines are children of the ConstraintLayout like ordinary views, so
      // findChildViewById locates them by ID the same way.
      Group progressGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (progressGroup == null) {
        break missingId;
      }

      id = 2131361933;
      // A view of another class under this ID throws ClassCastException here instead of the
      // missing-view NullPointerException, so the two errors point to different layout problems.
      SeekBar seekBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = 2131361934;
      TextView currentTimeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (currentTimeText == null) {
        break missingId;
      }

      id = 2131361935;
      ImageView playButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = 2131361992;
      Group bufferGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (bufferGroup == null) {
        break missingId;
      }

      id = 2131361993;
      View bufferIndicator = ViewBindings.findChildViewById(rootView, id);
      if (bufferIndicator == null) {
        break missingId;
      }

      id = 2131362000;
      TextView totalTimeText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (totalTimeText == null) {
        break missingId;
      }

      id = 2131362001;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = 2131362041;
      TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = 2131362153;
      ImageView previousButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      id = 2131362200;
      Guideline startGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = 2131362201;
      Guideline endGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      id = 2131362317;
      TextView captionText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = 2131362362;
      ImageView nextButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = 2131362365;
      ImageView fullscreenButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (fullscreenButton == null) {
        break missingId;
      }

      id = 2131362366;
      // The cast needs the media3 PlayerView class itself or a subclass under this ID.
      PlayerView playerView = (PlayerView) ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = 2131362386;
      // Typed as ProgressBar, so a SeekBar under this ID would also pass the cast, since SeekBar
      // extends ProgressBar through AbsSeekBar.
      ProgressBar loadingSpinner = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = 2131362387;
      SeekBar volumeSeekBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (volumeSeekBar == null) {
        break missingId;
      }

      id = 2131362398;
      ImageView muteButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = 2131362451;
      SeekBar speedSeekBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (speedSeekBar == null) {
        break missingId;
      }

      id = 2131362490;
      ImageView repeatButton = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (repeatButton == null) {
        break missingId;
      }

      id = 2131362590;
      // No cast is made here, matching the View-typed shuffleButton field, while the neighbouring
      // controls are cast to ImageView.
      View shuffleButton = ViewBindings.findChildViewById(rootView, id);
      if (shuffleButton == null) {
        break missingId;
      }

      id = 2131362591;
      Group chapterGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (chapterGroup == null) {
        break missingId;
      }

      id = 2131362593;
      TextView chapterText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (chapterText == null) {
        break missingId;
      }

      id = 2131362595;
      View chapterDivider = ViewBindings.findChildViewById(rootView, id);
      if (chapterDivider == null) {
        break missingId;
      }

      id = 2131362597;
      Group menuGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (menuGroup == null) {
        break missingId;
      }

      id = 2131362599;
      TextView menuText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (menuText == null) {
        break missingId;
      }

      id = 2131362609;
      TextView menuSubtext = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (menuSubtext == null) {
        break missingId;
      }

      id = 2131362637;
      View menuDividerTop = ViewBindings.findChildViewById(rootView, id);
      if (menuDividerTop == null) {
        break missingId;
      }

      id = 2131362649;
      View menuDividerMiddle = ViewBindings.findChildViewById(rootView, id);
      if (menuDividerMiddle == null) {
        break missingId;
      }

      id = 2131362650;
      View menuDividerBottom = ViewBindings.findChildViewById(rootView, id);
      if (menuDividerBottom == null) {
        break missingId;
      }

      id = 2131362651;
      Group extraGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (extraGroup == null) {
        break missingId;
      }

      id = 2131362652;
      SeekBar brightnessSeekBar = (SeekBar) ViewBindings.findChildViewById(rootView, id);
      if (brightnessSeekBar == null) {
        break missingId;
      }

      id = 2131362653;
      // The constructor is reached only when this last search succeeds, so every field of a
      // returned binding is non-null.
      TextView extraText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (extraText == null) {
        break missingId;
      }

      // The root goes in twice, as rootView and controlsContainer; every other argument is a local
      // found above, in constructor parameter order.
      return new PlayerControlsBinding(controlsContainer, controlsBackground, controlsContainer,
          topDivider, bottomDivider, progressGroup, seekBar, currentTimeText, playButton,
          bufferGroup, bufferIndicator, totalTimeText, titleText, subtitleText, previousButton,
          startGuideline, endGuideline, captionText, nextButton, fullscreenButton, playerView,
          loadingSpinner, volumeSeekBar, muteButton, speedSeekBar, repeatButton, shuffleButton,
          chapterGroup, chapterText, chapterDivider, menuGroup, menuText, menuSubtext,
          menuDividerTop, menuDividerMiddle, menuDividerBottom, extraGroup, brightnessSeekBar,
          extraText);
    }
    // Reached only through a break; getResourceName turns id into a package:type/entry name for
    // the message, and itself throws Resources.NotFoundException if id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
