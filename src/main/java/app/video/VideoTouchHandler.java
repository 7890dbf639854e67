/*
 * Turns touch gestures from VideoTouchListener into the fullscreen player's behaviour. A vertical
 * scroll opens the volume or brightness panel, chosen by the side of the touch-down, and a
 * horizontal scroll starts a seek. Double taps skip ten seconds, and gesture end commits the seek
 * and shows or hides the overlay. The handler works on VideoFullscreen's package-private flags,
 * and onGestureEnd resets seeking, interacted and both swipe flags once the touch is done. While
 * lockEnabled is true, gestures only show or hide the lock button. When the touch lands on a
 * linked image, the base class handles it.
 */
package app.video;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

class VideoTouchHandler extends VideoTouchListener {
    final VideoFullscreen owner;

    VideoTouchHandler(VideoFullscreen owner, Context context, VideoGestureHost ctrl) {
        super(context, ctrl);
        this.owner = owner;
    }

    @Override
    public void onGestureCancel() {
        // Locked: only hides a visible lock button after 100 ms. Otherwise it closes every panel
        // and clears seeking, but leaves interacted and the swipe flags set.
        if (owner.lockEnabled) {
            if (owner.binding.separatorOne.getVisibility() == View.VISIBLE) {
                owner.binding.separatorOne.removeCallbacks(owner.showLockTask);
                owner.binding.separatorOne.postDelayed(owner.hideLockTask, 100);
            }
            return;
        }
        super.onGestureCancel();
        owner.seeking = false;
        if (owner.binding.extraGroup.getVisibility() == View.VISIBLE) {
            owner.binding.extraGroup.setVisibility(View.INVISIBLE);
            owner.binding.secondaryGroup.removeCallbacks(owner.showOverlayTask);
            owner.binding.secondaryGroup.postDelayed(owner.hideOverlayTask, 100);
        }
        if (owner.binding.controlsGroup.getVisibility() == View.VISIBLE) {
            owner.binding.controlsGroup.setVisibility(View.INVISIBLE);
        }
        if (owner.binding.tertiaryGroup.getVisibility() == View.VISIBLE) {
            owner.binding.tertiaryGroup.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onVerticalScrollUp() {
        if (owner.seeking || owner.lockEnabled) return;
        if (owner.isHitImage()) {
            super.onVerticalScrollUp();
            return;
        }
        // Setting interacted makes the scroll handlers and onGestureEnd skip seeking and overlay
        // flashing for the rest of this touch. The panel opens once per touch, and the video is
        // unmuted so volume changes can be heard.
        owner.interacted = true;
        if (owner.volumeSwipe && owner.binding.tertiaryGroup.getVisibility() != View.VISIBLE) {
            owner.binding.tertiaryGroup.setVisibility(View.VISIBLE);
            int cur = owner.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            owner.binding.balanceSeek.setProgress((int) (cur * 100f / owner.maxVolume));
            owner.binding.infoText.setText(String.valueOf(cur));
            startVolumeAdjust(owner.binding.balanceSeek.getProgress());

            owner.webView.evaluateJavascript("(function(){a1254.muted=false;})();", null);
        } else if (owner.brightnessSwipe && owner.binding.controlsGroup.getVisibility() != View.VISIBLE) {
            owner.binding.controlsGroup.setVisibility(View.VISIBLE);
            startBrightnessAdjust(owner.binding.volumeSeek.getProgress());
        }
    }

    @Override
    public void onVerticalScrollDown() {
        if (owner.seeking || owner.lockEnabled) return;
        if (owner.isHitImage()) {
            super.onVerticalScrollDown();
            return;
        }
        owner.interacted = true;
        // Starts from the current stream volume as a percentage, for example 7 of 15 gives 46. The
        // panel opens only if it is not already visible, so later scroll events in the same touch
        // do not restart it.
        if (owner.volumeSwipe && owner.binding.tertiaryGroup.getVisibility() != View.VISIBLE) {
            int cur = owner.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            owner.binding.balanceSeek.setProgress((int) (cur * 100f / owner.maxVolume));
            owner.binding.infoText.setText(String.valueOf(cur));
            startVolumeAdjust(owner.binding.balanceSeek.getProgress());

            owner.webView.evaluateJavascript("(function(){a1254.muted=false;})();", null);
            owner.binding.tertiaryGroup.setVisibility(View.VISIBLE);
        } else if (owner.brightnessSwipe && owner.binding.controlsGroup.getVisibility() != View.VISIBLE) {
            startBrightnessAdjust(owner.binding.volumeSeek.getProgress());
            owner.binding.controlsGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHorizontalScrollLeft() {
        // Blocked after a vertical panel has opened, so one touch never adjusts volume or
        // brightness and seeks too.
        if (owner.interacted || owner.lockEnabled || !owner.videoReady || owner.seeking) return;
        // Set before the asynchronous script, so further scroll events in the same touch cannot
        // start a second seek.
        owner.seeking = true;
        if (owner.isHitImage()) {
            super.onHorizontalScrollLeft();
            return;
        }
        owner.webView.evaluateJavascript("(function(){p1256=!a1254.paused;a1254.pause();return a1254.currentTime;})();", value -> {
            // The check on seeking drops the result if the gesture ended or was cancelled first.
            // currentTime is truncated to whole seconds, so 83.7 gives 83, which becomes seekBase
            // and the start of the seek.
            if (owner.seeking && !value.equals("null")) {
                owner.binding.extraGroup.setVisibility(View.VISIBLE);
                int v = (int) Double.parseDouble(value);
                owner.seekBase = v;
                owner.binding.progressSeek.setProgress(v);
                owner.binding.progressSeek.setSecondaryProgress(v);
                startSeekAdjust(owner.binding.progressSeek.getProgress());
            } else {
                owner.binding.extraGroup.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onHorizontalScrollRight() {
        if (owner.interacted || owner.lockEnabled || !owner.videoReady || owner.seeking) return;
        owner.seeking = true;
        if (owner.isHitImage()) {
            super.onHorizontalScrollRight();
            return;
        }
        owner.webView.evaluateJavascript("(function(){p1256=!a1254.paused;a1254.pause();return a1254.currentTime;})();", value -> {
            if (owner.seeking && !value.equals("null")) {
                owner.binding.extraGroup.setVisibility(View.VISIBLE);
                int v = (int) Double.parseDouble(value);
                owner.seekBase = v;
                owner.binding.progressSeek.setProgress(v);
                owner.binding.progressSeek.setSecondaryProgress(v);
                startSeekAdjust(owner.binding.progressSeek.getProgress());
            } else {
                owner.binding.extraGroup.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onAttachSeekBars() {
        // Position uses progressSeek, volume uses balanceSeek and brightness uses volumeSeek,
        // matching the listeners set in setupControls.
        setPositionBar(owner.binding.progressSeek);
        setVolumeBar(owner.binding.balanceSeek);
        setBrightnessBar(owner.binding.volumeSeek);
    }

    @Override
    public void onDoubleTapLeft(boolean top) {
        // Ignored before a video is detected, during a seek, or while locked.
        if (!owner.videoReady || owner.seeking || owner.lockEnabled) return;
        owner.skipBackward();
    }

    @Override
    public void onDoubleTapRight(boolean top) {
        if (!owner.videoReady || owner.seeking || owner.lockEnabled) return;
        owner.skipForward();
    }

    @Override
    public void onGestureEnd(boolean highPlay) {
        // Locked: hides the overlay, then schedules a 1 s hide of a visible lock button. If the
        // lock button is hidden, it is flashed unless this touch was a seek or a swipe.
        if (owner.lockEnabled) {
            owner.binding.secondaryGroup.setVisibility(View.INVISIBLE);
            if (owner.binding.separatorOne.getVisibility() == View.VISIBLE) {
                owner.binding.separatorOne.removeCallbacks(owner.showLockTask);
                owner.binding.separatorOne.postDelayed(owner.hideLockTask, 1000);
                return;
            }
            if (owner.seeking || owner.interacted) return;
            owner.flashLockButton();
            return;
        }
        if (owner.isHitImage()) {
            owner.seeking = false;
            return;
        }
        if (owner.binding.extraGroup.getVisibility() == View.VISIBLE) {
            owner.binding.extraGroup.setVisibility(View.INVISIBLE);
        }
        if (owner.binding.controlsGroup.getVisibility() == View.VISIBLE) {
            owner.binding.controlsGroup.setVisibility(View.INVISIBLE);
        }
        if (owner.binding.tertiaryGroup.getVisibility() == View.VISIBLE) {
            owner.binding.tertiaryGroup.setVisibility(View.INVISIBLE);
        }
        // Commits the seek by moving a1254 to the bar's whole-second progress; p1254 resumes
        // playback only if the video was playing when the seek began.
        if (owner.seeking)
            owner.webView.evaluateJavascript("(function(){p1254(a1254," + owner.binding.progressSeek.getProgress() + ");})();", null);
        // A tap while the overlay is visible hides it at once. With the overlay hidden, a plain
        // tap flashes it, but a seek or swipe does not.
        if (owner.binding.secondaryGroup.getVisibility() == View.VISIBLE) {
            owner.binding.secondaryGroup.removeCallbacks(owner.showOverlayTask);
            owner.hideOverlayTask.run();
        } else if (!owner.seeking && !owner.interacted) {
            owner.flashControls();
        }
        // Reset last, because the checks above must still see this touch's flags.
        owner.seeking = false;
        owner.interacted = false;
        owner.brightnessSwipe = false;
        owner.volumeSwipe = false;
    }
}
