/*
 * Rebuilds a WebView's back/forward history by loading each saved entry's URL in order, from cache
 * with network loads blocked; each onPageFinished starts the next load. When all entries are
 * loaded, it restores the settings and saved clients unless told they were swapped, steps to the
 * saved index, optionally reloads, and reports through the callback. The clients, reload flag and
 * callback should be set before beginRestore, which finishes at once when there are no entries.
 */
package net.belvavio.browser.it;

import app.ui2.LoadingOverlayHolder;
import net.belvavio.browser.it.TabHistory.HistoryEntry;
import net.belvavio.browser.it.TabHistory.HistoryList;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

class HistoryRestoreClient extends WebViewClient {
    private final WebView webView;
    private final List<HistoryEntry> entries;
    private final int targetIndex;
    private int index = 0;
    private boolean restoring = false;
    private ValueCallback<Boolean> callback;
    private boolean clientsSwapped;
    private boolean reload;
    private WebViewClient viewClient;
    private WebChromeClient chromeClient;
    private LoadingOverlayHolder progressView;

    HistoryRestoreClient(WebView view, HistoryList history) {
        webView = view;
        entries = history.getEntries();
        targetIndex = history.getIndex();
    }

    public void setCallback(ValueCallback<Boolean> c) {
        callback = c;
    }

    public void beginRestore() {
        if (entries.isEmpty()) {
            finishRestore();
            return;
        }
        restoring = true;
        index = 0;
        WebSettings settings = webView.getSettings();
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setBlockNetworkLoads(true);
        webView.setWebViewClient(this);
        if (reload) {
            // In reload mode the view is hidden behind a loading overlay while the entries replay.
            webView.setVisibility(View.INVISIBLE);
            if (progressView == null) progressView = new LoadingOverlayHolder(webView.getContext());
            progressView.show();
        }
        webView.clearCache(false);
        // index counts the entries already loaded, so onPageFinished loads the next one until
        // index reaches the size.
        webView.loadUrl(entries.get(index++).getUrl());
    }

    public void setClientsSwapped(boolean b) {
        clientsSwapped = b;
    }

    public void setReload(boolean b) {
        reload = b;
    }

    public void setClients(WebViewClient client, WebChromeClient chrome) {
        viewClient = client;
        chromeClient = chrome;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Page finishes that arrive after restoring has ended are ignored.
        if (!restoring) return;
        if(index < entries.size()) webView.loadUrl(entries.get(index++).getUrl());
        else  finishRestore();
    }

    private void finishRestore() {
        restoring = false;
        // With the clients swapped, the cache mode, network blocking and clients are left
        // unchanged.
        if (!clientsSwapped) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setBlockNetworkLoads(false);
            webView.setWebViewClient(viewClient);
            webView.setWebChromeClient(chromeClient);
        }
        // The last loaded entry is current, so diff is the step to the saved index. For example, 5
        // entries with a target of 2 give 2 - 4 = -2, two steps back.
        int diff = targetIndex - (entries.size() - 1);
        if (diff != 0 && webView.canGoBackOrForward(diff)) {
            webView.goBackOrForward(diff);
            // Without reload, the load begun by the step is stopped.
            if(!reload) webView.stopLoading();
        }
        if (reload) webView.reload();
        if (callback != null) callback.onReceiveValue(true);
        if (reload) {
            webView.setVisibility(View.VISIBLE);
            if(progressView != null) progressView.dismiss();
        }
    }
}
