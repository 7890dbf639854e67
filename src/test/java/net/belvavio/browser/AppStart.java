package net.belvavio.browser;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts App and MainActivity with a VIEW intent and accepts the first-run terms screen as a user would. */
public final class AppStart {
    private AppStart() {}

    public static ActivityController<MainActivity> start(String url) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        MainActivity main = controller.get();
        CheckBox box = main.findViewById(R.id.terms_check);
        if (box != null) {
            box.performClick();
            main.findViewById(R.id.terms_agree).performClick();
        }
        return controller;
    }
}
