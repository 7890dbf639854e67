/*
 * Shows the ad-filter settings list and reacts to its rows: a toggle that turns blocking on or
 * off, a level switch shown only while blocking is on, and rows keyed "0" to "3" that open data
 * clearing, the allow-list panel, a day-count slider and a counter reset. Row clicks come in
 * through RecyclerTouchListener and are dispatched by key in onItemClick. Back presses close the
 * allow-list panel before the page, and on close AdBlocker is reloaded in the background when the
 * panel reported changes.
 */
package adfilter;

import app.ui.ScreenHost;
import app.ui.ScreenStack;
import app.ui.Settings;

import app.ui2.DialogItemView;
import app.ui2.SeekBarPanel;

import app.shared.LocaleUtils;
import app.shared.PageTools;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.compat.SecuritySettingsFragment;

import java.util.ArrayList;
import java.util.UnknownFormatConversionException;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import ui.binding.SettingsBinding;

import app.list.SettingItem;
import app.list.SettingsAdapter;
import settings.SettingsDecoration;
import touch.RecyclerTouchListener;

public class SettingsPage extends ScreenHost implements RecyclerTouchListener.ItemClickListener {

    private final MainActivity activity4;
    private final ArrayList<SettingItem> items;
    /**
     * Row keys matched in onItemClick; the toggle and level rows use "", so their clicks fall
     * through to default.
     */
    private final String typeClearData = "0";
    private final String typeAdAllow = "1";
    private final String typeSeekBar = "2";
    private final String typeReset = "3";
    private SettingsAdapter adapter;
    private RecyclerView recycler;
    private SettingsBinding binding;
    /**
     * Becomes true only when the panel is dirty as it closes; closeWithResult reads it to decide
     * whether to reload.
     */
    private boolean dataChanged = false;
    /**
     * Non-null only while the allow-list panel is open, which is how handleBack knows to send back
     * presses to it.
     */
    private BlockListPanel dialog;

    public SettingsPage(ComponentActivity activity) {
        super(activity);
        activity4 = (MainActivity) activity;
        items = new ArrayList<>();
    }

    private String formatCount(int count) {
        // Zero and negative counts show the "none" string instead of a plural.
        if (count > 0) {
            try {
                return activity4.getResources().getQuantityString(R.plurals.countNumber, count, count);
            } catch (UnknownFormatConversionException e) {
                return String.valueOf(count);
            }
        } else {
            return activity4.getString(R.string.none);
        }
    }

    private void showResetDialog() {
        DialogItemView dlg = new DialogItemView(activity4, R.string.block);
        dlg.setMessageRes(R.string.adReset);
        dlg.setClickListeners(v -> {
            dlg.dismiss();
            // Clears both the in-memory counter and the stored one, so both read 0 afterwards.
            AdSettingsDialog.adCount = 0;
            Settings.setAdsCount(0);
            MainActivity.sessionStore.showMessage(R.string.noAdsCount);
        }, v -> dlg.dismiss());
        dlg.show();
    }

    private void showAdAllowDialog() {
        // The title shows the allow-list name while the panel is open; handleBack puts the page
        // title back.
        setStatusText(R.string.afAllow);
        dialog = new BlockListPanel(activity4, this);
        dialog.showListView();
    }

    private void showSeekBarDialog() {
        SeekBarPanel dlg = new SeekBarPanel(activity4);
        dlg.setMessageRes(R.string.adFilterAdsDate);
        dlg.setFirstCheckBoxTextRes(R.string.direct);
        // The slider runs from 0 to 60, and 15 is passed as the checked progress; the check box is
        // ticked on open only when the stored day count is 15.
        dlg.setMaxProgress(60);
        dlg.setCheckedProgress(15);
        dlg.setClickListeners(v -> {
            dlg.dismiss();
            // Saves only when the value changed and then finds the slider row by its key, so the
            // row's position doesn't matter. With 15 stored and the slider at 30, setAdDay(30)
            // runs and the row shows 30 formatted.
            if (AdBlocker.getAdDay() != dlg.getProgress()) {
                AdBlocker.setAdDay(dlg.getProgress());
                adapter.getItem(adapter.indexOfKey(typeSeekBar)).setValue(formatCount(AdBlocker.getAdDay()));
                adapter.notifyItemChanged(adapter.indexOfKey(typeSeekBar));
            }
        }, v -> dlg.dismiss());
        dlg.show();
        dlg.setToggleChecked(AdBlocker.getAdDay() == 15);
        final CheckBox direct = dlg.getFirstCheckBox();
        dlg.setProgressListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the slider by hand unticks the check box; changes made in code pass
                // fromUser as false and leave it alone.
                if (fromUser && direct.isChecked()) {
                    direct.setChecked(false);
                }
                dlg.setTitle(formatCount(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The listener is attached before this value is set, so any change event from it arrives
        // with fromUser false and keeps the check box as set above.
        dlg.setProgressValue(AdBlocker.getAdDay());
    }

    public SettingsBinding getBinding() {
        return binding;
    }

    public void setStatusText(int resId) {
        binding.title.setText(resId);
    }

    @Override
    public void onItemClick(View v, int position) {
        String key = adapter.getItems().get(position).getKey();

        switch (key) {
            case typeClearData: {
                // Both flags reach the security settings screen as its result intent.
                Intent intent = new Intent();
                intent.putExtra("goClear", true);
                intent.putExtra("goAdAllow", true);

                // The screen opens after a 100 ms delay instead of inside the click itself.
                v.postDelayed(() -> {
                    ScreenHost screen = new SecuritySettingsFragment(activity4);
                    screen.setResultIntent(intent);
                    screen.attachView();
                }, 100);
                return;
            }
            case typeAdAllow:
                showAdAllowDialog();
                return;
            case typeSeekBar:
                showSeekBarDialog();
                return;
            case typeReset:
                showResetDialog();
                return;
            default:
                return;
        }
    }

    @Override
    public boolean handleBack() {
        // While the panel exists, back is handled here and the page stays open. dataChanged keeps
        // any earlier change and also takes the panel's dirty flag when it closes.
        if (dialog != null) {
            // Only when the panel's handleBack returns true is it hidden and dropped; otherwise it
            // stays open.
            if (dialog.handleBack()) {
                dialog.hideListView();
                setStatusText(R.string.adFilter);
                dataChanged = dataChanged || dialog.isDirty();
                dialog = null;
            }
            return false;
        } else {
            return super.handleBack();
        }
    }

    @Override
    public View createView() {
        binding = SettingsBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void closeWithResult() {
        super.closeWithResult();
        // settingsChanged is set on every close, whether or not anything changed.
        MainActivity.settingsChanged = true;
        recycler.setAdapter(null);
        if (dataChanged) {
            // The reload runs on the shared executor, off the calling thread, and only when the
            // panel reported a change.
            RequestHeaderCache.executor.execute(() -> AdBlocker.reload(activity4));
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onAttached() {
        binding.backButton.setOnClickListener(view -> ScreenStack.handleBackPressed());
        if (LocaleUtils.isRtl()) {
            binding.backIcon.setRotationY(180);
        }
        final SettingItem adLevelItem = new SettingItem(activity4.getString(R.string.adLevel), "");
        final SettingItem adToggleItem = new SettingItem(activity4.getString(R.string.adBlock), "");
        // The row's enabled state is always the opposite of the toggle, both here and in the
        // listener.
        adToggleItem.setEnabled(!AdBlocker.isBlockEnabled());
        adToggleItem.setToggleOn(AdBlocker.isBlockEnabled());
        adToggleItem.setSecondaryListener((view, checked) -> {
            // Stores 100 when blocking is turned on and 0 when it is turned off, while the level
            // switch picks between 100 and 90. loadSettings re-reads the stored value before the
            // level switch is synced from it.
            Settings.setAds(checked ? 100 : 0);
            AdBlocker.loadSettings();
            adLevelItem.setChecked(AdBlocker.isBlockAll());
            adToggleItem.setEnabled(!checked);
            // The level row sits at position 1, directly under the toggle, while blocking is on.
            if (checked) adapter.insertItemAt(adLevelItem, 1);
            else adapter.removeItemAt(1);
        });
        items.add(adToggleItem);

        adLevelItem.setSwitchVisible(true);
        adLevelItem.setChecked(AdBlocker.isBlockAll()); //전체차단 활성 비활성
        adLevelItem.setOnCheckedChangeListener((view, checked) -> {
            Settings.setAds(checked ? 100 : 90);
            AdBlocker.loadSettings();
        });
        // Matches the toggle listener: the level row sits at index 1 only while blocking is on.
        if (AdBlocker.isBlockEnabled()) {
            items.add(adLevelItem);
        }

        final SettingItem dataItem = new SettingItem(activity4.getString(R.string.afAllow), typeAdAllow);
        dataItem.setValue(PageTools.formatNumber(AdBlocker.getRuleCount()));
        items.add(dataItem);

        final SettingItem seekItem = new SettingItem(activity4.getString(R.string.adFilterAdsDate), typeSeekBar);
        seekItem.setValue(formatCount(AdBlocker.getAdDay()));
        items.add(seekItem);

        final SettingItem clearItem = new SettingItem(activity4.getString(R.string.clearData), typeClearData);
        items.add(clearItem);

        final SettingItem resetItem = new SettingItem(activity4.getString(R.string.adReset), typeReset);
        items.add(resetItem);

        adapter = new SettingsAdapter(activity4);
        adapter.setItems(items);

        recycler = binding.recyclerView;
        // With no item animator, inserting and removing the level row at position 1 happens
        // without animation.
        recycler.addItemDecoration(new SettingsDecoration(activity4, adapter));
        recycler.setItemAnimator(null);
        recycler.setAdapter(adapter);
        // The touch listener passes row clicks to onItemClick on this page.
        recycler.setOnTouchListener(new RecyclerTouchListener(recycler, this));
    }
}
