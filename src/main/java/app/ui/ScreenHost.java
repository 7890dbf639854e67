/*
 * Base class for screens shown inside the activity. A subclass supplies its view through
 * createView, and attachView places it in the fragmentContent container, pushes the host on
 * ScreenStack and registers a back callback. The lifecycle hooks are empty here and are called by
 * ScreenStack or attachView. Back presses go to ScreenStack.handleBackPressed, which calls
 * handleBack on the top screen; by default that closes the screen through closeWithResult.
 * closeWithResult removes the back callback and the view, then hands an ActivityResult to the
 * result callback. finish takes the same closing path through ScreenStack.remove.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;

import app.shared.GeneralUtils;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class ScreenHost {
    private final ComponentActivity activity;
    private FrameLayout contentContainer;
    private android.view.View content;
    private ResultCallback resultCallback = null;
    private Intent resultIntent, launchIntent;
    /**
     * Stays -100 until setResult is called.
     */
    private int resultCode = -100;
    /**
     * Enabled from the start; attachView adds it to the dispatcher and closeWithResult removes it.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed (){
            // nothing left on the stack: stop intercepting back presses
            if(!ScreenStack.handleBackPressed()) {
                // remove() detaches this callback from the dispatcher, so later back presses fall
                // through to other handlers.
                remove();
            }
        }
    };

    public void finish(){
        ScreenStack.remove(this);
    }

    public ComponentActivity getActivity () {
        return activity;
    }

    public Intent getResultIntent () {
        // Returns a fresh empty Intent when none was set, so callers never get null.
        return resultIntent != null ? resultIntent : new Intent();
    }

    public LayoutInflater getLayoutInflater() {
        return activity.getLayoutInflater();
    }

    public String getPackageName (){
        return activity.getPackageName();
    }

    public Intent getLaunchIntent () {
        return launchIntent != null ? launchIntent : new Intent();
    }

    public ScreenHost(final ComponentActivity activity) {
        this.activity = activity;
    }
    public String getString (int id) {
        return activity.getString(id);
    }
    /**
     * Returning true tells ScreenStack to pop this host. A subclass that returns false stays on
     * the stack, though the back press is still consumed.
     */
    public boolean handleBack () {
        closeWithResult();
        return true;
    }
    public void onPause () {
        //stub
    }
    /**
     * Subclasses must override this; attachView adds whatever it returns.
     */
    public android.view.View createView (){
        return null;
    }
    protected void closeWithResult () {
        backCallback.remove();
        // contentContainer is set in attachView, so this needs attachView to have run.
        contentContainer.removeView(content);
        if (resultCallback != null) {
            // The result carries resultCode and the intent given to setResult, not resultIntent.
            // With no setResult call, it carries -100 and an empty Intent.
            ActivityResult result = new ActivityResult(resultCode, getLaunchIntent());
            resultCallback.onResult(result);
        }
    }
    public void onShow (){
        //stub
    }
    public void onTopChanged (){
        //stub
    }
    public void onHide (){
        //stub
    }
    public void onAttached (){
        //stub
    }
    public void setResultIntent (final Intent resultIntent) {
        this.resultIntent = resultIntent;
    }
    public void setResultCallback (final ResultCallback callback) {
        resultCallback = callback;
    }
    public void setResult (final int resultCode, final Intent intent) {
        this.resultCode = resultCode;
        launchIntent = intent;
    }

    public void launch (final Intent intent) {
        activity.startActivity (intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void attachView (){
        contentContainer = (FrameLayout) activity.findViewById(R.id.fragmentContent);
        content = createView ();
        // The push happens before the view is added, so ScreenStack pauses the tab pages or
        // notifies the old top before the new view appears.
        ScreenStack.push(this);
        activity.getOnBackPressedDispatcher().addCallback(backCallback);
        if(MainActivity.customTypeface != null)
            GeneralUtils.applyTypefaceToTextViews(content);
        contentContainer.addView(content);
        // Consumes touches so they don't reach views under this screen.
        content.setOnTouchListener((v, event) -> true);
        // onAttached runs last, once the view is in place.
        onAttached();
    }

    public interface ResultCallback {
        void onResult(ActivityResult result);
    }
}
