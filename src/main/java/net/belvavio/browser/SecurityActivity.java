/*
 * Shows the security settings screen and collects the user's choices for the caller. In normal
 * mode onCreate builds a list of switch rows in the setView frame. With the goClear extra it
 * instead pushes a SecurityPage straight onto the PageStack. Safe browsing, do-not-track and lock
 * pattern changes become extras in resultIntent, which onBackPressed hands back with RESULT_OK
 * once no page is stacked; the link and download switches write preferences directly. Setting a
 * lock pattern goes through a PatternDialog, and its button labels drive a draw, redraw and
 * confirm sequence shared by the listener and the button handlers.
 */
package net.belvavio.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.g.a_2;
import com.andrognito.patternlockview.h.b_2;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.w9.SettingAdapter;
import net.belvavio.browser.w9.SettingItem;
import net.belvavio.browser.x9.AppFlags;
import net.belvavio.browser.y9.i0.Page;
import net.belvavio.browser.y9.i0.PageStack;
import net.belvavio.browser.y9.n0.SecurityPage;
import net.belvavio.browser.y9.o0.PatternDialog;
import net.belvavio.browser.z9.ViewCapture;

public class SecurityActivity extends Activity {
    private PageStack pageStack;
    /**
     * Collects extras for the caller. putExtra overwrites a key, so the last change to a setting
     * wins, and the intent is delivered only when onBackPressed ends the activity with an empty
     * page stack.
     */
    private Intent resultIntent;
    private TextView titleView;
    private PatternLockView patternView;
    private PatternDialog patternDialog;
    /**
     * First drawing accepted in the setup dialog: null until a drawing whose converted string has
     * at least 4 characters is made, and reset by each showPatternSetup call.
     */
    private String savedPattern;
    /**
     * Set only when the second drawing matches savedPattern. This value, not savedPattern, is what
     * the confirm dialog puts into the result.
     */
    private String confirmedPattern;
    /**
     * True when started with the goClear extra. No menu is built then, and Back finishes the
     * activity directly from the page.
     */
    private boolean clearMode;
    /**
     * Static and public, so its value outlives any single instance. While it is true, Back is
     * passed to the shown SecurityPage instead of removing the page.
     */
    public static boolean inDetailPage;
    /**
     * Starts at -1 so the first pushed page gets index and tag 0. Each push increments it, so
     * every page gets a distinct tag.
     */
    private int pageCounter = -1;
    /**
     * Cached copy of the downloadBlockSwitch preference, shared by isDownloadBlocked and the
     * download switch; null means it has not been read yet.
     */
    private static Boolean downloadBlocked;

    public SecurityActivity() {
        ViewCapture.attach(this);
    }
    /**
     * Listener handed to the pattern view in showPatternSetup. Its c method holds the setup logic,
     * judging each drawing against savedPattern.
     */
    private final a_2 patternListener = new a_2() {
        @Override
        public void a() {
        }

        @Override
        public void b() {
            // Puts the correct-state color back to the contour color, undoing the color that c
            // sets when a drawing is rejected.
            patternView.setCorrectStateColor(b_2.a(SecurityActivity.this, R.color.contour));
        }

        @Override
        public void c(List<PatternLockView.f_2> list) {
            // The next dialog state depends on savedPattern: null means this is the first drawing,
            // and non-null means the user is repeating it to confirm.
            String inputPattern = com.andrognito.patternlockview.h.a_2.b(patternView, list);
            // Second drawing matches: the confirmed value is kept, the view is locked, and the
            // positive button gets the complete label, which onPatternPositive checks for.
            if (savedPattern != null && savedPattern.equals(inputPattern)) {
                confirmedPattern = com.andrognito.patternlockview.h.a_2.a(patternView, list);
                patternView.setEnabled(false);
                patternDialog.setPositiveEnabled(true);
                patternDialog.setTitle(R.string.pattern_complete);
                patternDialog.setPositiveText(R.string.complete);
            } else if (savedPattern != null) {
                patternView.setCorrectStateColor(Color.parseColor("#C54966"));
                patternDialog.setTitle(R.string.again);
            } else if (inputPattern.length() < 4) {
                MainActivity.helper.showToast(R.string.pattern_min);
                patternView.setCorrectStateColor(Color.parseColor("#C54966"));
                patternDialog.setNegativeText(R.string.again);
            } else {
                patternView.setEnabled(false);
                savedPattern = inputPattern;
                patternDialog.setPositiveEnabled(true);
                patternDialog.setNegativeText(android.R.string.cancel);
                patternDialog.setPositiveText(R.string.Continue);
                patternDialog.setTitle(R.string.pattern_mem);
            }
        }

        @Override
        public void d(List<PatternLockView.f_2> list) {
        }
    };

    private void showPatternSetup(CompoundButton patternSwitch) {
        // Both patterns are cleared so that an abandoned earlier setup cannot satisfy the match
        // check in the listener.
        confirmedPattern = null;
        savedPattern = null;
        patternDialog = new PatternDialog(this, "");
        patternDialog.setButtonListeners(v -> onPatternPositive(patternSwitch, v), v -> onPatternNegative(v));
        // The cancel listener runs on Back and on the cancel() calls in the button handlers;
        // dismiss() does not fire it.
        patternDialog.setOnCancelListener(dialog -> onPatternCancel(patternSwitch, dialog));
        patternView = new PatternLockView(this);
        // The pattern view fills the dialog width and is 280 dp tall.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MainActivity.helper.dpToPx(280));
        patternView.setLayoutParams(lp);
        patternView.setPaddingRelative(0, 0, MainActivity.helper.dpToPx(10), 0);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setNormalStateColor(MainActivity.helper.getAttrColor(R.attr.textText));
        patternView.h(patternListener);
        patternDialog.setBodyView(patternView);
        patternDialog.setNegativeText(android.R.string.cancel);
        // An empty positive label and the disabled button below mean nothing can be confirmed
        // until the listener sets a label.
        patternDialog.setPositiveLabel("");
        patternDialog.setTitle(R.string.pattern_select);
        patternDialog.show();
        patternDialog.setPositiveEnabled(false);
    }

    /**
     * Second step, a plain confirmation dialog. Its positive button stores the pattern; its
     * negative one dismisses and turns the lock switch back off.
     */
    private void showPatternConfirm(String pattern, CompoundButton patternSwitch) {
        PatternDialog confirmDialog = new PatternDialog(this, R.string.pattern_ex2);
        confirmDialog.setButtonListeners(v -> onPatternConfirmed(confirmDialog, pattern, v),
                v -> {
                    confirmDialog.dismiss();
                    patternSwitch.setChecked(false);
                });
        confirmDialog.show();
    }

    /**
     * Pushes a new SecurityPage into the setView frame under the next counter value. It is used
     * both for row taps and for goClear mode.
     */
    private void addSettingPage() {
        SecurityPage page = new SecurityPage();
        pageStack.push(++pageCounter, false);
        pageStack.add(R.id.setView, page, String.valueOf(pageCounter));
        pageStack.commit();
    }

    /**
     * Reads the preference lazily, defaulting to true, so a value is available even if this
     * activity was never created.
     */
    public static boolean isDownloadBlocked() {
        if (downloadBlocked == null) {
            downloadBlocked = MainActivity.helper.getBooleanPref("downloadBlockSwitch", true);
        }
        // Below API 29 downloads also stay blocked while no download folder is set
        return downloadBlocked || (Build.VERSION.SDK_INT < 29 && MainActivity.helper.getDownloadFolder().isEmpty());
    }

    // Event handlers
    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * browsingAvailable is null below API 26 (see onCreate). Otherwise a flag marking the change
     * and the new value are both returned to the caller.
     */
    private void onSafeSwitchChanged(Boolean browsingAvailable, CompoundButton buttonView, boolean isChecked) {
        if (browsingAvailable != null) {
            resultIntent.putExtra("safeSwitch", true);
            resultIntent.putExtra("safe", isChecked);
        } else if (!buttonView.isChecked()) {
            // Without the safe browsing setting the switch stays on
            buttonView.setChecked(true);
        }
    }

    /**
     * Records do-not-track the same way: a change flag plus the new value.
     */
    private void onDntSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        resultIntent.putExtra("dntSwitch", true);
        resultIntent.putExtra("dnt", isChecked);
    }

    /**
     * Turning the switch on starts setup and records nothing yet. Turning it off puts an empty
     * pattern into the result.
     */
    private void onPatternSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            showPatternSetup(buttonView);
        } else {
            resultIntent.putExtra("pattern", "");
        }
    }

    /**
     * Position is ignored, so every row tap opens the same SecurityPage.
     */
    private void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        addSettingPage();
    }

    /**
     * The positive label acts as the state. Continue means the first drawing is stored and the
     * view is prepared for the second; complete means both matched and the confirm dialog follows;
     * any other label cancels.
     */
    private void onPatternPositive(CompoundButton patternSwitch, View v) {
        if (patternDialog.getPositiveText().equals(getString(R.string.Continue))) {
            patternView.l();
            patternView.setEnabled(true);
            patternDialog.setPositiveLabel("");
            patternDialog.setPositiveEnabled(false);
            patternDialog.setTitle(R.string.pattern_ex1);
        } else if (patternDialog.getPositiveText().equals(getString(R.string.complete))) {
            // dismiss() rather than cancel() keeps onPatternCancel from turning the switch off.
            patternDialog.dismiss();
            showPatternConfirm(confirmedPattern, patternSwitch);
        } else {
            patternDialog.cancel();
        }
    }

    /**
     * The label again (set after a too-short first drawing) resets the view for a new try.
     * Otherwise the dialog is cancelled, which runs onPatternCancel.
     */
    private void onPatternNegative(View v) {
        if (patternDialog.getNegativeText().equals(getString(R.string.again))) {
            patternView.l();
            patternDialog.setPositiveEnabled(false);
        } else {
            patternDialog.cancel();
        }
    }

    /**
     * With no stored pattern, the switch goes back off. With one, the stored pattern is written to
     * the result, replacing an empty value put there if the switch was turned off earlier.
     */
    private void onPatternCancel(CompoundButton patternSwitch, DialogInterface dialog) {
        if (MainActivity.helper.getStringPref("pattern").isEmpty()) {
            patternSwitch.setChecked(false);
        } else {
            resultIntent.putExtra("pattern", MainActivity.helper.getStringPref("pattern"));
        }
    }

    /**
     * A null pattern leaves the result unchanged.
     */
    private void onPatternConfirmed(PatternDialog confirmDialog, String pattern, View v) {
        confirmDialog.dismiss();
        if (pattern != null) {
            resultIntent.putExtra("pattern", pattern);
        }
    }

    @Override
    public void onBackPressed() {
        // Any stacked entry means a SecurityPage is showing; only an empty stack returns the
        // result.
        if (pageStack.getEntries().size() > 0) {
            if (inDetailPage) {
                // addSettingPage pushes only SecurityPage, and this cast relies on that.
                SecurityPage page = (SecurityPage) pageStack.getPages().get(0);
                // With no detail view open, the flag is cleared first so the next Back removes the
                // page itself.
                if (page.detailView == null) {
                    inDetailPage = false;
                }
                page.navigateBack();
            } else if (clearMode) {
                // In goClear mode there is no menu to return to. finish() without setResult leaves
                // the caller the default cancelled result with no extras.
                finish();
            } else {
                // Removes the page, commits, then pops the back stack entry under the page's tag,
                // which shows the menu list again.
                Page previousPage = pageStack.getCurrentPage();
                if (previousPage != null) {
                    pageStack.remove(previousPage);
                    pageStack.commit();
                    pageStack.popBackStack(previousPage.getPageTag());
                }
                titleView.setText(R.string.security);
            }
        } else {
            setResult(RESULT_OK, resultIntent);
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The theme is chosen before super.onCreate. Theme mode 2 or the black flag gives the
        // black theme, mode 0 the white one, and any other value the dark one.
        if (AppFlags.blackMode || MainActivity.themeMode == 2) {
            setTheme(R.style.BlackTheme);
            SettingActivity.applyWindowTheme(getWindow());
        } else
            setTheme(MainActivity.themeMode == 0 ? R.style.AppThemeWhite : R.style.DarkTheme);
        super.onCreate(bundle);
        setContentView(R.layout.security_main);
        if (AppFlags.blackMode)
            SettingActivity.applyWindowTheme(getWindow());

        resultIntent = new Intent();
        pageStack = new PageStack(this);
        titleView = findViewById(R.id.securityTitle);
        clearMode = getIntent().getBooleanExtra("goClear", false);

        findViewById(R.id.backBox).setOnClickListener(this::onBackClick);
        // In right-to-left layouts the back icon is mirrored around its vertical axis.
        if (ViewCapture.isRtl())
            findViewById(R.id.backBoxIcon).setRotationY(180);

        if (!clearMode) {
            ArrayList<SettingItem> menuList = new ArrayList<>();
            SettingItem safeMenu = new SettingItem(getString(R.string.browser_safe), null);
            safeMenu.setIconAttr(R.attr.safe);

            // Below API 26 there is no safe browsing preference, so null marks it unavailable and
            // the switch is shown on.
            Boolean browsingAvailable = Build.VERSION.SDK_INT >= 26 ? MainActivity.helper.getBooleanPref("safeBrowsing", true) : null;
            safeMenu.setChecked(browsingAvailable != null ? browsingAvailable : true);
            safeMenu.setOnCheckedChangeListener((buttonView, isChecked) ->
                onSafeSwitchChanged(browsingAvailable, buttonView, isChecked));
            menuList.add(safeMenu);

            SettingItem dntMenu = new SettingItem(getString(R.string.dnt), null);
            dntMenu.setIconAttr(R.attr.dnt);
            dntMenu.setChecked(MainActivity.helper.isPrefEnabled("dnt"));
            dntMenu.setOnCheckedChangeListener((buttonView, isChecked) ->
                onDntSwitchChanged(buttonView, isChecked));
            menuList.add(dntMenu);

            SettingItem patternMenu = new SettingItem(getString(R.string.browser_block), null);
            patternMenu.setIconAttr(R.attr.secLock);
            // The lock switch shows on whenever a non-empty pattern is stored.
            patternMenu.setChecked(!MainActivity.helper.getStringPref("pattern").isEmpty());
            patternMenu.setOnCheckedChangeListener((buttonView, isChecked) ->
                onPatternSwitchChanged(buttonView, isChecked));
            menuList.add(patternMenu);

            SettingItem linkMenu = new SettingItem(getString(R.string.link_protect), null);
            linkMenu.setIconAttr(R.attr.link);
            linkMenu.setChecked(MainActivity.helper.isPrefEnabled("linkSwitch"));
            // The link and download switches save their preference at once instead of going
            // through resultIntent.
            linkMenu.setOnCheckedChangeListener((buttonView, isChecked) ->
                MainActivity.helper.putBooleanPref("linkSwitch", isChecked));
            menuList.add(linkMenu);

            // The cache is filled here too, with the same default as isDownloadBlocked, because
            // setChecked below unboxes it and a null would throw.
            if (downloadBlocked == null)
                downloadBlocked = MainActivity.helper.getBooleanPref("downloadBlockSwitch", true);
            SettingItem blockMenu = new SettingItem(getString(R.string.download_protect), null);
            blockMenu.setIconAttr(R.attr.block);
            blockMenu.setChecked(downloadBlocked);
            blockMenu.setOnCheckedChangeListener((buttonView, isChecked) -> {
                MainActivity.helper.putBooleanPref("downloadBlockSwitch", isChecked);
                // Keeps the static cache equal to the stored preference, so isDownloadBlocked sees
                // the change without rereading it.
                downloadBlocked = isChecked;
            });
            menuList.add(blockMenu);

            // The delete row has no switch listener; tapping it, like any row, opens the
            // SecurityPage.
            SettingItem deleteMenu = new SettingItem(getString(R.string.data_delete), null);
            deleteMenu.setIconAttr(R.attr.secX);
            menuList.add(deleteMenu);

            ListView menuListView = new ListView(this);
            menuListView.setBackgroundColor(MainActivity.helper.getAttrColor(R.attr.mainBackground));
            menuListView.setDividerHeight(MainActivity.helper.dpToPixels(1));

            SettingAdapter menuAdapter = new SettingAdapter(this);
            menuAdapter.setItems(menuList);
            menuListView.setAdapter(menuAdapter);
            menuListView.setOnItemClickListener((parent, view, position, id) ->
                onItemSelected(parent, view, position, id));

            // The menu list goes into the same setView frame that receives pushed pages.
            FrameLayout frameLayout = findViewById(R.id.setView);
            frameLayout.addView(menuListView);
        } else {
            addSettingPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // patternView stays null until a setup dialog has been shown, hence the check.
        if (patternView != null)
            patternView.G(patternListener);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Applying the global style here gives it to every layout set on this activity, not only
        // the one from onCreate.
        super.setContentView(layoutResID);
        if (MainActivity.globalStyle != null)
            ViewCapture.applyGlobalStyle(getWindow().getDecorView());

    }
}
