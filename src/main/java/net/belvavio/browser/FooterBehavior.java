/*
 * Moves a bottom footer bar in step with nested scrolling and the top app bar, and keeps one
 * shared bottom padding so page content stays clear of it. Scroll callbacks, the show animation
 * and the reset, hide and delayed update calls each set bottomPadding from footer translation,
 * footer height and app bar offset, then call applyPadding to push it to the current page and the
 * left frame. All state is static and shared by every instance.
 */
package net.belvavio.browser;

import app.ui.Settings;


import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import app.base.BasePage;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.etc.BlankPageView;
import app.search.SuggestPopup;

public class FooterBehavior extends AppBarLayout.ScrollingViewBehavior {
    /**
     * A non-combined footer only shows when autoHide is set, and nested scroll is accepted unless
     * fullscreen is set without forceShow.
     */
    public static boolean fullscreen, autoHide, forceShow;
    /** Alpha (0-255) of the translucent footer background, set by MainActivity.setFooterBackground. */
    public static int backgroundAlpha = 255;
    public static int bottomInset;
    private static int footerHeight;
    /**
     * Inset handed to pages by applyPadding; each path writes it before applying it.
     */
    private static int bottomPadding;

    /**
     * Recomputes padding on each frame of the show animation, e.g. height 120, app bar offset 40
     * and translation 60 give 100, rising to 160 when the footer comes to rest at 0.
     */
    private static final ValueAnimator.AnimatorUpdateListener translationListener = valueAnimator -> {
        View footerView = MainActivity.getInstance().viewBinding.softKey;
        int pad = (MainActivity.bottomCombined ? 0 : getAppBarOffset()) + footerView.getHeight() - (int) footerView.getTranslationY();
        if (bottomPadding != pad) {
            bottomPadding = pad;
            applyPadding(true, false);
        }
    };

    public static int getFooterHeight() {
        return footerHeight;
    }

    public static int getBottomPadding() {
        return bottomPadding;
    }

    /**
     * Cancels a running show animation first so its update listener cannot overwrite the values
     * set below.
     */
    public static void resetFooter(MainActivity main, View footer) {
        footer.animate().cancel();
        int h = footer.getHeight();
        SuggestPopup popup = main.getSuggestionPopup();
        if (!MainActivity.bottomCombined) {
            int offset = FooterBehavior.getAppBarOffset();
            popup.setBottomPadding(offset);
            footer.setTranslationY(h);
            bottomPadding = offset;
            applyPadding(true, !autoHide || !forceShow);
            return;
        }
        if (!fullscreen) footer.getBackground().setAlpha(255);
        // A focused combined footer drops only by the toolbar height and keeps footerHeight as
        // padding; otherwise it slides out by its full height with no padding.
        if (footer.hasFocus()) {
            popup.setBottomPadding(footerHeight);
            footer.setTranslationY(main.toolbarParams.height);
            bottomPadding = footerHeight;
        } else {
            popup.setBottomPadding(0);
            footer.setTranslationY(h);
            bottomPadding = 0;
        }
        applyPadding(true, !forceShow);
    }

    public static void hideFooter(View footer) {
        if (footer.getTranslationY() != footer.getHeight()) {
            bottomPadding = 0;
            MainActivity.getInstance().viewBinding.appBarLayout.setExpanded(false);
            applyPadding(true, false);
            footer.setTranslationY(footer.getHeight());
        }
    }

    /**
     * With no forced value the footer hides when flag bits 1 and 2 are both set; a non-combined
     * footer also needs autoHide.
     */
    private static boolean shouldShowFooter(@Nullable Boolean force) {
        if (force == null) {
            boolean fs = (MainActivity.featureFlags & 1) == 1 && (MainActivity.featureFlags & 2) == 2;
            if (MainActivity.bottomCombined) return !fs;
            return !fs && autoHide;
        }
        if (MainActivity.bottomCombined) return force;
        return force && autoHide;
    }

    public static void updateFooterLater(@Nullable Boolean force) {
        // Runs after a 1 ms delay on the main handler and puts the footer at translation 0 even
        // when it should not show. Combined footer example: shown gives footerHeight plus the
        // toolbar height, hidden gives the toolbar height alone.
        MainActivity.mainHandler.postDelayed(() -> {
            boolean s = shouldShowFooter(force);
            MainActivity main = MainActivity.getInstance();
            main.viewBinding.softKey.setTranslationY(0f);
            int pad = s ? (MainActivity.bottomCombined ? footerHeight : FooterBehavior.getAppBarOffset()) : 0;
            bottomPadding = pad + main.toolbarParams.height;
            if (MainActivity.bottomCombined) main.getSuggestionPopup().setBottomPadding(bottomPadding);
            applyPadding(true, true);
        }, 1);
    }

    private static void applyPadding(boolean apply, boolean force) {
        // Outside page-main (swipe) mode, a missing tab or the home page pads the home page view. Other
        // pages get the inset only when apply is true. The content view is padded in every case.
        if (!MainActivity.pageMainEnabled) {
            WebTabFragment tab = MainActivity.tabManager.getCurrentBrowserPage();
            if (tab == null) BlankPageView.getInstance().setPadding(0, 0, 0, bottomPadding);
            else if (tab.isHomePage())BlankPageView.getInstance().setPadding(0, 0, 0, bottomPadding);
            else if (apply){
                // Flag bit 16 both forces the inset update and turns on edge-to-edge.
                tab.updateBottomInset(force || (MainActivity.featureFlags & 16) == 16);
                tab.setEdgeToEdge((MainActivity.featureFlags & 16) == 16);
            }
        } else {
            BasePage tab = MainActivity.tabManager.getCurrentPage();
            if (tab != null) tab.setViewPadding(bottomPadding);
        }
        MainActivity.getInstance().viewBinding.leftFrame.setPadding(0, 0, 0, bottomPadding);
    }

    public static void showFooter(View footer, int duration) {
        if (footer.getTranslationY() != 0) {
            if (!MainActivity.bottomCombined) MainActivity.getInstance().viewBinding.appBarLayout.setExpanded(true);
            footer.animate().translationY(0).setUpdateListener(translationListener).setDuration(duration).start();
        }
    }

    public static int getAppBarOffset() {
        AppBarLayout appBarLayout = MainActivity.getInstance().viewBinding.appBarLayout;
        // The app bar top runs from minus its scroll range up to 0, so with a range of 56 a top of
        // -56 gives 0 and a top of 0 gives 56.
        return appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
    }

    public FooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        footerHeight = Settings.dpToPx(45f);
    }

    public final View footerView = MainActivity.getInstance().viewBinding.softKey;

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull View child, View directTargetChild, @NonNull View target, int axes, int type) {
        // Returning false means the pre-scroll and stop callbacks are not called on this behavior
        // for that gesture.
        return forceShow || !fullscreen;
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int type) {
        // Snaps at the halfway point: height 120 with translation 70 hides (140 > 120), with
        // translation 60 it shows over 200 ms.
        if (footerView.getTranslationY() * 2 > footerView.getHeight()) hideFooter(footerView);
        else showFooter(footerView, 200);
    }

    // Keeps the bottom padding in step with the app bar and footer positions.
    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // A pinned web view passes apply as false, so outside page-main mode a non-home tab keeps
        // its inset.
        int pad = footerView.getHeight() + getAppBarOffset() - (int) footerView.getTranslationY();
        if (bottomPadding != pad) {
            bottomPadding = pad;
            applyPadding(!BrowserWebView.pinned, false);
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        // Unless fullscreen or forceShow is set, only a dy of 0 or less moves the footer, so plain
        // scrolling can only bring it into view.
        if (fullscreen || forceShow || dy <= 0) {
            int h = footerView.getHeight();
            float f = footerView.getTranslationY();
            // Clamped to 0..h: with h 120 and translation 100, dy -30 gives 70 and dy 50 gives
            // 120. consumed is never written, so the content still scrolls by the full dy.
            float h2 = Math.max(0, Math.min(h, f + dy));
            if (f != h2) {
                bottomPadding = getAppBarOffset() + h - (int) h2;
                applyPadding(!BrowserWebView.pinned, false);
                footerView.setTranslationY(h2);
            }
        }
    }
}
