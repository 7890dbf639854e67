package video;

import android.webkit.ValueCallback;

/** Playback controls of the fullscreen web video, used by the picture-in-picture actions. */
public interface VideoCallback {
    void pause();

    void play();

    void skipForward();

    void skipBackward();

    /** Reports 1 while playing, 0 while paused, a negative value when unknown. */
    void queryState(ValueCallback<Integer> callback);
}
