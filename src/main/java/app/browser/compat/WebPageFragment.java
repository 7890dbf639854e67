/*
 * Hosts one WebView that shows a single starting URL, with back navigation, a copy or share menu
 * and night-mode support. createView builds and configures the WebView, and onAttached wires the
 * header buttons and loads the URL, so createView must run first. Links with an http or https URL
 * load in place. Other schemes go to ExternalLinkHandler, or, when external apps are enabled, are
 * sent as intents. The screen closes itself when it returns to the top after launching an app. The
 * lifecycle callbacks pause and resume the WebView, and closeWithResult destroys it and sets the
 * field to null, which every later use checks.
 */
package app.browser.compat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import app.data.cookies.CookieReader;
import app.popupmenu.MenuAdapter;
import app.share.ExternalLinkHandler;
import app.share.ShareMenu;
import app.ui.ScreenHost;
import app.ui.Settings;

import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.UrlUtils;

import ui.binding.TabItemBinding;

import androidx.webkit.WebSettingsCompat;

public class WebPageFragment extends ScreenHost {

    private final String startUrl;
    /**
     * Chooses whether non-http links may start other apps directly, or are always passed to
     * ExternalLinkHandler.
     */
    private final boolean externalAppEnabled;
    private TabItemBinding binding;
    private WebView webView;
    /**
     * Set once an intent is launched. onTopChanged then closes this screen when the user returns.
     */
    private boolean launchedExternalApp = false;

    /**
     * External app launching is off by default.
     */
    public WebPageFragment(ComponentActivity activity, String url) {
        this(activity, url, false);
    }

    public WebPageFragment(ComponentActivity activity, String url, boolean externalAppEnabled) {
        super(activity);
        this.startUrl = url;
        this.externalAppEnabled = externalAppEnabled;
    }


    private void showOverflowMenu() {
        MenuAdapter menuAdapter = new MenuAdapter(getActivity());
        menuAdapter.addItem(1, 1, 2131886437);
        menuAdapter.addItem(2, 2, 2131886438);
        // Id 1 copies the current URL. Any other id shares the URL with the page title. The null
        // check covers a click that arrives after closeWithResult has destroyed the WebView.
        menuAdapter.setOnItemClickListener((parent, item) -> {
            menuAdapter.dismiss();
            if (webView == null) {
                return;
            }
            int id = item.getItemId();
            if (id == 1) {
                WebTabFragment.copyToClipboard(webView.getUrl());
            } else {
                ShareMenu shareMenu = new ShareMenu(getActivity());
                shareMenu.shareText(webView.getUrl(), webView.getTitle());
            }
        });
        menuAdapter.showAt(binding.closeIcon, Gravity.BOTTOM);
    }

    @Override
    public boolean handleBack() {
        // Returning false keeps the screen open while the WebView has history. Only when there is
        // none does the screen close and return true.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        closeWithResult();
        return true;
    }

    @SuppressLint({"SetJavaScriptEnabled", "RequiresFeature"})
    @Override
    public View createView() {
        binding = TabItemBinding.inflate(getLayoutInflater());
        webView = new WebView(getActivity());
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // WebTabFragment.setUserAgent receives this WebView's default agent string while its
        // desktop agent is still null. The mobile agent from WebTabFragment is then applied here.
        if (WebTabFragment.desktopUserAgent == null) {
            WebTabFragment.setUserAgent(settings.getUserAgentString());
        }
        settings.setUserAgentString(WebTabFragment.mobileUserAgent);
        NightMode.loadDarkFlags();
        // Native darkening applies only when night is active, or Settings.mode equals 2, and dark
        // is forced. In the case where night applies but dark is not forced, onPageFinished
        // injects a night script instead, so the two paths never run together.
        if ((NightMode.isNightActive() || Settings.mode == 2) && NightMode.isDarkForced()) {
            if (NightMode.getAlgorithmicDarkening()) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
            } else {
                WebSettingsCompat.setForceDark(settings, WebSettings.FORCE_DARK_ON);
            }
            // The black background avoids a white view showing before darkened content is drawn.
            webView.setBackgroundColor(Color.BLACK);
        }
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are allowed for this WebView only when
        // CookieReader.isAllowSecureCookies returns true.
        cookieManager.setAcceptThirdPartyCookies(webView, CookieReader.isAllowSecureCookies());

        webView.setWebViewClient(new WebViewClient() {

            // Links with another scheme open in an external app or go to the link handler
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (UrlUtils.isHttpUrl(url)) {
                    return false;
                }
                // A URL with no colon, or a data URL, returns false and the WebView handles it
                // itself.
                if (!url.contains(":") || url.startsWith("data:")) {
                    return false;
                }
                if (!externalAppEnabled) {
                    new ExternalLinkHandler(getActivity()).open(url, view);
                    return true;
                }
                try {
                    // Parses the link as an intent URI and adds the browsable category. Clearing
                    // the component and the selector means only activities that match by action,
                    // data and category can receive it.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launch(intent);
                        launchedExternalApp = true;
                        return true;
                    }
                    // If no activity matches, the page's browser_fallback_url is loaded, and only
                    // when it is an http URL. A parse failure is ignored, and true is returned in
                    // every case, so the WebView never loads the raw scheme.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null && UrlUtils.isHttpUrl(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                    }
                } catch (Exception ignored) {
                }
                return true;
            }

            // The older callback repeats the same logic for platforms that do not call the
            // request-based one, so both have to be kept in step.
            @Deprecated
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (UrlUtils.isHttpUrl(url)) {
                    return false;
                }
                if (!url.contains(":") || url.startsWith("data:")) {
                    return false;
                }
                if (!externalAppEnabled) {
                    new ExternalLinkHandler(getActivity()).open(url, view);
                    return true;
                }
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launch(intent);
                        launchedExternalApp = true;
                        return true;
                    }
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null && UrlUtils.isHttpUrl(fallbackUrl)) {
                        view.loadUrl(fallbackUrl);
                    }
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if ((NightMode.isNightActive() || Settings.mode == 2)
                        && !NightMode.isDarkForced()) {
                    view.evaluateJavascript(NightMode.buildNightScript(true), null);
                }
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes any page with a certificate error fail to load, with no prompt
                // to the user.
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                binding.labelText.setText(title);
            }
        });

        binding.badgeContainer.addView(webView);
        return binding.getRoot();
    }

    @Override
    protected void closeWithResult() {
        if (webView != null) {
            // The WebView is taken out of its parent before loading stops and it is destroyed. The
            // field is then set to null, which the other methods check.
            binding.badgeContainer.removeView(webView);
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.closeWithResult();
    }

    @Override
    public void onShow() {
        if (webView != null) {
            // Timers are resumed before onResume. pauseTimers and resumeTimers affect every
            // WebView in the process, not only this one.
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    public void onTopChanged() {
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
        // If an app was launched from a link, coming back to the top closes this screen rather
        // than showing the page that started it.
        if (launchedExternalApp) {
            finish();
        }
    }

    @Override
    public void onHide() {
        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onAttached() {
        // The header icon moves back in history first and closes the screen only when there is
        // nothing left to go back to, which matches handleBack.
        binding.iconContainer.setOnClickListener(v -> {
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        });
        binding.closeIcon.setOnClickListener(v -> showOverflowMenu());
        // Loading starts only here, after the clients set in createView are in place, so the first
        // page already gets night handling and link routing.
        webView.loadUrl(startUrl);
    }

}
