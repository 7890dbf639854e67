/*
 * Puts a web page's fullscreen video view inside a container under an inflated media-controls
 * overlay, and drives the page's video through injected JavaScript. The constructor saves what it
 * must restore later (scroll position, alpha, brightness) and starts a background popup-block
 * lookup. setupControls then wires the buttons, seek bars and a VideoTouchHandler, and
 * teardownVideo undoes the fullscreen state and restores the page. The detection script defines
 * page globals (p2456, p1254, a1254, a1255, p1256, ptVd) that the later play, pause, skip, seek
 * and fit scripts rely on. Package-private flags here are shared with VideoTouchHandler, which
 * reads and resets them during each gesture.
 */
package app.video;

import app.bookmark.BookmarkDb;
import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;
import app.shared.GeneralUtils;
import app.shared.LocaleUtils;
import app.shared.PageTools;
import app.browser.compat.ViewerCallback;
import app.ui.Settings;
import app.ui2.Snackbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.Objects;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.UrlUtils;

import ui.binding.MediaControlsBinding;
import video.VideoCallback;

/**
 * Acts as gesture host and video callback for one fullscreen session.
 */
@SuppressLint("ViewConstructor")
public class VideoFullscreen implements VideoGestureHost, VideoCallback {
    /**
     * Static, so one flag set covers every instance: active is true from construction until
     * teardownVideo, and popupsBlocked is set from the executor thread by disablePopups and
     * cleared in teardown.
     */
    public static boolean active, popupsBlocked;
    private final View contentView;
    final BrowserWebView webView;
    /**
     * Told onCustomViewHidden in teardownVideo so the WebView leaves its custom-view mode; it may
     * be null.
     */
    private final WebChromeClient.CustomViewCallback viewCallback;
    private final Activity activity;
    private final ViewerCallback host;
    final MediaControlsBinding binding;
    private final WindowManager.LayoutParams windowParams;
    private final Window window;
    final AudioManager audioManager;
    private Snackbar toast;
    /**
     * Written only by setOrientationMode; registerControl adds a control to secondaryGroup only
     * while this is true.
     */
    private boolean landscape;
    /**
     * Set by lockControls and cleared by resetLock; while true, showLockTask leaves the lock
     * button hidden.
     */
    private boolean controlsLocked;
    /**
     * seeking stays true from the start of a horizontal seek gesture until the gesture ends or is
     * cancelled; brightnessSwipe and volumeSwipe record which half of progressBackground the touch
     * began on.
     */
    boolean seeking, brightnessSwipe;
    boolean interacted = false;
    boolean volumeSwipe = false;
    /**
     * Whole-second playback position captured when a seek starts; the progress listener shows the
     * seek bar's distance from it as a signed offset.
     */
    int seekBase;
    final int maxVolume;
    boolean lockEnabled;
    /**
     * Navigation bar height, added to the repeat button's end margin in landscape and also
     * returned by getStatusBarHeight.
     */
    private final int systemInset;
    private final int toolbarHeight;
    /**
     * savedBrightness is the stored percentage, with -1 meaning no override; baseAlpha is the
     * custom view's alpha, reused for the overlay groups.
     */
    private final float savedBrightness, baseAlpha;
    private SubsamplingScaleImageView helpImage;
    private int orientation;
    private MenuAdapter orientationMenu;
    /**
     * Restored one second after teardownVideo so the page returns to where it was.
     */
    private final int savedScrollY;
    private final VideoContainer videoContainer;

    public VideoFullscreen(BrowserWebView webView, View view, WebChromeClient.CustomViewCallback callback) {
        // The WebView's context must be an Activity that also implements ViewerCallback, or these
        // casts throw ClassCastException.
        activity = (Activity) webView.getContext();
        this.webView = webView;
        this.viewCallback = callback;
        host = (ViewerCallback) activity;
        baseAlpha = view.getAlpha();
        ViewGroup targetView = (ViewGroup) view;
        // The custom view's first child; its size is what getViewWidth and getViewHeight report to
        // the gesture logic.
        contentView = targetView.getChildAt(0);
        savedScrollY = webView.getScrollY();
        host.onFullscreenChanged(true);
        binding = MediaControlsBinding.inflate(activity.getLayoutInflater());
        // Stored mode codes match the orientation menu ids: 0 detect, 1 portrait, 2 landscape, -1
        // unspecified. Only 0 triggers detection here; setupControls applies the other modes.
        orientation = Settings.getVideoWidth2();
        if (orientation == 0) {
            detectOrientation();
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        videoContainer = new VideoContainer(activity);
        videoContainer.addView(view, params);
        // Index 0 puts the video beneath every control already inflated in the overlay.
        binding.getRoot().addView(videoContainer, 0, params);
        // The night-mode script runs with false on entry and with true in teardownVideo, under the
        // same condition.
        if (NightMode.isNightActive() && !NightMode.isDarkForced())
            webView.runScript(NightMode.buildNightScript(false));
        active = true;
        systemInset = PageTools.getNavigationBarHeight(activity);
        lockEnabled = Settings.getBooleanOr("videoLock", false);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        window = activity.getWindow();
        windowParams = window.getAttributes();
        savedBrightness = Settings.getVideoBright();
        // applyBrightness divides by 100, so a stored 60 becomes 0.6 and -1 becomes -0.01. A
        // negative window brightness falls back to the user's system brightness.
        if (windowParams.screenBrightness != savedBrightness) {
            applyBrightness((int) savedBrightness);
        }
        String url = webView.getUrl();
        if (url != null) {
            // Runs the bookmark database query on the executor, off the UI thread. disablePopups
            // then posts the WebSettings change back to the WebView.
            RequestHeaderCache.executor.execute(() -> {
                String s = UrlUtils.normalizeUrl(url, true);
                BookmarkDb db = BookmarkDb.getInstance(activity);
                if (db.isPopupBlocked(s)) {
                    disablePopups();
                }
            });
        }
        // 80 dp in pixels, returned as the swipe threshold.
        toolbarHeight = Settings.dpToPx(80f);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouch() {
        // Needs gestureDetector already assigned, so initHelpOverlay calls this only after
        // creating it.
        helpImage.setOnTouchListener((v, e) -> gestureDetector.onTouchEvent(e));
    }

    /**
     * Removing the pending hide first means each call restarts the visibility window: the overlay
     * shows at once and hides 2100 ms after the latest call.
     */
    final void flashControls() {
        binding.secondaryGroup.removeCallbacks(hideOverlayTask);
        binding.secondaryGroup.postDelayed(showOverlayTask, 0);
        binding.secondaryGroup.postDelayed(hideOverlayTask, 2100);
    }

    /**
     * The help image is added last, so it covers every control until it is dismissed. Taps are
     * mapped to source-image coordinates, so the close area does not depend on screen size.
     */
    private void initHelpOverlay() {
        helpImage = new SubsamplingScaleImageView(activity);
        helpImage.setBackgroundColor(ContextCompat.getColor(activity, R.color.translucent_halfg));
        helpImage.setAlpha(0.7f);
        helpImage.setZoomEnabled(false);
        helpImage.setImage(ImageSource.asset("video_help.png"));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        ViewGroup host = binding.getRoot();
        host.addView(helpImage, params);
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (helpImage.isReady()) {
                    PointF s = helpImage.viewToSourceCoord(e.getX(), e.getY());
                    if (s != null)
                        dismissHelpOverlay(host, s.x, s.y);
                }
                return true;
            }
        });
        setupTouch();
    }

    private GestureDetector gestureDetector;

    private void applyVolume(int p) {
        // Progress is a percentage of the stream maximum, truncated: with maxVolume 15, progress
        // 50 gives 7.5, which becomes 7.
        int vol = (int) (p / 100f * maxVolume);
        binding.infoText.setText(String.valueOf(vol));
        updateVolumeIcon(vol);
        if (vol <= maxVolume) {
            // Flag 0 changes the volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
        }
    }

    private void updateVolumeIcon(int vol) {
        if (vol == 0) binding.separatorThree.setBackgroundResource(R.drawable.voicemute);
        else binding.separatorThree.setBackgroundResource(R.drawable.voiceon);
    }

    /**
     * val is a percentage, or -1 to drop the override and the stored preference. Each change also
     * reveals the reset button (playButton) and adds it to secondaryGroup, once, so the button can
     * restore the default.
     */
    private void applyBrightness(int val) {
        if (window != null && windowParams != null) {
            windowParams.screenBrightness = val / 100f;
            window.setAttributes(windowParams);
            if (val != -1) {
                binding.timeLabel.setText(String.valueOf(val));
                Settings.setVideoBright(val);
            } else {
                binding.timeLabel.setText(null);
                Settings.removePref("videoBright");
            }
            if (binding.playButton.getVisibility() != View.VISIBLE) {
                binding.playButton.setVisibility(View.VISIBLE);
                int[] id = binding.secondaryGroup.getReferencedIds();
                // The membership check keeps the id from being appended again on every seek-bar
                // step.
                if (!GeneralUtils.containsElement(id, binding.playButton.getId()))
                    binding.secondaryGroup.setReferencedIds(GeneralUtils.appendElement(id, binding.playButton.getId()));
                binding.secondaryGroup.setVisibility(View.INVISIBLE);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void dismissHelpOverlay(ViewGroup group, float x, float y) {
        // tap area in source image coordinates: left, top, right, bottom
        int[] bounds = {1564, 39, 1627, 99};
        // The comparisons are strict, so a tap exactly on an edge does not dismiss. Taps elsewhere
        // are ignored and the overlay stays.
        if (bounds[0] < x && bounds[2] > x && bounds[1] < y && bounds[3] > y) {
            // Clearing the listener, the detector and the view reference leaves nothing pointing
            // at the removed image.
            helpImage.setOnTouchListener(null);
            gestureDetector = null;
            group.removeView(helpImage);
            helpImage = null;
        }
    }

    final boolean isHitImage() {
        // True when the WebView's last hit test was an image inside a link. The touch handler then
        // hands the gesture to its base class.
        return webView.getHitTestResult().getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
    }

    /**
     * Called once the detection script reports a video, which marks videoReady. In landscape it
     * also ties the view to secondaryGroup so it shows and hides with the overlay.
     */
    private void registerControl(View view) {
        videoReady = true;
        if (landscape)
            binding.secondaryGroup.setReferencedIds(GeneralUtils.appendElement(binding.secondaryGroup.getReferencedIds(), view.getId()));
    }

    /**
     * After layout, shrinks the container by 2 px and on the next post restores MATCH_PARENT (for
     * example 1080 to 1078, then back). This forces two relayouts. The h > 0 guard skips a
     * container that has not been measured yet.
     */
    private void adjustContainerHeight() {
        videoContainer.post(() -> {
            ViewGroup.LayoutParams c = videoContainer.getLayoutParams();
            int h = videoContainer.getHeight();
            if (c != null && h > 0) {
                h -= 2;
                c.height = h;
                videoContainer.setLayoutParams(c);
                videoContainer.post(() -> {
                    c.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    videoContainer.setLayoutParams(c);
                });
            }
        });
    }

    final void flashLockButton() {
        // Only the hide callback is removed, so the lock button appears after 400 ms and hides
        // 2500 ms after the latest call.
        binding.separatorOne.removeCallbacks(hideLockTask);
        binding.separatorOne.postDelayed(showLockTask, 400);
        binding.separatorOne.postDelayed(hideLockTask, 2500);
    }

    final Runnable hideOverlayTask = new Runnable() {
        @Override
        public void run() {
            binding.secondaryGroup.setVisibility(View.INVISIBLE);
            binding.separatorOne.setVisibility(View.INVISIBLE);
        }
    };

    final Runnable showOverlayTask = new Runnable() {
        @Override
        public void run() {
            binding.secondaryGroup.setVisibility(View.VISIBLE);
            binding.separatorOne.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Attached to balanceSeek in setupControls. Every progress change, from the user or from code,
     * sets the stream volume.
     */
    private final SeekBar.OnSeekBarChangeListener volumeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            applyVolume(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Attached to volumeSeek, so that bar controls window brightness despite its name.
     */
    private final SeekBar.OnSeekBarChangeListener brightnessListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            applyBrightness(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    @SuppressLint("SourceLockedOrientationActivity")
    private void setFullscreen(boolean status) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.repeatButton.getLayoutParams();
        int m = Settings.dpToPx(16f);
        if (status) {
            params.setMarginEnd(m + systemInset);
            params.setMarginStart(0);
            binding.repeatButton.setLayoutParams(params);
            if (videoReady) {
                binding.nextButton.setVisibility(View.VISIBLE);
                if (!GeneralUtils.containsElement(binding.secondaryGroup.getReferencedIds(), binding.nextButton.getId()))
                    binding.secondaryGroup.setReferencedIds(GeneralUtils.appendElement(binding.secondaryGroup.getReferencedIds(), binding.nextButton.getId()));
            }
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        } else {
            params.setMarginEnd(m);
            params.setMarginStart(m);
            binding.repeatButton.setLayoutParams(params);
            binding.nextButton.setVisibility(View.GONE);
            binding.secondaryGroup.setReferencedIds(GeneralUtils.removeElement(binding.secondaryGroup.getReferencedIds(), binding.nextButton.getId()));
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    private void detectVideo() {
        // The script also pins window.outerWidth and outerHeight to their current values. It picks
        // a video that is playing, or the only candidate, with readyState above 2, and reports its
        // duration through stargon.videoTime on every durationchange. It returns 1 on success;
        // otherwise evaluateJavascript hands back the string null.
        String script =
                "function ptVd(){stargon.videoTime(a1254.duration);}" +
                        "var k1254,a1254,a1255=[-1,0];p1256=true;" +
                        "function p1254(p,t){if(p==null){return;}p.currentTime=t;if(p1256){p.pause();p.play();}}" +
                        "function p2456(){var el=document.querySelectorAll('video,iframe');for(var i=0;i<el.length;i++){if(el[i].tagName=='IFRAME'){k1254=el[i].contentWindow.document.querySelector('video');}else{k1254=el[i];}" +
                        "if(k1254!=null&&(!k1254.paused||el.length==1)&&k1254.readyState>2){a1254=k1254;ptVd();a1254.addEventListener('durationchange',ptVd);return 1;}}}" +
                        "(function(){const {outerWidth:w,outerHeight:h}=window;Object.defineProperty(window,'outerWidth',{get(){return w;},configurable:true});Object.defineProperty(window,'outerHeight',{get(){return h;},configurable:true});return p2456();})();";
        webView.post(() -> webView.evaluateJavascript(script, result -> {
            if (!result.equals("1")) {
                // A single retry after 3 seconds calls the already defined p2456. If that also
                // fails, the page title goes in the subtitle instead.
                webView.postDelayed(() -> webView.evaluateJavascript("(function(){return p2456();})();", result1 -> {
                    if (result1.equals("1")) {
                        registerControl(binding.nextButton);
                    } else {
                        binding.subtitleText.setText(webView.getTitle());
                    }
                }), 3000);
            } else
                registerControl(binding.nextButton);
            // Picture-in-picture needs API 26 and the system feature. Without either, the shuffle
            // button is hidden; otherwise it asks the host to dismiss and joins secondaryGroup.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || !activity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                binding.shuffleButton.setVisibility(View.GONE);
            } else {
                binding.shuffleButton.setOnClickListener(v -> host.onDismiss());
                binding.secondaryGroup.setReferencedIds(GeneralUtils.appendElement(binding.secondaryGroup.getReferencedIds(), binding.shuffleButton.getId()));
            }
        }));
    }

    @Override
    public int getViewHeight() {
        return contentView.getHeight();
    }

    @Override
    public void showTip(String message) {
        // A single Snackbar is reused; cancelling the previous one lets a new tip replace it at
        // once.
        if (toast == null) {
            toast = new Snackbar(activity);
            toast.setDuration(2000);
            toast.setAlpha(0.8f);
        } else {
            toast.cancel();
        }
        toast.showAt(message, Gravity.TOP);
    }

    @Override
    public int getSwipeThresholdPx() {
        return toolbarHeight;
    }

    @Override
    public int getViewWidth() {
        return contentView.getWidth();
    }

    private void detectOrientation() {
        // Resets the fit toggle to its off icon, because a newly detected video starts unfitted.
        if (binding.nextButton.getVisibility() == View.VISIBLE) {
            binding.nextButton.setImageResource(R.drawable.ic_baseline_aspect_ratio_24);
        }
        webView.postDelayed(() -> {
            // Reports through stargon.ori(r,d): r is 2 when videoWidth >= videoHeight, 1 when
            // narrower and -1 with no video. d is 1 when a video was found or the iframe src
            // matches the pattern. Nothing is reported without a fullscreen element.
            webView.runScript("(function(){const f=document.fullscreenElement;if(f){const v=f.nodeName==='VIDEO'&&f||f.querySelector('video');let r=-1,d=0" +
                    ";if(v){r=v.videoWidth>=v.videoHeight?2:1;d=1;}else{const fi=f.nodeName==='IFRAME'?f:f.querySelector('iframe');if" +
                    "(fi){const s=fi.src||'';if(/(youtube\\.com|youtu\\.be)/i.test(s)){d=1;}}}stargon.ori(r,d);}})()");
            detectVideo();
        }, 200);
    }

    /**
     * Menu item ids equal the stored orientation codes, so the choice is saved and applied
     * directly.
     */
    private void showOrientationMenu(View btn) {
        orientationMenu = new MenuAdapter(activity);
        orientationMenu.addItem(0, 0, R.string.detection);
        orientationMenu.addItem(1, 1, R.string.portrait);
        orientationMenu.addItem(2, 2, R.string.landscape);
        orientationMenu.addItem(-1, 3, R.string.full_screen);
        orientationMenu.setOnItemClickListener((g, it) -> {
            g.dismiss();
            orientation = it.getItemId();
            Settings.setVideoWidth2(orientation);
            switch (orientation) {
                case 0:
                    detectOrientation();
                    break;
                case 1:
                    setFullscreen(false);
                    break;
                case 2:
                    setFullscreen(true);
                    break;
                case -1:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    break;
            }
        });
        // Clearing the field on dismiss keeps teardownVideo from dismissing a menu that is already
        // closed.
        orientationMenu.setDismissListener(() -> orientationMenu = null);
        MenuItem2 item = orientationMenu.findItemById(orientation);
        // Throws if the stored orientation is not one of the four item ids.
        Objects.requireNonNull(item);
        item.setEndIcon(orientationMenu.getCheckIcon());
        orientationMenu.show(btn);
    }

    @Override
    public boolean isScrubbing() {
        return seeking;
    }

    private void disablePopups() {
        // The flag is set at once on the executor thread, while the WebSettings change is posted
        // to the UI thread. teardownVideo sets both settings back to true.
        popupsBlocked = true;
        webView.post(() -> {
            WebSettings s = webView.getSettings();
            s.setSupportMultipleWindows(false);
            s.setJavaScriptCanOpenWindowsAutomatically(false);
        });
    }

    @Override
    public boolean isLocked() {
        return lockEnabled;
    }

    /**
     * Unlike the lock button, this does not persist lockEnabled. controlsLocked also keeps the
     * lock button hidden until resetLock.
     */
    public void lockControls() {
        lockEnabled = true;
        controlsLocked = true;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public void setOrientationMode(int mode, boolean animate) {
        int m = Settings.dpToPx(16f);

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) binding.repeatButton.getLayoutParams();
        if (mode == 2) {
            if (animate) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            landscape = true;
            params.setMarginEnd(m + systemInset);
            binding.repeatButton.setLayoutParams(params);
        } else if (mode == 1) {
            if (animate) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            landscape = false;
            params.setMarginStart(m); // 방향 버튼 거리 좁히기
            params.setMarginEnd(m);
            binding.repeatButton.setLayoutParams(params);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public void setDuration(int duration) {
        // Posted to the root view so the seek-bar update runs on the UI thread whatever thread
        // calls this.
        binding.getRoot().post(() -> {
            binding.progressSeek.setMax(duration);
            binding.subtitleText.setText(webView.getTitle());
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupControls() {
        // Mode 0 was already handed to detectOrientation in the constructor, so only fixed modes
        // are applied and detected here. Only 1 and 2 request an orientation.
        if (orientation != 0) {
            setOrientationMode(orientation, orientation > 0);
            detectVideo();
        }
        adjustContainerHeight();
        // The same outerWidth and outerHeight pinning the detection script performs; teardownVideo
        // deletes both overrides.
        webView.evaluateJavascript("(function(){const {outerWidth:w,outerHeight:h}=window;Object.defineProperty(window,'outerWidth',{get(){return w;},configurable:true});Object.defineProperty(window,'outerHeight',{get(){return h;},configurable:true});})();", null);
        binding.secondaryGroup.setLayoutDirection(LocaleUtils.layoutDirection);
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{Color.BLACK, android.R.color.transparent});
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setAlpha(230);
        binding.subtitleText.setBackground(gradient);
        binding.subtitleText.setAlpha(baseAlpha);
        // setProgress(50) fires brightnessListener, which applies and saves 50. The
        // applyBrightness(-1) that follows then overrides it and clears the preference.
        binding.playButton.setOnClickListener(v -> {
            flashControls();
            binding.volumeSeek.setProgress(50);
            applyBrightness(-1);
            binding.secondaryGroup.setReferencedIds(GeneralUtils.removeElement(binding.secondaryGroup.getReferencedIds(), binding.playButton.getId()));
            binding.playButton.setVisibility(View.INVISIBLE);
        });
        binding.repeatButton.setOnClickListener(this::showOrientationMenu);
        binding.controlsGroup.setAlpha(baseAlpha);

        ColorFilter filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN);
        binding.volumeSeek.getProgressDrawable().setColorFilter(filter);
        binding.volumeSeek.getThumb().setColorFilter(filter);
        // Listeners are attached further down, so these initial values do not trigger
        // applyBrightness or applyVolume.
        binding.volumeSeek.setProgress(savedBrightness == -1 ? 50 : (int) savedBrightness);
        binding.timeLabel.setText(savedBrightness == -1 ? null : String.valueOf(savedBrightness));

        binding.tertiaryGroup.setAlpha(baseAlpha);
        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        updateVolumeIcon(vol);
        binding.balanceSeek.getProgressDrawable().setColorFilter(filter);
        binding.balanceSeek.getThumb().setColorFilter(filter);
        // Shows the current volume as a percentage: 7 of 15 gives 46.
        binding.balanceSeek.setProgress((int) (vol * 100f / maxVolume));
        binding.infoText.setText(String.valueOf(vol));

        binding.separatorOne.setAlpha(baseAlpha);
        binding.separatorOne.setBackgroundResource(lockEnabled ?
                R.drawable.lock : R.drawable.unlock);
        binding.nextButton.setOnClickListener(view -> {
            flashControls();
            // Toggles object-fit fill on a1254, saving its width and left in a1255 so they can be
            // restored. The script returns 1 only when fill was just switched on, which picks the
            // icon.
            webView.evaluateJavascript("(function(){var fit=a1254.style;if(fit.objectFit!='fill'){a1255[0]=fit.width;a1255[1]=fit.left;fit.width=window.innerWidth+'px';fit.left='0';fit.objectFit='fill';return 1;}else{fit.objectFit='';if(a1255[0]!=-1){fit.width=a1255[0];fit.left=a1255[1]}}})();", result -> {
                if (result.equals("1")) {
                    binding.nextButton.setImageResource(R.drawable.ic_baseline_fit_screen_24);
                } else {
                    binding.nextButton.setImageResource(R.drawable.ic_baseline_aspect_ratio_24);
                }
            });
        });
        // Only touch-down picks the side: the right half means volume, the left half brightness.
        // Returning false lets the event carry on to other listeners.
        binding.progressBackground.setOnTouchListener((view, motionEvent) -> {
            if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                if (view.getWidth() / 2d < motionEvent.getX()) {
                    brightnessSwipe = false;
                    volumeSwipe = true;
                    //실제 컨트롤항목은 하나지만 스와이프에서 오른쪽을 볼륨으로 발동시키기 위해 boolean 추가
                } else {
                    volumeSwipe = false;
                    brightnessSwipe = true;
                }
            }
            return false;
        });
        binding.extraGroup.setAlpha(baseAlpha);
        binding.progressSeek.getProgressDrawable().setColorFilter(filter);
        binding.progressSeek.getThumb().setColorFilter(filter);
        binding.progressSeek.setAlpha(baseAlpha);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());

        boolean isNotFirst = Settings.getBooleanOr("videoHelp", false);
        // The flag is written before the overlay is shown, so the help appears only on the first
        // fullscreen session.
        if (!isNotFirst) {
            Settings.putBoolean("videoHelp", true);
            initHelpOverlay();
        }
        binding.progressSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String s = MainActivity.sessionStore.formatDuration(progress);
                binding.titleText.setText(s);
                // Offset from the position where the seek started: with base 120 and progress 95,
                // the label shows "-" followed by the formatted 25.
                int prog = progress - seekBase;
                String d = prog < 0 ? "-" + MainActivity.sessionStore.formatDuration(Math.abs(prog)) : MainActivity.sessionStore.formatDuration(prog);
                binding.durationText.setText(d);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        binding.balanceSeek.setOnSeekBarChangeListener(volumeListener);
        binding.volumeSeek.setOnSeekBarChangeListener(brightnessListener);
        // Attached after every bar and flag above is initialised, because the handler reads them
        // on the first touch.
        videoContainer.setOnTouchListener(new VideoTouchHandler(this, activity, this));
        binding.separatorOne.setOnClickListener(v -> {
            // The click state is persisted, and resetLock reads it back.
            flashLockButton();
            if (!lockEnabled) {
                lockEnabled = true;
                binding.separatorOne.setBackgroundResource(R.drawable.lock);
            } else {
                lockEnabled = false;
                binding.separatorOne.setBackgroundResource(R.drawable.unlock);
            }
            Settings.putBoolean("videoLock", lockEnabled);
        });
    }

    @Override
    public boolean isSeekEnabled() {
        return false;
    }

    final Runnable hideLockTask = new Runnable() {
        @Override
        public void run() {
            binding.separatorOne.setVisibility(View.INVISIBLE);
        }
    };

    final Runnable showLockTask = new Runnable() {
        @Override
        public void run() {
            // Suppressed while lockControls is in effect.
            if (!controlsLocked)
                binding.separatorOne.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Set by registerControl once detection finds a video. Pause, resume, state queries, most
     * gestures and teardown's listener removal check it first.
     */
    boolean videoReady = false;

    @Override
    public int getStatusBarHeight() {
        return systemInset;
    }

    @Override
    public View getVideoContainer() {
        return contentView;
    }

    public void resetLock() {
        controlsLocked = false;
        // Reverts to the persisted lock choice.
        lockEnabled = Settings.getBooleanOr("videoLock", false);
    }

    public void skipForward() {
        // p1256 records whether the video was playing, so p1254 calls pause and play after moving
        // currentTime only in that case. p1254 returns early when a1254 is null.
        webView.evaluateJavascript("(function(){p1256=!a1254.paused;p1254(a1254,a1254.currentTime+10);})();", null);
    }

    public void teardownVideo() {
        // Always deletes the outerWidth and outerHeight overrides; the durationchange listener is
        // removed only when a video was found, since a1254 is set only then.
        String off = videoReady ? "delete window.outerWidth;delete window.outerHeight;a1254.removeEventListener('durationchange',ptVd);" :
                "delete window.outerWidth;delete window.outerHeight;";
        webView.evaluateJavascript(off, null);
        active = false;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        host.onFullscreenChanged(false);
        // Bit 1 of the shared feature flags makes the host refresh the page state.
        if ((MainActivity.featureFlags & 1) == 1)
            host.onPageChanged(MainActivity.featureFlags);
        if (NightMode.isNightActive() && !NightMode.isDarkForced()) {
            webView.runScript(NightMode.buildNightScript(true));
        }
        ConstraintLayout root = binding.getRoot();
        root.removeAllViews();
        ViewGroup host = (ViewGroup) root.getParent();
        if (host != null) host.removeView(root);
        // Called after the overlay root has left its parent, so the WebView takes back its custom
        // view.
        if (viewCallback != null)
            viewCallback.onCustomViewHidden();
        webView.clearFocus();
        if (popupsBlocked) {
            popupsBlocked = false;
            WebSettings s = webView.getSettings();
            s.setSupportMultipleWindows(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
        }
        if (orientationMenu != null) orientationMenu.dismiss();
        // Waits a second before scrolling, and only when the page had been scrolled.
        if (savedScrollY > 0) webView.postDelayed(() -> webView.scrollTo(0, savedScrollY), 1000);
    }

    public void pauseVideo() {
        if (videoReady) {
            webView.evaluateJavascript("(function(){if(a1254!=null && !a1254.paused){a1254.pause();}})();", null);
        }
    }

    /**
     * Delivers 1 for playing, 0 for paused and -1 when there is no video or no result. The overlay
     * and lock button are hidden right away, before the result arrives.
     */
    public void queryPlaying(ValueCallback<Integer> callback) {
        if (videoReady)
            webView.evaluateJavascript("(function(){if(a1254!=null){return a1254.paused?0:1;}return -1;})();", (value) -> {
                if (!value.equals("null")) {
                    callback.onReceiveValue(Integer.parseInt(value));
                } else {
                    callback.onReceiveValue(-1);
                }
            });
        else
            callback.onReceiveValue(-1);
        hideOverlayTask.run();
        hideLockTask.run();
    }

    @Override
    public void pause() {
        pauseVideo();
    }

    @Override
    public void play() {
        resumeVideo();
    }

    @Override
    public void queryState(ValueCallback<Integer> callback) {
        queryPlaying(callback);
    }

    public void resumeVideo() {
        if (videoReady)
            webView.evaluateJavascript("(function(){if(a1254!=null && a1254.paused){a1254.play();}})();", null);
    }

    /**
     * Same mechanism as skipForward, ten seconds back.
     */
    public void skipBackward() {
        webView.evaluateJavascript("(function(){p1256=!a1254.paused;p1254(a1254,a1254.currentTime-10);})();", null);
    }

    public View getOverlayView() {
        return binding.getRoot();
    }
}
