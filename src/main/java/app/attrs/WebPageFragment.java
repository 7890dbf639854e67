/*
 * Shows one URL in a WebView, with a title bar, a back button and a menu. createView sets up the
 * WebView settings, user agent, dark mode and third-party cookies, and its client keeps web URLs
 * inside the WebView. Other schemes either become an Intent for an external app, when
 * openExternally is set, or go to SchemeHandler. After an external app is launched, the next
 * onResume closes the page, and destroyView tears the WebView down.
 */
package app.attrs;

import core.BasePage;
import core.Prefs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.webkit.WebSettingsCompat;

import net.belvavio.browser.R;
import net.belvavio.browser.it.BrowserController;
import net.belvavio.browser.it.ThemeUtil;
import net.belvavio.browser.it.etc.UrlUtils;

import databinding.WebPageBinding;

import actions.SchemeHandler;
import actions.ShareHelper;

import popup.ActionMenu;

import privacy.CookieSettings;

public class WebPageFragment extends BasePage {
	/**
	 * Set when an external activity starts, so the next onResume closes this page.
	 */
	private boolean externalIntentOpened = false;
	private final String url;
	private final boolean openExternally;
	private WebPageBinding binding;
	private WebView webView;

	public WebPageFragment(ComponentActivity c, String url) {
		this(c, url, false);
	}

	public WebPageFragment(ComponentActivity c, String url, boolean openExternally) {
		super(c);
		this.url = url;
		this.openExternally = openExternally;
	}

	@Override
	public boolean onBackPressed() {
		// Goes back in page history first; only when there is none left does it destroy the view
		// and return true.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			destroyView();
			return true;
		}
		return false;
	}

	@Override
	@SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
	public View createView() {
		binding = WebPageBinding.inflate(getLayoutInflater());
		webView = new WebView(getContext());
		webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		// The WebView's own user agent is captured once, before it is replaced with
		// BrowserController.userAgent.
		if (BrowserController.defaultUserAgent == null) BrowserController.setDefaultUserAgent(webSettings.getUserAgentString());
		webSettings.setUserAgentString(BrowserController.userAgent);
		ThemeUtil.update();
		// Dark mode applies when the system is dark or themeMode equals 2, using algorithmic
		// darkening if available and forced dark otherwise.
		if ((ThemeUtil.isDarkMode() || Prefs.themeMode == 2) && ThemeUtil.isForceDarkSupported()) {
			if (ThemeUtil.isAlgorithmicDarkeningSupported())
				WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, true);
			else
				WebSettingsCompat.setForceDark(webSettings, WebSettings.FORCE_DARK_ON);
			webView.setBackgroundColor(Color.BLACK);
		}
		CookieManager cookieManager = CookieManager.getInstance();
		// Third-party cookie acceptance is set for this WebView from CookieSettings.
		cookieManager.setAcceptThirdPartyCookies(webView, CookieSettings.acceptThirdParty());

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView v, String u) {
				// Without native dark mode support, darken the page with a script
				if ((ThemeUtil.isDarkMode() || Prefs.themeMode == 2) && !ThemeUtil.isForceDarkSupported())
					v.evaluateJavascript(ThemeUtil.getDarkModeScript(true), null);
			}

			@Override
			@SuppressLint("WebViewClientOnReceivedSslError")
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				// Returning false lets the WebView load web URLs itself.
				if (UrlUtils.isWebUrl(url))
					return false;
				// Other strings with a scheme, except data:, are intercepted, and returning true
				// stops the WebView from loading them; strings without a colon load normally.
				if (url.contains(":") && !url.startsWith("data:")) {
					if (openExternally) {
						try {
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							// Clearing the component and selector makes resolution depend on the
							// intent's action, data and the BROWSABLE category rather than on a
							// target named in the URL.
							intent.setComponent(null);
							intent.setSelector(null);
							if (intent.resolveActivity(getContext().getPackageManager()) != null) {
								// Intent will be resolved, open it in the external
								// app
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								externalIntentOpened = true;
							} else {
								// Forward to browser fallback url if it's a valid URL
								String
										fallbackUrl =
										intent.getStringExtra("browser_fallback_url");
								// With no matching app, the browser_fallback_url extra is loaded
								// only if it is a web URL; otherwise nothing happens.
								if (fallbackUrl != null && UrlUtils.isWebUrl(fallbackUrl)) {
									view.loadUrl(fallbackUrl);
								}
							}
						} catch (Exception ignored) {
							// it is ok, use webview
						}
					} else {
						new SchemeHandler(getContext()).handle(url, view);
					}
					return true;
				}
				return false;
			}

			@Override
			@Deprecated
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (UrlUtils.isWebUrl(url))
					return false;
				if (url.contains(":") && !url.startsWith("data:")) {
					if (openExternally) {
						try {
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setComponent(null);
							intent.setSelector(null);
							if (intent.resolveActivity(getContext().getPackageManager()) != null) {
								// Intent will be resolved, open it in the external
								// app
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								externalIntentOpened = true;
							} else {
								// Forward to browser fallback url if it's a valid URL
								String
										fallbackUrl =
										intent.getStringExtra("browser_fallback_url");
								if (fallbackUrl != null && UrlUtils.isWebUrl(fallbackUrl)) {
									view.loadUrl(fallbackUrl);
								}
							}
						} catch (Exception ignored) {
							// This is ok, use webview
						}
					} else {
						new SchemeHandler(getContext()).handle(url, view);
					}
					return true;
				}
				return false;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				binding.titleView.setText(title);
			}
		});
		binding.container.addView(webView);
		return binding.getRoot();
	}

	@Override
	protected void destroyView() {
		if (webView != null) {
			// The WebView leaves its container before it is destroyed, and the null makes every
			// later null check skip it.
			binding.container.removeView(webView);
			webView.stopLoading();
			webView.destroy();
			webView = null;
		}
		super.destroyView();
	}

	@Override
	public void onPause() {
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onResume() {
		if (webView != null) {
			// resumeTimers undoes the pauseTimers call in onStop; those timers apply to every
			// WebView in the process.
			webView.resumeTimers();
			webView.onResume();
		}
		// Coming back from an external app closes this page.
		if (externalIntentOpened) {
			finish();
		}
	}

	@Override
	public void onStop() {
		if (webView != null) {
			webView.onPause();
			webView.pauseTimers();
		}
	}

	@Override
	public void onViewCreated() {
		binding.backButton.setOnClickListener(v -> {
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
		});
		binding.menuButton.setOnClickListener(v -> showMenu());
		// Needs the WebView built by createView, so createView must run first.
		webView.loadUrl(url);
	}

	private void showMenu() {
		ActionMenu menu = new ActionMenu(getContext());
		menu.addItem(1, 1, R.string.openOut);
		menu.addItem(2, 2, R.string.share);
		menu.setOnItemClickListener((dialog, item) -> {
			menu.dismiss();
			// Menu picks made after the WebView has been destroyed are ignored; id 1 opens the
			// current URL and any other id shares it with the page title.
			if (webView == null) return;
			if (item.getId() == 1) {
				BrowserController.openUrl(webView.getUrl());
			} else {
				new ShareHelper(getContext()).share(webView.getUrl(), webView.getTitle());
			}
		});
		menu.show(binding.menuButton, Gravity.BOTTOM);
	}
}
