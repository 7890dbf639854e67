/*
 * Runs the security settings screen in one of two modes. Without the goClear extra it shows a list
 * of toggles. With it, it opens a site-data page at once. Most toggles record their changes as
 * extras in resultIntent2, which is returned with RESULT_OK when back is pressed with no page
 * open. The third-party-link and download-block toggles write to Settings directly. Turning on the
 * passcode runs a pattern dialog that needs two matching draws, then a confirmation dialog, before
 * the pattern goes into the result. onAttached reads binding, so createView must run before it.
 */
package app.browser.compat;

import app.base.BasePage;
import app.base.PageManager;

import app.settings.SiteDataFragment;

import net.belvavio.browser.R;
import touch.RecyclerTouchListener;
import app.list.SettingItem;
import app.list.SettingsAdapter;

import app.shared.LocaleUtils;

import app.ui.ScreenHost;
import app.ui.ScreenStack;
import app.ui.Settings;

import app.ui2.DialogItemView;

import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;

import ui.binding.LinearFrameBinding;

import android.view.ContextThemeWrapper;

import com.andrognito.patternlockview.PatternLockView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;

public class SecuritySettingsFragment extends ScreenHost {
    /**
     * A static cache of the downloadBlockSwitch setting, shared by every instance and by
     * isDownloadBlocked. It is null until first read and is then updated only by the
     * download-block toggle.
     */
    private static Boolean downloadBlockEnabled;

    private LinearFrameBinding binding;
    private PageManager historyStack;
    private TextView titleView;
    /**
     * Taken from the goClear extra. When it is true, no list is built and back closes the whole
     * screen.
     */
    private boolean clearMode;
    /**
     * Taken from goAdAllow only in clear mode. It is passed to the site-data page, and it makes
     * back close the screen rather than pop pages.
     */
    private boolean adAllowed;
    /**
     * Starts at -1 so that the first page added gets index 0.
     */
    private int pageIndex = -1;
    private DialogItemView patternDialog;
    private PatternLockView patternView;
    /**
     * Set only after the second draw matches the first, from PatternLockUtils.patternToSha1.
     * confirmPattern passes it on.
     */
    private String enteredPattern;
    /**
     * The string form of the first accepted draw. The second draw is compared against it.
     */
    private String savedPattern;
    /**
     * Collects the changes for the caller. It is created fresh in each onAttached, so extras from
     * an earlier showing are not carried over.
     */
    private Intent resultIntent2;
    private final Activity activity2;

    public SecuritySettingsFragment(ComponentActivity activity) {
        super(activity);
        this.activity2 = activity;
    }

    /**
     * Each call pushes a new SiteDataFragment under the next index. For example, the first call
     * uses 0 and the second uses 1. The index is recorded in the order list, the page is attached
     * into binding.visible, and the manager's pending actions run so the change takes effect now.
     */
    private void addPage() {
        SiteDataFragment siteFragment = new SiteDataFragment();
        siteFragment.setStartAllowedFlag(adAllowed);
        ++pageIndex;
        historyStack.addToOrder(pageIndex, false);
        historyStack.attachPageView(binding.visible, siteFragment, pageIndex);
        historyStack.runActions();
    }

    /**
     * Returns true if the switch is on, which is the default when it was never set. Below Android
     * Q it also returns true when no download path is stored. For example, with the switch off on
     * Android 9 and an empty path, downloads are still blocked. The context is used only to read
     * that path.
     */
    public static boolean isDownloadBlocked(Context context) {
        if (downloadBlockEnabled == null)
            downloadBlockEnabled = Settings.getBooleanOr("downloadBlockSwitch", true);
        return downloadBlockEnabled
                || (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Settings.getDownloadPath(context).isEmpty());
    }


    /**
     * Clears both patterns so that each run starts again from the first draw.
     */
    private void setupPatternLock(CompoundButton button) {
        enteredPattern = null;
        savedPattern = null;


        patternDialog = new DialogItemView(activity2, null);
        // The first button's text marks the stage. After the first draw it reads ok and asks for
        // the confirmation draw. After a matching second draw it reads done and goes on to
        // confirmPattern. Any other text dismisses the dialog as if the user tapped outside it.
        patternDialog.setClickListeners(v -> {
            if (patternDialog.getFirstButtonText().equals(getString(R.string.ok))) {
                patternView.clearPattern();
                patternView.setEnabled(true);
                patternDialog.setFirstButtonText("");
                patternDialog.setFirstButtonEnabled(false);
                patternDialog.setMessageRes(R.string.confirmPass);
            } else if (patternDialog.getFirstButtonText().equals(getString(R.string.done))) {
                patternDialog.dismiss();
                confirmPattern(enteredPattern, button);
            } else {
                patternDialog.dismissOutside();
            }
        }, v -> {
            // If the second button shows that resource string, it clears the drawing and disables
            // the first button. Otherwise it dismisses the dialog as if the user tapped outside
            // it.
            if (patternDialog.getSecondButtonText().equals(getString(2131886138))) {
                patternView.clearPattern();
                patternDialog.setFirstButtonEnabled(false);
            } else {
                patternDialog.dismissOutside();
            }
        });
        // On an outside dismiss, an empty stored pattern turns the toggle back off. Otherwise the
        // stored pattern is put back into the result, so the earlier passcode stays.
        patternDialog.setOutsideDismissListener(() -> {
            if (Settings.getPattern().isEmpty())
                button.setChecked(false);
            else resultIntent2.putExtra("pattern", Settings.getPattern());
        });

        patternView = new PatternLockView(activity2);
        // The pattern grid fills the dialog's width at a fixed height of 280dp, with 10dp of end
        // padding.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Settings.dpToPx(280));
        patternView.setLayoutParams(params);
        patternView.setPaddingRelative(0, 0, Settings.dpToPx(10), 0);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setNormalStateColor(MainActivity.sessionStore.getThemeData(R.attr.patternColor));
        patternView.addPatternLockListener(patternListener);
        patternDialog.setCustomView(patternView);

        patternDialog.setSecondButtonTextRes(android.R.string.cancel);
        patternDialog.setFirstButtonText("");
        patternDialog.setMessageRes(R.string.inputPass);
        patternDialog.show();
        patternDialog.setFirstButtonEnabled(false);
    }

    /**
     * The listener is kept in a field so that closeWithResult can detach the same instance.
     */
    private final PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
        }

        // The first drawing is stored, the second one has to match it
        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // The string form is used for comparing and for the length check. Only the value from
            // patternToSha1 is kept as the result.
            String given = PatternLockUtils.patternToString(patternView, pattern);
            if (savedPattern != null && savedPattern.equals(given)) {
                enteredPattern = PatternLockUtils.patternToSha1(patternView, pattern);
                patternView.setEnabled(false);
                patternDialog.setFirstButtonEnabled(true);
                patternDialog.setMessageRes(R.string.again);

                patternDialog.setFirstButtonTextRes(R.string.done);
            } else if (savedPattern != null) {
                patternView.setCorrectStateColor(Color.parseColor("#C54966"));
                patternDialog.setMessageRes(2131886138);
            } else {
                // A first draw whose string is shorter than 4 characters is refused with an error
                // message and the error color. The first button stays disabled.
                if (given.length() < 4) {
                    MainActivity.sessionStore.showMessage(R.string.wrongPass);
                    patternView.setCorrectStateColor(Color.parseColor("#C54966"));
                    patternDialog.setSecondButtonTextRes(2131886138);
                } else {
                    patternView.setEnabled(false);
                    savedPattern = given;
                    patternDialog.setFirstButtonEnabled(true);
                    patternDialog.setSecondButtonTextRes(android.R.string.cancel);

                    patternDialog.setFirstButtonTextRes(R.string.ok);
                    patternDialog.setMessageRes(R.string.againPass);
                }
            }
        }

        @Override
        public void onCleared() {
            // Puts the grey color back after a cleared drawing, undoing the error color set for a
            // rejected draw.
            patternView.setCorrectStateColor(ResourceUtils.getColor(activity2, R.color.grey_700));
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> pattern) {

        }
    };

    /**
     * The entered pattern goes into resultIntent2 only through the first button here. The second
     * button turns the toggle off, so that a declined pattern leaves the switch unchecked.
     */
    private void confirmPattern(String enteredPattern, CompoundButton button) {
        DialogItemView dialogItemView2 = new DialogItemView(activity2, R.string.safePass);
        dialogItemView2.setClickListeners(v -> {
            dialogItemView2.dismiss();
            if (enteredPattern != null) {
                resultIntent2.putExtra("pattern", enteredPattern);
            }
        }, v -> {
            dialogItemView2.dismiss();
            button.setChecked(false);
        });
        dialogItemView2.show();
    }


    public LinearFrameBinding getBinding() {
        return binding;
    }

    /**
     * There are three cases. With no page open, RESULT_OK and resultIntent2 are set and the screen
     * closes. In clear mode, or when ads are allowed, the screen closes without setting a result.
     * Otherwise the top page is removed, if it allows that, and false keeps the screen open, with
     * the title reset once the last page is gone.
     */
    @Override
    public boolean handleBack() {
        if (!historyStack.getOrder().isEmpty()) {
            if (adAllowed) {
                return super.handleBack();
            }
            if (clearMode) {
                return super.handleBack();
            } else {
                BasePage currentPage = historyStack.getCurrentPage();
                if (currentPage != null && currentPage.isClosable()) {
                    historyStack.removePage(currentPage);
                    historyStack.runActions();
                    // The position is read from the removed page and then taken out of the order
                    // list, so that the emptiness check below sees the update.
                    int position = currentPage.getPosition();
                    historyStack.removeFromOrder(position);
                }
                if (historyStack.getOrder().isEmpty()) {
                    titleView.setText(R.string.security);
                }
                return false;
            }
        } else {
            setResult(Activity.RESULT_OK, resultIntent2);
            return super.handleBack();
        }
    }

    @Override
    public View createView() {
        binding = LinearFrameBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }


    /**
     * Sets MainActivity.returnedFromChild, detaches the pattern listener and drops the binding.
     * After this, getBinding returns null.
     */
    @Override
    protected void closeWithResult() {
        super.closeWithResult();
        MainActivity.returnedFromChild = true;
        if (patternView != null)
            patternView.removePatternLockListener(patternListener);
        binding = null;
    }

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public void onAttached() {
        resultIntent2 = new Intent();
        historyStack = new PageManager(this);
        titleView = binding.textBack;
        Intent intent = getResultIntent();
        clearMode = intent.getBooleanExtra("goClear", false);
        // The back arrow goes through ScreenStack, so that handleBack decides whether to pop a
        // page or close the screen.
        binding.image1.setOnClickListener(v1 -> ScreenStack.handleBackPressed());
        if (LocaleUtils.isRtl()) {
            binding.image1.setRotationY(180);
        }
        if (!clearMode) {
            ArrayList<SettingItem> settingItems = new ArrayList<>();
            SettingItem item1 = new SettingItem(getString(R.string.safeMode), null);
            item1.setIconAttr(R.attr.safe);

            // The value is null below Android O. The safe-mode item then shows as checked, and its
            // listener switches it back on when the user turns it off, so no safe extras are
            // recorded.
            Boolean prevSafe = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Settings.isSafeBrowsing() : null;
            item1.setChecked(prevSafe != null ? prevSafe : true);
            item1.setOnCheckedChangeListener((button, isChecked) -> {
                if (prevSafe != null) {
                    resultIntent2.putExtra("safeSwitch", true);
                    resultIntent2.putExtra("safe", isChecked);
                } else if (!button.isChecked())
                    button.setChecked(true);
            });
            settingItems.add(item1);
            SettingItem item3 = new SettingItem(getString(R.string.doNotTrack), null);
            item3.setIconAttr(R.attr.dnt);
            item3.setChecked(Settings.isDNT());
            item3.setOnCheckedChangeListener((button, isChecked) -> {
                resultIntent2.putExtra("dntSwitch", true);
                resultIntent2.putExtra("DNT", isChecked);
            });
            settingItems.add(item3);
            SettingItem item5 = new SettingItem(getString(R.string.passCode), null);
            item5.setIconAttr(R.attr.passCode);
            item5.setChecked(!Settings.getPattern().isEmpty());
            // Turning the passcode on starts the pattern dialog. Turning it off records an empty
            // pattern, which the caller receives as the passcode being removed.
            item5.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    setupPatternLock(compoundButton);
                } else {
                    resultIntent2.putExtra("pattern", "");
                }
            });
            settingItems.add(item5);
            SettingItem item6 = new SettingItem(getString(R.string.allowThird), null);
            item6.setIconAttr(R.attr.thirdParty);
            item6.setChecked(Settings.isLinkSwitch());
            item6.setOnCheckedChangeListener((button, isChecked) -> Settings.setLinkSwitch(isChecked));
            settingItems.add(item6);
            // Fills the shared cache here in case isDownloadBlocked has not run yet in this
            // process.
            if (downloadBlockEnabled == null) downloadBlockEnabled =
                    Settings.getBooleanOr("downloadBlockSwitch", true);
            final SettingItem item7 = new SettingItem(getString(R.string.downloadBlock), null);
            item7.setIconAttr(R.attr.downloadBlock);
            item7.setChecked(downloadBlockEnabled);
            // Writes the setting and the cache together, so that isDownloadBlocked sees the change
            // at once.
            item7.setOnCheckedChangeListener((button, isChecked) -> {
                Settings.putBoolean("downloadBlockSwitch", isChecked);
                downloadBlockEnabled = isChecked;
            });
            settingItems.add(item7);

            // Six items are added in order, so this entry sits at position 5. It has no toggle
            // listener and acts only through the touch listener below.
            SettingItem item9 = new SettingItem(getString(R.string.last), null);
            item9.setIconAttr(R.attr.last);
            settingItems.add(item9);
            RecyclerView recyclerView = new RecyclerView(new ContextThemeWrapper(activity2,
                    R.style.Theme_Browser_Google));
            recyclerView.setLayoutManager(new LinearLayoutManager(activity2));
            recyclerView.addItemDecoration(new DividerItemDecoration(activity2, DividerItemDecoration.VERTICAL));
            recyclerView.setItemAnimator(null);
            SettingsAdapter adapter = new SettingsAdapter(activity2);
            adapter.setItems(settingItems);
            recyclerView.setAdapter(adapter);
            // Position 5 is the last entry, which opens the site data page
            recyclerView.setOnTouchListener(new RecyclerTouchListener(recyclerView,
                    (recyclerView1, position) -> {
                        if (position == 5) {
                            addPage();
                        }
                    }
            ));
            binding.visible.addView(recyclerView);
        } else {
            // In clear mode no list is built and the site-data page opens at once, at index 0.
            adAllowed = intent.getBooleanExtra("goAdAllow", false);
            addPage();
        }
    }
}
