/*
 * Lists the video streams sniffed from the current tab, lets the user select and download them,
 * and plays one on long press. The constructor builds a main-looper handler and the adapter.
 * onCreateView inflates the layout with every control dimmed, and onViewCreated wires the touch,
 * swipe-dismiss and scroll listeners, then starts a VideoSniffer when any tab is open. The
 * sniffer's callback either enables the controls or shows a no-support note. The download button
 * runs startDownload, which hands one stream straight to the download service or batches several
 * through DownloadCallback, whose background messages come back to the handler. removeView undoes
 * the stack depth, sniffer, adapter and divider changes.
 */
package net.belvavio.browser;

import app.base.BasePage;
import app.browser.compat.SecuritySettingsFragment;
import app.data.cookies.CookieReader;
import app.download.DownloadListAdapter;
import app.download.DownloadNotifier;
import app.download.HlsStream;
import app.download.VideoSniffer;
import app.shared.ColorFilterHelper;
import app.shared.GeneralUtils;
import app.shared.PageTools;
import app.tabs.ui.SpaceItemDecoration;
import app.ui.Settings;
import app.ui.VerticalSwipeDismissListener;
import app.ui2.RenameDialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import touch.RecyclerTouchListener;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.DownloadHandler;

import binding.DownloadListBinding;

public class DownloadListFragment extends BasePage implements RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener{
    /**
     * Runs on the main looper, so messages posted from the DownloadCallback executor update views
     * on the UI thread.
     */
    final Handler handler;
    /**
     * DownloadCallback sets this from the activity binding before its first message, and the
     * handler uses it without a null check.
     */
    ProgressBar progressBar;
    private ViewGroup container2;
    final MainActivity activity;
    private final DownloadListAdapter adapter;
    private VideoSniffer videoLoader;
    DownloadListBinding binding;

    DownloadListFragment() {
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("DefaultLocale")
            @Override
            public void handleMessage(@NonNull Message msg) {
                // A what of 1 is a progress update with the percent in arg1; any other what ends a
                // batch.
                if (msg.what == 1) {
                    progressBar.setProgress(msg.arg1);
                } else {
                    // A non-zero arg1 is shown as a number in front of the duplication hint; 0
                    // shows nothing.
                    if (msg.arg1 > 0) {
                        MainActivity.sessionStore.showMessage(msg.arg1+" "+activity.getString(R.string.check_duplication));
                    }
                    progressBar.setVisibility(View.INVISIBLE);
                    // Restores the listener that DownloadCallback cleared and undims the download
                    // control.
                    binding.downloadButton.setOnClickListener(retryListener);
                    binding.downloadIcon.setAlpha(1f);
                    binding.downloadText.setAlpha(1f);
                }
            }
        };
        activity = MainActivity.getInstance();
        adapter = new DownloadListAdapter(this, activity);
        // The divider stays hidden while this page is open; removeView makes it visible again.
        activity.viewBinding.divider.setVisibility(ConstraintLayout.GONE);
    }

    /**
     * Starts sniffing the current tab into the adapter; with no current tab nothing starts and the
     * loading view stays.
     */
    private void loadVideoStatus() {
        WebTabFragment wf = MainActivity.getCurrentTab();
        if (wf != null) {
            videoLoader = new VideoSniffer(wf, adapter);
            videoLoader.start(t -> {
                // While the layout is attached, the loading view is removed in every outcome. A t
                // of 1 means videos were found, 0 means none, and any other value only drops the
                // loading view.
                if(container2 != null) container2.removeView(binding.loadingView);
                if(t == 1) showControls();
                else if(t == 0) {
                    // A null container means removeView already ran, so a message is shown instead
                    // of adding a view.
                    if(container2 != null) {
                        int textPadding = Settings.dpToPx(16f);
                        TextView noVideo = new TextView(activity);
                        noVideo.setTypeface(MainActivity.customTypeface);
                        noVideo.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.colorOnSurfaceVariant));
                        noVideo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        noVideo.setText(String.format("%s %s", activity.getString(R.string.no_support), activity.getString(R.string.browser)));
                        noVideo.setGravity(Gravity.CENTER_HORIZONTAL);
                        noVideo.setPadding(textPadding, 0, textPadding, 0);
                        // The note is centred horizontally, placed under view1 and capped at 400dp
                        // wide.
                        ConstraintLayout.LayoutParams mLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        mLayoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                        mLayoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                        mLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        mLayoutParams.topToBottom = R.id.view1;
                        mLayoutParams.matchConstraintMaxWidth = Settings.dpToPx(400f);
                        container2.addView(noVideo, mLayoutParams);
                    } else MainActivity.sessionStore.showMessage(R.string.no_support);
                }
            });
        }
    }

    /**
     * Runs from the download button. An empty selection, or the wifi-only setting without a wifi
     * connection, stops with a message before anything is queued.
     */
    private void startDownload() {
        ArrayList<HlsStream> list = adapter.getSelectedItems();
        if(list.isEmpty()) {
            MainActivity.sessionStore.showMessage(R.string.no_select);
            return;
        }
        boolean aboveOnlyWifi = Settings.isWifeSwitch();
        if(aboveOnlyWifi && !MainActivity.sessionStore.isWifiConnected()) {
            MainActivity.sessionStore.showMessage(R.string.error_only_wifi);
            return;
        }
        boolean unknown = true;
        long size = 0;
        // A single stream is started directly, with a sanitized file name taken from the rename
        // dialog or from the stream's own name.
        if(list.size() == 1) {
            HlsStream stream = list.get(0);
            ValueCallback<String> result = s -> {
                String path = Settings.getDownloadPath(activity);
                stream.setLocation(path);
                stream.setFileName(GeneralUtils.sanitizeFileName(s));
                stream.setTitle(DownloadHandler.getFileName(MainActivity.getCurrentTab()));
                DownloadNotifier.startDownloadService(activity, stream);
            };
            // When isDownloadBlocked is true, the user confirms or edits the name first. The
            // dialog is given the extension, the estimated size and !isLive(), and it calls result
            // with the chosen name.
            if (SecuritySettingsFragment.isDownloadBlocked(activity)) {
                RenameDialog rename = new RenameDialog(activity, activity.viewBinding.contentFrame);
                rename.setStream(stream);
                rename.setExtension(stream.getExtension());
                rename.setFileInfo("."+stream.getExtension(), stream.getEstimatedSize(),!stream.isLive());
                rename.show();
                rename.setOnRenameListener(stream.getFileName(), result);
            } else result.onReceiveValue(stream.getFileName());
        } else {
            // Sums the estimated sizes; unknown stays true unless some stream is live. For
            // example, streams of 10 and 20 bytes with the second one live give a size of 30 and
            // unknown false.
            for(int i=0; i < list.size();i++) {
                HlsStream stream = list.get(i);
                if(unknown && stream.isLive()) unknown = false;
                size += stream.getEstimatedSize();
            }
            // The wifi-only flag goes to DownloadCallback, so each stream is queued paused when
            // the flag is set.
            ValueCallback<String> result = new DownloadCallback(this,list,aboveOnlyWifi);
            if (SecuritySettingsFragment.isDownloadBlocked(activity)) {
                RenameDialog rename = new RenameDialog(activity, activity.viewBinding.contentFrame);
                rename.setBatchInfo(list.size(), size, unknown);
                rename.show();
                rename.requestBatch(result);
            } else {
                MainActivity.getInstance().closeOverlayPanel();
                // DownloadCallback ignores the value, so null is enough.
                result.onReceiveValue(null);
            }
        }
    }

    /**
     * Undims the download and select controls and attaches their listeners; until the sniffer
     * reports videos, this class gives neither button a listener.
     */
    private void showControls() {
        binding.downloadIcon.setAlpha(1f);
        binding.downloadText.setAlpha(1f);
        binding.selectIcon.setAlpha(1f);
        binding.selectText.setAlpha(1f);
        binding.downloadButton.setOnClickListener(retryListener);
        binding.selectButton.setOnClickListener(v-> adapter.toggleSelectMode());
    }

    public void playVideo(int pos) throws MalformedURLException {
        // The call is ignored while a swipe-dismiss drag is under way.
        if(!dragging) {
            HlsStream item = adapter.getItem(pos);
            Map<String, String> headers = item.getRequestHeaders();
            // Any Range header is dropped before the headers go to the player.
            headers.remove("Range");
            URL url;
            // A followed variant's URL wins over the stream URL when it is set.
            if (item.getVariantUrl() != null) {
                url = new URL(item.getVariantUrl());
            } else url = new URL(item.getUrl());
            // Falls back to the mobile user agent when no tab-wide agent is set.
            headers.put("User-Agent", WebTabFragment.userAgent == null ? WebTabFragment.mobileUserAgent : WebTabFragment.userAgent);
            String cookies = CookieReader.getCookieWithHeaders(getContext(), url, headers);
            // A Cookie header is added only when the reader finds cookies for this URL.
            if (cookies != null) headers.put("Cookie", cookies);

            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            // A parsed playlist (it has segments) plays as HLS; its extension is already the download's.
            intent.setDataAndType(Uri.parse(url.toString()), item.isLive() ? "application/vnd.apple.mpegurl" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.getExtension()));
            // The cast needs the header map to be Serializable so it can travel in the Intent.
            intent.putExtra("headers", (Serializable) headers);
            launchIntent(intent);
        }
    }

    @Override
    public void onItemClick(View view, int pos) {
        adapter.toggleSelection(pos);
        adapter.notifyItemChanged(pos);
    }

    @Override
    public boolean onItemLongClick(View view, int pos) {
        // A malformed URL is dropped silently, and returning true consumes every long press.
        try {
            playVideo(pos);
        } catch (MalformedURLException ignore) {}
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        binding = DownloadListBinding.inflate(inflater, container,false);
        container2 = binding.getRoot();
        // Paired with the decrement in removeView; keep both.
        MainActivity.stackDepth++;
        ConstraintLayout cl = (ConstraintLayout) container2;
        // Bottom padding equal to the footer height keeps the last rows above the footer.
        cl.setPadding(0, 0, 0, FooterBehavior.getFooterHeight());
        PageTools.registerLayoutListener(container2);
        // With no item animator, selection changes from notifyItemChanged redraw without
        // animation.
        binding.recyclerView.setItemAnimator(null);
        binding.recyclerView.addItemDecoration(new SpaceItemDecoration(Settings.dpToPx(2f)));
        // Every control starts at 0.3 alpha. showControls raises download and select once videos
        // are found, and the option controls stay dimmed here.
        binding.firstOptionIcon.setAlpha(0.3f);
        binding.firstOptionText.setAlpha(0.3f);
        binding.secondOptionIcon.setAlpha(0.3f);
        binding.secondOptionText.setAlpha(0.3f);
        binding.thirdOptionIcon.setAlpha(0.3f);
        binding.thirdOptionText.setAlpha(0.3f);
        binding.downloadIcon.setAlpha(0.3f);
        binding.downloadText.setAlpha(0.3f);
        binding.selectIcon.setAlpha(0.3f);
        binding.selectText.setAlpha(0.3f);
        // Mode 1 dims the page and mode 2 inverts it, but only when night is active and dark is
        // not forced.
        if(NightMode.isNightActive() && !NightMode.isDarkForced()) {
            if(NightMode.mode == 1) new ColorFilterHelper().applyDim(container2);
            else if(NightMode.mode == 2) new ColorFilterHelper().applyInvert(container2);
        }
        return container2;
    }

    @Override
    public void removeView() {
        MainActivity.stackDepth--;
        if(videoLoader != null) videoLoader.stop();
        binding.recyclerView.setAdapter(null);
        super.removeView();
        // The layout listener is unregistered while container2 still holds the view. Nulling it
        // afterwards makes late sniffer callbacks show a message instead of adding a view.
        PageTools.unregisterLayoutListener(container2);
        container2 = null;
        adapter.clearItems();
        // Restores the divider that the constructor hid.
        activity.viewBinding.divider.setVisibility(ConstraintLayout.VISIBLE);
    }

    /**
     * Both the sniffer callback and the handler's end-of-batch branch attach this.
     */
    private final View.OnClickListener retryListener = v-> startDownload();

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if(mLayoutManager != null) {
                int first = mLayoutManager.findFirstVisibleItemPosition();
                if(first != -1) {
                    int last = mLayoutManager.findLastVisibleItemPosition();
                    for(int i = first; i <= last; i++) {
                        HlsStream stream = adapter.getItem(i);
                        if(!stream.isStarted()) {
                            stream.loadThumbnailAsync(i, adapter);
                        }
                    }
                }
            }
        }
    };
    /**
     * Set by the swipe listener while a vertical drag is active, and read by playVideo.
     */
    private boolean dragging;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View v) {
        super.onViewCreated(v);
        // The root consumes every touch, so taps do not reach views underneath the page.
        v.setOnTouchListener((v1, event) -> true);
        RecyclerTouchListener touchListener = new RecyclerTouchListener(binding.recyclerView, this,this);
        // Swipes may always start, and a completed swipe closes the top page.
        touchListener.setSwipeListener(new VerticalSwipeDismissListener(v.getContext(), new VerticalSwipeDismissListener.SwipeCallback() {
            @Override
            public boolean canStartSwipe() {
                return true;
            }

            @Override
            public void setScrollingEnabled(boolean drag) {
                dragging = drag;
            }

            @Override
            public void onSwipeDismissed(View view, int position) {
                MainActivity.closeTopPage();
            }
        }));
        binding.recyclerView.setOnTouchListener(touchListener);
        binding.recyclerView.addOnScrollListener(scrollListener);
        binding.recyclerView.setAdapter(adapter);
        // With no open tab, sniffing is skipped and the loading view removed, and the controls stay
        // dimmed.
        if (MainActivity.tabManager.getOrderCount() > 0) loadVideoStatus();
        else container2.removeView(binding.loadingView);
    }
}
