/*
 * Shows the sponsor screen, themed from app settings, with a back box acting like the back key.
 */
package net.belvavio.browser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import app.shared.GeneralUtils;
import app.shared.LocaleUtils;
import app.ui.Settings;

public class SponsorActivity extends Activity {
    public SponsorActivity() {
        LocaleUtils.init(this);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Set before super.onCreate so inflated views use it; white only when mode is 0 and the
        // dark flag is off.
        setTheme((Settings.mode == 0 && !Settings.isDarkFlag()) ? R.style.AppThemeWhite : R.style.DarkTheme);
        super.onCreate(bundle);
        setContentView(R.layout.sponsor);
        FrameLayout backBox = findViewById(R.id.backBox);
        backBox.setOnClickListener(view -> onBackClicked(view));
    }

    @Override
    public void setContentView(int i) {
        super.setContentView(i);
        // Runs after inflation so the decor view already holds the layout's text views.
        if (MainActivity.customTypeface != null) {
            GeneralUtils.applyTypefaceToTextViews(getWindow().getDecorView());
        }
    }
}
