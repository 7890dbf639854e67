/*
 * Shows a small picture-in-picture button over the page while audio is playing, and opens the
 * tapped video in VideoPlayerActivity. showPipButton creates or repositions the button, which
 * hides itself 3 seconds after each showing. A scroll listener shows it again on small scrolls
 * near the saved position and hides it otherwise. detachFromPage removes the button and listener
 * once the web view's URL differs from the one recorded when the button was shown. The button,
 * saved scroll position and last URL are the state shared between these calls.
 */
package net.belvavio.browser.it;

import app.shared.ContentDispositionParser;
import app.shared.GeneralUtils;
import app.ui.Settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.Arrays;

import net.belvavio.browser.FooterBehavior;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.VideoPlayerActivity;
import net.belvavio.browser.it.etc.RequestHeaderCache;

public class PipController {
    private final MainActivity activity;
    private final AudioManager audioManager;
    /**
     * 75 dp converted to pixels; scrolls farther than this from savedScrollY hide the button.
     */
    private final int scrollThreshold;

    private ImageView pipButton;
    private int savedScrollY;
    /**
     * URL recorded by showPipButton; empty means no page is tracked.
     */
    private String lastUrl = "";

    private final Runnable hideButtonTask = new Runnable() {
        @Override
        public void run() {
            pipButton.setVisibility(ImageView.INVISIBLE);
        }
    };

    interface ScrollListener {
        void onScroll(View v, int lastY, int currentY);
    }

    public PipController(MainActivity activity) {
        this.activity = activity;
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.scrollThreshold = Settings.dpToPx(75);
    }

    /**
     * Cancels the pending hide task only when the button is still showing; an invisible button is
     * left alone.
     */
    private void hideButton() {
        if (pipButton.getVisibility() != ImageView.INVISIBLE) {
            pipButton.removeCallbacks(hideButtonTask);
            pipButton.setVisibility(ImageView.INVISIBLE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    boolean detachFromPage(BrowserWebView webView) {
        // Clean up previous button if URL changed
        if (!lastUrl.equals(webView.getUrl())) {
            lastUrl = "";
            webView.setScrollEventListener(null);
            if (pipButton != null) {
                pipButton.removeCallbacks(hideButtonTask);
                if (webView.getForeGroundViews() != null) {
                    webView.getForeGroundViews().remove(pipButton);
                }
                activity.viewBinding.contentFrame.removeView(pipButton);
                pipButton = null;
            }
            return true;
        }
        return false;
    }

    private void openVideoPlayer(String videoUrl, float currentTime, boolean isVertical) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.setData(Uri.parse(videoUrl));
        intent.putExtra("pip", true);
        // The start time is passed in milliseconds, so 12.5 seconds becomes 12500; the name is
        // derived from the URL alone.
        intent.putExtra("time", (int) (currentTime * 1000));
        intent.putExtra("vertical", isVertical);
        intent.putExtra("name", GeneralUtils.sanitizeFileName(ContentDispositionParser.getFileName(videoUrl, null, null)));

        var headers = RequestHeaderCache.getHeaders(videoUrl);
        // A cached Range header would limit the player's requests to the byte range the page last
        // asked for, so it is dropped and the mobile user agent is set.
        headers.remove("Range");
        headers.put("User-Agent", WebTabFragment.mobileUserAgent);
        intent.putExtra("headers", (Serializable) headers);
        activity.startActivity(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    void showPipButton(WebTabFragment tab, int videoIndex, float videoHeight) {
        // Don't show if media is not active
        if (!audioManager.isMusicActive()) return;

        BrowserWebView webView = tab.getCurrentWebView();
        // savedScrollY anchors the scroll listener's distance check, and lastUrl ties the button
        // to this page for detachFromPage.
        savedScrollY = webView.getScrollY();
        lastUrl = tab.getUrl();

        // Example at density 2: a 300 dp video gives max(308, 236) = 308 dp = 616 px, capped at
        // the web view height minus the footer and 56 dp. The result is used as the button's
        // vertical translation.
        int marginBottom = Settings.dpToPx(Math.max(videoHeight + 8, 236));
        marginBottom = Math.min(marginBottom,
                webView.getHeight() - FooterBehavior.getFooterHeight() - Settings.dpToPx(56));

        if (pipButton == null) {
            pipButton = new ImageView(activity);
            pipButton.setTranslationY(marginBottom);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Settings.dpToPx(38), Settings.dpToPx(38));
            params.gravity = Gravity.END;
            params.setMarginEnd(Settings.dpToPx(40));

            pipButton.setImageResource(R.drawable.ic_pip);
            pipButton.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(android.R.attr.selectableItemBackground));
            pipButton.postDelayed(hideButtonTask, 3000);

            activity.viewBinding.contentFrame.addView(pipButton, 0, params);
            webView.addForegroundView(pipButton);

            // Only moves of more than 25 pixels count, and any move where currentY is not above
            // lastY hides the button. When currentY is above lastY, the button is shown and a new
            // hide is scheduled if the scroll position is 0 or within scrollThreshold of the saved
            // one, and hidden otherwise. With 1000 saved and a 150-pixel threshold, 1100 shows it
            // and 1200 hides it.
            webView.setScrollEventListener((v, lastY, currentY) -> {
                if (Math.abs(lastY - currentY) > 25) {
                    if (lastY < currentY) {
                        int scrollY = v.getScrollY();
                        if (scrollY != 0 && (scrollY > savedScrollY + scrollThreshold || scrollY < savedScrollY - scrollThreshold)) {
                            hideButton();
                        } else {
                            if (pipButton.getVisibility() != ImageView.VISIBLE) {
                                pipButton.removeCallbacks(hideButtonTask);
                                pipButton.setVisibility(ImageView.VISIBLE);
                            }
                            pipButton.postDelayed(hideButtonTask, 3000);
                        }
                    } else {
                        hideButton();
                    }
                }
            });
        } else {
            // An existing button is moved to the new offset, shown, and given a new 3-second hide.
            if (pipButton.getTranslationY() != marginBottom) {
                pipButton.setTranslationY(marginBottom);
            }
            if (pipButton.getVisibility() != ImageView.VISIBLE) {
                pipButton.removeCallbacks(hideButtonTask);
                pipButton.setVisibility(ImageView.VISIBLE);
            }
            pipButton.postDelayed(hideButtonTask, 3000);
        }

        // The listener is replaced on every call so it targets the latest videoIndex. Its script
        // finds the video whose sgV attribute matches, pauses it unless its source is a blob, and
        // returns "source;time;portrait", or nothing when no video matches.
        pipButton.setOnClickListener(view -> {
            String js = "(function(){" +
                    "const tp=document.querySelector('video[sgV=\"" + videoIndex + "\"]');" +
                    "if(tp){" +
                    "if(!tp.currentSrc.startsWith('blob:')){" +
                    "tp.pause();" +
                    "}" +
                    " return tp.currentSrc+';'+tp.currentTime+';'+(tp.videoWidth<tp.videoHeight);}})();";
            webView.evaluateJavascript(js, value -> {
                if (value.equals("null")) return;

                // Splitting with -1 and rejoining all but the last two parts keeps semicolons
                // inside the URL: "a;b.mp4;12.5;false" gives URL "a;b.mp4", time 12.5 and
                // landscape.
                String[] parts = GeneralUtils.unescapeQuoted(value).split(";", -1);
                String videoUrl = TextUtils.join(";", Arrays.asList(parts).subList(0, parts.length - 2));
                float currentTime = Float.parseFloat(parts[parts.length - 2]);
                boolean isVertical = parts[parts.length - 1].equals("true");

                // The static pipLaunchAllowed gate allows at most one launch per 3 seconds across
                // tabs; blob sources pass the gate but are not opened.
                if (!WebTabFragment.pipLaunchAllowed) return;
                WebTabFragment.pipLaunchAllowed = false;
                webView.postDelayed(() -> WebTabFragment.pipLaunchAllowed = true, 3000);

                if (!videoUrl.startsWith("blob:")) {
                    openVideoPlayer(videoUrl, currentTime, isVertical);
                }
            });
        });
    }

}
