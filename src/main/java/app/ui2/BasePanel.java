package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Base of the popup panels (ToolbarPanel): the content is built by create() just before the first
 * show, and cancelling (back, outside tap or cancel()) runs the cancel listener.
 */
public class BasePanel extends PopupOverlay {
    private boolean created;
    private Runnable cancelListener;

    public BasePanel(Context context) {
        super(context);
        setOutsideDismissListener(() -> {
            if (cancelListener != null) cancelListener.run();
        });
    }

    /** The window's root view (used to size the panel against the screen). */
    public View getView() {
        return ((Activity) getActivity()).getWindow().getDecorView();
    }

    public String getString(int resId) {
        return getString2(resId);
    }

    /** Builds the panel's content; subclasses call super first and then setContentView. */
    public void create() {
        created = true;
    }

    public void setContentView(View view) {
        setContent(view);
    }

    @Override
    public void show() {
        if (!created) create();
        super.show();
    }

    /** Closes the panel as a cancel (the cancel listener runs). */
    public void cancel() {
        dismissOutside();
    }

    public void setOnCancelListener(Runnable listener) {
        cancelListener = listener;
    }
}
