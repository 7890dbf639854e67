package app.video;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the page's fullscreen video view and receives the gestures on it.
 */
public class VideoContainer extends FrameLayout {
    public VideoContainer(Context context) {
        super(context);
    }
}
