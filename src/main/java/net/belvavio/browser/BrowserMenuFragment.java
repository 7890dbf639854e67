/*
 * Shows a two-page, swipeable menu over the browser and turns each row's click or long click into
 * either a settings toggle or the opening of another screen. The toggles cover night or filter
 * mode, fullscreen flags, the DNS VPN, background play, permanent tabs, text zoom and brightness.
 * The screens include screenshot sharing, QR decoding, printing, the locker and settings pages.
 * onInit reads the current tab and night mode, onCreateView inflates the three bindings and builds
 * the pager, and onViewCreated picks the start page, draws page dots, marks active options and
 * wires listeners. removeView undoes the stack depth and fullscreen changes and keeps the page
 * index in a static field for the next menu. The static fields outlive every instance of this
 * menu.
 */
package net.belvavio.browser;

import translate.TranslateManager;

import app.ui.ScreenHost;
import app.ui.Settings;

import app.ui2.ToolbarPanel;
import app.ui2.DialogItemView;
import app.ui2.LoadingOverlayHolder;
import app.ui2.OptionPicker;
import app.ui2.OptionData;
import app.ui2.SeekBarPanel;

import app.shared.GeneralUtils;
import app.shared.BitmapUtils;
import app.shared.LocaleUtils;
import app.shared.ColorFilterHelper;
import app.shared.PageTools;

import app.base.BasePage;

import app.browser.compat.SecuritySettingsFragment;
import app.browser.compat.ImagePage;

import adfilter.AdSettingsDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import adapter.PageAdapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.NightModeHandler;
import net.belvavio.browser.it.FilterNightMode;
import net.belvavio.browser.it.etc.ResourceBlocker;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.widget.ScrollGestures;
import net.belvavio.browser.widget.TouchTracker;

import ui.binding.TabItemBinding2;
import ui.binding.MenuBinding;
import ui.binding.PanelBinding;

import app.popupmenu.MenuAdapter;
import app.settings.BrowserDataCleaner;
import app.download.DownloadController;
import shopping.ShoppingFragment;
import download.DownloadFile;

public class BrowserMenuFragment extends BasePage implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Current browser tab read in onInit; it stays null when no browser page is current, and then
	 * the rows that need a page are never wired.
	 */
	private WebTabFragment currentTab;
	private View rootView;
	/**
	 * firstPageBinding is the outer frame whose root becomes rootView; the other two bindings are
	 * the pager's pages.
	 */
	private TabItemBinding2 firstPageBinding;
	private MenuBinding secondPageBinding;
	private PanelBinding thirdPageBinding;
	/**
	 * Flags read at setup: pageReady means a non-blank current tab, isModeOne and isModeTwo mirror
	 * NightMode.mode being 1 or above 1, hasMatch records an open translate bar, and
	 * isFooterHidden mirrors featureFlags bit 1 at view creation.
	 */
	private boolean pageReady, isModeOne, isModeTwo, hasMatch, isFooterHidden;
	/**
	 * Display-cutout result cached on the first options dialog under API 28+; null means it has
	 * not been checked yet in this process.
	 */
	private static Boolean hasDisplayCutout = null;
	/**
	 * Only one loading overlay exists at a time; each screenshot callback dismisses it and sets it
	 * back to null.
	 */
	private static LoadingOverlayHolder loadingDialog;

	private TouchTracker pager;
	private PageAdapter pagerAdapter;
	/**
	 * Pager page to reopen on; null until the first removeView, after which onViewCreated reuses
	 * it in place of the default page.
	 */
	private static Integer savedPageIndex;
	/**
	 * Time of the last throttled text-zoom preview, read by applyTextZoom.
	 */
	private static long lastZoomTime;
	/** Permanent-tab mode, applied to every web tab; kept in the "permanentMode" preference. */
	private static boolean permanentMode = Settings.getBoolean("permanentMode");
	/**
	 * Cleared by clearUrlInput so that closing the menu does not reapply fullscreen mode.
	 */
	private boolean shouldRestoreNav = true;
	private final MainActivity activity = MainActivity.getInstance();

	BrowserMenuFragment() {
		activity.hideSuggestions();
	}

	/**
	 * Fills the dot of the selected page and hollows the others; the loop stops early if the dots
	 * have not been added yet, which happens in onViewCreated.
	 */
	private final ScrollGestures.PageListenerBase pageChangeListener
			= new ScrollGestures.PageListenerBase() {
		@Override
		public void onPageSelected(int i, int status) {
			for (int j = 0; j < pagerAdapter.getCount(); j++) {
				View v = firstPageBinding.contentLayout.getChildAt(j);
				if (v == null) break;
				if (i == j)
					v.setBackgroundResource(R.drawable.circle);
				else
					v.setBackgroundResource(R.drawable.circle_2);
			}
		}
	};

	public static void showBrightnessDialog(MainActivity a) {
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		// Window brightness of -1 (no override) is passed to Settings.getBright; a negative result
		// gives a start of 50, for example 0.37 gives 37 and -1 gives -100, which becomes 50.
		float brightness = Settings.getBright(a.getWindow().getAttributes().screenBrightness);
		int startProgress = (int) (brightness * 100);
		if (startProgress < 0) startProgress = 50;
		SeekBarPanel sb = new SeekBarPanel(a);
		sb.setTextResource(R.string.brightness);
		sb.setSecondButtonTextRes(R.string.reset);
		sb.setFirstCheckBoxTextRes(R.string.auto);
		sb.setCheckedProgress(50);
		sb.setMaxProgress(100);
		// Confirming with auto checked drops the stored value and returns the window to system
		// brightness (-1); otherwise the slider value is saved as a 0–1 fraction. The second
		// button restores the brightness read when the dialog opened.
		sb.setClickListeners(v -> {
			sb.dismiss();
			if(sb.isFirstCheckBoxChecked()) {
				Settings.removePref("bright");
				GeneralUtils.setScreenBrightness(a, -1);
			}
			else {
				Settings.setBright(sb.getProgress() / 100F);
			}
		}, v -> {
			sb.dismiss();
			GeneralUtils.setScreenBrightness(a, brightness);
		});
		sb.cancelTouch();
		// The auto box starts checked only when no brightness override is in effect.
		sb.setToggleChecked(brightness == -1);
		android.widget.CheckBox autoCheck = sb.getFirstCheckBox();
		// Each change previews brightness at once; moving the slider by hand while auto is checked
		// unchecks auto so the chosen value takes effect.
		sb.setProgressListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				boolean isAuto = autoCheck.isChecked();
				if(isAuto)
					GeneralUtils.setScreenBrightness(a, -1);
				else
					GeneralUtils.setScreenBrightness(a, progress / 100F);
				if(fromUser && isAuto) autoCheck.setChecked(false);
				sb.setTitle(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
		});
		sb.setProgressValue(startProgress);
		sb.show();
	}

	@SuppressLint("SetTextI18n")
	private void toggleDnsVpn(boolean isVpnRunning) {
		Context context = activity.getApplicationContext();
		final Intent vpnService = new Intent(context, DNSVPNService.class);
		if(isVpnRunning) {
			vpnService.putExtra("stop", true);
			context.startService(vpnService);
			Settings.setDnsVpn(false);
			thirdPageBinding.footerText.setText("");
		} else {
			final Intent prepareIntent = android.net.VpnService.prepare(activity);
			if(prepareIntent != null) {
				String dnsSafetyDesc = activity.getString(R.string.option_dns_decs, activity.getString(R.string.private_dns), activity.getString(R.string.safeIfDns), activity.getString(R.string.needVPN));
				DialogItemView viewDialog = new DialogItemView(activity, dnsSafetyDesc);
				viewDialog.setTitle(MainActivity.getInstance().getString(R.string.private_dns));
				viewDialog.setSecondButtonTextRes(R.string.later_this);
				viewDialog.setFirstButtonTextRes(R.string.confirm);
				viewDialog.setClickListeners(v -> {
					viewDialog.dismiss();
					activity.activityResultLauncher.launch(prepareIntent, result1 -> {
						if (result1.getResultCode() == Activity.RESULT_OK) {
							Settings.setDnsVpn(true);
							vpnService.putExtra("dnsUrl", Settings.getDnsUrl());
							thirdPageBinding.footerText.setText("ON");
							context.startService(vpnService);
						}
					});
				}, v -> viewDialog.dismiss());
				viewDialog.show();
			} else {
				vpnService.putExtra("dnsUrl", Settings.getDnsUrl());
				Settings.setDnsVpn(true);
				thirdPageBinding.footerText.setText("ON");
				context.startService(vpnService);
			}
		}
	}

	public static void toggleDisplayMode(MainActivity a, boolean next) {
		// A forward toggle when the mode is already above 1 re-applies without forcing night;
		// otherwise the flags are reloaded and alwaysNight is the opposite of next, so a long
		// click passes true.
		if (next && NightMode.mode > 1)
			applyDisplayMode(a, false);
		else {
			NightMode.loadDarkFlags();
			applyDisplayMode(a, !next);
		}
	}

	public static void startActivityOrWarn(final Activity a, final Intent intent, String s) {
		try {
			// Only the first resolved activity is used; no match or any exception falls through to
			// the "not installed" message that names s.
			List<ResolveInfo> resInfos = a.getPackageManager().queryIntentActivities(intent, 0);
			if(!resInfos.isEmpty()) {
				ResolveInfo ri = resInfos.iterator().next();
				// The original intent is copied and pointed at the component of the first match,
				// so its action, data and extras are passed on.
				Intent intent2 = new Intent(intent);
				intent2.setPackage(ri.activityInfo.packageName);
				intent2.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				a.startActivity(intent2);
				return;
			}
		} catch(Exception ignored) {}
		MainActivity.sessionStore.showMessage(a.getString(R.string.noInstall, s));
	}

	/** Opens the current page in an app the user picks. */
	public static void openInBrowser(MainActivity a) {
		// Nothing happens without a current tab or when the tab is blank; the chooser has no
		// title.
		WebTabFragment tab = MainActivity.getVisibleBrowserTab();
		if (tab != null && !tab.isBlank()) a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(tab.getUrl())), null));
	}

	public static void toggleNotifications(MainActivity a, TextView notifyText) {
		// Any running background service is stopped and its web view paused before the flag flips,
		// so playback does not continue under the old setting.
		if (BackgroundService.hasCurrent()) {
			BrowserWebView wv = BackgroundService.getCurrent();
			if (wv != null) wv.onPause();
			a.stopBackgroundService();
		}
		WebTabFragment.backgroundPlay = !WebTabFragment.backgroundPlay;
		Settings.setBackgroundPlay(WebTabFragment.backgroundPlay);
		if (notifyText != null) notifyText.setText(WebTabFragment.backgroundPlay ? "ON" : "");

		// On API 33+, turning background play on without the notification permission starts a
		// request. When the system says a rationale should be shown, the message appears directly;
		// otherwise a dialog offers the permission request. The callback shows the message only
		// for a result of 0.
		if (Build.VERSION.SDK_INT >= 33 && WebTabFragment.backgroundPlay &&
				PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)) {
			ValueCallback<Integer> callback = result -> {
				if (result == 0) {
					MainActivity.sessionStore.showMessage(a.getString(R.string.permissionNotify));
				}
			};
			if (ActivityCompat.shouldShowRequestPermissionRationale(a, Manifest.permission.POST_NOTIFICATIONS)) {
				callback.onReceiveValue(0);
			} else {
				DialogItemView dialog = new DialogItemView(a, a.getString(R.string.permissionNotify));
				dialog.setClickListeners(v -> {
					dialog.dismiss();
					a.activityResultLauncher.setPermissionCallback(callback);
					a.activityResultLauncher.launchPermission(Manifest.permission.POST_NOTIFICATIONS);
				}, v -> {
					dialog.dismiss();
					callback.onReceiveValue(0);
				});
				dialog.setTitle(MainActivity.getInstance().getString(R.string.go_system));
				dialog.setFirstButtonTextRes(R.string.confirm);
				dialog.show();
			}
		}
	}

	/**
	 * Forced dark is chosen when night is not active, when mode is 1, or when alwaysNight is set.
	 * With night active, a NightModeHandler or a FilterNightMode on the left frame is installed,
	 * depending on forced dark. Otherwise the frame's background and filter are cleared, a
	 * non-blank tab is reloaded when a night script exists, and mode becomes 0. The mode is then
	 * saved and pushed to all tabs.
	 */
	private static void applyDisplayMode(MainActivity a, boolean alwaysNight) {
		WebTabFragment nowTab = MainActivity.tabManager.getCurrentBrowserPage();
		NightMode.loadDarkFlags();
		NightMode.setForcedDark(!NightMode.isNightActive() || NightMode.mode == 1 || alwaysNight);
		boolean isNight = NightMode.isNightActive();
		if (isNight) {
			if (NightMode.isDarkForced()) {
				MainActivity.mediaPlayer = new NightModeHandler(2);
			} else {
				MainActivity.mediaPlayer = new FilterNightMode(2);
				MainActivity.mediaPlayer.applyNightView(a.viewBinding.leftFrame, false, true);
			}
		} else {
			a.viewBinding.leftFrame.setBackground(null);
			if (!NightMode.isDarkForced()) {
				MainActivity.mediaPlayer.applyNightView(a.viewBinding.leftFrame, false, false);
			}
			if (nowTab != null && WebTabFragment.nightScript != null && !nowTab.isBlank())
				nowTab.reload();
			NightMode.mode = 0;
		}
		Settings.setDarkMode(NightMode.mode);
		MainActivity.mediaPlayer.applyToAllTabs();
		a.applyNightMode(false, (nowTab != null) ? nowTab.getWebView() : null);
	}

	public static void toggleTabOption() {
		// The assignment flips the static flag and stores the new value in one step.
		Settings.putBoolean("permanentMode", permanentMode = !permanentMode);
		applyToTabs(permanentMode);
	}

	// The app lock: screens behind it open only while the lock is off or has been opened.
	private static boolean isLockerLocked() {
		return Settings.getBoolean("lockerEnabled") && !Settings.getBoolean("lockerOpened");
	}

	private void showDnsDialog(boolean resetMode) {
		final MainActivity t = activity;
		// A long click (resetMode) or a stopped service opens the provider picker; a plain click
		// while the service runs stops it.
		if (resetMode || !isVpnServiceRunning()) {
			Resources resources = t.getResources();
			final List<String> dnsNames = new ArrayList<>(java.util.Arrays.asList(resources.getStringArray(R.array.dns_type)));
			final List<String> dnsDesc = new ArrayList<>(java.util.Arrays.asList(resources.getStringArray(R.array.desc_dns)));
			final List<String> dnsValues = new ArrayList<>(java.util.Arrays.asList(resources.getStringArray(R.array.dns_values)));
			String pastSaved = Settings.getDnsUrl();
			// A saved URL that is not empty and not one of the presets belongs to the custom
			// entry, so it is filled into the custom field and used as that entry's value.
			boolean exportSaved = !pastSaved.isEmpty() && !dnsValues.contains(pastSaved);
			// The custom entry is appended after the presets, so its index equals the preset
			// count; with three presets it is 3.
			final int customIndex = dnsValues.size();
			dnsNames.add(t.getString(R.string.custom));
			dnsDesc.add(t.getString(R.string.desc_custom));
			dnsValues.add(exportSaved ? pastSaved : "");

			final OptionPicker picker = new OptionPicker(t, pastSaved);
			picker.setTitle(MainActivity.getInstance().getString(R.string.dns_provider));

			EditText customDns = picker.createInputField(10, 2048);
			customDns.setHint(R.string.dns_value_hint);
			customDns.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			customDns.setVisibility(View.GONE);
			if (exportSaved) customDns.setText(pastSaved);
			picker.setupEnterAction(customDns);
			picker.setClickListeners(v -> {
				String dnsUrl;
				// A custom value must parse as a URL with the https scheme; anything else shows
				// invalidUrl and returns before dismiss, so the picker stays open for correction.
				if (picker.getSelectedIndex() == customIndex) {
					String customUrl = customDns.getText().toString().trim();
					try {
						URL site = new URL(customUrl);
						if ("https".equalsIgnoreCase(site.getProtocol())) {
							dnsUrl = site.toString();
						} else throw new MalformedURLException();
					} catch (MalformedURLException url) {
						MainActivity.sessionStore.showMessage(R.string.invalidUrl);
						return;
					}
				} else dnsUrl = picker.getValue();
				picker.dismiss();
				MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
				boolean isSaved = dnsUrl.equals(Settings.getDnsUrl());
				Settings.setDnsUrl(dnsUrl);
				// A running service is sent the new URL only when it changed; a stopped service is
				// started through toggleDnsVpn(false), which may ask for VPN consent first.
				if (isVpnServiceRunning()) {
					if (!isSaved) {
						Context context = t.getApplicationContext();
						final Intent vpnService = new Intent(context, DNSVPNService.class);
						vpnService.putExtra("dnsUrl", dnsUrl);
						context.startService(vpnService);
					}
				} else {
					toggleDnsVpn(false);
				}
			}, v -> picker.dismiss());
			OptionData data = new OptionData();
			data.setOptions(dnsNames.toArray(new String[0]));
			data.setSummaries(dnsDesc.toArray(new String[0]));
			data.setValues(dnsValues.toArray(new String[0]));
			picker.applyOptions(data);
			// The custom input is shown only while the custom entry is selected.
			picker.setValueCallback(checkedId ->
					customDns.setVisibility(checkedId == customIndex ? View.VISIBLE : View.GONE)
			);
			TextView textView = new TextView(t);
			textView.setPadding(0, Settings.dpToPx(8), 0, 0);
			textView.setLinksClickable(true);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			picker.setLinkView(textView);
			picker.addExtraView(customDns);
			picker.show();
		} else toggleDnsVpn(true);
	}

	public static void printPage(MainActivity a) {
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		WebTabFragment nowTab = MainActivity.tabManager.getCurrentBrowserPage();
		// Prints the current non-blank tab's web view on A4 at 72 dpi with no margins; nothing
		// happens for a blank or missing tab.
		if(nowTab != null && !nowTab.isBlank()) {
			final PrintManager printManager = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
			WebView webView = nowTab.getWebView();
			String jobName = a.getString(R.string.menu4) + " Document";
			PrintAttributes attributes = new PrintAttributes.Builder()
					.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
					.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 72, 72))
					.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
			printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), attributes);
		}
	}

	public static void toggleFooterOption(MainActivity a, boolean toggle) {
		// Bit 1 of featureFlags is fullscreen. When the bit is off, a click (toggle true) only
		// opens the options dialog and a call with false sets the bit; when it is on, it is
		// cleared. For example, flags 0 and a confirmed dialog with the address box checked give
		// 8, then this call with false gives 9, which is saved and applied.
		if ((MainActivity.featureFlags & 1) != 1) {
			if (toggle) {
				showOptionsDialog(a);
				return;
			} else MainActivity.featureFlags |= 1;
		}
		else MainActivity.featureFlags &= ~1;
		Settings.setFullScreen1(MainActivity.featureFlags);
		a.applyFullscreenMode(MainActivity.featureFlags);
	}

	private static void showOptionsDialog(MainActivity a) {
		boolean hasNotch;
		// Cutout detection needs API 28 insets and runs once per process; older versions count as
		// having no notch.
		if (Build.VERSION.SDK_INT >= 28) {
			if (hasDisplayCutout == null) {
				hasNotch = a.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null;
				hasDisplayCutout = hasNotch;
			} else {
				hasNotch = hasDisplayCutout;
			}
		} else hasNotch = false;
		DialogItemView viewDialog = new DialogItemView(a);
		// The top-of-page box gets the 16 spacing only when the history box follows it.
		int space = 16;
		android.widget.CheckBox hideAddress = viewDialog.checkBoxFromResource(R.string.address_Search, space);
		android.widget.CheckBox hideFindBar = viewDialog.checkBoxFromResource(R.string.keyboardFind, space);
		android.widget.CheckBox hideToTop = viewDialog.checkBoxFromResource(R.string.toTop, hasNotch ? space : 0);
		android.widget.CheckBox hideHistory = viewDialog.checkBoxFromResource(R.string.recent_history, 0);
		// Bits besides 1: 8 hides the address bar, 2 the find bar, 4 the top button, 16 recent
		// history.
		if ((MainActivity.featureFlags & 8) == 8) hideAddress.setChecked(true);
		if ((MainActivity.featureFlags & 2) == 2) hideFindBar.setChecked(true);
		// The top-of-page option applies only with on-screen navigation; otherwise it is shown
		// dimmed and disabled.
		if (PageTools.hasOnScreenNavigation(a)) {
			if ((MainActivity.featureFlags & 4) == 4) hideToTop.setChecked(true);
		} else {
			hideToTop.setEnabled(false);
			hideToTop.setAlpha(0.6F);
		}
		viewDialog.addExtraView(hideAddress);
		viewDialog.addExtraView(hideFindBar);
		viewDialog.addExtraView(hideToTop);
		if (hasNotch) {
			// On API 35+ the history box is fixed as checked and disabled. Below that it depends
			// on the address box: unchecking address clears and disables history, and checking
			// history checks address.
			if (Build.VERSION.SDK_INT >= 35) {
				hideHistory.setChecked(true);
				hideHistory.setEnabled(false);
				hideHistory.setAlpha(0.4F);
				hideAddress.setOnCheckedChangeListener((buttonView, isChecked) -> {});
			} else {
				if ((MainActivity.featureFlags & 16) == 16) hideHistory.setChecked(true);
				hideAddress.setOnCheckedChangeListener((buttonView, isChecked) -> {
						if (isChecked) {
							hideHistory.setEnabled(true);
							hideHistory.setAlpha(1);
						} else {
							hideHistory.setChecked(false);
							hideHistory.setEnabled(false);
							hideHistory.setAlpha(0.4F);
						}
					});
				hideHistory.setOnCheckedChangeListener((buttonView, isChecked) -> {
						if (isChecked) hideAddress.setChecked(true);
					});
			}
			viewDialog.addExtraView(hideHistory);
		}
		viewDialog.setClickListeners(v -> {
			viewDialog.dismiss();
			int options;
			// The fullscreen bit is carried over from the current flags and the other bits come
			// from the boxes. On API 35+ bit 16 follows the history view's visibility rather than
			// its check state.
			if ((MainActivity.featureFlags & 1) == 1) options = 1;
			else options = 0;
			if (hideAddress.isChecked()) options |= 8;
			if (hideFindBar.isChecked()) options |= 2;
			if (hideToTop.isChecked()) options |= 4;
			if (Build.VERSION.SDK_INT >= 35 ? hideHistory.getVisibility() == View.VISIBLE : hideHistory.isChecked()) options |= 16;
			MainActivity.featureFlags = options;
			// With fullscreen already on, the new flags are saved and applied directly; otherwise
			// toggleFooterOption(false) sets bit 1 and then saves.
			if ((options & 1) == 1) {
				Settings.setFullScreen1(options);
				a.applyFullscreenMode(options);
			} else toggleFooterOption(a, false);
		}, v -> viewDialog.dismiss());
		viewDialog.setTitle(MainActivity.getInstance().getString(R.string.optionPick));
		viewDialog.enableFullWidth();
		viewDialog.show();
	}

	private void openGallery() {
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		final Intent galleryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/images/media/"));
		// Opens the external images collection in a viewer app, or reports that "Gallery" is not
		// installed.
		startActivityOrWarn(activity, galleryIntent, "Gallery");
	}

	private void openGameSite() {
		// Opens a fixed address in a new tab.
		activity.newTab("https://www.gamezop.com/?id=YOUR_GAMEZOP_ID", false, true);
	}

	public static void showShareDialog(MainActivity a) {
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		WebTabFragment nowTab = MainActivity.tabManager.getCurrentBrowserPage();
		// Each item works only on a non-blank current tab.
		if (nowTab != null && !nowTab.isBlank()) {
			BrowserWebView wv = nowTab.getWebView();
			ToolbarPanel popupView = new ToolbarPanel(a);
			popupView.setTitleRes(R.string.fileShare);
			// The whole and viewport items both run a full-page capture and differ only in the
			// extras sent to ImagePage: "way" 1, or "way" 2 with the current scroll plus a refresh
			// of tab settings on return. The scroll is remembered and the page scrolled to the top
			// 100 ms later, unless full capture is already on.
			popupView.addTextItemRes(R.string.whole).setOnClickListener(v -> {
				loadingDialog = new LoadingOverlayHolder(a);
				loadingDialog.show();
				popupView.dismiss();
				if (!BrowserWebView.fullCapture) wv.setNextScroll(wv.getScrollY());
				wv.postDelayed(() -> {
					if (!BrowserWebView.fullCapture) wv.scrollTo(0, 0);
					int themeMode = 0;
					// Modes 1 and 2 select the invert or dark filter in captureScreenshot; any
					// other mode captures without a filter.
					if (NightMode.mode == 1) themeMode = 1;
					else if (NightMode.mode == 2) themeMode = 2;
					captureScreenshot(wv, themeMode, result -> {
						if (result != null) {
							Intent i = new Intent();
							i.putExtra("way", 1);
							i.putExtra("uri", result);
							startActivityForResultWith(a, i);
						}
						// The overlay is dismissed whether or not a file was produced.
						loadingDialog.dismiss();
						loadingDialog = null;
					});
				}, 100);
			});
			popupView.addTextItemRes(R.string.viewport).setOnClickListener(v -> {
				loadingDialog = new LoadingOverlayHolder(a);
				loadingDialog.show();
				popupView.dismiss();
				if (!BrowserWebView.fullCapture) wv.setNextScroll(wv.getScrollY());
				wv.postDelayed(() -> {
					if (!BrowserWebView.fullCapture)
						wv.scrollTo(0, 0);
					int themeMode = 0;
					if (NightMode.mode == 1) themeMode = 1;
					else if (NightMode.mode == 2) themeMode = 2;
					captureScreenshot(wv, themeMode, result -> {
						if (result != null) {
							Intent i = new Intent();
							i.putExtra("way", 2);
							i.putExtra("scroll", wv.getScrollY());
							i.putExtra("uri", result);
							startActivityForResultWith(a, i).setResultCallback(r -> a.refreshTabSettings());
						}
						loadingDialog.dismiss();
						loadingDialog = null;
					});
				}, 100);
			});
			// Sends a viewport capture to ImagePage as "way" 3; a returned URI is opened in a new
			// tab on the main thread.
			popupView.addTextItemRes(R.string.saveFile).setOnClickListener(v -> {
				popupView.dismiss();
				shareScreenshot(a, wv, result -> {
					if(result != null) {
						MainActivity.mainHandler.post(()-> a.newTab(result, false, false));
					}
				}, 3);
			});
			popupView.show();
		}
	}

	public static void openPrimaryFeature() {
		// Refused with a message while the app lock is on and not opened.
		if (isLockerLocked()) {
			MainActivity.sessionStore.showMessage(R.string.need_open_locker);
			return;
		}
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		MainActivity.openPage(15);
	}

	private boolean isVpnServiceRunning() {
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The running-services query is used only to find this app's own DNSVPNService by class
		// name.
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : runningServices)
			if (DNSVPNService.class.getName().equals(info.service.getClassName()))
				return true;
		return false;
	}

	public static void openLocker(MainActivity a) {
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		a.startActivity(new Intent(a, LockerActivity.class));
	}

	/**
	 * Forced dark is chosen when night is not active or mode is 2.
	 */
	public static void toggleLayoutMode(MainActivity a) {
		WebTabFragment nowTab = MainActivity.tabManager.getCurrentBrowserPage();
		NightMode.loadDarkFlags();
		NightMode.setForcedDark(!NightMode.isNightActive() || NightMode.mode == 2);
		// Night inactive with mode at most 1 turns the mode off: the existing handler is
		// re-applied, the left-frame filter removed, and 0 saved. Otherwise a mode-1 handler of
		// the chosen kind is installed on all tabs.
		if (!NightMode.isNightActive() && NightMode.mode <= 1) {
			if (MainActivity.mediaPlayer != null) {
				MainActivity.mediaPlayer.applyToAllTabs();
				if (!NightMode.isDarkForced()) {
					MainActivity.mediaPlayer.applyNightGroup(a.viewBinding.leftFrame, false);
				}
			}
			a.viewBinding.leftFrame.setBackground(null);
			Settings.setDarkMode(0);
			NightMode.mode = 0;
		} else {
			if (NightMode.isDarkForced()) {
				MainActivity.mediaPlayer = new NightModeHandler(1);
			} else {
				MainActivity.mediaPlayer = new FilterNightMode(1);
				MainActivity.mediaPlayer.applyNightGroup(a.viewBinding.leftFrame, true);
			}
			MainActivity.mediaPlayer.applyToAllTabs();
			Settings.setDarkMode(NightMode.mode);
		}
		a.applyNightMode(NightMode.isNightActive(), (nowTab != null) ? nowTab.getWebView() : null);
	}

	private void showBrightnessSlider() {
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		// Content alpha is the slider value / 100 + 0.25, so the 0–60 range covers alpha
		// 0.25–0.85. A stored 0.65 gives 65 − 25 = 40, which is also the auto position; values
		// above 0.85 start at 60.
		int percentage = (int) (Settings.getNBright() * 100);
		int startValue = percentage - 25;
		int maxValue = 60;
		if (startValue > maxValue) startValue = maxValue;

		SeekBarPanel sb = new SeekBarPanel(activity);
		sb.setTextResource(R.string.fixLightMode);
		sb.setFirstCheckBoxTextRes(R.string.auto);
		sb.setSecondButtonTextRes(R.string.release);
		sb.setCheckedProgress(40);
		sb.setMaxProgress(maxValue);
		// Auto drops the stored value and sets alpha 0.65; release restores the alpha that was in
		// effect when the slider opened.
		sb.setClickListeners(v -> {
			sb.dismiss();
			if(sb.isFirstCheckBoxChecked()) {
				Settings.removePref("nBright");
				activity.setContentAlpha(0.65F);
			}
			else {
				Settings.setNBright(sb.getProgress() / 100F + 0.25F);
			}
		}, v -> {
			sb.dismiss();
			activity.setContentAlpha(percentage / 100F);
		});
		sb.cancelTouch();
		sb.setToggleChecked(false);
		android.widget.CheckBox autoCheck = sb.getFirstCheckBox();
		sb.setProgressListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				boolean isAuto = autoCheck.isChecked();
				// The preview changes only for user moves or while auto is checked; a user move
				// unchecks auto.
				if(fromUser || isAuto) MainActivity.getInstance().setContentAlpha(progress / 100F + 0.25F);
				if(fromUser && isAuto) autoCheck.setChecked(false);
				sb.setTitle(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
			}
		});
		sb.setProgressValue(startValue);
		sb.show();
	}

	// Lays the whole page out at full height and renders it into a scaled bitmap
	private static void captureScreenshot(BrowserWebView wv, int currentMode, ValueCallback<String> onResult) {
		// scrollSync is turned off and fullCapture on during the capture, and both are restored
		// only after drawing, so the web view stays at full content height while it is rendered.
		boolean originalMode = BrowserWebView.fullCapture;
		BrowserWebView.scrollSync = false;
		BrowserWebView.fullCapture = true;

		// UNSPECIFIED specs let the web view report its full content size instead of the screen
		// size; the layout call then applies that size.
		wv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int measuredWidth = wv.getMeasuredWidth();
		int measuredHeight = wv.getMeasuredHeight();

		wv.layout(0, 0, measuredWidth, measuredHeight);
		wv.requestRelayout();

		// The delay gives the relaid-out page time to draw: 500 ms when the view was not already
		// in full-capture mode, none otherwise.
		wv.postDelayed(() -> {
			// The full size is scaled to fit the 4000 by 40000 bounds, and the canvas scale maps
			// full-size drawing onto the smaller bitmap, for example by 0.5 when 8000 wide fits to
			// 4000.
			int[] newDimensions = BitmapUtils.fitSize(measuredWidth, measuredHeight, 4000, 40000);
			int sw = newDimensions[0];
			int sh = newDimensions[1];

			Bitmap webBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(webBitmap);
			ColorFilterHelper filter = new ColorFilterHelper();
			canvas.scale((float) sw / measuredWidth, (float) sh / measuredHeight);
			wv.draw(canvas);

			// Without forced dark the web content is not darkened, so the filter is applied here:
			// mode 1 inverts and other modes darken, drawing the bitmap onto itself.
			if (currentMode > 0 && !NightMode.isDarkForced()) {
				// The bitmap already has the scaled size, so it is redrawn without the scale.
				canvas.setMatrix(null);
				if (currentMode == 1) {
					canvas.drawBitmap(webBitmap, 0, 0, filter.invertPaint(true));
				} else {
					canvas.drawBitmap(webBitmap, 0, 0, filter.darkPaint(false, true));
				}
			}
			// The bitmap is recycled inside the save call and must not be used afterward.
			String path = saveBitmapToTempFile(webBitmap);
			canvas.setBitmap(null);
			// The remembered scroll is restored only when this call switched full capture on and a
			// position above 0 was stored.
			if(!originalMode && wv.getNextScroll() > 0) {
				wv.scrollTo(0, wv.getNextScroll());
				wv.setNextScroll(0);
			}
			BrowserWebView.fullCapture = originalMode;
			BrowserWebView.scrollSync = true;
			wv.requestRelayout();
			// Runs on the web view's thread with the JPEG path, or null when saving failed.
			onResult.onReceiveValue(path);
		}, originalMode ? 0 : 500);
	}

	private static String captureToFile(MainActivity a, BrowserWebView wv, int currentMode) {
		// The bitmap covers the left frame minus the footer; when the view cannot be captured, a
		// blank bitmap of that size is saved.
		Bitmap editBitmap = Bitmap.createBitmap(
					a.viewBinding.leftFrame.getMeasuredWidth(),
					a.viewBinding.leftFrame.getMeasuredHeight() - FooterBehavior.getFooterHeight(),
					Bitmap.Config.ARGB_8888
				);
		Canvas canvas = new Canvas(editBitmap);
		ColorFilterHelper filter = new ColorFilterHelper();

		Bitmap webBitmap = GeneralUtils.captureViewBitmap(wv);
		if (webBitmap != null) {
			if (currentMode > 0) {
				if (currentMode == 1) {
					canvas.drawBitmap(webBitmap, 0, 0, filter.invertPaint(true));
				} else {
					canvas.drawBitmap(webBitmap, 0, 0, filter.darkPaint(false, true));
				}
			} else {
				canvas.drawBitmap(webBitmap, 0, 0, null);
			}
		}

		String path = saveBitmapToTempFile(editBitmap);
		canvas.setBitmap(null);
		wv.requestRelayout();
		return path;
	}

	private static void shareScreenshot(MainActivity a, BrowserWebView wv, ValueCallback<String> onResult, int eventWay) {
		// Posted to the web view's queue; the filter mode is picked only when a night handler
		// exists and dark is not forced.
		wv.post(() -> {
			int currentMode = 0;
			if (MainActivity.mediaPlayer != null && !NightMode.isDarkForced()) {
				if (NightMode.mode == 1)
					currentMode = 1;
				else if (NightMode.mode == 2)
					currentMode = 2;
			}

			String path = captureToFile(a, wv, currentMode);
			// When no file could be written, onResult is never called.
			if (path != null) {
				Intent i = new Intent();
				i.putExtra("way", eventWay);
				i.putExtra("uri", path);
				// ImagePage's result reaches onResult as the returned URI string only for
				// RESULT_OK with data; every other case passes null.
				startActivityForResultWith(a, i).setResultCallback(r1 -> {
					if (r1.getResultCode() == Activity.RESULT_OK) {
						Intent data = r1.getData();
						if (data != null) {
							onResult.onReceiveValue(String.valueOf(data.getData()));
							return;
						}
					}
					onResult.onReceiveValue(null);
				});
			}
		});
	}

	public static void showImageSourceMenu(MainActivity a, View anchor) {
		WebTabFragment nowTab = MainActivity.tabManager.getCurrentBrowserPage();
		// The page-capture item is offered only for a non-blank tab, which the capture branch
		// relies on when it reads nowTab.
		boolean isReady = nowTab != null && !nowTab.isBlank();
		MenuAdapter menu = new MenuAdapter(a);
		menu.addItem(0, 0, R.string.takePhoto);
		menu.addItem(2, 2, R.string.gifMake);
		if(isReady) menu.addItem(1, 1, R.string.loadCapture);
		menu.setOnItemClickListener((popup, item) ->{
			popup.dismiss();
			MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
			if(item.getItemId() == 0) {
				// The camera scan's text, when present, is opened as a new tab.
				IntentIntegrator options = new IntentIntegrator(a);
				options.setOrientationLocked(false);
				a.activityResultLauncher.launch(options.createScanIntent(), result -> {
					IntentResult scan = IntentIntegrator.parseActivityResult(result.getResultCode(), result.getData());
					if (scan.getContents() != null) MainActivity.mainHandler.post(() -> a.newTab(scan.getContents(), false, false));
				});
			} else if(item.getItemId() == 1) {
				shareScreenshot(a, nowTab.getWebView(), result -> {
					if (result == null) return;
					decodeQrCode(a, Uri.parse(result));
				}, 4);
			} else {
				// A chosen image file is first shown in ImagePage as "way" 4, and the URI it
				// returns is decoded.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				a.activityResultLauncher.launch(intent, result -> {
					if(result.getResultCode() == Activity.RESULT_OK) {
						Intent intent2 = result.getData();
						if (intent2 != null) {
							Uri uri = intent2.getData();
							if (uri != null) {
								Intent i = new Intent();
								i.putExtra("way", 4);
								i.putExtra("uri", uri.toString());
								ScreenHost f = new ImagePage(a);
								f.setResultIntent(i);
								f.attachView();
								f.setResultCallback(r3 -> {
									Intent data = r3.getData();
									if(data != null) decodeQrCode(a, data.getData());
								});
							}
						}
					}
				});
			}
		});
		menu.show(anchor);
	}

	private static void decodeQrCode(MainActivity a, Uri uri) {
		// Decoding runs on a background executor; results and errors go back to the main thread.
		RequestHeaderCache.executor.execute(() -> {
			DownloadFile df = new DownloadFile(a, "content:");
			df.setUri(uri);
			try (InputStream is = df.openInputStream();
				 BufferedInputStream bis = new BufferedInputStream(is)) {

				Bitmap bitmap = BitmapFactory.decodeStream(bis);
				// An image that cannot be decoded ends the task without a message.
				if (bitmap == null) {
					return;
				}

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// One int per pixel: a 1000 by 2000 image needs 2,000,000 ints, about 8 MB.
				int[] pixels = new int[width * height];

				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				BitmapUtils.recycle(bitmap);

				RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
				BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

				// MultiFormatReader tries every barcode format it supports, so the text of any
				// barcode it finds is opened as a new tab.
				MultiFormatReader reader = new MultiFormatReader();
				Result qrResult = reader.decode(binaryBitmap);
				MainActivity.mainHandler.post(() -> a.newTab(qrResult.getText(), false, false));

			} catch (NotFoundException notFound) {
				MainActivity.mainHandler.post(() -> MainActivity.sessionStore.showMessage(R.string.err_generic));
			} catch (IOException e) {
				MainActivity.mainHandler.post(() -> MainActivity.sessionStore.showMessage(R.string.err_generic));
			}
		});
	}

	private static String saveBitmapToTempFile(Bitmap bitmap) {
		if (bitmap == null) return null;
		String imagePath = null;
		try {
			// The file goes in the JVM temp directory, written as JPEG at quality 70.
			File tempFile = File.createTempFile("temp_", ".jpg");
			tempFile.deleteOnExit();
			try (FileOutputStream fos = new FileOutputStream(tempFile)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			}
			imagePath = tempFile.getAbsolutePath();
		} catch (Exception ignored) {}
		// The bitmap is recycled whether or not the save succeeded; null is returned for a null
		// bitmap or any failure.
		BitmapUtils.recycle(bitmap);
		return imagePath;
	}

	private void clearUrlInput() {
		if(currentTab != null) {
			activity.viewBinding.urlField.setText("");
			// Keeps removeView from reapplying fullscreen after the address field is emptied.
			shouldRestoreNav = false;
		} else MainActivity.sessionStore.showMessage(R.string.cantEmpty);
	}

	public static void clearWebViewData(MainActivity a) {
		// In private mode all web data is cleared first and the rest waits 200 ms.
		int delay = 0;
		if (MainActivity.privateMode) {
			BrowserDataCleaner clean = new BrowserDataCleaner(a);
			clean.clearAllWebData();
			delay = 200;
		}
		MainActivity.mainHandler.postDelayed(() -> {
			final int cleanTime;
			// Active downloads have their service stopped, and incognito switching then waits a
			// further 3 s.
			if(DownloadController.hasActiveDownloads()) {
				final Intent intent = new Intent(a, DownloadService.class);
				a.stopService(intent);
				cleanTime = 3000;
			} else cleanTime = 0;
			// Below API 28 in private mode, the current web data directory is renamed aside and a
			// saved original, if present, is put back in its place.
			if(MainActivity.privateMode && Build.VERSION.SDK_INT < 28) {
				String path = a.getFilesDir().getParent() + "/";
				File secret = new File(path + "app_webview");
				if (secret.exists() && secret.renameTo(new File(path + "app_webview_secret"))) {
					File origin = new File(path + "app_webview_origin");
					if(origin.exists())
						origin.renameTo(new File(path + "app_webview"));
				}
			}
			// applyIncognito receives the opposite of the current private flag.
			MainActivity.mainHandler.postDelayed(() -> a.applyIncognito(!MainActivity.privateMode, true), cleanTime);
		}, delay);
	}

	private void importFile() {
		final MainActivity t = activity;
		// After 100 ms the security settings screen opens; its data is applied only on RESULT_OK.
		MainActivity.mainHandler.postDelayed(() -> {
				ScreenHost f = new SecuritySettingsFragment(t);
			f.attachView();
			f.setResultCallback(r -> {
				if (r.getResultCode() == Activity.RESULT_OK) t.applyPrivacySettings(r.getData());
			});
		}, 100);
	}

	private static void applyToTabs(boolean incognito) {
		// Only web tabs are changed; the parameter is passed to setPermanent as given.
		for (BasePage pt : MainActivity.tabManager.getPages()) {
			if (pt instanceof WebTabFragment) {
				((WebTabFragment) pt).setPermanent(incognito);
			}
		}
	}

	public static void openPageInfo(MainActivity a) {
		final BaseTab nowTab = MainActivity.tabManager.getCurrentPageLayer();
		final Intent i = new Intent();
		// The URL is sent only for a non-blank page; the theme is always sent.
		if(nowTab != null && !nowTab.isBlank()) i.putExtra("url", nowTab.getUrl());
		i.putExtra("theme3", Settings.mode);
		MainActivity.mainHandler.postDelayed(() -> {
			MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
			ScreenHost f = new HomeMenuFragment(a);
			f.setResultIntent(i);
			f.attachView();
			// On RESULT_OK the same data is applied as both layout and privacy settings.
			f.setResultCallback(r -> {
				if (r.getResultCode() == Activity.RESULT_OK) {
					a.applyLayoutSettings(r.getData());
					a.applyPrivacySettings(r.getData());
				}
			});
		}, 100);
	}

	/** The clear-browsing-data choices: the security screen opened straight on its site-data page. */
	public static void showDeleteData(MainActivity a) {
		ScreenHost f = new SecuritySettingsFragment(a);
		f.setResultIntent(new Intent().putExtra("goClear", true));
		f.attachView();
	}

	private void openHelpPage() {
		// Opens ShoppingFragment as a screen.
		final ScreenHost f = new ShoppingFragment(activity);
		f.attachView();
	}

	/**
	 * Wraps an intent in an attached ImagePage and returns it, so callers can set the result
	 * callback after attachment.
	 */
	private static ImagePage startActivityForResultWith(MainActivity a, Intent intent) {
		final ImagePage cl = new ImagePage(a);
		cl.setResultIntent(intent);
		cl.attachView();
		return cl;
	}

	public static void toggleBookmark(WebTabFragment nowTab, boolean pageReady) {
		BrowserWebView wv = nowTab.getWebView();
		TranslateManager m = TranslateManager.getInstance();
		// The flag passed in is hasMatch from the menu: true closes the open translate bar;
		// otherwise the first run shows translate settings and later runs translate the page.
		if(pageReady) {
			m.closeBar(wv);
		} else {
			if(m.isFirstRun()) {
				m.showSettingsDialog(wv, true);
			} else {
				m.translatePage(wv, true);
			}
		}
	}

	public static void openSecondaryFeature() {
		// Refused with a message while the app lock is on and not opened.
		if (isLockerLocked()) {
			MainActivity.sessionStore.showMessage(R.string.need_open_locker);
			return;
		}
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		MainActivity.openPage(14);
	}

	public static void showTextSizeDialog(MainActivity a) {
		MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
		WebTabFragment nowTab = MainActivity.tabManager.getCurrentBrowserPage();
		final SeekBarPanel sp = new SeekBarPanel(a);
		sp.setTextResource(R.string.viewSetting);
		sp.setFirstCheckBoxTextRes(R.string.textDefault);
		sp.setCheckedProgress(10);
		sp.setSecondButtonTextRes(R.string.release);
		sp.setMaxProgress(30);
		sp.setClickListeners(v -> {
			sp.dismiss();
			if(sp.isFirstCheckBoxChecked()) {
				WebTabFragment.textZoom = 100;
				Settings.removePref("fontSize");
			} else {
				// Slider steps are 5 %: zoom is progress × 5 + 50, so 0–30 spans 50–200 % and the
				// default 100 is step 10.
				int zoomValue = sp.getProgress() * 5 + 50;
				// An unchanged zoom returns before applyFontSize, so nothing is re-applied.
				if(WebTabFragment.textZoom == zoomValue) return;
				WebTabFragment.textZoom = zoomValue;
				Settings.setFontSize(zoomValue);
			}
			MainActivity.applyFontSize();
		}, v -> {
			sp.dismiss();
			int zoomValue = sp.getProgress() * 5 + 50;
			if(WebTabFragment.textZoom != zoomValue) {
				if (nowTab != null) {
					WebView wv = nowTab.getWebView();
					wv.getSettings().setTextZoom(WebTabFragment.textZoom);
				}
			}
		});
		sp.cancelTouch();
		sp.setToggleChecked(WebTabFragment.textZoom == 100);
		android.widget.CheckBox autoCheck = sp.getFirstCheckBox();
		sp.setProgressListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				int progressTrue = progress * 5 + 50;
				boolean isAuto = autoCheck.isChecked();
				// Live previews go through the throttle; letting go of the slider forces the final
				// value.
				if (fromUser || isAuto)
					applyTextZoom(nowTab, progressTrue, false);
				if (fromUser && isAuto)
					autoCheck.setChecked(false);

				sp.setTitle(String.format(Locale.ENGLISH, "%d%%", progressTrue));
			}
			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
				int progressTrue = seekBar.getProgress() * 5 + 50;
				applyTextZoom(nowTab, progressTrue, true);
			}
		});
		// Converts the stored zoom back to a step, for example 125 to 15.
		sp.setProgressValue((WebTabFragment.textZoom - 50) / 5);
		sp.show();
	}

	private static void applyTextZoom(WebTabFragment nowTab, int progressTrue, boolean force) {
		long now = System.currentTimeMillis();
		// Unforced calls within 1000 ms of the last applied one are skipped: with the last at
		// 10,000 ms, a call at 10,800 is dropped. Forced calls always apply and restart the
		// window.
		if (!force && (lastZoomTime + 1000 >= now))
			return;
		lastZoomTime = now;
		if (nowTab != null)
			nowTab.getWebView().getSettings().setTextZoom(progressTrue);
	}

	@Override
	public void setViewPadding(int px) {
		// With the footer hidden, px is ignored and the bottom padding becomes the soft-key height
		// plus the bottom inset, only when that sum is positive.
		if(!isFooterHidden) {
			super.setViewPadding(px);
		} else {
			int id = this.activity.viewBinding.softKey.getHeight() + FooterBehavior.bottomInset;
			if(id > 0)
				rootView.setPadding(0, 0, 0, id);
		}
	}

	public void setShouldRestoreNav(boolean value) {
		this.shouldRestoreNav = value;
	}

	@Override
	public void onClick(View v) {
		// Rows that need an open page, such as sixteenthRow and firstRow, are wired only when
		// pageReady, so currentTab is not null in those branches.
		int id = v.getId();
		if(id == thirdPageBinding.seventhRow.getId()) {
			openPageInfo(activity);
		}
		else if(id == firstPageBinding.topDivider.getId()) activity.applyNightMode(!NightMode.isNightActive(), null);
		else if(id == secondPageBinding.twelfthRow.getId()) {
			toggleLayoutMode(activity);
		}
		else if(id == secondPageBinding.fifthRow.getId()) {
			toggleDisplayMode(activity, true);
		}
		else if(id == secondPageBinding.thirdRow.getId()) {
			clearWebViewData(activity);
		}
		else if(id == secondPageBinding.eleventhRow.getId()) {
			toggleTabOption();
		}
		else if(id == secondPageBinding.fourteenthRow.getId()) {
			toggleFooterOption(activity, true);
		}
		else if(id == secondPageBinding.eighthRow.getId() || id == thirdPageBinding.fourthRow.getId()) {
			importFile();
		}
		else if(id == firstPageBinding.bottomDivider.getId()) activity.showExitDialog(false);
		else if(id == secondPageBinding.fourthRow.getId()) {
			clearUrlInput();
		}
		else if(id == secondPageBinding.sixteenthRow.getId()) toggleBookmark(currentTab, hasMatch);
		else if(id == secondPageBinding.firstRow.getId()) {
			AdSettingsDialog.show(currentTab, pageReady);
		}
		else if(id == secondPageBinding.sixthRow.getId()) {
			openGallery();
		}
		else if(id == secondPageBinding.tenthRow.getId()) {
			openLocker(activity);
		}
		else if(id == secondPageBinding.ninthRow.getId()) {
			openPrimaryFeature();
		}
		else if(id == thirdPageBinding.sixthRow.getId()) {
			openSecondaryFeature();
		}
		else if(id == secondPageBinding.thirteenthRow.getId()) {
			showShareDialog(activity);
		}
		else if(id == secondPageBinding.fifteenthRow.getId()) {
			showTextSizeDialog(activity);
		}
		else if(id == thirdPageBinding.eighthRow.getId()) {
			showDnsDialog(false);
		}
		else if(id == thirdPageBinding.headerRow.getId()) {
			toggleNotifications(activity, thirdPageBinding.titleText);
		}
		else if(id == thirdPageBinding.thirdRow.getId()) {
			final MainActivity t = activity;
			// When blocking is switched on (1), a temporary WebView clears the app-wide WebView
			// cache and is destroyed; a result of 0 clears the label.
			ResourceBlocker.showBlockDialog(t, result -> {
				if(result == 1) {
					thirdPageBinding.subtitleText.setText(R.string.permission_on);
					WebView w = new WebView(t);
					w.clearCache(false);
					w.destroy();
				} else if (result == 0) thirdPageBinding.subtitleText.setText(null);
			});
		}
		else if(id == thirdPageBinding.firstRow.getId()) {
			showBrightnessDialog(activity);
		}
		else if(id == secondPageBinding.seventhRow.getId()) {
			openGameSite();
		}
		else if(id == thirdPageBinding.fifthRow.getId()) {
			showImageSourceMenu(activity, thirdPageBinding.fifthRow);
		}
		else if(id == thirdPageBinding.separator.getId()) {
			printPage(activity);
		}
		else if(id == secondPageBinding.secondRow.getId() || id == thirdPageBinding.secondRow.getId()) {
			openHelpPage();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		// The brightness slider opens only when mode 1 was active at onInit.
		if(id == secondPageBinding.twelfthRow.getId()) {
			if(isModeOne) showBrightnessSlider();
		} else if(id == secondPageBinding.fourteenthRow.getId()) {
			showOptionsDialog(activity);
		} else if(id == thirdPageBinding.eighthRow.getId()) {
			showDnsDialog(true);
		} else if(id == firstPageBinding.topDivider.getId()) {
			activity.applyNightMode(!NightMode.isNightActive(), null);
		} else if(id == secondPageBinding.fifthRow.getId()) {
			toggleDisplayMode(activity, false);
		} else if(id == secondPageBinding.sixteenthRow.getId()) {
			TranslateManager.getInstance().showSettingsDialog(currentTab.getWebView(), true);
		}
		// Every long click is consumed, even when no branch matched.
		return true;
	}

	@Override
	public void onInit() {
		// The scroll bar is hidden while the menu is over a ready page; removeView shows it again.
		currentTab = MainActivity.tabManager.getCurrentBrowserPage();
		if(currentTab != null && !currentTab.isBlank()) {
			pageReady = true;
			activity.viewBinding.scrollBar.setVisibility(View.GONE);
		} else {
			pageReady = false;
		}
		isModeOne = NightMode.mode == 1;
		isModeTwo = NightMode.mode > 1;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		firstPageBinding = TabItemBinding2.inflate(inflater, container,false);
		secondPageBinding = MenuBinding.inflate(inflater, container,false);
		thirdPageBinding =  PanelBinding.inflate(inflater, container,false);
		rootView = firstPageBinding.getRoot();
		// Matched by the decrement in removeView.
		MainActivity.stackDepth++;
		// Fullscreen hides the footer for the menu's lifetime; otherwise the root is padded above
		// the footer.
		isFooterHidden = (MainActivity.featureFlags & 1) == 1;
		if (isFooterHidden) {
			activity.applyFullscreenMode(-1);
			FooterBehavior.hideFooter(activity.viewBinding.softKey);
		} else {
			int id = this.activity.viewBinding.softKey.getHeight() + FooterBehavior.bottomInset;
			if(id > 0) rootView.setPadding(0, 0, 0, id);
		}

		// Consume touch events over the layout
		rootView.setOnTouchListener((v, event) -> true);
		pagerAdapter = new PageAdapter();

		// In RTL the pages are reversed, so the second binding's page sits at index 1.
		if(!LocaleUtils.isRtl()) {
			pagerAdapter.addPage(secondPageBinding.getRoot());
			pagerAdapter.addPage(thirdPageBinding.getRoot());
		}
		else {
			// RTL: pages in reverse order
			pagerAdapter.addPage(thirdPageBinding.getRoot());
			pagerAdapter.addPage(secondPageBinding.getRoot());
		}

		pager = new TouchTracker(activity);
		firstPageBinding.badgeFrame.addView(pager, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		pager.setOnPageChangeListener(pageChangeListener);

		pager.setAdapter(pagerAdapter);

		// A filter night mode is drawn by color filter, so the menu gets the same filter; forced
		// dark needs none.
		if (NightMode.isNightActive() && !NightMode.isDarkForced()) {
			ColorFilterHelper filter = new ColorFilterHelper();
			filter.apply(rootView, true);
		}

		Typeface tf = MainActivity.customTypeface;
		if(tf != null) firstPageBinding.titleText.setTypeface(tf);

		return rootView;
	}

	@Override
	public void removeView() {
		MainActivity.stackDepth--;
		// Fullscreen flags are reapplied on close unless clearUrlInput turned that off.
		if ((MainActivity.featureFlags & 1) == 1) {
			if(shouldRestoreNav)
				activity.applyFullscreenMode(MainActivity.featureFlags);
		}
		// The pager page is saved before the pager is released and its adapter cleared.
		BrowserMenuFragment.savedPageIndex = pager.getCurrentItem();
		this.pager.release();
		this.pager.setAdapter(null);
		super.removeView();

		GeneralUtils.releaseViewTree(rootView);
		rootView = null;

		// Restores the scroll bar hidden in onInit.
		if(pageReady)
			activity.viewBinding.scrollBar.setVisibility(View.VISIBLE);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		if(LocaleUtils.isRtl()) {
			pager.setRotationY(0);
			// The default start is the second binding's page: index 1 in RTL, 0 otherwise; a saved
			// index overrides either.
			pager.setCurrentItem(BrowserMenuFragment.savedPageIndex == null ? 1 : BrowserMenuFragment.savedPageIndex, false);
			secondPageBinding.separatorA.setRotationY(180);
			secondPageBinding.separatorB.setRotationY(180);
		} else pager.setCurrentItem(BrowserMenuFragment.savedPageIndex == null ? 0 : BrowserMenuFragment.savedPageIndex, false);
		// One 7 dp dot with 4 dp side margins per pager page; the current page's dot is filled.
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(Settings.dpToPx(7), Settings.dpToPx(7));
		params.setMargins(Settings.dpToPx(4), 0, Settings.dpToPx(4), 0);
		for(int i=0; i < pagerAdapter.getCount(); i++) {
			ImageView images = new ImageView(activity);
			images.setBackgroundResource(R.drawable.circle_2);
			firstPageBinding.contentLayout.addView(images, params);
		}
		firstPageBinding.contentLayout.getChildAt(pager.getCurrentItem()).setBackgroundResource(R.drawable.circle);
		// Hides the keyboard but returns false so the touch still reaches the view.
		firstPageBinding.iconView.setOnTouchListener((v, event) -> {
			MainActivity.keyboardHidden(MainActivity.getInstance().viewBinding.urlField);
			return false;
		});

		if(isModeOne) secondPageBinding.fifthLabel.setText(R.string.permission_on);
		else if(isModeTwo) secondPageBinding.secondLabel.setText(R.string.permission_on);
		if(MainActivity.privateMode) secondPageBinding.firstLabel.setText(R.string.permission_on);
		if(permanentMode) secondPageBinding.fourthLabel.setText(R.string.permission_on);
		if((MainActivity.featureFlags & 1) == 1) secondPageBinding.thirdLabel.setText(R.string.permission_on);
		if(Settings.isDnsVpn() && isVpnServiceRunning()) thirdPageBinding.footerText.setText(R.string.permission_on);
		if(WebTabFragment.backgroundPlay) thirdPageBinding.titleText.setText(R.string.permission_on);
		if(ResourceBlocker.enabled) thirdPageBinding.subtitleText.setText(R.string.permission_on);

		firstPageBinding.bottomDivider.setOnClickListener(this);
		firstPageBinding.topDivider.setOnClickListener(this);
		secondPageBinding.twelfthRow.setOnClickListener(this);
		secondPageBinding.fifthRow.setOnClickListener(this);
		secondPageBinding.thirdRow.setOnClickListener(this);
		secondPageBinding.eleventhRow.setOnClickListener(this);
		secondPageBinding.fourteenthRow.setOnClickListener(this);
		secondPageBinding.tenthRow.setOnClickListener(this);
		secondPageBinding.sixthRow.setOnClickListener(this);
		secondPageBinding.eighthRow.setOnClickListener(this);
		secondPageBinding.ninthRow.setOnClickListener(this);
		thirdPageBinding.eighthRow.setOnClickListener(this);
		thirdPageBinding.headerRow.setOnClickListener(this);
		thirdPageBinding.sixthRow.setOnClickListener(this);
		thirdPageBinding.firstRow.setOnClickListener(this);
		thirdPageBinding.fifthRow.setOnClickListener(this);
		thirdPageBinding.thirdRow.setOnClickListener(this);

		secondPageBinding.fifthRow.setOnLongClickListener(this);
		firstPageBinding.topDivider.setOnLongClickListener(this);
		secondPageBinding.twelfthRow.setOnLongClickListener(this);
		secondPageBinding.fourteenthRow.setOnLongClickListener(this);
		thirdPageBinding.eighthRow.setOnLongClickListener(this);
		// For the Korean language, the game row and the third page's fourth and footer rows are
		// hidden and both help rows are shown and wired. Other languages wire the game row and
		// show the footer row.
		if(Locale.KOREA.getLanguage().equals(LocaleUtils.locale.getLanguage())) {
			secondPageBinding.seventhRow.setVisibility(View.GONE);
			secondPageBinding.secondRow.setVisibility(View.VISIBLE);
			secondPageBinding.secondRow.setOnClickListener(this);
			thirdPageBinding.fourthRow.setVisibility(View.GONE);
			thirdPageBinding.footerRow.setVisibility(View.GONE);
			thirdPageBinding.secondRow.setVisibility(View.VISIBLE);
			thirdPageBinding.secondRow.setOnClickListener(this);
		} else {
			secondPageBinding.seventhRow.setOnClickListener(this);
			thirdPageBinding.fourthRow.setVisibility(View.GONE);
			thirdPageBinding.footerRow.setVisibility(View.VISIBLE);
		}
		// With a ready page the ad count is shown, the page-only rows are wired, and the translate
		// label changes when a bar is already open; otherwise those rows are dimmed and get no
		// listener, so tapping them does nothing.
		if(pageReady) {
			firstPageBinding.titleText.setText(String.format(LocaleUtils.locale, "%d", currentTab.getWebView().getNowAdCount()));
			// Not offered on YouTube pages
			if(currentTab.getUrl().startsWith("https://m.youtube.com/"))
				secondPageBinding.thirteenthRow.setAlpha(0.6F);
			else secondPageBinding.thirteenthRow.setOnClickListener(this);
			secondPageBinding.fifteenthRow.setOnClickListener(this);
			secondPageBinding.fourthRow.setOnClickListener(this);
			secondPageBinding.firstRow.setOnClickListener(this);
			thirdPageBinding.separator.setOnClickListener(this);
			thirdPageBinding.seventhRow.setOnClickListener(this);
			secondPageBinding.sixteenthRow.setOnClickListener(this);
			secondPageBinding.sixteenthRow.setOnLongClickListener(this);

			hasMatch = TranslateManager.getInstance().findBarView(currentTab.getWebView()) != null;
			if(hasMatch) secondPageBinding.sixthLabel.setText(R.string.restore);
		} else {
			// Dim the options that need an open page
			secondPageBinding.fifteenthRow.setAlpha(0.6F);
			secondPageBinding.thirteenthRow.setAlpha(0.6F);
			secondPageBinding.fourthRow.setAlpha(0.6F);
			secondPageBinding.firstRow.setAlpha(0.6F);
			secondPageBinding.sixteenthRow.setAlpha(0.6F);
			thirdPageBinding.seventhRow.setAlpha(0.6F);
			thirdPageBinding.separator.setAlpha(0.6F);
		}
	}
}
