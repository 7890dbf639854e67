/*
 * Runs a touch overlay on top of a video player. It builds two half-screen tap areas and turns
 * swipes and double taps from a VideoTouchListener into seeking, window brightness changes and
 * music-stream volume changes. It also shows and hides the control panel and lock button with
 * delayed tasks posted on those views. Callers must set the controls panel, lock button, resume
 * flags and player before calling bindViews, which reads the first three. The touch callbacks
 * share the scrubbing, gestureActive, locked and swipe-side flags, and playback resumes after any
 * seek only when resumeFlags[0] is true.
 */
package app.video;

import app.ui.Settings;

import app.ui2.Snackbar;

import app.shared.GeneralUtils;
import app.shared.AppUtils;
import app.shared.PageTools;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import androidx.media3.exoplayer.ExoPlayer;
import net.belvavio.browser.R;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import ui.binding.PlayerControlsBinding;

public class VideoOverlayController implements VideoGestureHost {
    private final Activity activity;
    private final AppUtils timeFormatter;
    /**
     * Filled from PageTools.getNavigationBarHeight and only handed out through getStatusBarHeight.
     */
    private final int statusBarHeight;
    private final AudioManager audioManager;
    /**
     * Top step of STREAM_MUSIC, used to convert between the 0–100 bar scale and stream volume
     * steps.
     */
    private final int maxVolume;
    private final Window window;
    /**
     * The window's attributes object; setBrightness edits it in place and writes it back with
     * setAttributes.
     */
    private final WindowManager.LayoutParams windowParams;
    /**
     * Read once at construction; bindViews applies it if the window's current brightness differs.
     */
    private final float defaultBrightness;
    private PlayerControlsBinding views;
    private ExoPlayer player;
    /**
     * Kept by reference, so the owner can change element 0 later without telling this class; only
     * element 0 is read.
     */
    private boolean[] resumeFlags;
    /**
     * Playback position in whole seconds when a horizontal swipe began, the base for the signed
     * offset caption.
     */
    private int seekStartSeconds;
    /**
     * True from the start of a horizontal swipe until the gesture ends or is cancelled; it blocks
     * vertical adjustments and double-tap seeks meanwhile.
     */
    private boolean scrubbing;
    /**
     * Set by a vertical swipe so that a horizontal swipe in the same gesture cannot start
     * scrubbing.
     */
    private boolean gestureActive;
    private boolean locked;
    /**
     * Set on the touch-down event by whichever half of the screen was hit; at most one of
     * volumeSwipe and brightnessSwipe is true.
     */
    private boolean volumeSwipe;
    private boolean brightnessSwipe;
    private View controlsPanel;
    private LinearLayout rewindArea;
    private LinearLayout forwardArea;
    private View lockButton;
    private TextView rewindLabel;
    private TextView forwardLabel;
    private SubsamplingScaleImageView helpImage;
    private GestureDetector helpGestureDetector;
    private Snackbar tipToast;
    /**
     * Feeds bar progress (0–100) straight into setVolume; bindViews attaches it to
     * views.brightnessSeekBar.
     */
    private final SeekBar.OnSeekBarChangeListener volumeSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setVolume(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Feeds bar progress into setBrightness; bindViews attaches it to views.seekBar.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setBrightness(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Posted about 400 ms after a double tap to clear the ripple pressed state and the label on
     * the left area.
     */
    private final Runnable hideRewindLabelTask = new Runnable() {
        @Override
        public void run() {
            rewindArea.setPressed(false);
            rewindLabel.setVisibility(View.INVISIBLE);
        }
    };
    private final Runnable hideForwardLabelTask = new Runnable() {
        @Override
        public void run() {
            forwardArea.setPressed(false);
            forwardLabel.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Lock-button visibility tasks are posted on the button itself, so removeCallbacks on that
     * view can cancel a pending one.
     */
    private final Runnable hideLockButtonTask = new Runnable() {
        @Override
        public void run() {
            lockButton.setVisibility(View.INVISIBLE);
        }
    };
    private final Runnable showLockButtonTask = new Runnable() {
        @Override
        public void run() {
            lockButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Hides menu group, panel and lock button together; posted 3 s after controls are shown, or at
     * once to toggle them off.
     */
    private final Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            views.menuGroup.setVisibility(View.INVISIBLE);
            controlsPanel.setVisibility(View.INVISIBLE);
            lockButton.setVisibility(View.INVISIBLE);
        }
    };
    private final Runnable showControlsTask = new Runnable() {
        @Override
        public void run() {
            views.menuGroup.setVisibility(View.VISIBLE);
            controlsPanel.setVisibility(View.VISIBLE);
            lockButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reads the audio service, the window and the stored brightness up front; layout work waits
     * for bindViews.
     */
    public VideoOverlayController(Activity activity, AppUtils timeFormatter) {
        this.activity = activity;
        this.timeFormatter = timeFormatter;
        this.statusBarHeight = PageTools.getNavigationBarHeight(activity);
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.window = activity.getWindow();
        this.windowParams = window.getAttributes();
        this.defaultBrightness = Settings.getVideoBright();
    }

    public void setControlsPanel(View controlsPanel) {
        this.controlsPanel = controlsPanel;
    }

    public void setLockButton(View lockButton) {
        this.lockButton = lockButton;
    }

    /**
     * Only element 0 is read, so the array must be non-null and non-empty before any seek
     * finishes.
     */
    public void setResumeFlags(boolean[] resumeFlags) {
        this.resumeFlags = resumeFlags;
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void setTimeLabel(String title) {
        views.chapterText.setText(title);
    }

    /**
     * Sets the range and value of views.volumeSeekBar, which the swipe handlers use as the
     * playback-position bar in whole seconds.
     */
    public void setSeekProgress(int max, int progress) {
        views.volumeSeekBar.setMax(max);
        views.volumeSeekBar.setProgress(progress);
    }

    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    public void bindViews(PlayerControlsBinding views, String title) {
        // Assigned first because setBrightness and the help overlay below read views.
        this.views = views;
        float currentBright = windowParams.screenBrightness;
        // Casting truncates the stored value, e.g. 42.7 becomes level 42, which setBrightness then
        // divides by 100.
        if (currentBright != defaultBrightness) {
            setBrightness((int) defaultBrightness);
        }
        // The flag is stored before the overlay is shown, so the help image appears only on the
        // first bind, whether or not it is dismissed.
        if (!Settings.getBoolean("videoHelp")) {
            Settings.putBoolean("videoHelp", true);
            showHelpOverlay(views.controlsContainer);
        }
        // Vertical gradient at alpha 230 of 255, drawn behind the chapter divider.
        GradientDrawable darkGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-16777216, android.R.color.transparent});
        darkGradient.setShape(GradientDrawable.RECTANGLE);
        darkGradient.setAlpha(230);
        views.chapterDivider.setBackground(darkGradient);
        views.menuText.setText(title);
        views.chapterText.setText("0:00");
        // Setting seekBar to 50 fires the brightness listener (setBrightness(50)) when the value
        // changes. The next call, setBrightness(-1), hands brightness back to the system and
        // clears the stored preference. The button is then removed from menuGroup and hidden until
        // a fixed level is set again.
        views.playButton.setOnClickListener(view -> {
            showControlsTemporarily();
            this.views.seekBar.setProgress(50);
            setBrightness(-1);
            this.views.menuGroup.setReferencedIds(GeneralUtils.removeElement(this.views.menuGroup.getReferencedIds(), this.views.playButton.getId()));
            this.views.playButton.setVisibility(View.INVISIBLE);
        });
        // One SRC_IN filter tints the track and thumb of every bar.
        ColorFilter whiteFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(-1, BlendModeCompat.SRC_IN);
        views.seekBar.getProgressDrawable().setColorFilter(whiteFilter);
        views.seekBar.getThumb().setColorFilter(whiteFilter);
        views.brightnessSeekBar.getProgressDrawable().setColorFilter(whiteFilter);
        views.brightnessSeekBar.getThumb().setColorFilter(whiteFilter);
        // Two children with weight 1 each in a weightSum of 2 split the container into equal left
        // and right halves.
        LinearLayout swipeLayout = new LinearLayout(activity);
        ConstraintLayout.LayoutParams fullSize = new ConstraintLayout.LayoutParams(-1, -1);
        swipeLayout.setLayoutParams(fullSize);
        swipeLayout.setWeightSum(2.0f);
        rewindArea = new LinearLayout(activity);
        // The same params object is reused for both areas, so a change to it affects both halves.
        LinearLayout.LayoutParams halfWidth = new LinearLayout.LayoutParams(-2, -1);
        halfWidth.weight = 1.0f;
        rewindArea.setLayoutParams(halfWidth);
        rewindArea.setBackgroundResource(R.drawable.ripple_video_left);
        rewindLabel = new TextView(activity);
        rewindLabel.setLayoutParams(fullSize);
        rewindLabel.setGravity(8388627);
        rewindLabel.setVisibility(View.INVISIBLE);
        rewindLabel.setPadding(Settings.dpToPx(90.0f), 0, 0, 0);
        rewindLabel.setTextColor(Color.WHITE);
        rewindLabel.setTextSize(2, 16.0f);
        rewindLabel.setText("10s");
        rewindArea.addView(rewindLabel);
        swipeLayout.addView(rewindArea);
        forwardArea = new LinearLayout(activity);
        forwardArea.setLayoutParams(halfWidth);
        forwardArea.setBackgroundResource(R.drawable.ripple_video_right);
        forwardLabel = new TextView(activity);
        forwardLabel.setLayoutParams(fullSize);
        forwardLabel.setGravity(8388629);
        forwardLabel.setVisibility(View.INVISIBLE);
        forwardLabel.setPadding(0, 0, Settings.dpToPx(90.0f), 0);
        forwardLabel.setTextColor(Color.WHITE);
        forwardLabel.setTextSize(2, 16.0f);
        forwardLabel.setText("10s");
        forwardArea.addView(forwardLabel);
        swipeLayout.addView(forwardArea);
        views.controlsContainer.addView(swipeLayout);
        // Remember on which half of the screen the touch started, so a vertical swipe adjusts brightness (left) or volume (right).
        rewindArea.setOnTouchListener((view, event) -> {
            int action = event.getAction();
            // Masking with 255 strips the pointer-index bits, so only a first-finger down (code 0)
            // picks the side. Returning false leaves the event unconsumed, so the container's
            // gesture listener still receives it.
            int actionCode = action & 255;
            if (actionCode == 0) {
                volumeSwipe = false;
                brightnessSwipe = true;
            }
            return false;
        });
        forwardArea.setOnTouchListener((view, event) -> {
            int action = event.getAction();
            int actionCode = action & 255;
            if (actionCode == 0) {
                brightnessSwipe = false;
                volumeSwipe = true;
            }
            return false;
        });
        views.volumeSeekBar.getProgressDrawable().setColorFilter(whiteFilter);
        views.volumeSeekBar.getThumb().setColorFilter(whiteFilter);
        GeneralUtils.applyTypefaceToTextViews(views.controlsContainer);
        // Shows the target time and the signed offset from seekStartSeconds; e.g. start 90,
        // progress 75 gives diff −15 and a caption of "-" plus the formatted 15.
        views.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String current = timeFormatter.formatDuration(progress);
                views.titleText.setText(current);
                int diff = progress - seekStartSeconds;
                String offsetText = diff < 0 ? "-" + timeFormatter.formatDuration(Math.abs(diff)) : timeFormatter.formatDuration(diff);
                views.captionText.setText(offsetText);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The names cross over: brightnessSeekBar drives volume and seekBar drives window
        // brightness.
        views.brightnessSeekBar.setOnSeekBarChangeListener(volumeSeekListener);
        views.seekBar.setOnSeekBarChangeListener(brightnessSeekListener);
        // Gesture callbacks from VideoTouchListener; every override checks locked, and most also
        // check scrubbing, before acting.
        views.controlsContainer.setOnTouchListener(new VideoTouchListener(activity, this) {
            @Override
            public void onGestureCancel() {
                if (locked) {
                    if (lockButton.getVisibility() == View.VISIBLE) {
                        lockButton.removeCallbacks(showLockButtonTask);
                        lockButton.postDelayed(hideLockButtonTask, 100L);
                    }
                } else {
                    super.onGestureCancel();
                    scrubbing = false;
                    if (views.chapterGroup.getVisibility() == View.VISIBLE) {
                        views.chapterGroup.setVisibility(View.INVISIBLE);
                    }
                    if (views.progressGroup.getVisibility() == View.VISIBLE) {
                        views.progressGroup.setVisibility(View.INVISIBLE);
                    }
                    if (views.extraGroup.getVisibility() == View.VISIBLE) {
                        views.extraGroup.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onVerticalScrollUp() {
                if (!scrubbing && !locked) {
                    gestureActive = true;
                    if (volumeSwipe && views.extraGroup.getVisibility() != View.VISIBLE) {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Converts stream steps to percent, e.g. 6 of 15 gives 40. Setting the
                        // progress also fires the volume listener, which maps 40 back to step 6.
                        views.brightnessSeekBar.setProgress((int) ((currentVolume * 100.0f) / maxVolume));
                        views.extraText.setText(String.valueOf(currentVolume));
                        startVolumeAdjust(views.brightnessSeekBar.getProgress());
                        views.extraGroup.setVisibility(View.VISIBLE);
                    } else if (brightnessSwipe && views.progressGroup.getVisibility() != View.VISIBLE) {
                        startBrightnessAdjust(views.seekBar.getProgress());
                        views.progressGroup.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onVerticalScrollDown() {
                if (!scrubbing && !locked) {
                    gestureActive = true;
                    if (volumeSwipe && views.extraGroup.getVisibility() != View.VISIBLE) {
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        views.brightnessSeekBar.setProgress((int) ((currentVolume * 100.0f) / maxVolume));
                        views.extraText.setText(String.valueOf(currentVolume));
                        startVolumeAdjust(views.brightnessSeekBar.getProgress());
                        views.extraGroup.setVisibility(View.VISIBLE);
                    } else if (brightnessSwipe && views.progressGroup.getVisibility() != View.VISIBLE) {
                        startBrightnessAdjust(views.seekBar.getProgress());
                        views.progressGroup.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onHorizontalScrollLeft() {
                if (!gestureActive && !locked && player != null && !scrubbing) {
                    scrubbing = true;
                    player.pause();
                    // Milliseconds are truncated to whole seconds, e.g. 75 900 ms becomes 75.
                    int pos = (int) (player.getCurrentPosition() / 1000L);
                    seekStartSeconds = pos;
                    views.volumeSeekBar.setProgress(pos);
                    views.volumeSeekBar.setSecondaryProgress(pos);
                    startSeekAdjust(views.volumeSeekBar.getProgress());
                    views.volumeSeekBar.setVisibility(View.VISIBLE);
                    views.chapterGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onHorizontalScrollRight() {
                if (!gestureActive && !locked && player != null && !scrubbing) {
                    scrubbing = true;
                    player.pause();
                    int pos = (int) (player.getCurrentPosition() / 1000L);
                    seekStartSeconds = pos;
                    views.volumeSeekBar.setProgress(pos);
                    views.volumeSeekBar.setSecondaryProgress(pos);
                    startSeekAdjust(views.volumeSeekBar.getProgress());
                    views.volumeSeekBar.setVisibility(View.VISIBLE);
                    views.chapterGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAttachSeekBars() {
                setPositionBar(views.volumeSeekBar);
                setVolumeBar(views.brightnessSeekBar);
                setBrightnessBar(views.seekBar);
            }

            @Override
            public void onDoubleTapLeft(boolean twoFingers) {
                if (player != null && !scrubbing && !locked) {
                    views.chapterGroup.setVisibility(View.INVISIBLE);
                    rewind(twoFingers);
                }
            }

            @Override
            public void onDoubleTapRight(boolean twoFingers) {
                if (player != null && !scrubbing && !locked) {
                    views.chapterGroup.setVisibility(View.INVISIBLE);
                    seekForward(twoFingers);
                }
            }

            @Override
            public void onGestureEnd(boolean event) {
                if (locked) {
                    views.menuGroup.setVisibility(View.INVISIBLE);
                    controlsPanel.setVisibility(View.INVISIBLE);
                    if (lockButton.getVisibility() == View.VISIBLE) {
                        lockButton.removeCallbacks(showLockButtonTask);
                        lockButton.postDelayed(hideLockButtonTask, 1000L);
                    } else if (!scrubbing && !gestureActive) {
                        showLockButtonBriefly();
                    }
                    return;
                }
                if (views.chapterGroup.getVisibility() == View.VISIBLE) {
                    views.chapterGroup.setVisibility(View.INVISIBLE);
                }
                if (views.progressGroup.getVisibility() == View.VISIBLE) {
                    views.progressGroup.setVisibility(View.INVISIBLE);
                }
                if (views.extraGroup.getVisibility() == View.VISIBLE) {
                    views.extraGroup.setVisibility(View.INVISIBLE);
                }
                if (player != null && scrubbing) {
                    // Bar seconds become milliseconds, e.g. progress 75 seeks to 75 000 ms; the
                    // player stays paused unless resumeFlags[0] is true.
                    player.seekTo(views.volumeSeekBar.getProgress() * 1000L);
                    if (isResumeFlagSet()) {
                        player.play();
                    }
                }
                // A gesture ending with the panel shown hides it; otherwise the panel appears only
                // when event is true and no scrub or swipe adjustment happened.
                if (controlsPanel.getVisibility() == View.VISIBLE) {
                    controlsPanel.removeCallbacks(hideControlsTask);
                    controlsPanel.post(hideControlsTask);
                } else if (event && !scrubbing && !gestureActive) {
                    showControlsTemporarily();
                }
                // The reset must stay after the checks above, which read scrubbing and
                // gestureActive.
                scrubbing = false;
                gestureActive = false;
                brightnessSwipe = false;
                volumeSwipe = false;
            }
        });
        // Controls start visible and hide after 3 s unless a gesture reschedules it.
        controlsPanel.postDelayed(hideControlsTask, 3000L);
        // Each tap flips locked and swaps the icon; the button is re-shown briefly either way.
        lockButton.setOnClickListener(view -> {
            showLockButtonBriefly();
            if (!locked) {
                locked = true;
                lockButton.setBackgroundResource(R.drawable.exo_ic_lock_48px);
            } else {
                locked = false;
                lockButton.setBackgroundResource(R.drawable.exo_ic_lock_open_48px);
            }
        });
    }

    /**
     * Cancels a pending hide first, so repeated calls push the 3 s hide timer forward instead of
     * stacking hides.
     */
    public void showControlsTemporarily() {
        controlsPanel.removeCallbacks(hideControlsTask);
        controlsPanel.post(showControlsTask);
        controlsPanel.postDelayed(hideControlsTask, 3000L);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showHelpOverlay(ConstraintLayout parent) {
        helpImage = new SubsamplingScaleImageView(activity);
        helpImage.setBackgroundResource(R.color.colorBackground);
        helpImage.setAlpha(0.7f);
        helpImage.setZoomEnabled(false);
        helpImage.setImage(ImageSource.asset("video_help.png"));
        FrameLayout.LayoutParams fullSize = new FrameLayout.LayoutParams(-1, -1);
        parent.addView(helpImage, fullSize);
        helpGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (helpImage.isReady()) {
                    // Maps the tap from view to source-image pixels, so the close rectangle holds
                    // at any display scale; the result is null when no mapping exists, and the tap
                    // is ignored.
                    PointF tap = helpImage.viewToSourceCoord(e.getX(), e.getY());
                    if (tap != null) {
                        dismissHelpOnTap(parent, tap.x, tap.y);
                    }
                }
                return true;
            }
        });
        attachHelpTouchListener();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachHelpTouchListener() {
        // The listener returns the detector's result, so touches the detector consumes do not
        // reach the views beneath the image.
        helpImage.setOnTouchListener((view, event) -> helpGestureDetector.onTouchEvent(event));
    }

    // The help image is only closed by a tap inside this rectangle (left, top, right, bottom in image pixels).
    private void dismissHelpOnTap(ViewGroup parent, float x, float y) {
        int[] hit = {1564, 39, 1627, 99};
        // Bounds are exclusive, e.g. x = 1600, y = 50 closes the image but x = 1564 does not;
        // closing drops the listener, detector and view.
        if (hit[0] < x && hit[2] > x && hit[1] < y && hit[3] > y) {
            helpImage.setOnTouchListener(null);
            helpGestureDetector = null;
            parent.removeView(helpImage);
            helpImage = null;
        }
    }

    /**
     * Levels run 0–100 and become a 0–1 window brightness, e.g. 40 gives 0.4f. Level −1 becomes
     * −0.01f, and a negative value tells the window to use the system's preferred brightness.
     */
    private void setBrightness(int level) {
        windowParams.screenBrightness = level / 100.0f;
        window.setAttributes(windowParams);
        if (level != -1) {
            views.currentTimeText.setText(String.valueOf(level));
            // A fixed level is saved and shown; −1 clears both the label and the saved preference.
            Settings.setVideoBright(level);
        } else {
            views.currentTimeText.setText(null);
            Settings.removePref("videoBright");
        }
        // Setting a fixed level brings the play button back into menuGroup (skipping duplicate
        // ids) and hides the group, reversing what the button's click does.
        if (level != -1 && views.playButton.getVisibility() != View.VISIBLE) {
            views.playButton.setVisibility(View.VISIBLE);
            int[] ids = views.menuGroup.getReferencedIds();
            if (!GeneralUtils.containsElement(ids, views.playButton.getId())) {
                views.menuGroup.setReferencedIds(GeneralUtils.appendElement(ids, views.playButton.getId()));
            }
            views.menuGroup.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Percent to stream steps with truncation, e.g. 50 with a maximum of 15 gives 7.
     */
    private void setVolume(int level) {
        int volume = (int) (level / 100.0f * maxVolume);
        views.extraText.setText(String.valueOf(volume));
        updateVolumeIcon(volume);
        if (volume <= maxVolume) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    private void updateVolumeIcon(int volume) {
        // Only exact zero shows the muted icon; any positive step shows the normal one.
        if (volume == 0) {
            views.menuDividerBottom.setBackgroundResource(R.drawable.exo_ic_volume_off_48px);
        } else {
            views.menuDividerBottom.setBackgroundResource(R.drawable.exo_ic_volume_up_48px);
        }
    }

    public boolean hasPlayer() { return player != null; }
    @Override
    public View getVideoContainer() { return views.playerView; }
    /**
     * Returns 0 when the player has no video format yet; the player itself must be non-null.
     */
    public int getVideoWidth() {
        Format vs = player.getVideoFormat();
        return vs != null ? vs.width : 0;
    }
    public int getVideoHeight() {
        Format vs = player.getVideoFormat();
        return vs != null ? vs.height : 0;
    }
    @Override
    public int getViewWidth() { return views.getRoot().getWidth(); }
    @Override
    public int getViewHeight() { return views.getRoot().getHeight(); }
    @Override
    public int getStatusBarHeight() { return statusBarHeight; }
    @Override
    public int getSwipeThresholdPx() { return Settings.dpToPx(100.0f); }
    @Override
    public boolean isSeekEnabled() { return true; }
    @Override
    public boolean isLocked() { return locked; }
    @Override
    public boolean isScrubbing() { return scrubbing; }

    @Override
    public void showTip(String msg) {
        if (tipToast == null) {
            tipToast = new Snackbar(activity);
            tipToast.setDuration(2000);
            tipToast.setAlpha(0.8f);
        } else {
            tipToast.cancel();
        }
        tipToast.showAt(msg, Gravity.TOP);
    }

    public void setLandscapeOrientation() {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void setSpeedIcon(int speedIndex) {
        // Indexes 0–3 each get their own icon; any other value, including negatives, falls through
        // to the fast icon.
        if (speedIndex == 0) {
            views.controlsBackground.setBackgroundResource(R.drawable.ic_speed_slow_8);
        } else if (speedIndex == 1) {
            views.controlsBackground.setBackgroundResource(R.drawable.ic_speed_slow_16);
        } else if (speedIndex == 2) {
            views.controlsBackground.setBackgroundResource(R.drawable.ic_speed_slow_32);
        } else if (speedIndex == 3) {
            views.controlsBackground.setBackgroundResource(R.drawable.ic_speed_medium_32);
        } else {
            views.controlsBackground.setBackgroundResource(R.drawable.ic_speed_fast_32);
        }
    }

    /**
     * Jumps 10 s ahead, clamped to the duration when the player knows it; e.g. at 55 s of 60 s the
     * target 65 000 becomes 60 000.
     */
    public void seekForward(boolean showArea) {
        if (showArea) {
            forwardArea.setPressed(true);
            forwardLabel.setVisibility(View.VISIBLE);
        }
        player.pause();
        long target = player.getCurrentPosition() + 10000L;
        // C.TIME_UNSET means the duration is unknown, and then no clamp is applied.
        if (player.getDuration() != C.TIME_UNSET && target > player.getDuration()) {
            target = player.getDuration();
        }
        player.seekTo(target);
        if (isResumeFlagSet()) {
            player.play();
        }
        if (showArea) {
            hideForwardLabelLater();
        }
    }

    /**
     * Jumps 10 s back and floors at zero; e.g. at 4 s the target −6000 becomes 0.
     */
    public void rewind(boolean showArea) {
        if (showArea) {
            rewindArea.setPressed(true);
            rewindLabel.setVisibility(View.VISIBLE);
        }
        player.pause();
        long target = player.getCurrentPosition() - 10000L;
        if (target < 0) {
            target = 0L;
        }
        player.seekTo(target);
        if (isResumeFlagSet()) {
            player.play();
        }
        if (showArea) {
            hideRewindLabelLater();
        }
    }

    public void hideControlsNow() { hideControlsTask.run(); }
    /**
     * Removing the pending task first means rapid double taps keep the label up until 400 ms after
     * the last one.
     */
    private void hideRewindLabelLater() { rewindArea.removeCallbacks(hideRewindLabelTask); rewindArea.postDelayed(hideRewindLabelTask, 400L); }
    private void hideForwardLabelLater() { forwardArea.removeCallbacks(hideForwardLabelTask); forwardArea.postDelayed(hideForwardLabelTask, 400L); }
    /**
     * Throws if resumeFlags was never set or is empty.
     */
    private boolean isResumeFlagSet() { return resumeFlags[0]; }
    /**
     * Shows the button after 400 ms and hides it 3 s after the call; a pending hide is cancelled
     * first so it cannot cut the new window short.
     */
    private void showLockButtonBriefly() { lockButton.removeCallbacks(hideLockButtonTask); lockButton.postDelayed(showLockButtonTask, 400L); lockButton.postDelayed(hideLockButtonTask, 3000L); }
}
