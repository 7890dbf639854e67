/*
 * Shows a privacy settings page with switches for safe browsing, do-not-track, a pattern passcode,
 * third-party cookies and download blocking, plus a last row that opens a site data sub page.
 * Changes to safe browsing, do-not-track and the pattern go into one shared Intent as extras, and
 * removeView hands that Intent to MainActivity. Cookie and download choices are written to
 * Settings at once. Setting a passcode runs a dialog in which the pattern is drawn twice and then
 * confirmed. When the arguments carry goClear, the list is skipped and the site data sub page
 * opens straight away.
 */
package app.attrs;

import app.base.BasePage;
import app.base.PageManager;
import app.settings.SiteDataFragment;
import app.shared.LocaleUtils;
import app.ui.ScreenHost;
import app.ui.Settings;
import app.ui2.DialogItemView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

import ui.binding.LinearFrameBinding;

import touch.RecyclerTouchListener;
import app.list.SettingsAdapter;
import app.list.SettingItem;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import com.andrognito.patternlockview.utils.ResourceUtils;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import androidx.appcompat.view.ContextThemeWrapper;

public class PatternLockFragment extends BasePage {
	private PatternLockView patternView;
	private TextView titleView;
	private String pattern, savedPattern;
	private Intent intent;
	/**
	 * Both flags come from the arguments, and either one makes isClosable let the whole page close
	 * even while a sub page is open.
	 */
	private boolean goAdAllow, goClear;
	private LinearFrameBinding binding;
	private PageManager pager;
	private DialogItemView dialog;
	/**
	 * Starts at -1 because openNewTab pre-increments it, so the first sub page gets index 0.
	 */
	private int tabIndex = -1;
	/**
	 * Static cache shared by every instance and by isDownloadBlocked; null means it has not been
	 * read from Settings yet.
	 */
	private static Boolean downloadBlockEnabled;
	private Activity activity;

	public PatternLockFragment() {
	}

	@Override
	public void attach(ScreenHost host) {
		super.attach(host);
		activity = host.getActivity();
		pager = new PageManager(host);
	}

	/**
	 * A back press first closes an open sub page (site data); only then may the page itself close.
	 * MainActivity asks this before removing the page.
	 */
	@Override
	public boolean isClosable() {
		if (!pager.getPages().isEmpty()) {
			if (goAdAllow) {
				return true;
			} else if (goClear) {
				return true;
			}
			// The open sub page is removed only if it agrees to close; the removal is applied by
			// runActions and then dropped from the pager order.
			BasePage currentFragment = pager.getCurrentPage();
			if (currentFragment != null && currentFragment.isClosable()) {
				pager.removePage(currentFragment);
				pager.runActions();
				pager.removeFromOrder(currentFragment.getPosition());
			}
			// Once the last sub page is gone the title goes back to the settings title; returning
			// false consumes this back press.
			if (pager.getPages().isEmpty()) {
				titleView.setText(R.string.setting);
			}
			return false;
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
		binding = LinearFrameBinding.inflate(inflater);
		return binding.getRoot();
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view) {
		intent = new Intent();
		titleView = binding.textBack;
		// Missing arguments count as an empty bundle, so goClear and goAdAllow both default to
		// false.
		Bundle extras = getArguments() != null ? getArguments() : new Bundle();
		goClear = extras.getBoolean("goClear", false);
		binding.image1.setOnClickListener(e -> MainActivity.closeOverlayPage());
		if (LocaleUtils.isRtl()) {
			binding.image1.setRotationY(180);
		}
		if (!goClear) {
			ArrayList<SettingItem> itemList = new ArrayList<>();
			// Safe browsing is read only on API 26 (O) and later; below that, null marks the
			// setting as unsupported.
			Boolean safe = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					Settings.isSafeBrowsing() : null;
			SettingItem safeMode = new SettingItem(getString(R.string.safeMode), null);
			safeMode.setIconAttr(R.attr.safe);
			safeMode.setChecked(safe != null ? safe : true);
			safeMode.setOnCheckedChangeListener((b, isChecked) -> {
				// When unsupported, nothing is recorded and unchecking the switch snaps it back to
				// checked.
				if (safe != null) {
					intent.putExtra("safeSwitch", true);
					intent.putExtra("safe", isChecked);
				} else if (!b.isChecked()) {
					b.setChecked(true);
				}
			});
			itemList.add(safeMode);
			SettingItem dnt = new SettingItem(getString(R.string.doNotTrack), null);
			dnt.setIconAttr(R.attr.dnt);
			dnt.setChecked(Settings.isDNT());
			dnt.setOnCheckedChangeListener((b, isChecked) -> {
				intent.putExtra("dntSwitch", true);
				intent.putExtra("DNT", isChecked);
			});
			itemList.add(dnt);

			SettingItem passCode = new SettingItem(getString(R.string.passCode), null);
			passCode.setIconAttr(R.attr.passCode);
			// Checked when a stored pattern exists; checking starts the draw-twice setup and
			// unchecking records an empty pattern.
			passCode.setChecked(!Settings.getPattern().isEmpty());
			passCode.setOnCheckedChangeListener((b, isChecked) -> {
				if (isChecked) {
					showPatternSetup(b);
				} else {
					intent.putExtra("pattern", "");
				}
			});
			itemList.add(passCode);
			SettingItem thirdParty = new SettingItem(getString(R.string.allowThird), null);
			thirdParty.setIconAttr(R.attr.thirdParty);
			thirdParty.setChecked(Settings.isOtherCookie());
			// Saved to Settings right away instead of passing through the result Intent.
			thirdParty.setOnCheckedChangeListener((s, isChecked) -> Settings.setOtherCookie(isChecked));
			itemList.add(thirdParty);
			if (downloadBlockEnabled == null) {
				downloadBlockEnabled = Settings.getBooleanOr("downloadBlockSwitch", true);
			}
			SettingItem download = new SettingItem(getString(R.string.downloadBlock), null);
			download.setIconAttr(R.attr.downloadBlock);
			download.setChecked(downloadBlockEnabled);
			download.setOnCheckedChangeListener((s, isChecked) -> {
				// Updates both the preference and the static cache so isDownloadBlocked sees the
				// new value.
				Settings.putBoolean("downloadBlockSwitch", isChecked);
				downloadBlockEnabled = isChecked;
			});
			itemList.add(download);
			// The last row has no checked state; tapping it opens the site data sub page.
			SettingItem last = new SettingItem(getString(R.string.last), null);
			last.setIconAttr(R.attr.last);
			itemList.add(last);
			RecyclerView recyclerView = new RecyclerView(new ContextThemeWrapper(activity
					, R.style.Theme_Browser_Google));
			recyclerView.setLayoutManager(new LinearLayoutManager(activity));
			recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
			recyclerView.setItemAnimator(null);
			SettingsAdapter recyclerAdapter = new SettingsAdapter(activity);
			recyclerAdapter.setItems(itemList);
			recyclerView.setAdapter(recyclerAdapter);
			recyclerView.setOnTouchListener(new RecyclerTouchListener(recyclerView , (v, position) -> {
				// Only taps on the final row react; with the six rows here that is position 5.
				if (position == itemList.size() - 1) {
					openNewTab();
				}
			}));
			binding.visible.addView(recyclerView);
		} else {
			// goAdAllow is read only in goClear mode and is passed on to the site data page.
			goAdAllow = extras.getBoolean("goAdAllow", false);
			openNewTab();
		}
	}

	/**
	 * Each call adds a new site data page at the next index, attaches it inside binding.visible
	 * and applies the change with runActions.
	 */
	private void openNewTab() {
		SiteDataFragment fr = new SiteDataFragment();
		fr.setStartAllowedFlag(goAdAllow);
		pager.addToOrder(++tabIndex, false);
		pager.attachPageView(binding.visible, fr, tabIndex);
		pager.runActions();
	}

	public static boolean isDownloadBlocked(Context context) {
		if (downloadBlockEnabled == null) {
			downloadBlockEnabled = Settings.getBooleanOr("downloadBlockSwitch", true);
		}
		// && binds tighter than ||, so downloads are blocked when the flag is on, or below API 29
		// when no download path is set; flag off, API 28, empty path gives true, and flag off on
		// API 29 gives false.
		return downloadBlockEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && Settings.getDownloadPath(context).isEmpty();
	}

	/**
	 * The first valid draw is stored as savedPattern; the second draw must match it, and only its
	 * SHA-1 form becomes the pattern that gets saved.
	 */
	private final PatternLockViewListener patternListener = new PatternLockViewListener() {
		@Override
		public void onComplete(List<PatternLockView.Dot> list) {
			String inputPattern = PatternLockUtils.patternToString(patternView, list);
			// A matching second draw locks the view and changes the first button to done, which
			// the dialog click handler reads as the signal to confirm.
			if (savedPattern != null && savedPattern.equals(inputPattern)) {
				pattern = PatternLockUtils.patternToSha1(patternView, list);
				patternView.setEnabled(false);
				dialog.setFirstButtonEnabled(true);
				dialog.setMessageRes(R.string.again);
				dialog.setFirstButtonTextRes(R.string.done);
			} else if (savedPattern != null) {
				patternView.setCorrectStateColor(Color.parseColor("#C54966"));
				dialog.setMessageRes(R.string.cancel);
			} else {
				// A first draw shorter than four characters is shown in red and rejected, and the
				// second button gets the label the click handler treats as clearing the drawing.
				if (inputPattern.length() < 4) {
					MainActivity.sessionStore.showMessage(R.string.wrongPass);
					patternView.setCorrectStateColor(Color.parseColor("#C54966"));
					dialog.setSecondButtonTextRes(R.string.cancel);
				} else {
					// An accepted first draw locks the view and labels the first button ok, which
					// the click handler reads as a request to start the second draw.
					patternView.setEnabled(false);
					savedPattern = inputPattern;
					dialog.setFirstButtonEnabled(true);
					dialog.setSecondButtonTextRes(android.R.string.cancel);
					dialog.setFirstButtonTextRes(R.string.ok);
					dialog.setMessageRes(R.string.againPass);
				}
			}
		}

		@Override
		public void onProgress(List<PatternLockView.Dot> pattern) {}

		@Override
		public void onStarted() {}

		@Override
		public void onCleared() {
			// Clearing the view resets the red error color to grey.
			patternView.setCorrectStateColor(ResourceUtils.getColor(activity,
					R.color.grey_700));
		}
	};

	private void showPatternSetup(CompoundButton b) {
		// Both fields are reset so each setup starts from an empty first draw.
		pattern = null;
		savedPattern = null;
		dialog = new DialogItemView(activity, (String) null);
		dialog.setClickListeners(v -> {
			// The first button acts on its current label: ok starts the confirming draw, done
			// finishes setup, and any other label only dismisses.
			if (dialog.getFirstButtonText().equals(getString(R.string.ok))) {
				patternView.clearPattern();
				patternView.setEnabled(true);
				dialog.setFirstButtonText("");
				dialog.setFirstButtonEnabled(false);
				dialog.setMessageRes(R.string.confirmPass);
			} else if (dialog.getFirstButtonText().equals(getString(R.string.done))) {
				// The dismiss listener is replaced first, so closing the dialog here does not
				// uncheck the switch before confirmPattern runs.
				dialog.setOnDismissListener(() -> {});
				dialog.dismiss();
				confirmPattern(pattern, b);
			} else {
				dialog.dismiss();
			}
		}, v -> {
			// The app's own cancel label clears the drawing for another try, while the platform
			// cancel label closes the dialog.
			if (dialog.getSecondButtonText().equals(getString(R.string.cancel))) {
				patternView.clearPattern();
				dialog.setFirstButtonEnabled(false);
			} else {
				dialog.dismiss();
			}
		});
		// Closing the dialog without finishing setup unchecks the switch if no pattern is stored;
		// otherwise the stored pattern is recorded again.
		dialog.setOnDismissListener(() -> {
			if (Settings.getPattern().isEmpty()) {
				b.setChecked(false);
			} else {
				intent.putExtra("pattern", Settings.getPattern());
			}
		});
		patternView = new PatternLockView(activity);
		ViewGroup.LayoutParams
				params =
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Settings.dpToPx
						(280));
		patternView.setLayoutParams(params);
		patternView.setPaddingRelative(0, 0, Settings.dpToPx(10), 0);
		patternView.setTactileFeedbackEnabled(false);
		patternView.setNormalStateColor(MainActivity.sessionStore.getThemeData(R.attr.patternColor));
		patternView.addPatternLockListener(patternListener);
		dialog.setCustomView(patternView);
		dialog.setSecondButtonTextRes(android.R.string.cancel);
		dialog.setFirstButtonText("");
		dialog.setMessageRes(R.string.inputPass);
		dialog.show();
		// The first button stays disabled until a first draw is accepted.
		dialog.setFirstButtonEnabled(false);
	}

	private void confirmPattern(String inputText, CompoundButton b) {
		DialogItemView dialog = new DialogItemView(activity, R.string.safePass);
		dialog.setClickListeners(v -> {
			dialog.dismiss();
			// Only accepting records the hashed pattern; declining unchecks the switch instead.
			if (inputText != null) intent.putExtra("pattern", inputText);
		}, v -> {
			dialog.dismiss();
			b.setChecked(false);
		});
		dialog.show();
	}

	/** Closing the page hands its choices to MainActivity, as the screen's result did. */
	@Override
	public void removeView() {
		super.removeView();
		// The collected extras are applied when the page closes, and the listener is detached
		// before the binding is dropped.
		MainActivity.getInstance().applyPrivacySettings(intent);
		if (patternView != null) {
			patternView.removePatternLockListener(patternListener);
		}
		binding = null;
	}

	public LinearFrameBinding getBinding() {
		return binding;
	}
}
