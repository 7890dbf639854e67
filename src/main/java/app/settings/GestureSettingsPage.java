/*
 * Builds the gesture settings list: force, pull to refresh with a sensitivity sub-row, page swipe
 * with four sub-rows, scroll bar, and post top. attach stores the host as mainFragment, which
 * onInit and onViewCreated both use, so attach has to run first. onInit reads start values, mostly
 * from the host intent's extras with stored Settings as the fallback, and onViewCreated uses them
 * to seed the rows. Some toggles write Settings and live objects at once; others only put extras
 * on the host intent. Tapping a sensitivity row hides the list, shows one shared seek bar panel
 * whose meaning refreshMode picks, and tryShowRefreshPanel switches back.
 */
package app.settings;

import app.base.BasePage;

import app.shared.GeneralUtils;

import app.ui.ScreenHost;
import app.ui.Settings;

import app.ui2.SeekBarPanel;

import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.widget.ScrollGestures;
import net.belvavio.browser.widget.TouchTracker;

import touch.RecyclerTouchListener;
import app.list.SettingItem;
import app.list.SettingsAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;

import ui.binding.SwipeRefreshBinding;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import java.util.Locale;

public class GestureSettingsPage extends BasePage {
    /**
     * Inflated in onCreateView; every later method reaches views through it.
     */
    private SwipeRefreshBinding binding;
    /**
     * 0 makes the shared seek bar edit the pull-to-refresh trigger distance, 1 the swipe fling
     * distance. A sensitivity row tap sets it; the seek bar listener and the sizeWatch click read
     * it.
     */
    private short refreshMode = 0;
    private HomeMenuFragment mainFragment;
    /**
     * Start states from onInit, used to seed the rows and, for edgeEnabled, the force edge value
     * applied when page swipe is switched on.
     */
    private boolean forceEnabled, scrollBarEnabled, postTopEnabled, refreshEnabled, swipeEnabled, edgeEnabled, maintainPage;
    /**
     * refreshSensitivity is a trigger distance, mapped to the seek bar as (value - 100) / 4;
     * swipeSensitivity is the seek bar progress itself, in dp.
     */
    private int refreshSensitivity, swipeSensitivity;
    /**
     * Swipe preview built in onCreateView and kept hidden except while the swipe sensitivity panel
     * is open.
     */
    private TouchTracker pageSwipeView;
    private SettingsAdapter settingsAdapter;
    /**
     * Created on the first swipe sensitivity tap and reused after that.
     */
    private StripePagerAdapter pageAdapter;

    /**
     * Builds the tab count dialog with a 0 to 7 range. OK with 0 switches page swipe off rather
     * than storing 0; any other value that differs from the current count becomes the new count,
     * is saved, and is shown on pageItem.
     */
    private SeekBarPanel createPageDialog(SettingItem swipeToggle, SettingItem pageItem) {
        SeekBarPanel d = new SeekBarPanel(getContext());
        d.setMessageRes(R.string.number_of_tabs);
        d.setFirstCheckBoxTextRes(R.string.optimized_tabs);
        d.setCheckedProgress(5);
        d.setMaxProgress(7);
        d.setClickListeners(view -> {
            d.dismiss();
            int result = d.getProgress();
            // Zero tabs means no page swipe: the toggle is unchecked and its row redrawn.
            if (result == 0) {
                swipeToggle.setChecked(false);
                settingsAdapter.notifyItemChanged(settingsAdapter.indexOf(swipeToggle));
                // Calls the toggle's own listener with a null button, so the swipe sub-rows are
                // removed and force edge cleared exactly as if the user had switched it off.
                swipeToggle.getCheckedListener().onCheckedChanged(null, false);
                return;
            }
            // An unchanged count skips the save and the row redraw.
            if (result != WebTabFragment.maxTabCount) {
                WebTabFragment.maxTabCount = result;
                Settings.setMaxPage(result);
                pageItem.setValue(formatPixels(result));
                settingsAdapter.notifyItemChanged(settingsAdapter.indexOf(pageItem));
            }
        }, view -> d.dismiss());
        d.cancelTouch();
        // The checkbox starts checked only when the current count is 5.
        d.setToggleChecked(WebTabFragment.maxTabCount == 5);
        CheckBox chk = d.getFirstCheckBox();
        d.setProgressListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                boolean checked = chk.isChecked();
                // Only a user drag clears the checkbox; progress set from code leaves it as it is.
                if (fromUser && checked) chk.setChecked(false);
                d.setTitle(formatPixels(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
// Not used
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
// Not used
            }
        });
        // The seek bar starts at the current tab count.
        d.setProgressValue(WebTabFragment.maxTabCount);
        return d;
    }

    /**
     * Appends "p" to the number, so 5 becomes "5p"; Locale.ENGLISH keeps the digits ASCII.
     */
    private String formatPixels(int i) {
        return String.format(Locale.ENGLISH, "%dp", i);
    }

    /**
     * Returns true after switching from an open sensitivity panel back to the list, and false when
     * the list is already showing, so a caller can tell whether the request was used here.
     */
    public boolean tryShowRefreshPanel() {
        boolean v = binding.restoreHolder.getVisibility() == View.GONE;
        if (v) {
            binding.restoreHolder.setVisibility(View.VISIBLE);
            binding.textSizeHolder.setVisibility(View.GONE);
            mainFragment.binding.title.setText(R.string.gesture);
        }
        return v;
    }

    @Override
    public void attach(ScreenHost appActivity) {
        super.attach(appActivity);
        this.mainFragment = ((HomeMenuFragment) appActivity);
    }

    @Override
    public void onInit() {
        // Extras win over Settings because the toggle listeners below write these same keys
        // ("force", "swipe", "scrollBar") to the intent, so a pending change shows again if the
        // page is rebuilt. Refresh, edge and saved pages come only from Settings.
        forceEnabled = mainFragment.intent.getBooleanExtra("force", Settings.isForceSwitch());
        refreshEnabled = Settings.isRefreshSwitch();
        swipeEnabled = mainFragment.intent.getBooleanExtra("swipe", Settings.isSwipeSwitch());
        postTopEnabled = mainFragment.intent.getBooleanExtra("postTopSwitch", Settings.isPostTopSwitch());
        scrollBarEnabled = mainFragment.intent.getBooleanExtra("scrollBar", Settings.isScrollBarSwitch());
        refreshSensitivity = mainFragment.intent.getIntExtra("refreshSens", Settings.getRefreshSens());
        swipeSensitivity = mainFragment.intent.getIntExtra("swipeSens", Settings.getSwipeSens());
        edgeEnabled = Settings.isPagerForceEdge();
        maintainPage = Settings.hasSavedPages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        binding = SwipeRefreshBinding.inflate(inflater, container, false);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());
        settingsAdapter = new SettingsAdapter(getContext());
        binding.listView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Preview view inserted at index 0 of topBarHolder at full width, hidden until the swipe
        // panel opens.
        pageSwipeView = new TouchTracker(getContext());
        pageSwipeView.setVisibility(View.GONE);
        binding.topBarHolder.addView(pageSwipeView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return binding.getRoot();
    }

    @Override
    public void removeView() {
        super.removeView();
        // Released after super.removeView so the base class finishes its own teardown first.
        GeneralUtils.releaseViewTree(binding.getRoot());
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        mainFragment.binding.title.setText(R.string.gesture);

        // Force only records the change on the host intent: "forceSwitch" marks it as changed and
        // "force" carries the value.
        SettingItem item = new SettingItem(getString(R.string.force_setting), null);
        item.setChecked(forceEnabled);
        item.setOnCheckedChangeListener((button, isChecked) -> {
            mainFragment.intent.putExtra("forceSwitch", true);
            mainFragment.intent.putExtra("force", isChecked);
        });
        settingsAdapter.addItem(item);

        // The "refreshSet" key is what the tap handler below matches to open the refresh panel.
        SettingItem refreshSet = new SettingItem(getString(R.string.sensitivity), "refreshSet");
        refreshSet.setSubItem(true);
        SettingItem refreshToggle = new SettingItem(getString(R.string.pull_to_refresh), null);
        // Enabled is kept as the inverse of checked, both here and in the listener.
        refreshToggle.setEnabled(!refreshEnabled);
        refreshToggle.setChecked(refreshEnabled);
        refreshToggle.setOnCheckedChangeListener((button, isChecked) -> {
            // Saved and pushed to the main activity's refresh view at once, not deferred through
            // the intent.
            Settings.setRefreshSwitch(isChecked);
            MainActivity.getInstance().viewBinding.swipeRefresh.setSuperEnable(isChecked);
            refreshToggle.setEnabled(!isChecked);
            // Index 2 is just below this toggle, since the force row is 0 and this toggle is 1.
            if (isChecked) settingsAdapter.insertItemAt(refreshSet, 2);
            else settingsAdapter.removeItem(refreshSet);
        });
        settingsAdapter.addItem(refreshToggle);
        if (refreshEnabled) settingsAdapter.addItem(refreshSet);

        // Saved pages toggle, written only to the intent via its secondary listener; it is shown
        // only while page swipe is on.
        SettingItem maintain = new SettingItem(getString(R.string.manage_page), "maintain");
        maintain.setSubItem(true);
        maintain.setEnabled(false);
        maintain.setToggleOn(maintainPage);
        maintain.setSecondaryListener((buttonView, isChecked) -> {
            mainFragment.intent.putExtra("swipeSwitch", true);
            mainFragment.intent.putExtra("page_main", isChecked);
        });

        // Tapping it opens createPageDialog; its value shows the current tab count, for example
        // "5p".
        SettingItem pageSet = new SettingItem(getString(R.string.number_of_tabs), "pageSet");
        pageSet.setEnabled(false);
        pageSet.setSubItem(true);
        pageSet.setValue(formatPixels(WebTabFragment.maxTabCount));
        SettingItem pageEdge = new SettingItem(getString(R.string.fast_page_swipe), null);
        pageEdge.setEnabled(false);
        pageEdge.setSubItem(true);
        pageEdge.setToggleOn(edgeEnabled);
        // Fast page swipe is saved and applied to BrowserWebView straight away.
        pageEdge.setSecondaryListener((b, c) -> {
            Settings.setPagerForceEdge(c);
            BrowserWebView.setForceEdge(c);
        });
        SettingItem swipeSet = new SettingItem(getString(R.string.sensitivity), "swipeSet");
        swipeSet.setSubItem(true);
        SettingItem swipeToggle = new SettingItem(getString(R.string.page_swipe), null);
        swipeToggle.setEnabled(!swipeEnabled);
        swipeToggle.setChecked(swipeEnabled);
        swipeToggle.setOnCheckedChangeListener((button, isChecked) -> {
            // Every change records the saved pages state, the "swipeSwitch" marker and the new
            // swipe value on the intent.
            mainFragment.intent.putExtra("page_main", maintain.isChecked());
            mainFragment.intent.putExtra("swipeSwitch", true);
            mainFragment.intent.putExtra("swipe", isChecked);
            swipeToggle.setEnabled(!isChecked);
            // Switching on inserts each row at the same index, so the last insert lands first. The
            // result is maintain, pageSet, pageEdge, swipeSet, matching the order added below.
            // Switching off removes them.
            int index = settingsAdapter.indexOf(swipeToggle) + 1;
            if (isChecked) {
                settingsAdapter.insertItemAt(swipeSet, index);
                settingsAdapter.insertItemAt(pageEdge, index);
                settingsAdapter.insertItemAt(pageSet, index);
                settingsAdapter.insertItemAt(maintain, index);
            } else {
                // Removal is matched by item, so the order here does not matter.
                settingsAdapter.removeItem(maintain);
                settingsAdapter.removeItem(pageSet);
                settingsAdapter.removeItem(pageEdge);
                settingsAdapter.removeItem(swipeSet);
            }

            if (isChecked) {
                // While page swipe is on, force edge follows the edge value read in onInit; off
                // always clears it.
                BrowserWebView.setForceEdge(edgeEnabled);
            } else BrowserWebView.setForceEdge(false);
        });
        settingsAdapter.addItem(swipeToggle);
        // Same order as the insertions in the listener, so both paths produce the same list.
        if (swipeEnabled) {
            settingsAdapter.addItem(maintain);
            settingsAdapter.addItem(pageSet);
            settingsAdapter.addItem(pageEdge);
            settingsAdapter.addItem(swipeSet);
        }

        item = new SettingItem(getString(R.string.display_scroll_bar), null);
        item.setChecked(scrollBarEnabled);
        // Scroll bar, like force, only records its change on the intent.
        item.setOnCheckedChangeListener((button, isChecked) -> {
            mainFragment.intent.putExtra("scrollBarSwitch", true);
            mainFragment.intent.putExtra("scrollBar", isChecked);
        });
        settingsAdapter.addItem(item);

        item = new SettingItem(getString(R.string.post_top), null);
        item.setChecked(postTopEnabled);
        item.setOnCheckedChangeListener((button, isChecked) -> {
            // Post top applies at once to MainActivity and is saved to Settings.
            MainActivity.fullscreenEnabled = isChecked;
            Settings.setPostTopSwitch(isChecked);
        });
        settingsAdapter.addItem(item);
        binding.listView.setAdapter(settingsAdapter);
        // Dispatches taps by item key; plain toggles have a null key and are ignored.
        binding.listView.setOnTouchListener(new RecyclerTouchListener(binding.listView, (view1, position) -> {
            String key = settingsAdapter.getItem(position).getKey();
            if (key == null) return;
            switch (key) {
                case "pageSet":
                    createPageDialog(swipeToggle, pageSet).show();
                    break;
                case "refreshSet":
                    refreshMode = 0;
                    binding.restoreHolder.setVisibility(View.GONE);
                    binding.textSizeHolder.setVisibility(View.VISIBLE);
                    pageSwipeView.setVisibility(View.GONE);
                    // The preview refresh view is enabled and given the stored distance so the
                    // user can test a pull.
                    binding.webRefresh.setEnabled(true);
                    binding.sizeWatch.setChecked(false);
                    mainFragment.binding.title.setText(R.string.pull_to_refresh);
                    // Seek bar position for the stored trigger distance
                    int progress = ((refreshSensitivity - 100) / 4);
                    binding.textSize.setProgress(progress);
                    // The label shows the seek bar position with an "s" suffix, for example "50s".
                    binding.text.setText(String.format("%ss", progress));
                    binding.webRefresh.setDistanceToTriggerSync(refreshSensitivity);
                    // The preview spinner stops at once, so a pull only shows the gesture and
                    // loads nothing.
                    binding.webRefresh.setOnRefreshListener(() -> binding.webRefresh.setRefreshing(false));
                    break;
                case "swipeSet":
                    // Swipe mode turns the pull preview off, shows the pager preview, and uses the
                    // stored value directly as seek bar progress.
                    refreshMode = 1;
                    binding.restoreHolder.setVisibility(View.GONE);
                    binding.textSizeHolder.setVisibility(View.VISIBLE);
                    pageSwipeView.setVisibility(View.VISIBLE);
                    binding.webRefresh.setEnabled(false);
                    binding.sizeWatch.setChecked(false);
                    mainFragment.binding.title.setText(R.string.page_swipe);
                    binding.textSize.setProgress(swipeSensitivity);
                    binding.text.setText(String.format("%ss", swipeSensitivity));
                    if (pageAdapter == null) {
                        pageAdapter = new StripePagerAdapter(mainFragment.getActivity());
                        pageSwipeView.setAdapter(pageAdapter);
                        // The pager starts at position 1000.
                        pageSwipeView.setCurrentItem(1000, false);
                    }
                    break;
            }
        }, null));
        binding.textSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                binding.textSize.setProgress(progress);
                binding.text.setText(String.format("%ss", progress));
                if (refreshMode == 0) {
                    // Inverse of the mapping used when the panel opens: progress 50 gives 50 * 4 +
                    // 100 = 300. Integer division there drops remainders, so a stored 302 opens at
                    // 50 and is saved back as 300.
                    refreshSensitivity = progress * 4 + 100;
                    binding.webRefresh.setDistanceToTriggerSync(refreshSensitivity);
                    Settings.setRefreshSens(refreshSensitivity);
                    // Each step is saved and pushed to the main activity's refresh view while
                    // dragging.
                    MainActivity.getInstance().viewBinding.swipeRefresh.setDistanceToTriggerSync(refreshSensitivity);
                } else {
                    swipeSensitivity = progress;
                    // Progress is in dp and converted to pixels for the fling distance.
                    ScrollGestures.setFlingDistance(Settings.dpToPx(progress));
                    if (progress > 0) {
                        Settings.setSwipeSens(progress);
                    } else Settings.removePref("swipeSens");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag clears sizeWatch, since the value no longer matches what
                // sizeWatch sets.
                if (binding.sizeWatch.isChecked()) binding.sizeWatch.setChecked(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
// Not used
            }
        });
        // Checking sizeWatch moves the seek bar to 50 for refresh (a 300 distance) or to 0 for
        // swipe (pref removed); the seek bar listener above then applies and saves the value.
        binding.sizeWatch.setOnClickListener(view1 -> {
            if (binding.sizeWatch.isChecked()) {
                if (refreshMode == 0) {
                    binding.textSize.setProgress(50);
                } else if (refreshMode == 1) binding.textSize.setProgress(0);
            }
        });
    }
}
