package app.attrs;

import core.BasePage;
import core.Navigator;
import core.Prefs;

import pages.Page;
import pages.PageManager;

import fragments.DetailFragment;

import dialogs.MessageDialog;

import locale.LocaleUtils;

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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

import databinding.SettingsPageBinding;

import options.ItemTouchListener;
import options.SettingAdapter;
import options.SettingItem;

import lockview.PatternListener;

import lockutils.ColorUtils;
import lockutils.PatternUtils;

import themes.ThemeContextWrapper;

public class PatternLockFragment extends BasePage {
	private PatternLockView patternView;
	private TextView titleView;
	private String pattern, savedPattern;
	private Intent intent;
	private boolean goAdAllow, goClear;
	private SettingsPageBinding binding;
	private PageManager pager;
	private MessageDialog dialog;
	private int tabIndex = -1;
	private static Boolean downloadBlockEnabled;
	private final Activity activity;

	public PatternLockFragment(ComponentActivity c) {
		super(c);
		activity = c;
	}

	@Override
	public boolean onBackPressed() {
		if (!pager.getPages().isEmpty()) {
			if (goAdAllow) {
				return super.onBackPressed();
			} else if (goClear) {
				return super.onBackPressed();
			}
			Page currentFragment = pager.getCurrentPage();
			if (currentFragment != null && currentFragment.isRemovable()) {
				pager.remove(currentFragment);
				pager.commit();
				pager.show(currentFragment.getPrevious());
			}
			if (pager.getPages().isEmpty()) {
				titleView.setText(R.string.setting);
			}
			return false;
		} else {
			setResult(Activity.RESULT_OK, intent);
		}
		return super.onBackPressed();
	}

	@Override
	public View createView() {
		binding = SettingsPageBinding.inflate(getLayoutInflater());
		return binding.getRoot();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated() {
		intent = new Intent();
		pager = new PageManager(this);
		titleView = binding.titleView;
		Intent extras = getIntent();
		goClear = extras.getBooleanExtra("goClear", false);
		binding.backButton.setOnClickListener(e -> Navigator.back());
		if (LocaleUtils.isRtl()) {
			binding.backButton.setRotationY(180);
		}
		if (!goClear) {
			ArrayList<SettingItem> itemList = new ArrayList<>();
			Boolean safe = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					Prefs.getSafeBrowsing() : null;
			SettingItem safeMode = new SettingItem(getString(R.string.safeMode), null);
			safeMode.setIcon(R.attr.safe);
			safeMode.setChecked(safe != null ? safe : true);
			safeMode.setOnCheckedChangeListener((b, isChecked) -> {
				if (safe != null) {
					intent.putExtra("safeSwitch", true);
					intent.putExtra("safe", isChecked);
				} else if (!b.isChecked()) {
					b.setChecked(true);
				}
			});
			itemList.add(safeMode);
			SettingItem dnt = new SettingItem(getString(R.string.doNotTrack), null);
			dnt.setIcon(R.attr.dnt);
			dnt.setChecked(Prefs.isDoNotTrack());
			dnt.setOnCheckedChangeListener((b, isChecked) -> {
				intent.putExtra("dntSwitch", true);
				intent.putExtra("DNT", isChecked);
			});
			itemList.add(dnt);

			SettingItem passCode = new SettingItem(getString(R.string.passCode), null);
			passCode.setIcon(R.attr.passCode);
			passCode.setChecked(!Prefs.getPattern().isEmpty());
			passCode.setOnCheckedChangeListener((b, isChecked) -> {
				if (isChecked) {
					showPatternSetup(b);
				} else {
					intent.putExtra("pattern", "");
				}
			});
			itemList.add(passCode);
			SettingItem thirdParty = new SettingItem(getString(R.string.allowThird), null);
			thirdParty.setIcon(R.attr.thirdParty);
			thirdParty.setChecked(Prefs.isThirdPartyAllowed());
			thirdParty.setOnCheckedChangeListener((s, isChecked) -> Prefs.setThirdPartyAllowed(isChecked));
			itemList.add(thirdParty);
			if (downloadBlockEnabled == null) {
				downloadBlockEnabled = Prefs.getBoolean("downloadBlockSwitch", true);
			}
			SettingItem download = new SettingItem(getString(R.string.downloadBlock), null);
			download.setIcon(R.attr.downloadBlock);
			download.setChecked(downloadBlockEnabled);
			download.setOnCheckedChangeListener((s, isChecked) -> {
				Prefs.putBoolean("downloadBlockSwitch", isChecked);
				downloadBlockEnabled = isChecked;
			});
			itemList.add(download);
			SettingItem last = new SettingItem(getString(R.string.last), null);
			last.setIcon(R.attr.last);
			itemList.add(last);
			RecyclerView recyclerView = new RecyclerView(new ThemeContextWrapper(activity
					, R.style.Theme_Browser_Google));
			recyclerView.setLayoutManager(new LinearLayoutManager(activity));
			recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
			recyclerView.setItemAnimator(null);
			SettingAdapter recyclerAdapter = new SettingAdapter(activity);
			recyclerAdapter.setItems(itemList);
			recyclerView.setAdapter(recyclerAdapter);
			recyclerView.setOnTouchListener(new ItemTouchListener(recyclerView , (view, position) -> {
				if (position == itemList.size() - 1) {
					openNewTab();
				}
			}));
			binding.container.addView(recyclerView);
		} else {
			goAdAllow = extras.getBooleanExtra("goAdAllow", false);
			openNewTab();
		}
	}

	private void openNewTab() {
		DetailFragment fr = new DetailFragment();
		fr.setAdAllow(goAdAllow);
		pager.prepare(++tabIndex, false);
		pager.add(binding.container, fr, tabIndex);
		pager.commit();
	}

	public static boolean isDownloadBlocked(Context context) {
		if (downloadBlockEnabled == null) {
			downloadBlockEnabled = Prefs.getBoolean("downloadBlockSwitch", true);
		}
		return downloadBlockEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Prefs.getDownloadPath(context).isEmpty();
	}

	private final PatternListener patternListener = new PatternListener() {
		@Override
		public void onPatternComplete(List<PatternLockView.Dot> list) {
			String inputPattern = PatternUtils.patternToString(patternView, list);
			if (savedPattern != null && savedPattern.equals(inputPattern)) {
				pattern = PatternUtils.encodePattern(patternView, list);
				patternView.setEnabled(false);
				dialog.setPositiveEnabled(true);
				dialog.setMessage(R.string.again);
				dialog.setPositiveText(R.string.done);
			} else if (savedPattern != null) {
				patternView.setCorrectStateColor(Color.parseColor("#C54966"));
				dialog.setMessage(R.string.cancel);
			} else {
				if (inputPattern.length() < 4) {
					MainActivity.instance.showToast(R.string.wrongPass);
					patternView.setCorrectStateColor(Color.parseColor("#C54966"));
					dialog.setNegativeText(R.string.cancel);
				} else {
					patternView.setEnabled(false);
					savedPattern = inputPattern;
					dialog.setPositiveEnabled(true);
					dialog.setNegativeText(android.R.string.cancel);
					dialog.setPositiveText(R.string.ok);
					dialog.setMessage(R.string.againPass);
				}
			}
		}

		@Override
		public void onPatternProgress(List<PatternLockView.Dot> pattern) {}

		@Override
		public void onPatternStarted() {}

		@Override
		public void onPatternCleared() {
			patternView.setCorrectStateColor(ColorUtils.getColor(activity,
					R.color.grey_700));
		}
	};

	private void showPatternSetup(CompoundButton b) {
		pattern = null;
		savedPattern = null;
		dialog = new MessageDialog(activity, null);
		dialog.setButtons(v -> {
			if (dialog.getPositiveText().equals(getString(R.string.ok))) {
				patternView.clearPattern();
				patternView.setEnabled(true);
				dialog.setPositiveLabel("");
				dialog.setPositiveEnabled(false);
				dialog.setMessage(R.string.confirmPass);
			} else if (dialog.getPositiveText().equals(getString(R.string.done))) {
				dialog.dismiss();
				confirmPattern(pattern, b);
			} else {
				dialog.cancel();
			}
		}, v -> {
			if (dialog.getNegativeText().equals(getString(R.string.cancel))) {
				patternView.clearPattern();
				dialog.setPositiveEnabled(false);
			} else {
				dialog.cancel();
			}
		});
		dialog.setOnDismiss(() -> {
			if (Prefs.getPattern().isEmpty()) {
				b.setChecked(false);
			} else {
				intent.putExtra("pattern", Prefs.getPattern());
			}
		});
		patternView = new PatternLockView(activity);
		ViewGroup.LayoutParams
				params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Prefs.dpToPx
						(280));
		patternView.setLayoutParams(params);
		patternView.setPaddingRelative(0, 0, Prefs.dpToPx(10), 0);
		patternView.setTactileFeedbackEnabled(false);
		patternView.setNormalStateColor(MainActivity.instance.getAttrColor(R.attr.patternColor));
		patternView.addPatternLockListener(patternListener);
		dialog.setView(patternView);
		dialog.setNegativeText(android.R.string.cancel);
		dialog.setPositiveLabel("");
		dialog.setMessage(R.string.inputPass);
		dialog.show();
		dialog.setPositiveEnabled(false);
	}

	private void confirmPattern(String inputText, CompoundButton b) {
		MessageDialog dialog = new MessageDialog(activity, R.string.safePass);
		dialog.setButtons(v -> {
			dialog.dismiss();
			if (inputText != null) intent.putExtra("pattern", inputText);
		}, v -> {
			dialog.dismiss();
			b.setChecked(false);
		});
		dialog.show();
	}

	@Override
	protected void destroyView() {
		super.destroyView();
		MainActivity.needsRefresh = true;
		if (patternView != null) {
			patternView.removePatternLockListener(patternListener);
		}
		binding = null;
	}

	public SettingsPageBinding getBinding() {
		return binding;
	}
}
