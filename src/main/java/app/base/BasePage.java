/*
 * Base class for screen pages that PageManager registers and drives: it holds a page's arguments,
 * position id, host container, view and visibility flag, and offers empty lifecycle hooks for
 * subclasses to override. PageManager attaches and initializes a page and creates its view, then
 * drives onReady, onShow, onVisibilityChanged and the other hooks. Methods that touch the view
 * need setView to have run first, and removeView also needs setContainer. Methods that use the
 * context need attach.
 */
package app.base;

import app.ui.ScreenHost;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class BasePage {

    private Bundle arguments;
    private Context context;
    private ViewGroup container;
    private int position;

    private View view;
    /**
     * Starts true. PageManager sets it to false for pages it inflates or adds hidden.
     */
    private boolean visible = true;

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public Bundle getArguments() {
        return arguments;
    }

    /**
     * Sets only the bottom padding and sets the other three sides to 0. It needs a view to have
     * been set.
     */
    public void setViewPadding(int i) {
        view.setPadding(0, 0, 0, i);
    }

    public int getPosition() {
        return position;
    }

    /**
     * The position is also the page's key in PageManager's id map and order list. isPositioned
     * counts any value above -1 as placed.
     */
    protected void setPosition(int i) {
        this.position = i;
    }

    public boolean isClosable() {
        return true;
    }

    /**
     * Back handling (MainActivity.closeOverlayPage/handleBack): true lets back remove this page. A
     * page that handles back itself (a tab going back in its history) does so here and returns false.
     */
    public boolean isDismissible() {
        return true;
    }

    public ViewGroup getContainer() {
        return container;
    }

    protected void setContainer(ViewGroup container) {
        this.container = container;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isHidden() {
        return !visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void removeView() {
        // Only the view is checked, so a page with a view also needs a container set.
        if (view != null) container.removeView(view);
    }

    /**
     * Updates the flag and the view's visibility together. Unlike setVisible, this needs a
     * non-null view.
     */
    public void setHidden(boolean hidden) {
        visible = !hidden;
        if (hidden) {
            getView().setVisibility(View.GONE);
        } else {
            getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * context stays null until attach runs, so these helpers, launchIntent and getContext all
     * depend on attach.
     */
    public String getString(int resourceId) {
        return context.getString(resourceId);
    }

    public String getString(int resourceId, String formatArg) {
        return context.getString(resourceId, formatArg);
    }

    public Resources getResources2() {
        return context.getResources();
    }

    public void attach(ScreenHost host) {
        // Only the host's activity is kept. The host itself is not stored.
        this.context = host.getActivity();
    }

    public void onStart() {}

    public void onInit() { }

    public void onViewCreated(View view) { }

    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    public void onReady() {}

    public synchronized void onFocusChanged(boolean isFullScreen) {}

    public void onResume() {}

    public void onShow() {}

    public void onPause() {}

    public void onVisibilityChanged(boolean isVisible) {}

    public void launchIntent(Intent intent) {
        context.startActivity(intent);
    }

    public Context getContext() {
        return context;
    }
}
