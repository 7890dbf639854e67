/*
 * Shows the ad-block settings list and turns taps into dialogs that change AdBlockManager's static
 * settings. onViewCreated builds the items once: a block switch, a strict-mode checkbox present
 * only while blocking is on, then the filter lists, cache days, clear and reset. The action string
 * on each item routes taps in onItemClick. Changes made in the filter-list panel are gathered in
 * aChanged and applied in onStop by rebuilding AdBlockManager on a worker thread.
 */
package adblock;

import app.BaseFragment;
import app.Navigator;
import app.Settings;

import dialog.ConfirmDialog;
import dialog.SeekBarDialog;

import util.LocaleHelper;
import util.NumberUtils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.attrs.PatternLockFragment;

import java.util.ArrayList;
import java.util.UnknownFormatConversionException;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.Worker;

import databinding.SettingsListBinding;

import list.DividerDecoration;
import list.ItemTouchListener;
import list.ListAdapter;
import list.ListItem;

public class AdBlockSettingsFragment extends BaseFragment implements ItemTouchListener.OnItemClickListener {
    /**
     * The constructor casts the given activity, so it must be a MainActivity.
     */
    private final MainActivity activity;
    private final ArrayList<ListItem> items;
    private ListAdapter adapter;
    private RecyclerView recyclerView;
    private SettingsListBinding binding;
    /**
     * Holds the filter-list panel while it is open; onBackPressed closes it and sets this back to
     * null.
     */
    private FilterListPanel aDialog;
    /**
     * These codes are stored on each ListItem and used as case labels in onItemClick. They are
     * literal-initialised finals, which makes them constants that a switch accepts.
     */
    private final String
            actionClear = "0",
            actionRules = "1",
            actionAdDay = "2",
            actionReset = "3";
    /**
     * Set once any closed filter panel reports a change; onStop reads it to decide whether to
     * reload the rules.
     */
    private boolean aChanged = false;

    public AdBlockSettingsFragment(ComponentActivity activity) {
        super(activity);
        this.activity = (MainActivity) activity;
        items = new ArrayList<>();
    }

    /**
     * A positive count uses the day plural, for example quantity 7. If the localised format has a
     * bad conversion, the bare number is shown instead. Zero or less shows the "today" string.
     */
    private String showUnit(int data) {
        if (data>0) {
            try {
                return activity.getResources().getQuantityString(R.plurals.day_plural, data, data);
            }catch (UnknownFormatConversionException e) {
                return String.valueOf(data);
            }
        } else {
            return activity.getString(R.string.today);
        }
    }

    /**
     * Zeroes the filter version both in memory and in stored settings. The dialog neither reloads
     * the rules nor refreshes this list.
     */
    private void showResetDialog() {
        ConfirmDialog dialog = new ConfirmDialog(activity, R.string.reset_confirm);
        dialog.setTitle(R.string.reset);
        dialog.setButtons(view -> {
            dialog.dismiss();
            FilterState.version = 0;
            Settings.setFilterVersion(0);
            MainActivity.notifier.showToast(R.string.continue_after_reset);
        }, view -> dialog.dismiss());
        dialog.show();
    }

    private void showFilterDialog() {
        // The title changes while the panel is open; onBackPressed restores it.
        setTitle(R.string.filter_lists);
        aDialog = new FilterListPanel(activity, this);
        aDialog.show();
    }

    private void showAdDayDialog() {
        SeekBarDialog dialog = new SeekBarDialog(activity);
        dialog.setTitle(R.string.cache_days);
        dialog.setButtonText(R.string.apply);
        // The range is 0 to 60 days, with a default of 15, the same fallback AdBlockManager uses.
        dialog.setMax(60);
        dialog.setDefaultValue(15);
        dialog.setButtons(view -> {
            dialog.dismiss();
            if(AdBlockManager.getAdDay() != dialog.getProgress()) {
                AdBlockManager.setAdDay(dialog.getProgress());
                // The strict-mode checkbox sits at index 1 only while blocking is on. That pushes
                // the cache-days row from index 2 to index 3.
                int dayPos = AdBlockManager.isAdBlockEnabled() ? 3 : 2;
                adapter.getItem(dayPos).setSummary(showUnit(AdBlockManager.getAdDay()));
                adapter.refreshItem(dayPos);
            }
        }, view -> dialog.dismiss());
        dialog.show();
        dialog.setDefaultChecked(AdBlockManager.getAdDay() == 15);
        CheckBox checkBox = dialog.getCheckBox();
        dialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the bar by hand unticks the default box; programmatic changes leave it
                // alone.
                if(fromUser && checkBox.isChecked()) checkBox.setChecked(false);
                dialog.setValueText(showUnit(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The progress is set after the listener is attached, so the change callback can fill in
        // the value text. fromUser is false here, so the default checkbox keeps its state.
        dialog.setProgress(AdBlockManager.getAdDay());
    }

    public SettingsListBinding getBinding() {
        return binding;
    }

    public void setTitle(int stringId) {
        binding.title.setText(stringId);
    }

    @Override
    public void onItemClick(View view, int position) {
        switch (((ListItem) adapter.getItems().get(position)).getAction()) {
            case actionClear:
                Intent patternIntent = new Intent();
                patternIntent.putExtra("goClear", true);
                patternIntent.putExtra("goAdAllow", true);
                // After a 100 ms delay, opens the pattern lock screen with extras that ask it to
                // clear the allow list.
                view.postDelayed(() -> {
                    BaseFragment patternLockFragment = new PatternLockFragment(activity);
                    patternLockFragment.setIntent(patternIntent);
                    patternLockFragment.show();
                }, 100);
                break;
            case actionAdDay:
                showAdDayDialog();
                break;
            case actionRules:
                showFilterDialog();
                break;
            case actionReset:
                showResetDialog();
        }
    }

    /**
     * While aDialog is set, back is handled here and returns false. The base class decides only
     * when no panel exists.
     */
    @Override
    public boolean onBackPressed() {
        if(aDialog != null) {
            if(aDialog.isShowing()) {
                aDialog.close();
                setTitle(R.string.adblock_settings);
                // Changes from earlier panel sessions are kept, so reopening the panel cannot lose
                // a pending reload.
                aChanged = aChanged || aDialog.isChanged();
                aDialog = null;
            }
        } else return super.onBackPressed();
        return false;
    }

    @Override
    public View onCreateView() {
        binding = SettingsListBinding.inflate(getInflater());
        return binding.getRoot();
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity.settingsChanged = true;
        recyclerView.setAdapter(null);
        // The rebuild runs on a worker because refresh rereads settings and reparses the whole
        // filter list.
        if(aChanged) Worker.executor.execute(() -> AdBlockManager.refresh(activity));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated() {
        binding.backButton.setOnClickListener(view -> Navigator.back());
        if (LocaleHelper.isRtl()) binding.backIcon.setRotationY(180);
        ListItem sDivider = new ListItem(activity.getString(R.string.allow_all), "");
        ListItem divider = new ListItem(activity.getString(R.string.block_ads), "");
        divider.setDividerVisible(!AdBlockManager.isAdBlockEnabled());
        divider.setSwitchChecked(AdBlockManager.isAdBlockEnabled());
        // Turning the switch on writes level 100 (strict) and off writes 0. The checkbox is then
        // synced and toggled at index 1, the slot it occupies when shown.
        divider.setOnSwitchChangeListener((buttonView, isChecked) -> {
            Settings.setAdBlockLevel(isChecked ? 100 : 0);
            AdBlockManager.reloadSettings();
            sDivider.setChecked(AdBlockManager.isAllBlocked());
            divider.setDividerVisible(!isChecked);
            adapter.toggleItem(sDivider, 1);
        });
        items.add(divider);
        sDivider.setCheckable(true);
        sDivider.setChecked(AdBlockManager.isAllBlocked());
        sDivider.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking keeps blocking on at level 90, which reloadSettings treats as enabled
            // without strict mode.
            Settings.setAdBlockLevel(isChecked ? 100 : 90);
            AdBlockManager.reloadSettings();
        });
        // The strict-mode row is added only while blocking is enabled, matching the index
        // arithmetic in showAdDayDialog.
        if(AdBlockManager.isAdBlockEnabled()) items.add(sDivider);
        ListItem adSettings = new ListItem(activity.getString(R.string.filter_lists), actionRules);
        adSettings.setSummary(NumberUtils.format(AdBlockManager.getRuleCount()));
        items.add(adSettings);
        adSettings = new ListItem(activity.getString(R.string.cache_days), actionAdDay);
        adSettings.setSummary(showUnit(AdBlockManager.getAdDay()));
        items.add(adSettings);
        ListItem clearItem = new ListItem(activity.getString(R.string.clear_patten), actionClear);
        items.add(clearItem);
        ListItem resetItem = new ListItem(activity.getString(R.string.reset), actionReset);
        items.add(resetItem);

        adapter = new ListAdapter(activity);
        adapter.setItems(items);
        recyclerView = binding.recyclerView;
        recyclerView.addItemDecoration(new DividerDecoration(activity, adapter));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(new ItemTouchListener(recyclerView, this));
    }
}
