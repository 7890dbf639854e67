/*
 * Plays one video from the URI in the launching intent in a full-screen activity, using a Media3
 * ExoPlayer wrapped by a VideoOverlayController that draws the overlay controls. onCreate builds
 * the views, the listeners and the media source, then starts playback. A one-second progress loop
 * and two worker threads, one for the battery level and one for the clock, all post to a
 * main-thread handler that updates the overlay. A shared playing flag, kept in a one-element
 * array, and the last saved position let onStop, onResume and onRestart restore the play or pause
 * state. Picture-in-picture carries remote actions whose broadcasts are received only while the
 * window is in picture-in-picture.
 */
package net.belvavio.browser;

import app.download.DownloadController;
import app.popupmenu.MenuAdapter;
import app.shared.AppUtils;
import app.shared.ContentDispositionParser;
import app.shared.GeneralUtils;
import app.shared.LocaleUtils;
import app.ui.Settings;
import app.ui2.DialogItemView;
import app.video.VideoOverlayController;

import download.DownloadFile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Rational;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.UrlUtils;

import ui.binding.PlayerControlsBinding;

public class VideoPlayerActivity extends ComponentActivity {
    /**
     * Never read or written in the code shown here.
     */
    private int pipState = 0;
    /**
     * Keeps the clock and battery loops alive; onResume sets it and onStop and onDestroy clear it
     * before interrupting the workers.
     */
    private boolean running = true;
    VideoOverlayController player;
    private boolean fullscreen = false;
    /**
     * Static, so it keeps its value across instances in the same process; when set, a finished
     * video restarts from zero instead of closing the activity.
     */
    static boolean muted = false;
    boolean started = false;
    PlayerControlsBinding binding;
    // -1 free, 0 by video size, 1 forced portrait, 2 forced landscape
    int orientationMode;
    /**
     * Used only as the picture-in-picture ratio when there is no player and orientationMode is 1;
     * onCreate sets it to 9:16 for vertical picture-in-picture launches.
     */
    private int aspectWidth, aspectHeight;
    AppUtils timeFormatter;
    /**
     * True while the user drags the seek bar, so the progress loop and uiHandler do not overwrite
     * the thumb position the user is holding.
     */
    private boolean seekTracking = false;

    /**
     * The seek bar is read as a percentage of the duration, which matches the pct that
     * progressUpdater posts as its progress.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener =
            new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar sb, int progress,
                                              boolean fromUser) {
                    // Ignores the setProgress calls that uiHandler makes, so only real drags seek.
                    if (!fromUser) return;
                    player.showControlsTemporarily();
                    int pct = progress;
                    Player vp = player.getPlayer();
                    long duration = vp.getDuration();
                    // Example: a 200000 ms video dragged to 25 gives 200000 * 0.25 = 50000 ms.
                    long target = (long) (duration * (pct / 100.0));
                    vp.seekTo(target);
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                    seekTracking = true;
                    Player vp = player.getPlayer();
                    // Pauses during the drag so the many seeks from onProgressChanged do not play
                    // audio between frames.
                    if (vp.isPlaying()) vp.pause();
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                    seekTracking = false;
                    Player vp = player.getPlayer();
                    // Resumes based on the activity's own playing flag rather than the player, so
                    // a video the user had paused stays paused after the drag.
                    if (isPlaying()) vp.play();
                }
            };
    /**
     * Message 0 shows the loading spinner and any other message hides it, but only if it is
     * visible.
     */
    final Handler controlsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                binding.loadingSpinner.setVisibility(View.VISIBLE);
            } else if (binding.loadingSpinner.getVisibility() == View.VISIBLE) {
                binding.loadingSpinner.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Held in an array so the same holder can be given to the controller through setResumeFlags in
     * onCreate; setPlaying and isPlaying are the only ways this class touches it.
     */
    private final boolean[] playing = {true};
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper once a second while the player is playing and stops itself the first
     * time it finds the player idle; onIsPlayingChanged posts it again when playback resumes.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            Player vp = player.getPlayer();
            if (vp == null || !vp.isPlaying()) return;
            // Saved here so onResume and onRestart can seek back to it; it can lag the real
            // position by up to one second.
            position = vp.getCurrentPosition();
            int durationMs = (int) vp.getDuration();
            // Example: position 30000 ms in a 120000 ms video gives 0.25 * 100 = 25.
            int pct = (int) (position / (float) durationMs * 100);
            String timeText = timeFormatter.formatDuration((int) (position / 1000));
            // The controller gets whole seconds, while the seek bar message carries the
            // percentage.
            player.setSeekProgress(durationMs/1000, (int) (position/1000));
            if(!seekTracking) {
                Message msg = uiHandler.obtainMessage(1, timeText);
                msg.arg1 = pct;
                msg.sendToTarget();
            }
            progressHandler.postDelayed(this, 1000);
        }
    };
    /**
     * 24-hour hours and minutes in the app's locale; built in the constructor because it is final.
     */
    private final SimpleDateFormat clockFormat;
    /**
     * Used only as a Runnable: onResume wraps it in a new Thread each time, and the thread posts
     * the time every five seconds as message 3.
     */
    private final Thread clockThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                Date currentDate = new Date();
                String time = clockFormat.format(currentDate);
                uiHandler.obtainMessage(3, time).sendToTarget();
                // The wait is on the anonymous Runnable itself; an interrupt from onStop ends it
                // early, and the running check after it then ends the loop.
                synchronized (this) {
                    try {
                        this.wait(5000);
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) break;
            }
        }
    });
    /**
     * Like clockThread, but posts the battery icon level every six seconds as message 2, with the
     * level in arg1.
     */
    private final Thread batteryThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running) {
                int iconRes = getBatteryLevel(VideoPlayerActivity.this);
                uiHandler.obtainMessage(2, iconRes, 0).sendToTarget();
                synchronized (this) {
                    try {
                        this.wait(6000);
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) break;
            }
        }
    });

    /**
     * The threads that actually run the two loops; onResume starts new ones only when the old ones
     * are gone or finished.
     */
    private Thread batteryWorker, clockWorker;

    // Maps the battery charge to an icon level from 0 to 6
    private int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing to later ones.
        Intent batteryStatus = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float percent = level / (float) scale;
            int batteryLevel = (int) (percent * 100);

            if (batteryLevel < 5) return 0;
            if (batteryLevel <= 15) return 1;
            // Example: 50% gives (int) (0.5 * 6) = 3, and a full battery gives 6.
            return (int) (percent * 6);
        }
        return 0;
    }

    /**
     * Picture-in-picture exists only from API 26, so older devices always report false.
     */
    private boolean isPipActive() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode();
    }

    private boolean isPlaying() {
        return playing[0];
    }

    /**
     * Builds the picture-in-picture parameters from the current play state and video size, then
     * enters that mode if the device supports it.
     */
    private void enterPip() {
        PackageManager pm = getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
        List<RemoteAction> actions = buildRemoteActions(this, isPlaying());
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        builder.setActions(actions);
        try {
            if (player != null && player.hasPlayer()) {
                int videoHeight = player.getVideoHeight();
                int videoWidth = player.getVideoWidth();
                if (videoHeight > 0 && videoWidth > 0) {
                    // Example: a 1920x1080 video gives a 1920:1080 window ratio.
                    builder.setAspectRatio(new Rational(videoWidth, videoHeight));
                }
            } else if (orientationMode == 1) {
                builder.setAspectRatio(new Rational(aspectWidth, aspectHeight));
            }
        } catch (IllegalArgumentException | IllegalStateException ignored) { }
        try {
            enterPictureInPictureMode(builder.build());
        } catch (IllegalArgumentException e) {
            builder.setAspectRatio(null);
            enterPictureInPictureMode(builder.build());
        }
    }

    private void applyVideoAspect() {
        Player vp = player.getPlayer();
        if (vp == null) return;
        // A square video counts as landscape because of the >= test.
        boolean landscape = vp.getVideoSize().width >= vp.getVideoSize().height;
        setFullscreenLayout(landscape);
    }

    /**
     * The control number doubles as the request code, so each of the four actions gets its own
     * PendingIntent instead of matching intents that differ only in their extras sharing one.
     */
    private static PendingIntent createControlIntent(Context ctx, int ctrl) {
        Intent it = new Intent("media_control")
                .setPackage(ctx.getPackageName())
                .putExtra("control", ctrl);
        return PendingIntent.getBroadcast(
                ctx, ctrl, it, DownloadController.pendingIntentFlags()
        );
    }

    /**
     * Resets the picture-in-picture actions so the middle button matches the new state; called
     * after a play or pause from the window.
     */
    public static void updatePipParams(Activity act, boolean playing) {
        List<RemoteAction> actions = buildRemoteActions(act, playing);
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        builder.setActions(actions);
        act.setPictureInPictureParams(builder.build());
    }

    /**
     * Flips both the player and the shared flag, and swaps the play or pause icon on
     * fullscreenButton to match.
     */
    private void togglePlayPause() {
        Player vp = player.getPlayer();
        if (vp == null) return;
        if (vp.isPlaying()) {
            setPlaying(false);
            binding.fullscreenButton.setImageResource(R.drawable.btn1_play);
            vp.pause();
        } else {
            setPlaying(true);
            binding.fullscreenButton.setImageResource(R.drawable.btn1_pause);
            vp.play();
        }
    }

    /**
     * From API 28 the window is laid out edge to edge and into the short-edge display cutout; on
     * all versions the status and navigation bars are hidden but can be shown briefly with a
     * swipe.
     */
    public static void hideSystemBars(Activity activity) {
        Window w = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attr = w.getAttributes();
            attr.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            WindowCompat.setDecorFitsSystemWindows(w, false);
        }
        WindowInsetsControllerCompat ic = new WindowInsetsControllerCompat(w, w.getDecorView());
        ic.hide(WindowInsetsCompat.Type.statusBars());
        ic.hide(WindowInsetsCompat.Type.navigationBars());
        ic.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        w.setNavigationBarColor(Color.TRANSPARENT);
    }

    private void setPlaying(boolean play) { playing[0] = play; }

    /**
     * True gives the landscape layout and false the portrait one; the orientation lock is applied
     * only when orientationMode is not -1, the free mode.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    final void setFullscreenLayout(boolean status) {
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) binding.playerView.getLayoutParams();

        int[] referencedIds = binding.bufferGroup.getReferencedIds();
        if(status) {
            binding.previousButton.setVisibility(View.VISIBLE);
            // Adding previousButton to bufferGroup's referenced views makes it show and hide
            // together with the other overlay controls.
            binding.bufferGroup
                    .setReferencedIds(GeneralUtils.appendElement(referencedIds,
                            binding.previousButton.getId()));
            // Wrap-content width with full height lets the view size itself to the video's ratio
            // across a landscape screen.
            params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
            if(orientationMode!=-1)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            binding.previousButton.setVisibility(View.GONE);
            binding.bufferGroup
                    .setReferencedIds(GeneralUtils.removeElement(referencedIds,
                            binding.previousButton.getId()));
            params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
            params.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            if(orientationMode!=-1)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        binding.playerView.setLayoutParams(params);
        // Each call resets the fill toggle of previousButton to its fitted state, so the first tap
        // after a layout change always fills.
        binding.previousButton.setImageResource(R.drawable.btn1_full);
        binding.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        fullscreen = false;
    }

    /**
     * Main-thread handler for the worker threads and progress loop: 1 updates the time text and
     * seek bar, 2 the battery icon level, 3 the clock text.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Skipped while the controller scrubs or the seek bar is held, so the thumb
                    // does not jump back under the user's finger.
                    if(!player.isScrubbing() && !seekTracking) {
                        binding.totalTimeText.setText((String) msg.obj);
                        binding.speedSeekBar.setProgress(msg.arg1);
                    } break;
                case 2:
                    player.setSpeedIcon(msg.arg1);
                    break;
                case 3:
                    player.setTimeLabel((String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Package-visible so the player listener can restart the progress loop.
     */
    final void startProgressUpdates() {
        progressHandler.post(progressUpdater);
    }

    private void stopProgressUpdates() {
        progressHandler.removeCallbacks(progressUpdater);
    }

    private long position = 0;
    /**
     * Start offset in milliseconds from the intent's time extra, applied once on the first ready
     * state.
     */
    int startTime = 0;
    /**
     * Always returns three actions in this order: rewind (2), pause (0) or play (1) according to
     * isPlaying, and forward (3).
     */
    public static List<RemoteAction> buildRemoteActions(Context ctx, boolean isPlaying) {
        List<RemoteAction> list = new ArrayList<>();
        Icon icon0;
        icon0 = Icon.createWithResource(ctx, R.drawable.pip0);
        list.add(new RemoteAction(
                icon0, "Rewind", "", createControlIntent(ctx, 2)));
        if (isPlaying) {
            Icon icon1;
            icon1 = Icon.createWithResource(ctx, R.drawable.pip1);
            list.add(new RemoteAction(
                    icon1, "Pause", "", createControlIntent(ctx, 0)));
        } else {
            Icon icon1;
            icon1 = Icon.createWithResource(ctx, R.drawable.pip2);
            list.add(new RemoteAction(
                    icon1, "Play", "", createControlIntent(ctx, 1)));
        }
        Icon icon2;
        icon2 = Icon.createWithResource(ctx, R.drawable.pip3);
        list.add(new RemoteAction(
                icon2, "Forward", "", createControlIntent(ctx, 3)));
        return list;
    }
    public VideoPlayerActivity() {
        super();
        // Must run before clockFormat is built, since the format reads LocaleUtils.locale.
        LocaleUtils.init(this);
        clockFormat = new SimpleDateFormat("HH:mm", LocaleUtils.locale);
    }
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only the free mode follows the device rotation; the other modes set the layout
        // themselves.
        if(orientationMode == -1)
            setFullscreenLayout(config.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.ActivityStyle);
        super.onCreate(savedInstanceState);
        binding = PlayerControlsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        VideoPlayerActivity activity = this;
        timeFormatter = new AppUtils(this);
        // Without initialized settings the whole task is closed and the process exits.
        if(!Settings.isInitialized()) {
            finishAffinity();
            System.exit(0); return;
        }
        Intent intent = getIntent();
        // A missing intent or data URI leaves nothing to play, so the activity closes.
        if(intent == null || intent.getData()==null) { finish(); return; }
        boolean pip = intent.getBooleanExtra("pip", false);
        // Picture-in-picture launches pick forced portrait (1) or forced landscape (2) from the
        // vertical extra; normal launches take the saved mode.
        orientationMode = pip ? intent.getBooleanExtra("vertical", false) ? 1 : 2
                                : Settings.getVideoWidth2();
        if(pip) {
            if(orientationMode == 1) {
                aspectWidth = 9;
                aspectHeight = 16;
            }
            // Calling onUserLeaveHint right away enters picture-in-picture as soon as the activity
            // is created, on API 26 and later.
            onUserLeaveHint();
            startTime = intent.getIntExtra("time", 0);
        }

        player = new VideoOverlayController(this, timeFormatter);
        ExoPlayer video = new ExoPlayer.Builder(this).build();
        // The built-in controller is off because VideoOverlayController draws the controls.
        binding.playerView.setUseController(false);
        binding.playerView.setPlayer(video);
        player.setPlayer(video);
        GeneralUtils.applyTypefaceToTextViews(binding.bufferGroup);

        binding.bufferGroup.setOnClickListener((v) ->
                player.showControlsTemporarily());
        // Opens a menu of the four orientation modes, whose item ids are the orientationMode
        // values; the choice is saved and applied at once.
        binding.repeatButton.setOnClickListener((v) -> {
            var menu = new MenuAdapter(activity);
            menu.addItem(0, Menu.NONE, R.string.menu_height);
            menu.addItem(2, Menu.FIRST, R.string.menu_full);
            menu.addItem(1, Menu.FIRST + 1, R.string.menu_wide);
            menu.addItem(-1, Menu.FIRST + 2, R.string.menu_free);
            menu.setOnItemClickListener((menu0, item) -> {
                menu0.dismiss();
                Settings.setVideoWidth2(orientationMode = item.getItemId());
                switch(orientationMode) {
                    case -1:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        break;
                    case 0:
                        // Mode 0 picks the layout from the current video size; it does nothing if
                        // the player is null.
                        applyVideoAspect();
                        break;
                    case 1:
                        setFullscreenLayout(false);
                        break;
                    case 2:
                        setFullscreenLayout(true);
                        break;
                }
            });
            // Marks the current mode with a check icon; this relies on orientationMode holding one
            // of the four menu ids.
            menu.findItemById(orientationMode).setEndIcon(menu.getCheckIcon());
            menu.show(v);
        });
        // Toggles between filling the whole view, which stretches the video, and fitting it with
        // its own aspect ratio.
        binding.previousButton.setOnClickListener((v) -> {
            player.showControlsTemporarily();
            ConstraintLayout.LayoutParams params =
                    (ConstraintLayout.LayoutParams) binding.playerView.getLayoutParams();
            if(!fullscreen) {
                fullscreen = true;
                params.width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                binding.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                binding.previousButton.setImageResource(R.drawable.btn1_out);
            } else {
                fullscreen = false;
                params.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                params.height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                binding.playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                binding.previousButton.setImageResource(R.drawable.btn1_full);
            }
            binding.playerView.setLayoutParams(params);
        });

        // The picture-in-picture button is shown only where the API exists.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.nextButton.setVisibility(View.VISIBLE);
            binding.nextButton.setOnClickListener((v) -> enterPip());
        }

        // A black to transparent gradient, rising from the bottom at alpha 230 of 255, behind the
        // buffer indicator.
        GradientDrawable bottomToTop = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] { Color.BLACK,
                        Color.TRANSPARENT }
        );
        bottomToTop.setShape(GradientDrawable.RECTANGLE);
        bottomToTop.setAlpha(230);
        binding.bufferIndicator.setBackground(bottomToTop);

        Uri uri = intent.getData();
        String sUri = uri.toString();
        String mime = intent.getType();
        String filename;
        // For web URLs the name comes from the name extra or is derived from the URL and MIME
        // type; for other URIs it is the document's name, or empty if no DocumentFile is found.
        if(UrlUtils.isUrl(sUri)) {
            filename = intent.getStringExtra("name");
            if(filename==null)
                filename = WebTabFragment.decodeUrl(ContentDispositionParser.getFileName(sUri, null, mime));
        } else {
            DocumentFile f = DownloadFile.toDocumentFile(this, sUri);
            if(f != null) filename = WebTabFragment.decodeUrl(f.getName());
            else filename = "";
        }
        player.setResumeFlags(playing);
        player.setControlsPanel(binding.bufferGroup);
        player.setLockButton(binding.menuDividerTop);
        player.bindViews(binding, filename);
        video.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull final PlaybackException error) {
                String errorMessage = "An error occurred during video playback.\n\n" +
                        "Error code: " + error.errorCode + "\n" +
                        "Message: " + error.getMessage();

                DialogItemView dialog = new DialogItemView(activity, errorMessage);

                // 다른 곳을 눌러도 창이 닫히지 않도록 설정
                dialog.setCancelable(false);

                // 제목 설정
                dialog.setTitle("Playback Error");

                // 버튼 클릭 시 수행할 작업
                dialog.setSecondClickListener((v) -> activity.finish());

                // 다이얼로그 표시
                dialog.show();
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Buffering is sent through controlsHandler so the spinner changes on the main
                // thread.
                if(playbackState == Player.STATE_BUFFERING)
                    controlsHandler.sendEmptyMessage(0);
                else if(playbackState == Player.STATE_READY) {
                    controlsHandler.sendEmptyMessage(1);
                    binding.loadingSpinner.setVisibility(View.INVISIBLE);
                    long dur = video.getDuration();
                    binding.menuSubtext.setText(timeFormatter.formatDuration((int) (dur / 1000)));
                    // Every ready state resets the controller's seek display to zero with the
                    // known duration, in seconds.
                    player.setSeekProgress((int) (dur/1000), 0);
                    // Ready is reached again after later seeks and rebuffering, so started keeps
                    // the start offset from being applied more than once.
                    if(!started) {
                        if(startTime>0) video.seekTo(startTime);
                        started = true;
                    }
                    // Portrait layout when mode 0 has no video format or a taller-than-wide video,
                    // when mode is 1, or when mode is -1 and the device is not landscape;
                    // otherwise landscape. Example: mode 0 with a 1920x1080 video gives landscape.
                    if(orientationMode == 0 ? (video.getVideoFormat() == null ||
                                                video.getVideoFormat().width <
                                                video.getVideoFormat().height) :
                            (orientationMode == 1 ||
                             (orientationMode != 2 &&
                              activity.getResources().getConfiguration().orientation !=
                                      Configuration.ORIENTATION_LANDSCAPE)))
                        activity.setFullscreenLayout(false);
                    else
                        player.setLandscapeOrientation();

                } else if(playbackState == ExoPlayer.STATE_ENDED){
                    // Restarts from zero while muted is set; otherwise the activity closes once
                    // the video ends.
                    if(muted) {
                        video.seekTo(0);
                        video.play();
                    }
                    else activity.finish();
                }
            }

            @Override
            public void onIsPlayingChanged(boolean i) {
                // Only the start is handled here; the progress loop stops on its own when playback
                // halts.
                if(i) activity.startProgressUpdates();
            }
        });
        // Toggles the static muted flag and its icon; the flag is read when playback ends.
        binding.muteButton.setOnClickListener((v) -> {
            if(muted) {
                muted = false;
                binding.muteButton.setImageResource(R.drawable.pip5);
            } else {
                muted = true;
                binding.muteButton.setImageResource(R.drawable.pip6);
            }
        });
        if(muted)
            binding.muteButton.setImageResource(R.drawable.pip6);
        binding.speedSeekBar.setOnSeekBarChangeListener(seekListener);
        binding.fullscreenButton.setOnClickListener((v) -> {
            player.showControlsTemporarily();
            togglePlayPause();
        });
        if(pip) player.hideControlsNow();
        MediaItem mediaItem = MediaItem.fromUri(uri);
        // Optional request headers from the intent are sent with every HTTP request of the chosen
        // data source.
        Map<String, String> headers = (Map<String, String>) intent.getSerializableExtra("headers");
        MediaSource mediaSource;
        // A name ending in .m3u8 is treated as an HLS playlist; everything else is played as a
        // progressive file.
        if(ContentDispositionParser.getFileName(sUri, null, mime).endsWith(".m3u8")) {
            DefaultHttpDataSource.Factory httpDS = new DefaultHttpDataSource.Factory();
            if (headers != null && !headers.isEmpty()) {
                httpDS.setDefaultRequestProperties(headers);
            }
            HlsMediaSource.Factory factory = new HlsMediaSource.Factory(httpDS);
            mediaSource = factory.createMediaSource(mediaItem);
        } else {
            DefaultHttpDataSource.Factory httpDS = new DefaultHttpDataSource.Factory();
            if (headers != null && !headers.isEmpty()) {
                httpDS.setDefaultRequestProperties(headers);
            }
            // DefaultDataSource handles local and content URIs itself and sends only network URIs
            // to the HTTP factory with the headers.
            DefaultDataSource.Factory httpFactory = new DefaultDataSource.Factory(this, httpDS);
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(httpFactory);
            mediaSource = factory.createMediaSource(mediaItem);
        }
        video.setMediaSource(mediaSource);
        video.prepare();
        video.play();
    }

    @Override
    protected void onDestroy() {
        // Clearing running before the interrupts makes the loops exit instead of waiting again.
        running = false;
        stopProgressUpdates();
        if(batteryThread.isAlive()) batteryThread.interrupt();
        if (clockThread.isAlive()) clockThread.interrupt();
        super.onDestroy();
    }
    private BroadcastReceiver mediaControlReceiver;
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // The control receiver exists only while in picture-in-picture; leaving that mode
        // unregisters it and drops the reference.
        if (isInPip) {
            player.hideControlsNow();
            mediaControlReceiver = new BroadcastReceiver() {
                @Override
                @SuppressLint("NewApi")
                public void onReceive(Context ctx, Intent intent) {
                    if (intent == null || !"media_control".equals(intent.getAction())) return;
                    int ctrl = intent.getIntExtra("control", -1);
                    switch (ctrl) {
                        // Play and pause both toggle, then the actions are rebuilt so the middle
                        // button shows the opposite action.
                        case 0, 1 -> {
                            togglePlayPause();
                            updatePipParams(VideoPlayerActivity.this, isPlaying());
                        }
                        case 2 -> player.rewind(false);
                        case 3 -> player.seekForward(false);
                    }
                }
            };
            // From API 33 the receiver is registered as not exported, so only the app's own
            // package intents reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(mediaControlReceiver, new IntentFilter("media_control"), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mediaControlReceiver, new IntentFilter("media_control"));
            }
        } else {
            unregisterReceiver(mediaControlReceiver);
            mediaControlReceiver = null;
        }
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the stopped state inside picture-in-picture, playback resumes from the saved
        // position if the flag says it was playing.
        if(isPipActive() && isPlaying()) {
            var player = this.player.getPlayer();
            player.seekTo(position);
            player.play();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemBars(this);
        running = true;
        // New worker threads are started only when the old ones are missing or have ended, so
        // returning to the activity does not run a second copy of each loop.
        if (batteryWorker == null || !batteryWorker.isAlive())
            (batteryWorker = new Thread(batteryThread)).start();
        if (clockWorker == null || !clockWorker.isAlive())
            (clockWorker = new Thread(clockThread)).start();
        ExoPlayer vp = player.getPlayer();
        // The shared flag, not the player, decides the state: onStop pauses the player but leaves
        // the flag alone, so a video that was playing resumes here.
        if (isPlaying()) {
            if (!vp.isPlaying() && !isPipActive()) {
                vp.seekTo(position);
                vp.play();
            }
        } else if(!isPipActive()){
            vp.seekTo(position);
            // In the paused case the position is restored and the pause call is posted 100 ms
            // later rather than made at once.
            binding.playerView.postDelayed(vp::pause, 100);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback pauses whenever the activity stops, including when a picture-in-picture window
        // is dismissed.
        player.getPlayer().pause();
        running = false;
        if(batteryWorker != null && batteryWorker.isAlive()) {
            batteryWorker.interrupt();
        }
        if (clockWorker != null && clockWorker.isAlive()) {
            clockWorker.interrupt();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPip();
        }
    }
}
