package net.belvavio.browser;

import translate.TranslateManager;

import app.ui.ScreenHost;
import app.ui.Settings;

import app.ui2.ToolbarPanel;
import app.ui2.DialogItemView;
import dialog.LoadingDialog;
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

/**
 * Swipeable menu panel with two pages of options, shown over the browser. Options that need an
 * open page are wired only when one is loaded.
 */
public class BrowserMenuFragment extends BasePage implements View.OnClickListener, View.OnLongClickListener {
	private WebTabFragment currentTab;
	private View rootView;
	private TabItemBinding2 firstPageBinding;
	private MenuBinding secondPageBinding;
	private PanelBinding thirdPageBinding;
	private boolean pageReady, isModeOne, isModeTwo, hasMatch, isFooterHidden;
	/**
	 * Null until the first check on API 28 or later.
	 */
	private static Boolean hasDisplayCutout = null;
	private static LoadingDialog loadingDialog;

	private TouchTracker pager;
	private PageAdapter pagerAdapter;
	/**
	 * Static, so the last page survives between menu instances. It stays null until the first
	 * close.
	 */
	private static Integer savedPageIndex;
	private static long lastZoomTime;
	private boolean shouldRestoreNav = true;
	private final MainActivity activity = MainActivity.getInstance();

	BrowserMenuFragment() {
		activity.prepareMenu();
	}

	private final ScrollGestures.PageListenerBase pageChangeListener
			= new ScrollGestures.PageListenerBase() {
		@Override
		public void onPageSelected(int i, int status) {
			for (int j = 0; j < pagerAdapter.getCount(); j++) {
				View v = firstPageBinding.pageDots.getChildAt(j);
				// The listener can fire from setCurrentItem in onViewCreated before the dots are
				// added, so a missing dot ends the loop.
				if (v == null) break;
				if (i == j)
					v.setBackgroundResource(R.drawable.circle);
				else
					v.setBackgroundResource(R.drawable.circle_2);
			}
		}
	};

	public static void showBrightnessDialog(MainActivity a) {
		MainActivity.hideKeyboard();
		float n2 = Settings.getBrightness(a.getWindow().getAttributes().screenBrightness);
		int p2 = (int) (n2 * 100);
		// A screen brightness of -1 means automatic. -1 gives -100 here, so the slider starts at
		// the middle value 50.
		if (p2 < 0) p2 = 50;
		SeekBarPanel sb = new SeekBarPanel(a);
		sb.prepare();
		sb.setTitle(R.string.brightness);
		sb.setResetText(R.string.reset);
		sb.setCheckText(R.string.auto);
		sb.setDefaultProgress(50);
		sb.setMax(100);
		sb.setButtons(v -> {
			sb.dismiss();
			if(sb.isChecked()) {
				Settings.remove("bright");
				GeneralUtils.applyBrightness(a, -1);
			}
			else {
				Settings.saveBrightness(sb.getProgress() / 100F);
			}
		}, v -> {
			sb.dismiss();
			// The slider applies brightness live, so cancel must put back the value read on entry.
			GeneralUtils.applyBrightness(a, n2);
		});
		sb.showCheckBox();
		sb.setChecked(n2 == -1);
		android.widget.CheckBox autoCheck = sb.getCheckBox();
		sb.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				boolean isAuto = autoCheck.isChecked();
				if(isAuto)
					GeneralUtils.applyBrightness(a, -1);
				else
					GeneralUtils.applyBrightness(a, progress / 100F);
				// Moving the slider by hand turns automatic brightness off. Changes made in code
				// leave the box as it is.
				if(fromUser && isAuto) autoCheck.setChecked(false);
				sb.setValueText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
		});
		// Set after the listener is installed, so any change it causes also updates the screen and
		// the value text.
		sb.setProgress(p2);
		sb.show();
	}

	@SuppressLint("SetTextI18n")
	private void toggleDnsVpn(boolean isVpnRunning) {
		Context context = activity.getApplicationContext();
		final Intent vpnService = new Intent(context, DNSVPNService.class);
		if(isVpnRunning) {
			vpnService.putExtra("stop", true);
			context.startService(vpnService);
			Settings.setDnsEnabled(false);
			thirdPageBinding.settingLabel.setText("");
		} else {
			// prepare returns null when VPN consent was already given. Otherwise the returned
			// intent must be launched and must return RESULT_OK before the service may start.
			final Intent prepareIntent = android.net.VpnService.prepare(activity);
			if(prepareIntent != null) {
				String dnsSafetyDesc = activity.getString(R.string.option_dns_decs, activity.getString(R.string.private_dns), activity.getString(R.string.safeIfDns), activity.getString(R.string.needVPN));
				DialogItemView viewDialog = new DialogItemView(activity, dnsSafetyDesc);
				viewDialog.setTitle(R.string.private_dns);
				viewDialog.setNegativeText(R.string.later_this);
				viewDialog.setPositiveText(R.string.confirm);
				viewDialog.setButtons(v -> {
					viewDialog.dismiss();
					// DNS is marked enabled only after the user grants consent. Declining leaves
					// the setting and the label untouched.
					activity.launcher.launch(prepareIntent, result1 -> {
						if (result1.getResultCode() == Activity.RESULT_OK) {
							Settings.setDnsEnabled(true);
							vpnService.putExtra("dnsUrl", Settings.getDnsUrl());
							context.startService(vpnService);
						}
					});
				}, v -> viewDialog.dismiss());
				viewDialog.show();
			} else {
				vpnService.putExtra("dnsUrl", Settings.getDnsUrl());
				Settings.setDnsEnabled(true);
				thirdPageBinding.settingLabel.setText("ON");
				context.startService(vpnService);
			}
		}
	}

	public static void toggleDisplayMode(MainActivity a, boolean next) {
		// With next=false (long press), the level is reloaded and alwaysNight is passed, so night
		// display is forced on and is never toggled off.
		if (next && NightMode.level > 1)
			applyDisplayMode(a, false);
		else {
			NightMode.loadLevel();
			applyDisplayMode(a, !next);
		}
	}

	public static void startActivityOrWarn(final Activity a, final Intent intent, String s) {
		try {
			List<ResolveInfo> resInfos = a.getPackageManager().queryIntentActivities(intent, 0);
			if(!resInfos.isEmpty()) {
				ResolveInfo ri = resInfos.iterator().next();
				// Only the package and component of the first match are copied. The original
				// action, data and extras are not passed on.
				Intent intent2 = new Intent();
				intent2.setPackage(ri.activityInfo.packageName);
				intent2.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				a.startActivity(intent2);
				return;
			}
		} catch(Exception ignored) {}
		MainActivity.notifier.showToast(a.getString(R.string.noInstall, s));
	}

	public static void toggleNotifications(MainActivity a, TextView notifyText) {
		// A running background session is paused and stopped before the flag flips.
		if (BackgroundService.isRunning()) {
			BrowserWebView wv = BackgroundService.getWebView();
			if (wv != null) wv.onPause();
			a.onBackgroundStopped();
		}
		WebTabFragment.backgroundPlay = !WebTabFragment.backgroundPlay;
		Settings.setBackgroundPlay(WebTabFragment.backgroundPlay);
		if (notifyText != null) notifyText.setText(WebTabFragment.backgroundPlay ? "ON" : "");

		// POST_NOTIFICATIONS is a runtime permission only from API 33. It is requested only when
		// background play is being turned on.
		if (Build.VERSION.SDK_INT >= 33 && WebTabFragment.backgroundPlay &&
				PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS)) {
			ValueCallback<Integer> callback = result -> {
				if (result == 0) {
					MainActivity.notifier.showToast(a.getString(R.string.permissionNotify));
				}
			};
			// If a rationale is due, only the toast is shown and no request is made.
			if (ActivityCompat.shouldShowRequestPermissionRationale(a, Manifest.permission.POST_NOTIFICATIONS)) {
				callback.onReceiveValue(0);
			} else {
				DialogItemView dialog = new DialogItemView(a, a.getString(R.string.permissionNotify));
				dialog.setOnConfirm(v -> {
					dialog.dismiss();
					a.launcher.setPermissionCallback(callback);
					a.launcher.requestPermission(Manifest.permission.POST_NOTIFICATIONS);
				});
				dialog.setOnCancel(() -> {
					dialog.dismiss();
					callback.onReceiveValue(0);
				});
				dialog.setTitle(R.string.go_system);
				dialog.setPositiveText(R.string.confirm);
				dialog.show();
			}
		}
	}

	private static void applyDisplayMode(MainActivity a, boolean alwaysNight) {
		MainActivity.animateTouch();
		WebTabFragment nowTab = MainActivity.tabs.getCurrentWebTab();
		NightMode.loadLevel();
		// Night display ends up on if it was off, if level 1 was active (switching to this mode),
		// or if forced. Otherwise it turns off.
		NightMode.setEnabled(!NightMode.isEnabled() || NightMode.level == 1 || alwaysNight);
		boolean isNight = NightMode.isEnabled();
		if (isNight) {
			if (NightMode.isNative()) {
				MainActivity.nightMode = new NightModeHandler(2);
			} else {
				MainActivity.nightMode = new FilterNightMode(2);
				MainActivity.nightMode.applyDark(a.binding.webFrame, false, true);
			}
		} else {
			a.binding.webFrame.setBackground(null);
			if (!NightMode.isNative()) {
				MainActivity.nightMode.applyDark(a.binding.webFrame, false, false);
			}
			if (nowTab != null && WebTabFragment.nightScript != null && !nowTab.isBlank())
				nowTab.reloadStyle(true);
			// The off state is always stored as level 0.
			NightMode.level = 0;
		}
		Settings.saveNightLevel(NightMode.level);
		MainActivity.nightMode.update();
		a.updateNightMode(false, (nowTab != null) ? nowTab.getWebView() : null);
	}

	public static void toggleTabOption() {
		MainActivity.animateTouch();
		// The assignment inside the argument flips the flag first, so the new value is what gets
		// saved.
		Settings.savePermanentMode(MainActivity.permanentMode = !MainActivity.permanentMode);
		applyToTabs(MainActivity.permanentMode);
	}

	private void showDnsDialog(boolean resetMode) {
		final MainActivity t = activity;
		// A long press (resetMode) always opens the picker. A short press while the VPN runs stops
		// it instead.
		if (resetMode || !isVpnServiceRunning()) {
			Resources resources = t.getResources();
			final List<String> dnsNames = new ArrayList<>(java.util.Arrays.asList(resources.getStringArray(R.array.dns_type)));
			final List<String> dnsDesc = new ArrayList<>(java.util.Arrays.asList(resources.getStringArray(R.array.desc_dns)));
			final List<String> dnsValues = new ArrayList<>(java.util.Arrays.asList(resources.getStringArray(R.array.dns_values)));
			String pastSaved = Settings.getDnsUrl();
			// A saved URL that matches no preset is treated as custom and prefilled in the input
			// field.
			boolean exportSaved = !pastSaved.isEmpty() && !dnsValues.contains(pastSaved);
			// The custom entry is appended after the presets, so its index equals the preset
			// count. For example, 5 presets put custom at index 5.
			final int customIndex = dnsValues.size();
			dnsNames.add(t.getString(R.string.custom));
			dnsDesc.add(t.getString(R.string.desc_custom));
			dnsValues.add(exportSaved ? pastSaved : "");

			final OptionPicker picker = new OptionPicker(t, pastSaved);
			picker.setTitle(R.string.dns_provider);

			EditText customDns = picker.createInputField(10, 2048);
			customDns.setHint(R.string.dns_value_hint);
			customDns.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			customDns.setVisibility(View.GONE);
			if (exportSaved) customDns.setText(pastSaved);
			picker.setupEnterAction(customDns);
			picker.setButtons(v -> {
				String dnsUrl;
				if (picker.getSelectedIndex() == customIndex) {
					String customUrl = customDns.getText().toString().trim();
					try {
						URL site = new URL(customUrl);
						// Only absolute https URLs are accepted. Returning before dismiss keeps
						// the picker open after the warning.
						if ("https".equalsIgnoreCase(site.getProtocol())) {
							dnsUrl = site.toString();
						} else throw new MalformedURLException();
					} catch (MalformedURLException url) {
						MainActivity.notifier.showWarning(R.string.invalidUrl);
						return;
					}
				} else dnsUrl = picker.getValue();
				picker.dismiss();
				MainActivity.hideKeyboard();
				// Compared before saving, so a running service is restarted only when the URL
				// actually changed.
				boolean isSaved = dnsUrl.equals(Settings.getDnsUrl());
				Settings.setDnsUrl(dnsUrl);
				if (isVpnServiceRunning()) {
					if (!isSaved) {
						Context context = t.getApplicationContext();
						final Intent vpnService = new Intent(context, DNSVPNService.class);
						vpnService.putExtra("dnsUrl", dnsUrl);
						context.startService(vpnService);
					}
				} else {
					// When no service runs, saving a provider also starts DNS, which may first ask
					// for VPN consent.
					toggleDnsVpn(false);
				}
			}, v -> picker.dismiss());
			OptionData data = new OptionData();
			data.setNames(dnsNames.toArray(new String[0]));
			data.setDescriptions(dnsDesc.toArray(new String[0]));
			data.setValues(dnsValues.toArray(new String[0]));
			picker.setData(data);
			picker.setOnSelectListener(checkedId ->
					customDns.setVisibility(checkedId == customIndex ? View.VISIBLE : View.GONE)
			);
			TextView textView = new TextView(t);
			textView.setPadding(0, Settings.dp(8), 0, 0);
			textView.setLinksClickable(true);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			picker.setFooterView(textView);
			picker.addView(customDns);
			picker.show();
		} else toggleDnsVpn(true);
	}

	public static void printPage(MainActivity a) {
		MainActivity.hideKeyboard();
		WebTabFragment nowTab = MainActivity.tabs.getCurrentWebTab();
		if(nowTab != null && !nowTab.isBlank()) {
			final PrintManager printManager = (PrintManager) a.getSystemService(Context.PRINT_SERVICE);
			WebView webView = nowTab.getWebView();
			String jobName = a.getString(R.string.menu4) + " Document";
			// A4 at 72 by 72 dpi with no margins.
			PrintAttributes attributes = new PrintAttributes.Builder()
					.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
					.setResolution(new PrintAttributes.Resolution("pdf", "pdf", 72, 72))
					.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
			printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), attributes);
		}
	}

	public static void toggleFooterOption(MainActivity a, boolean toggle) {
		// Bit 1 of barOptions marks the hidden-footer mode.
		if ((MainActivity.barOptions & 1) != 1) {
			if (toggle) {
				// Turning it on from a click first goes through the options dialog. That dialog
				// ends by calling back here with toggle=false, which sets the bit.
				showOptionsDialog(a);
				return;
			} else MainActivity.barOptions |= 1;
		}
		else MainActivity.barOptions &= ~1;
		Settings.saveBarOptions(MainActivity.barOptions);
		a.applyBarOptions(MainActivity.barOptions);
		MainActivity.animateTouch();
	}

	private static void showOptionsDialog(MainActivity a) {
		boolean hasNotch;
		if (Build.VERSION.SDK_INT >= 28) {
			// The cutout check result is cached for the whole process after the first dialog.
			if (hasDisplayCutout == null) {
				hasNotch = a.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout() != null;
				hasDisplayCutout = hasNotch;
			} else {
				hasNotch = hasDisplayCutout;
			}
		} else hasNotch = false;
		DialogItemView viewDialog = new DialogItemView(a);
		int space = 16;
		android.widget.CheckBox hideAddress = viewDialog.addCheckBox(R.string.address_Search, space);
		android.widget.CheckBox hideFindBar = viewDialog.addCheckBox(R.string.keyboardFind, space);
		android.widget.CheckBox hideToTop = viewDialog.addCheckBox(R.string.toTop, hasNotch ? space : 0);
		android.widget.CheckBox hideHistory = viewDialog.addCheckBox(R.string.recent_history, 0);
		// Bit 8 is the address bar, bit 2 the find bar, bit 4 the to-top control and bit 16 recent
		// history.
		if ((MainActivity.barOptions & 8) == 8) hideAddress.setChecked(true);
		if ((MainActivity.barOptions & 2) == 2) hideFindBar.setChecked(true);
		// The to-top option applies only when a navigation bar exists. Otherwise it is shown
		// disabled.
		if (PageTools.hasNavigationBar(a)) {
			if ((MainActivity.barOptions & 4) == 4) hideToTop.setChecked(true);
		} else {
			hideToTop.setEnabled(false);
			hideToTop.setAlpha(0.6F);
		}
		viewDialog.addView(hideAddress);
		viewDialog.addView(hideFindBar);
		viewDialog.addView(hideToTop);
		// The history option appears only on devices with a display cutout.
		if (hasNotch) {
			// On API 35 and later, history is fixed on. Bit 16 then follows the checkbox's
			// visibility, not its checked state.
			if (Build.VERSION.SDK_INT >= 35) {
				hideHistory.setChecked(true);
				hideHistory.setEnabled(false);
				hideHistory.setAlpha(0.4F);
				hideAddress.setOnCheckedChangeListener((buttonView, isChecked) -> {});
			} else {
				if ((MainActivity.barOptions & 16) == 16) hideHistory.setChecked(true);
				// Below API 35, history requires the address option. Clearing address clears
				// history, and checking history checks address.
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
			viewDialog.addView(hideHistory);
		}
		viewDialog.setButtons(v -> {
			viewDialog.dismiss();
			int options;
			// Bit 1 is carried over from the current value. The checkboxes set only the other
			// bits.
			if ((MainActivity.barOptions & 1) == 1) options = 1;
			else options = 0;
			if (hideAddress.isChecked()) options |= 8;
			if (hideFindBar.isChecked()) options |= 2;
			if (hideToTop.isChecked()) options |= 4;
			if (Build.VERSION.SDK_INT >= 35 ? hideHistory.getVisibility() == View.VISIBLE : hideHistory.isChecked()) options |= 16;
			MainActivity.barOptions = options;
			// If the hidden mode is already on, the new bits are saved and applied directly.
			// Otherwise the toggle call sets bit 1, saves and applies.
			if ((options & 1) == 1) {
				Settings.saveBarOptions(options);
				a.applyBarOptions(options);
			} else toggleFooterOption(a, false);
		}, v -> viewDialog.dismiss());
		viewDialog.setTitle(R.string.optionPick);
		viewDialog.setExpanded(true);
		viewDialog.show();
	}

	private void openGallery() {
		MainActivity.hideKeyboard();
		final Intent galleryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/images/media/"));
		startActivityOrWarn(activity, galleryIntent, "Gallery");
	}

	private void openGameSite() {
		activity.loadUrl("https://www.gamezop.com/?id=YOUR_GAMEZOP_ID", false, true);
	}

	public static void showShareDialog(MainActivity a) {
		MainActivity.hideKeyboard();
		WebTabFragment nowTab = MainActivity.tabs.getCurrentWebTab();
		if (nowTab != null && !nowTab.isBlank()) {
			BrowserWebView wv = nowTab.getWebView();
			ToolbarPanel popupView = new ToolbarPanel(a);
			popupView.setHeader(R.string.fileShare);
			popupView.setColumns(1);
			popupView.setItemPadding(15);
			popupView.addButton(R.string.whole).setOnClickListener(v -> {
				// loadingDialog is static, so a second capture started before the first finishes
				// replaces the shared reference.
				loadingDialog = new LoadingDialog(a);
				loadingDialog.start();
				popupView.dismiss();
				// The current scroll is kept so the page can return to it after the capture
				// scrolls to the top.
				if (!BrowserWebView.fullCapture) wv.setNextScroll(wv.getScrollY());
				// The 100 ms delay lets the popup close and the loading dialog appear before the
				// capture starts.
				wv.postDelayed(() -> {
					if (!BrowserWebView.fullCapture) wv.scrollTo(0, 0);
					int themeMode = 0;
					// Theme mode 1 inverts and mode 2 darkens. Any other level captures without a
					// filter.
					if (NightMode.level == 1) themeMode = 1;
					else if (NightMode.level == 2) themeMode = 2;
					captureScreenshot(wv, themeMode, result -> {
						if (result != null) {
							Intent i = new Intent();
							i.putExtra("way", 1);
							i.putExtra("uri", result);
							startActivityForResultWith(a, i);
						}
						loadingDialog.stop();
						loadingDialog = null;
					});
				}, 100);
			});
			popupView.addButton(R.string.viewport).setOnClickListener(v -> {
				loadingDialog = new LoadingDialog(a);
				loadingDialog.start();
				popupView.dismiss();
				if (!BrowserWebView.fullCapture) wv.setNextScroll(wv.getScrollY());
				wv.postDelayed(() -> {
					if (!BrowserWebView.fullCapture)
						wv.scrollTo(0, 0);
					int themeMode = 0;
					if (NightMode.level == 1) themeMode = 1;
					else if (NightMode.level == 2) themeMode = 2;
					captureScreenshot(wv, themeMode, result -> {
						if (result != null) {
							Intent i = new Intent();
							i.putExtra("way", 2);
							i.putExtra("scroll", wv.getScrollY());
							i.putExtra("uri", result);
							// The viewport capture also sends the scroll offset. The current tab
							// is refreshed when the image screen returns.
							startActivityForResultWith(a, i).setOnResult(r -> MainActivity.tabs.refreshCurrent());
						}
						loadingDialog.stop();
						loadingDialog = null;
					});
				}, 100);
			});
			popupView.addButton(R.string.saveFile).setOnClickListener(v -> {
				popupView.dismiss();
				shareScreenshot(a, wv, result -> {
					if(result != null) {
						// The resulting URI is loaded on the main thread.
						MainActivity.handler.post(()-> a.loadUrl(result, false, false));
					}
				}, 3);
			});
			popupView.show();
		}
	}

	public static void openPrimaryFeature() {
		if (Settings.isLockerEnabled() && !MainActivity.notifier.isUnlocked()) {
			MainActivity.notifier.showToast(R.string.need_open_locker);
			return;
		}
		MainActivity.hideKeyboard();
		MainActivity.openScreen(15);
	}

	private boolean isVpnServiceRunning() {
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// For a service of this app, a matching entry is returned on every API level.
		List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo info : runningServices)
			if (DNSVPNService.class.getName().equals(info.service.getClassName()))
				return true;
		return false;
	}

	public static void openLocker(MainActivity a) {
		MainActivity.hideKeyboard();
		a.startActivity(new Intent(a, LockerActivity.class));
	}

	public static void toggleLayoutMode(MainActivity a) {
		MainActivity.animateTouch();
		WebTabFragment nowTab = MainActivity.tabs.getCurrentWebTab();
		NightMode.loadLevel();
		NightMode.setEnabled(!NightMode.isEnabled() || NightMode.level == 2);
		if (!NightMode.isEnabled() && NightMode.level <= 1) {
			if (MainActivity.nightMode != null) {
				MainActivity.nightMode.update();
				if (!NightMode.isNative()) {
					MainActivity.nightMode.applyInvert(a.binding.webFrame, false);
				}
			}
			a.binding.webFrame.setBackground(null);
			Settings.saveNightLevel(0);
			NightMode.level = 0;
		} else {
			if (NightMode.isNative()) {
				MainActivity.nightMode = new NightModeHandler(1);
			} else {
				MainActivity.nightMode = new FilterNightMode(1);
				MainActivity.nightMode.applyInvert(a.binding.webFrame, true);
			}
			MainActivity.nightMode.update();
			Settings.saveNightLevel(NightMode.level);
		}
		a.updateNightMode(NightMode.isEnabled(), (nowTab != null) ? nowTab.getWebView() : null);
	}

	private void showBrightnessSlider() {
		MainActivity.hideKeyboard();
		int percentage = (int) (Settings.getNightBrightness() * 100);
		// The stored value is progress/100 + 0.25, so the 0..60 slider spans 0.25..0.85. For
		// example, a stored 0.65 gives 65 - 25 = 40, the default.
		int startValue = percentage - 25;
		int maxValue = 60;
		// Only the upper bound is clamped, at 60.
		if (startValue > maxValue) startValue = maxValue;

		SeekBarPanel sb = new SeekBarPanel(activity);
		sb.prepare();
		sb.setTitle(R.string.fixLightMode);
		sb.setCheckText(R.string.auto);
		sb.setResetText(R.string.release);
		sb.setDefaultProgress(40);
		sb.setMax(maxValue);
		sb.setButtons(v -> {
			sb.dismiss();
			if(sb.isChecked()) {
				Settings.remove("nBright");
				// 0.65 is the value reached at the default slider position of 40.
				activity.applyNightBrightness(0.65F);
			}
			else {
				Settings.saveNightBrightness(sb.getProgress() / 100F + 0.25F);
			}
		}, v -> {
			sb.dismiss();
			// Cancel puts back the brightness read on entry, undoing the live preview.
			activity.applyNightBrightness(percentage / 100F);
		});
		sb.showCheckBox();
		sb.setChecked(false);
		android.widget.CheckBox autoCheck = sb.getCheckBox();
		sb.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				boolean isAuto = autoCheck.isChecked();
				// Applied when the user drags, or when auto is on during a change made in code.
				if(fromUser || isAuto) MainActivity.getInstance().applyNightBrightness(progress / 100F + 0.25F);
				if(fromUser && isAuto) autoCheck.setChecked(false);
				sb.setValueText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
			}
		});
		sb.setProgress(startValue);
		sb.show();
	}

	// Lays the whole page out at full height and renders it into a scaled bitmap
	private static void captureScreenshot(BrowserWebView wv, int currentMode, ValueCallback<String> onResult) {
		// Layout is forced to the measured full-content size before drawing. The flags and scroll
		// are put back only inside the delayed task, after the bitmap is saved, so nothing may
		// reset them in between.
		boolean originalMode = BrowserWebView.fullCapture;
		BrowserWebView.scrollSync = false;
		BrowserWebView.fullCapture = true;

		// With UNSPECIFIED specs the view reports its full content size instead of its on-screen
		// size, so the whole page fits in one draw.
		wv.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int measuredWidth = wv.getMeasuredWidth();
		int measuredHeight = wv.getMeasuredHeight();

		wv.layout(0, 0, measuredWidth, measuredHeight);
		wv.refreshLayout();

		wv.postDelayed(() -> {
			// The measured size is passed with bounds of 4000 by 40000. The canvas below is scaled
			// by the returned size over the measured size. For example, if 1080x12000 comes back
			// as 540x6000, both axes draw at 0.5.
			int[] newDimensions = BitmapUtils.fitSize(measuredWidth, measuredHeight, 4000, 40000);
			int sw = newDimensions[0];
			int sh = newDimensions[1];

			// RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, which halves memory for
			// very tall captures. The result has no alpha.
			Bitmap webBitmap = Bitmap.createBitmap(sw, sh, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(webBitmap);
			ColorFilterHelper filter = new ColorFilterHelper();
			canvas.scale((float) sw / measuredWidth, (float) sh / measuredHeight);
			wv.draw(canvas);

			// Non-native night modes filter the surrounding frame, and wv.draw does not include
			// that frame. The bitmap is therefore redrawn onto itself through the same invert or
			// dark paint.
			if (currentMode > 0 && !NightMode.isNative()) {
				if (currentMode == 1) {
					canvas.drawBitmap(webBitmap, 0, 0, filter.invertPaint(true));
				} else {
					canvas.drawBitmap(webBitmap, 0, 0, filter.darkPaint(false, true));
				}
			}
			String path = saveBitmapToTempFile(webBitmap);
			canvas.setBitmap(null);
			if(!originalMode && wv.getNextScroll() > 0) {
				wv.scrollTo(0, wv.getNextScroll());
				wv.setNextScroll(0);
			}
			BrowserWebView.fullCapture = originalMode;
			BrowserWebView.scrollSync = true;
			wv.refreshLayout();
			onResult.onReceiveValue(path);
		}, originalMode ? 0 : 500);
	}

	/**
	 * The bitmap is sized to the web frame minus the footer height. The filter is applied whenever
	 * a mode is passed. shareScreenshot passes one only for non-native night modes.
	 */
	private static String captureToFile(MainActivity a, BrowserWebView wv, int currentMode) {
		Bitmap editBitmap = Bitmap.createBitmap(
					a.binding.webFrame.getMeasuredWidth(),
					a.binding.webFrame.getMeasuredHeight() - FooterBehavior.getFooterHeight(),
					Bitmap.Config.ARGB_8888
				);
		Canvas canvas = new Canvas(editBitmap);
		ColorFilterHelper filter = new ColorFilterHelper();

		Bitmap webBitmap = GeneralUtils.captureView(wv);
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
		wv.refreshLayout();
		return path;
	}

	private static void shareScreenshot(MainActivity a, BrowserWebView wv, ValueCallback<String> onResult, int eventWay) {
		wv.post(() -> {
			int currentMode = 0;
			// A filter is applied only when a night-mode object exists and the mode is not native.
			if (MainActivity.nightMode != null && !NightMode.isNative()) {
				if (NightMode.level == 1)
					currentMode = 1;
				else if (NightMode.level == 2)
					currentMode = 2;
			}

			String path = captureToFile(a, wv, currentMode);
			if (path != null) {
				Intent i = new Intent();
				i.putExtra("way", eventWay);
				i.putExtra("uri", path);
				// Cancel, a non-OK result or missing data all report null to onResult.
				startActivityForResultWith(a, i).setOnResult(r1 -> {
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
		WebTabFragment nowTab = MainActivity.tabs.getCurrentWebTab();
		boolean isReady = nowTab != null && !nowTab.isBlank();
		MenuAdapter menu = new MenuAdapter(a);
		menu.addItem(0, 0, R.string.takePhoto);
		menu.addItem(2, 2, R.string.gifMake);
		// Item 1 is added only when a page is open, so nowTab is non-null in its branch.
		if(isReady) menu.addItem(1, 1, R.string.loadCapture);
		menu.setOnItemClickListener((popup, item) ->{
			popup.hide();
			MainActivity.hideKeyboard();
			if(item.getItemId() == 0) {
				A2.a_2 options = new A2.a_2(a);
				options.h(false);
				a.launcher.launch(options.c(), result -> {
					MainActivity.scanReturned = true;
					A2.b_2 d2 = A2.a_2.g(result.getResultCode(), result.getData());
					if (d2.a() != null) MainActivity.handler.post(() -> a.loadUrl(d2.a(), false, false));
				});
			} else if(item.getItemId() == 1) {
				shareScreenshot(a, nowTab.getWebView(), result -> {
					if (result == null) return;
					decodeQrCode(a, Uri.parse(result));
				}, 4);
			} else {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				a.launcher.launch(intent, result -> {
					if(result.getResultCode() == Activity.RESULT_OK) {
						Intent intent2 = result.getData();
						if (intent2 != null) {
							Uri uri = intent2.getData();
							if (uri != null) {
								Intent i = new Intent();
								i.putExtra("way", 4);
								i.putExtra("uri", uri.toString());
								ScreenHost f = new ImagePage(a);
								f.setIntent(i);
								f.open();
								f.setOnResult(r3 -> {
									Intent data = r3.getData();
									if(data != null) decodeQrCode(a, data.getData());
								});
							}
						}
					}
				});
			}
		});
		menu.showAt(anchor);
	}

	private static void decodeQrCode(MainActivity a, Uri uri) {
		// Decoding runs on the executor, off the main thread. The resulting URL is posted back to
		// the main handler.
		RequestHeaderCache.executor.execute(() -> {
			DownloadFile df = new DownloadFile(a, "content:");
			df.setUri(uri);
			try (InputStream is = df.openStream();
				 BufferedInputStream bis = new BufferedInputStream(is)) {

				Bitmap bitmap = BitmapFactory.decodeStream(bis);
				df.finish(uri);
				if (bitmap == null) {
					return;
				}

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				// One int per pixel. For example, a 4000x3000 image needs 12,000,000 ints, about
				// 48 MB.
				int[] pixels = new int[width * height];

				bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
				// The bitmap is recycled once its pixels are copied, because only the array is
				// used from here on.
				BitmapUtils.recycle(bitmap);

				n2.l_2 source = new n2.l_2(width, height, pixels);
				n2.c_2 binaryBitmap = new n2.c_2(new u2.j_2(source));

				n2.i_2 reader = new n2.i_2();
				n2.o_2 qrResult = reader.a(binaryBitmap);
				MainActivity.handler.post(() -> a.loadUrl(qrResult.f(), false, false));

			} catch (n2.j_2 notFound) {
				MainActivity.handler.post(() -> MainActivity.notifier.showToast(R.string.err_generic));
			} catch (IOException ignored) {}
		});
	}

	/**
	 * Returns null for a null bitmap or a failed write. The bitmap is recycled in every case, so
	 * callers must not touch it after this call.
	 */
	private static String saveBitmapToTempFile(Bitmap bitmap) {
		if (bitmap == null) return null;
		String imagePath = null;
		try {
			File tempFile = File.createTempFile("temp_", ".jpg");
			tempFile.deleteOnExit();
			try (FileOutputStream fos = new FileOutputStream(tempFile)) {
				// JPEG quality 70. JPEG keeps no alpha channel.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			}
			imagePath = tempFile.getAbsolutePath();
		} catch (Exception ignored) {}
		BitmapUtils.recycle(bitmap);
		return imagePath;
	}

	private void clearUrlInput() {
		if(currentTab != null) {
			activity.setInputText("");
			// Keeps removeView from restoring the bar options after the input was cleared.
			shouldRestoreNav = false;
		} else MainActivity.notifier.showToast(R.string.cantEmpty);
	}

	public static void clearWebViewData(MainActivity a) {
		MainActivity.animateTouch();
		int delay = 0;
		// In secret mode the data cleaner runs first, with a 200 ms head start.
		if (MainActivity.secretMode) {
			BrowserDataCleaner clean = new BrowserDataCleaner(a);
			clean.start();
			delay = 200;
		}
		MainActivity.handler.postDelayed(() -> {
			final int cleanTime;
			if(DownloadController.isDownloading()) {
				final Intent intent = new Intent(a, DownloadService.class);
				a.stopService(intent);
				// A running download is stopped and given 3000 ms before the restart.
				cleanTime = 3000;
			} else cleanTime = 0;
			// Below API 28 in secret mode, the data directories are swapped by renaming. The
			// current app_webview becomes app_webview_secret, and app_webview_origin, if present,
			// becomes app_webview again.
			if(MainActivity.secretMode && Build.VERSION.SDK_INT < 28) {
				String path = a.getFilesDir().getParent() + "/";
				File secret = new File(path + "app_webview");
				if (secret.exists() && secret.renameTo(new File(path + "app_webview_secret"))) {
					File origin = new File(path + "app_webview_origin");
					if(origin.exists())
						origin.renameTo(new File(path + "app_webview"));
				}
			}
			// The restart passes the opposite of the current secret mode.
			MainActivity.handler.postDelayed(() -> a.restart(!MainActivity.secretMode, true), cleanTime);
		}, delay);
	}

	private void importFile() {
		final MainActivity t = activity;
		MainActivity.handler.postDelayed(() -> {
			MainActivity.animateTouch();
			ScreenHost f = new SecuritySettingsFragment(t);
			f.open();
			f.setOnResult(r -> {
				if (r.getResultCode() == Activity.RESULT_OK) t.handleImport(r.getData());
			});
		}, 100);
	}

	private static void applyToTabs(boolean incognito) {
		for (BasePage pt : MainActivity.tabs.getPages()) {
			if (pt instanceof WebTabFragment) {
				((WebTabFragment) pt).setPermanent(incognito);
			}
		}
	}

	public static void openPageInfo(MainActivity a) {
		final BaseTab nowTab = MainActivity.tabs.getCurrentTab();
		final Intent i = new Intent();
		// The URL is sent only for a non-blank page. The theme is always sent.
		if(nowTab != null && !nowTab.isBlank()) i.putExtra("url", nowTab.getUrl());
		i.putExtra("theme3", Settings.theme);
		MainActivity.handler.postDelayed(() -> {
			MainActivity.hideKeyboard();
			ScreenHost f = new HomeMenuFragment(a);
			f.setIntent(i);
			f.open();
			f.setOnResult(r -> {
				if (r.getResultCode() == Activity.RESULT_OK) a.handlePageInfo(r.getData());
			});
		}, 100);
	}

	private void openHelpPage() {
		final ScreenHost f = new ShoppingFragment(activity);
		f.open();
	}

	private static ImagePage startActivityForResultWith(MainActivity a, Intent intent) {
		final ImagePage cl = new ImagePage(a);
		cl.setIntent(intent);
		cl.open();
		return cl;
	}

	public static void toggleBookmark(WebTabFragment nowTab, boolean pageReady) {
		MainActivity.animateTouch();
		BrowserWebView wv = nowTab.getWebView();
		TranslateManager m = TranslateManager.getInstance();
		// When the flag is true the bar is closed. Otherwise the first run opens settings and
		// later runs translate directly.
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
		if (Settings.isLockerEnabled() && !MainActivity.notifier.isUnlocked()) {
			MainActivity.notifier.showToast(R.string.need_open_locker);
			return;
		}
		MainActivity.hideKeyboard();
		MainActivity.openScreen(14);
	}

	public static void showTextSizeDialog(MainActivity a) {
		MainActivity.hideKeyboard();
		WebTabFragment nowTab = MainActivity.tabs.getCurrentWebTab();
		final SeekBarPanel sp = new SeekBarPanel(a);
		sp.prepare();
		sp.setTitle(R.string.viewSetting);
		sp.setCheckText(R.string.textDefault);
		sp.setDefaultProgress(10);
		sp.setResetText(R.string.release);
		sp.setMax(30);
		sp.setButtons(v -> {
			sp.dismiss();
			if(sp.isChecked()) {
				WebTabFragment.textZoom = 100;
				Settings.remove("fontSize");
			} else {
				// The zoom is progress*5 + 50, so the 0..30 slider covers 50..200%. The default
				// progress of 10 gives 100%.
				int zoomValue = sp.getProgress() * 5 + 50;
				// An unchanged value closes without refreshing the tabs.
				if(WebTabFragment.textZoom == zoomValue) return;
				WebTabFragment.textZoom = zoomValue;
				Settings.saveTextZoom(zoomValue);
			}
			MainActivity.refreshTextZoom();
		}, v -> {
			sp.dismiss();
			int zoomValue = sp.getProgress() * 5 + 50;
			// Cancel restores the saved zoom on the current tab only, because the preview touched
			// only that tab.
			if(WebTabFragment.textZoom != zoomValue) {
				if (nowTab != null) {
					WebView wv = nowTab.getWebView();
					wv.getSettings().setTextZoom(WebTabFragment.textZoom);
				}
			}
		});
		sp.showCheckBox();
		sp.setChecked(WebTabFragment.textZoom == 100);
		android.widget.CheckBox autoCheck = sp.getCheckBox();
		sp.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
				int progressTrue = progress * 5 + 50;
				boolean isAuto = autoCheck.isChecked();
				if (fromUser || isAuto)
					applyTextZoom(nowTab, progressTrue, false);
				if (fromUser && isAuto)
					autoCheck.setChecked(false);

				sp.setValueText(String.format(Locale.ENGLISH, "%d%%", progressTrue));
			}
			@Override
			public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
				int progressTrue = seekBar.getProgress() * 5 + 50;
				applyTextZoom(nowTab, progressTrue, true);
			}
		});
		// The inverse mapping, for example a zoom of 120 gives (120 - 50) / 5 = 14.
		sp.setProgress((WebTabFragment.textZoom - 50) / 5);
		sp.show();
	}

	private static void applyTextZoom(WebTabFragment nowTab, int progressTrue, boolean force) {
		long now = System.currentTimeMillis();
		// While dragging, updates are throttled to one per second. The forced call on release
		// always applies the final value.
		if (!force && (lastZoomTime + 1000 >= now))
			return;
		lastZoomTime = now;
		if (nowTab != null)
			nowTab.getWebView().getSettings().setTextZoom(progressTrue);
	}

	@Override
	public void setViewPadding(int px) {
		if(!isFooterHidden) {
			super.setViewPadding(px);
		} else {
			// In hidden-footer mode the base padding is skipped and the root is padded by the bar
			// height plus the bottom inset.
			int id = this.activity.binding.bottomBar.getHeight() + FooterBehavior.getBottomInset();
			if(id > 0)
				rootView.setPadding(0, 0, 0, id);
		}
	}

	public void setShouldRestoreNav(boolean value) {
		this.shouldRestoreNav = value;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.pageInfo) {
			openPageInfo(activity);
		}
		else if(id == R.id.darkLayout) activity.toggleDarkLayout(false);
		else if(id == R.id.reverseBlack) {
			toggleLayoutMode(activity);
		}
		else if(id == R.id.darkWeb) {
			toggleDisplayMode(activity, true);
		}
		else if(id == R.id.clearData) {
			clearWebViewData(activity);
		}
		else if(id == R.id.permanent) {
			toggleTabOption();
		}
		else if(id == R.id.tabOption) {
			toggleFooterOption(activity, true);
		}
		else if(id == R.id.importFile || id == R.id.importFileL) {
			importFile();
		}
		else if(id == R.id.exit) MainActivity.exitApp();
		else if(id == R.id.clearInput) {
			clearUrlInput();
		}
		else if(id == R.id.translate) toggleBookmark(currentTab, hasMatch);
		else if(id == R.id.ad_settings) {
			// These ids get listeners only when a page is ready, so currentTab is non-null here.
			AdSettingsDialog.show(currentTab, pageReady);
		}
		else if(id == R.id.goGallery) {
			openGallery();
		}
		else if(id == R.id.openStorage) {
			openLocker(activity);
		}
		else if(id == R.id.openPage) {
			openPrimaryFeature();
		}
		else if(id == R.id.openPages) {
			openSecondaryFeature();
		}
		else if(id == R.id.shareFile) {
			showShareDialog(activity);
		}
		else if(id == R.id.textChange) {
			showTextSizeDialog(activity);
		}
		else if(id == R.id.setting) {
			showDnsDialog(false);
		}
		else if(id == R.id.block) {
			toggleNotifications(activity, thirdPageBinding.blockLabel);
		}
		else if(id == R.id.clearCache) {
			final MainActivity t = activity;
			ResourceBlocker.showCacheDialog(t, result -> {
				// Result 1 marks the block as on and 0 clears the label. Other results leave it.
				if(result == 1) {
					thirdPageBinding.clearCacheLabel.setText(R.string.permission_on);
					// clearCache acts on the app-wide WebView cache, so a temporary WebView is
					// enough. false leaves disk files.
					WebView w = new WebView(t);
					w.clearCache(false);
					w.destroy();
				} else if (result == 0) thirdPageBinding.clearCacheLabel.setText(null);
			});
		}
		else if(id == R.id.brightPage) {
			showBrightnessDialog(activity);
		}
		else if(id == R.id.goGame) {
			openGameSite();
		}
		else if(id == R.id.moreMenu) {
			showImageSourceMenu(activity, thirdPageBinding.moreMenuButton);
		}
		else if(id == R.id.pagePrint) {
			printPage(activity);
		}
		else if(id == R.id.changeLocale || id == R.id.changeLocaleL) {
			openHelpPage();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int id = v.getId();
		if(id == R.id.reverseBlack) {
			// The slider is offered only while mode one is active.
			if(isModeOne) showBrightnessSlider();
		} else if(id == R.id.tabOption) {
			showOptionsDialog(activity);
		} else if(id == R.id.setting) {
			showDnsDialog(true);
		} else if(id == R.id.darkLayout) {
			activity.toggleDarkLayout(true);
		} else if(id == R.id.darkWeb) {
			toggleDisplayMode(activity, false);
		} else if(id == R.id.translate) {
			MainActivity.animateTouch();
			// Registered only when a page is ready, so currentTab is set.
			TranslateManager.getInstance().showSettingsDialog(currentTab.getWebView(), true);
		}
		return true;
	}

	@Override
	public void onInit() {
		currentTab = MainActivity.tabs.getCurrentWebTab();
		if(currentTab != null && !currentTab.isBlank()) {
			pageReady = true;
			activity.binding.floatingButton.setVisibility(View.GONE);
		} else {
			pageReady = false;
		}
		isModeOne = NightMode.level == 1;
		isModeTwo = NightMode.level > 1;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		firstPageBinding = TabItemBinding2.inflate(inflater, container,false);
		secondPageBinding = MenuBinding.inflate(inflater, container,false);
		thirdPageBinding =  PanelBinding.inflate(inflater, container,false);
		rootView = firstPageBinding.getRoot();
		// Paired with the decrement in removeView.
		MainActivity.menuCount++;
		isFooterHidden = (MainActivity.barOptions & 1) == 1;
		if (isFooterHidden) {
			// The hidden-footer mode hides the bars with -1 and locks the footer while the menu is
			// open. removeView restores them.
			activity.applyBarOptions(-1);
			FooterBehavior.setLocked(true);
		} else {
			int id = this.activity.binding.bottomBar.getHeight() + FooterBehavior.getBottomInset();
			if(id > 0) rootView.setPadding(0, 0, 0, id);
		}

		// Consume touch events over the layout
		rootView.setOnTouchListener((v, event) -> true);
		pagerAdapter = new PageAdapter();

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
		firstPageBinding.pagerFrame.addView(pager, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		pager.setOnPageChangeListener(pageChangeListener);

		pager.setAdapter(pagerAdapter);

		if (NightMode.isEnabled() && !NightMode.isNative()) {
			ColorFilterHelper filter = new ColorFilterHelper();
			filter.apply(rootView, true);
		}

		Typeface tf = MainActivity.typeface;
		if(tf != null) firstPageBinding.adCount.setTypeface(tf);

		return rootView;
	}

	@Override
	public void removeView() {
		MainActivity.menuCount--;
		if ((MainActivity.barOptions & 1) == 1) {
			// Skipped after clearing the input, so the bars stay as that action left them.
			if(shouldRestoreNav)
				activity.applyBarOptions(MainActivity.barOptions);
		}
		// Saved before the pager is released, so the next menu opens on the same page.
		BrowserMenuFragment.savedPageIndex = pager.getCurrentItem();
		this.pager.release();
		this.pager.setAdapter(null);
		super.removeView();

		GeneralUtils.releaseView(rootView);
		rootView = null;

		if(pageReady)
			activity.binding.floatingButton.setVisibility(View.VISIBLE);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		if(LocaleUtils.isRtl()) {
			pager.setRotationY(0);
			// Pages are added in reverse for RTL, so index 1 is the second-page binding there,
			// matching index 0 in LTR. A saved index from an earlier opening takes precedence.
			pager.setCurrentItem(BrowserMenuFragment.savedPageIndex == null ? 1 : BrowserMenuFragment.savedPageIndex, false);
			secondPageBinding.tabOptionIcon.setRotationY(180);
			secondPageBinding.reverseBlackIcon.setRotationY(180);
		} else pager.setCurrentItem(BrowserMenuFragment.savedPageIndex == null ? 0 : BrowserMenuFragment.savedPageIndex, false);
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(Settings.dp(7), Settings.dp(7));
		params.setMargins(Settings.dp(4), 0, Settings.dp(4), 0);
		for(int i=0; i < pagerAdapter.getCount(); i++) {
			ImageView images = new ImageView(activity);
			images.setBackgroundResource(R.drawable.circle_2);
			firstPageBinding.pageDots.addView(images, params);
		}
		// The dot count equals the adapter count, so the current item always has a dot.
		firstPageBinding.pageDots.getChildAt(pager.getCurrentItem()).setBackgroundResource(R.drawable.circle);
		firstPageBinding.menuBody.setOnTouchListener((v, event) -> {
			MainActivity.hideKeyboard();
			return false;
		});

		if(isModeOne) secondPageBinding.reverseBlackLabel.setText(R.string.permission_on);
		else if(isModeTwo) secondPageBinding.darkWebLabel.setText(R.string.permission_on);
		if(MainActivity.secretMode) secondPageBinding.clearDataLabel.setText(R.string.permission_on);
		if(MainActivity.permanentMode) secondPageBinding.permanentLabel.setText(R.string.permission_on);
		if((MainActivity.barOptions & 1) == 1) secondPageBinding.tabOptionLabel.setText(R.string.permission_on);
		if(Settings.isDnsEnabled() && isVpnServiceRunning()) thirdPageBinding.settingLabel.setText(R.string.permission_on);
		if(WebTabFragment.backgroundPlay) thirdPageBinding.blockLabel.setText(R.string.permission_on);
		if(ResourceBlocker.cacheBlocked) thirdPageBinding.clearCacheLabel.setText(R.string.permission_on);

		firstPageBinding.exitButton.setOnClickListener(this);
		firstPageBinding.darkLayoutButton.setOnClickListener(this);
		secondPageBinding.reverseBlackButton.setOnClickListener(this);
		secondPageBinding.darkWebButton.setOnClickListener(this);
		secondPageBinding.clearDataButton.setOnClickListener(this);
		secondPageBinding.permanentButton.setOnClickListener(this);
		secondPageBinding.tabOptionButton.setOnClickListener(this);
		secondPageBinding.openStorageButton.setOnClickListener(this);
		secondPageBinding.goGalleryButton.setOnClickListener(this);
		secondPageBinding.importFileButton.setOnClickListener(this);
		secondPageBinding.openPageButton.setOnClickListener(this);
		thirdPageBinding.settingButton.setOnClickListener(this);
		thirdPageBinding.blockButton.setOnClickListener(this);
		thirdPageBinding.openPagesButton.setOnClickListener(this);
		thirdPageBinding.brightPageButton.setOnClickListener(this);
		thirdPageBinding.moreMenuButton.setOnClickListener(this);
		thirdPageBinding.clearCacheButton.setOnClickListener(this);

		secondPageBinding.darkWebButton.setOnLongClickListener(this);
		firstPageBinding.darkLayoutButton.setOnLongClickListener(this);
		secondPageBinding.reverseBlackButton.setOnLongClickListener(this);
		secondPageBinding.tabOptionButton.setOnLongClickListener(this);
		thirdPageBinding.settingButton.setOnLongClickListener(this);
		// In Korean-language locales the game entry is replaced by the help page entry on both
		// pages.
		if(Locale.KOREA.getLanguage().equals(LocaleUtils.locale.getLanguage())) {
			secondPageBinding.goGameButton.setVisibility(View.GONE);
			secondPageBinding.changeLocaleButton.setVisibility(View.VISIBLE);
			secondPageBinding.changeLocaleButton.setOnClickListener(this);
			thirdPageBinding.importFileLButton.setVisibility(View.GONE);
			thirdPageBinding.extraRow.setVisibility(View.GONE);
			thirdPageBinding.changeLocaleLButton.setVisibility(View.VISIBLE);
			thirdPageBinding.changeLocaleLButton.setOnClickListener(this);
		} else {
			secondPageBinding.goGameButton.setOnClickListener(this);
			thirdPageBinding.importFileLButton.setVisibility(View.GONE);
			thirdPageBinding.extraRow.setVisibility(View.VISIBLE);
		}
		if(pageReady) {
			// The count is formatted with the app locale's digits.
			firstPageBinding.adCount.setText(String.format(LocaleUtils.locale, "%d", currentTab.getWebView().getNowAdCount()));
			// Not offered on YouTube pages
			if(currentTab.getUrl().startsWith("https://m.youtube.com/"))
				secondPageBinding.shareFileButton.setAlpha(0.6F);
			else secondPageBinding.shareFileButton.setOnClickListener(this);
			secondPageBinding.textChangeButton.setOnClickListener(this);
			secondPageBinding.clearInputButton.setOnClickListener(this);
			secondPageBinding.adSettingsButton.setOnClickListener(this);
			thirdPageBinding.pagePrintButton.setOnClickListener(this);
			thirdPageBinding.pageInfoButton.setOnClickListener(this);
			secondPageBinding.translateButton.setOnClickListener(this);
			secondPageBinding.translateButton.setOnLongClickListener(this);

			// The translate button restores the page when a translation already exists. That flag
			// decides whether a click closes the bar or translates.
			hasMatch = TranslateManager.getTranslation(currentTab.getWebView()) != null;
			if(hasMatch) secondPageBinding.translateLabel.setText(R.string.restore);
		} else {
			// Dim the options that need an open page
			secondPageBinding.textChangeButton.setAlpha(0.6F);
			secondPageBinding.shareFileButton.setAlpha(0.6F);
			secondPageBinding.clearInputButton.setAlpha(0.6F);
			secondPageBinding.adSettingsButton.setAlpha(0.6F);
			secondPageBinding.translateButton.setAlpha(0.6F);
			thirdPageBinding.pageInfoButton.setAlpha(0.6F);
			thirdPageBinding.pagePrintButton.setAlpha(0.6F);
		}
	}
}
