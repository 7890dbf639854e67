/*
 * A draggable scroll thumb for a BrowserWebView: setScrollT places it to match the page's scroll
 * offset, and dragging it scrolls the page to the matching offset. It appears only when the
 * scroll-bar preference is on and hides two seconds after the last drag step. setView must be
 * called before a drag, and setBottomMargin sets both margins that bound the thumb's travel.
 */
package net.belvavio.browser.widget;

import app.ui.Settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.BrowserWebView;

@SuppressLint("AppCompatCustomView")
public class ScrollBar extends View {
    private boolean dragging = false;
    private int bottomMargin = 0;
    private int targetScroll;
    private int topMargin;
    private BrowserWebView webView;
    private float dragOffset;
    private final Runnable hideRunnable;

    public ScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        hideRunnable = () -> {
            if(getVisibility()==VISIBLE) {
                setVisibility(INVISIBLE);
            }
        };
    }

    public boolean isDragging() {
        return dragging;
    }
    public void hide() {
        if(getVisibility()==VISIBLE) {
            removeCallbacks(hideRunnable);
            setVisibility(INVISIBLE);
        }
    }
    public void updateVisibility(boolean visible) {
        if(!MainActivity.scrollBarEnabled) return;
        if(visible) {
            if(getVisibility() == INVISIBLE) {
                setVisibility(VISIBLE);
            }
        } else if(getVisibility()==VISIBLE) {
            removeCallbacks(hideRunnable);
            postDelayed(hideRunnable, 2000);
        }
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                // Keeps the finger's offset from the thumb, so the thumb does not jump to the
                // touch point.
                dragOffset = getY() - event.getRawY();
                MainActivity.getInstance().viewBinding.swipeRefresh.setEnabled(false);
                break;
            case MotionEvent.ACTION_MOVE:
                float rawY = event.getRawY();
                int full = webView.getHeight()-bottomMargin;
                float scrollY = Math.min(Math.max(rawY + dragOffset, topMargin), topMargin + full);
                // Maps thumb position to page scroll: with full at 1000, a thumb halfway along the
                // track, range 5000 and bottomMargin 100 gives 0.5 × (5000 − 1000 − 100) = 1950.
                targetScroll = (int) (((scrollY-topMargin) / full) * (webView.computeVerticalScrollRange() - full - bottomMargin));
                // The posted Runnable scrolls only if the drag is still in progress, and it uses
                // the latest targetScroll.
                webView.post(scrollRunnable);
                setY(scrollY);
                updateVisibility(false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                webView.scheduleHideFooter();
                break;
        }
        return true;
    }
    public void setBottomMargin(int bottomMargin) {
        // topMargin is fixed at 12 dp; bottomMargin adds twice that plus 30 dp to the argument.
        this.topMargin = Settings.dpToPx(12.0F);
        this.bottomMargin = topMargin*2+Settings.dpToPx(30.0F) + bottomMargin;
    }

    public void setScrollT(float scrollT) {
        if(webView != null) {
            int h = webView.getHeight();
            float percent = scrollT / (webView.computeVerticalScrollRange() - h);
            // Example: height 1000, range 3000 and scrollT 1000 give percent 0.5; with
            // bottomMargin 100 and topMargin 30, the thumb goes to 900 / 1000 × 500 + 30 = 480.
            float scrollY = (h - bottomMargin) / (float) h * (percent * h) + topMargin;
            setY(scrollY);
            updateVisibility(true);
        }
    }

    public void setView(BrowserWebView view) {
        webView = view;
    }

    public final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if(webView != null && dragging) {
                webView.scrollTo(0, targetScroll);
            }
        }
    };
}
