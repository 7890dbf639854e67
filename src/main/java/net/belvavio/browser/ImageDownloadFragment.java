/*
 * Lists the images that the page in the current tab has loaded, and lets the user pick some to
 * save, attach, share or search. loadItems asks the WebView for resource URLs. UrlListCallback
 * filters and probes each URL on RequestHeaderCache.executor and posts the surviving rows to
 * resultHandler, which appends them to the adapter and removes the loading overlay. Saving and
 * attaching fetch the selected rows through downloadFile on the executor and report back to the
 * main thread as numbered handler messages. onCreateView must run before onViewCreated, which
 * starts loading, and removeView undoes the page's changes and marks it destroyed.
 */
package net.belvavio.browser;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;

import app.download.list.DownloadItem;
import app.download.list.DownloadRow;

import app.base.BasePage;
import app.shared.ColorFilterHelper;
import app.shared.ContentDispositionParser;
import app.shared.GeneralUtils;
import app.shared.PageTools;
import app.browser.compat.SecuritySettingsFragment;
import app.ui.Settings;
import app.ui.VerticalSwipeDismissListener;
import app.ui2.ImageViewerController;
import app.ui2.RenameDialog;
import app.tabs.ui.SpaceItemDecoration;
import app.data.cookies.CookieReader;
import app.download.DownloadDatabase;
import app.download.VideoSniffer;
import app.imagesearch.ImageAdapter;
import app.imagesearch.LensUploader;
import app.share.ShareMenu;
import download.DownloadFile;
import ui.binding.ImageDownloadBinding;

import touch.RecyclerTouchListener;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONTokener;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.FileChooser;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.etc.ResourceBlocker;
import net.belvavio.browser.it.etc.DownloadHandler;
import net.belvavio.browser.it.etc.ConnectionHeaders;
import net.belvavio.browser.it.etc.RequestHeaderCache;


public class ImageDownloadFragment extends BasePage implements RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener{
    /**
     * True while the swipe listener has scrolling enabled; while it is set, a long press does not
     * open the image viewer.
     */
    private boolean multiSelect;

    private ImageDownloadBinding binding;
    private ViewGroup rootView;
    private final MainActivity activity;
    private final DownloadDatabase database;
    private final RequestManager requestManager;
    private final ImageAdapter adapter;
    /**
     * Created on the first long press and kept, so showContextMenu can refuse to open a new viewer
     * while URLs are still pending.
     */
    private ImageViewerController contextMenu;
    /**
     * Held in a field so message 4 can reattach it after downloadItems detaches it for the length
     * of a run.
     */
    private final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ArrayList<DownloadRow> selectedItems = adapter.getSelectedItems();
            // An empty selection only shows a hint. Otherwise confirmDownload may still put a
            // dialog before the download.
            if(selectedItems.isEmpty()) {
                MainActivity.sessionStore.showMessage(R.string.plsSelectImage);
                return;
            }
            confirmDownload(selectedItems);
        }
    };

    /**
     * Hides the activity's soft key bar while this page is open; removeView shows it again. The
     * activity comes from MainActivity.getInstance, so it must exist before this page is built.
     */
    ImageDownloadFragment(){
        activity = MainActivity.getInstance();
        adapter = new ImageAdapter(this, activity);
        database = new DownloadDatabase(activity);
        requestManager = Glide.with(activity);
        activity.viewBinding.softKey.setVisibility(View.GONE);
    }
    /**
     * Main-thread receiver for downloadItems. A what of 1 sets the shared progress bar to arg1,
     * and any other what hides the bar. Progress is ignored once removeView clears rootView, but
     * hiding still happens.
     */
    private final Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if(message.what == 1) {
                if(rootView != null)
                    activity.viewBinding.progressBar.setProgress(message.arg1);
            } else {
                activity.viewBinding.progressBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Main-thread receiver for worker results, keyed by what. 1 appends a DownloadRow and counts
     * it off pendingCount. 2 removes the loading overlay. 3 reports the attach result with arg1 as
     * the plural count. 4 ends a download run, with arg1 as its error count, and re-enables the
     * download button. The field is package-private so UrlListCallback can post to it.
     */
    final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    adapter.addItem((DownloadRow) message.obj);
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                    // Each appended row is one fewer pending URL; UrlListCallback sets the
                    // starting count.
                    pendingCount--;
                    break;
                case 2:
                    // Guarded because this message can arrive after removeView has cleared
                    // rootView.
                    if(rootView!=null) rootView.removeView(binding.overlay);
                    break;
                case 3:
                    MainActivity.sessionStore.showMessage(activity.getResources().getQuantityString(R.plurals.img_capture_message, message.arg1, message.arg1));
                    break;
                case 4:
                    // arg1 is the number of rows that threw. For example, 2 failures out of 5 rows
                    // shows "2 " followed by the download_already text.
                    if(message.arg1==0){
                        MainActivity.sessionStore.showMessage(R.string.download_started);
                    } else MainActivity.sessionStore.showMessage(message.arg1 + " " + activity.getString(R.string.download_already));
                    binding.downloadButton.setAlpha(1f);
                    binding.downloadButton.setOnClickListener(downloadClickListener);
                    break;
            }
        }
    };

    /**
     * Downloads straight away unless SecuritySettingsFragment reports downloads as blocked; in
     * that case a RenameDialog must be confirmed first. A single row gets a rename prompt with its
     * extension and size, and the chosen name is written into the row before the download starts.
     * Several rows get a summary instead: three rows of 100, 200 and 300 bytes show a count of 3
     * and 600 bytes.
     */
    private void confirmDownload(ArrayList<DownloadRow> selectedItems){
        if(!SecuritySettingsFragment.isDownloadBlocked(activity)){
            downloadItems(selectedItems);
        } else {
            RenameDialog dialog = new RenameDialog(activity, activity.viewBinding.contentFrame);
            if (selectedItems.size() == 1) {
                DownloadRow row = selectedItems.get(0);
                dialog.setRow(row);
                dialog.setExtension(row.getExtension());
                dialog.setFileInfo("." + row.getExtension(), row.getSize(), true);
                dialog.show();
                dialog.setOnRenameListener(row.getFileName(), fileName -> {
                    row.setFileName(fileName);
                    downloadItems(selectedItems);
                });
            } else {
                int count = selectedItems.size();
                long totalSize = 0;
                for (int i = 0; i < count; i++) {
                    DownloadRow r = selectedItems.get(i);
                    totalSize += r.getSize();
                }
                dialog.setBatchInfo(count, totalSize, true);
                dialog.show();
                dialog.requestBatch(s -> downloadItems(selectedItems));
            }
        }
    }
    /**
     * Fetches each selected row through downloadFile on the executor, copies it into a
     * DownloadFile under the download path, and records it in the database. The button stays
     * dimmed and detached until message 4 restores it, so the button cannot start a second run
     * meanwhile. One DownloadItem serves every row, with its fields overwritten before each
     * insert. Ids start from DownloadService.newId and advance by 4 for each saved file.
     */
    private void downloadItems(ArrayList<DownloadRow> selectedItems){
        activity.viewBinding.progressBar.setProgress(0);
        activity.viewBinding.progressBar.setVisibility(View.VISIBLE);
        binding.downloadButton.setAlpha(0.3f);
        binding.downloadButton.setOnClickListener(null);
        DownloadItem item = new DownloadItem();
        item.setSavedName(DownloadHandler.getFileName(MainActivity.getCurrentTab()));
        item.setQueued(true);
        RequestHeaderCache.executor.execute(() -> {
            int id = DownloadService.newId();
            DownloadFile file = new DownloadFile(activity, Settings.getDownloadPath(activity));
            int errCount = 0;
            int size = selectedItems.size();
            for(int i = 0;i<size;i++) {
                DownloadRow row = selectedItems.get(i);
                // A failure in a row is counted and the loop moves on, so one bad URL does not
                // stop the rest.
                try {
                    File screenFile = downloadFile(requestManager, row);
                    file.setNameAndType(row.getFileName(), row.getUrl());
                    try (FileInputStream in = new FileInputStream(screenFile);
                         FileOutputStream out = file.openOutputStream()) {
                        PageTools.copyStream(in, out);
                    }
                    item.setDownloadId(id);
                    item.setUrl(file.getUriString());
                    item.setFileName(file.getName());
                    item.setMimeType(row.getExtension());
                    item.setReferrer(row.getUrl());
                    item.setHeaders(row.getHeaders());
                    item.setSizeBytes(row.getSize());
                    item.setLocalPath(file.getMimeType());
                    database.insertDownload(item);
                    id+=4;
                    // Registers the saved file together with its source URL and the length of
                    // Glide's cached copy.
                    file.addToDownloads(activity, row.getUrl(), screenFile.length());
                } catch (Exception e) {
                    errCount++;
                }
                // Progress is posted after every row, whether it succeeded or not. For 4 rows the
                // values are percentOf(1,4) through percentOf(4,4).
                progressHandler.obtainMessage(1, GeneralUtils.percentOf(i + 1, size), 0).sendToTarget();
            }
            // Hides the bar first, then reports errCount through message 4; both go to main-thread
            // handlers in that order.
            progressHandler.sendEmptyMessage(0);
            resultHandler.obtainMessage(4, errCount, 0).sendToTarget();
        });
    }
    /**
     * Sends taps and long presses on the list to this page and adds a vertical swipe that closes
     * the overlay panel. The swipe callback's scrolling flag is copied into multiSelect.
     */
    private RecyclerTouchListener createTouchListener(View view) {
        RecyclerTouchListener t = new RecyclerTouchListener(binding.recyclerView, this, this);
        t.setSwipeListener(new VerticalSwipeDismissListener(view.getContext(), new VerticalSwipeDismissListener.SwipeCallback() {
            @Override
            public boolean canStartSwipe() {
                return true;
            }

            @Override
            public void setScrollingEnabled(boolean enabled) {
                multiSelect = enabled;
            }

            @Override
            public void onSwipeDismissed(View view, int position) {
                MainActivity.getInstance().closeOverlayPanel();
            }
        }));
        return t;
    }
    /**
     * Set by removeView and read from executor tasks in UrlListCallback, so those tasks stop
     * posting results after the page closes.
     */
    boolean destroyed;
    /**
     * Number of URLs still unresolved. UrlListCallback sets it to the URL count, and it drops by
     * one for each rejected URL and each appended row.
     */
    int pendingCount = 0;
    private final ValueCallback<String> urlCallback = new UrlListCallback(this);

    private final String[] imageExtensions = {".jpg", ".jpeg", ".gif", ".png", ".webp"};
    /**
     * A case-sensitive suffix check only, so callers lowercase the name first. "photo.jpeg"
     * passes; "photo.jpeg?x=1" does not.
     */
    private boolean isImageFile(String url){
        for (String ext : imageExtensions) {
            if (url.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Decides from the request's Accept header and the URL whether a resource might be an image;
     * null means the URL is dropped. An Accept starting with image/ keeps the URL at once, and one
     * starting with text/ or application/json rejects it. Otherwise static resources and video
     * URLs are rejected, and everything else is kept for probing.
     */
    final String filterUrl(String url, Map<String, String> headers) {
        String accept = headers.get("Accept");
        if (accept != null) {
            if (accept.startsWith("image/")) return url;
            if (!accept.startsWith("*.*") && (accept.startsWith("text/") || accept.startsWith("application/json"))) return null;
        }
        if (ResourceBlocker.isStaticResource(url) || ResourceBlocker.isVideoUrl(url)) return null;
        return url;
    }

    /**
     * Opens the URL with its cached headers and keeps it only when the reported length is over
     * 4096 bytes or unknown (-1) and the resolved file name, lowercased, ends in an image
     * extension. The result is {name, extension, length, URL}, where the URL is read back from the
     * connection after it opened. Any exception gives null.
     */
    final String[] probeResource(String url, Map<String, String> headers) {
        HttpURLConnection c = null;
        try {
            c = VideoSniffer.openConnection(url, headers, true, true);
            int length = c.getContentLength();
            String filename = ContentDispositionParser.getFileName(url, ConnectionHeaders.getContentDisposition(c), ConnectionHeaders.getContentType(c));
            if ((length > 4096 || length < 0) && isImageFile(filename.toLowerCase())) {
                // The extension is cut from the name in its original case, so "Photo.JPG" passes
                // the lowercase check and yields "JPG".
                int last = filename.lastIndexOf(".");
                if (last <= -1) return null;
                String[] sl = new String[4];
                sl[1] = filename.substring(last + 1);
                sl[0] = filename;
                sl[2] = String.valueOf(length);
                sl[3] = c.getURL().toString();
                return sl;
            }
            return null;
        } catch (Exception e) {
            if (c != null) c.disconnect();
            return null;
        }
    }

    /**
     * Fetches the row's image into Glide's disk cache and returns the cached file. It blocks until
     * the file is ready, so callers run it on the executor. The request carries the row's recorded
     * headers, the mobile user agent and, when CookieReader finds one, a Cookie header. Glide's
     * memory cache is skipped.
     */
    public static File downloadFile(RequestManager requestManager, DownloadRow row) throws InterruptedException, MalformedURLException, ExecutionException {
        URL url = new URL(row.getUrl());
        LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();
        Map<String, String> headers = row.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            headersBuilder.addHeader(entry.getKey(), entry.getValue());
        }
        headersBuilder.addHeader("User-Agent", WebTabFragment.mobileUserAgent);
        String cookie = CookieReader.getCookieWithHeaders(MainActivity.getInstance(), url, headers);
        if (cookie != null) {
            headersBuilder.addHeader("Cookie", cookie);
        }
        return requestManager.downloadOnly().load(new GlideUrl(url, headersBuilder.build())).apply(new RequestOptions().skipMemoryCache(true)).submit().get();
    }
    /**
     * Asks the page for the URLs of the resources it loaded and of its images, as {"rs":[...]},
     * and hands that JSON to callback. Without a WebView or callback nothing is asked.
     */
    private static void fetchResourceList(WebView webView, ValueCallback<String> callback) {
        if (webView == null || callback == null) return;
        webView.evaluateJavascript("(function(){var u=performance.getEntriesByType('resource').map(function(e){return e.name;});"
                + "Array.prototype.forEach.call(document.images,function(i){if(i.currentSrc||i.src)u.push(i.currentSrc||i.src);});"
                + "return JSON.stringify({rs:u});})();", value -> {
            try {
                // evaluateJavascript hands back the script's result JSON-encoded, so the string
                // arrives quoted; nextValue unwraps it to the plain {"rs":...} text. A result that
                // is not a string fails the cast, and the callback gets null.
                callback.onReceiveValue((String) new JSONTokener(value).nextValue());
            } catch (Exception e) {
                callback.onReceiveValue(null);
            }
        });
    }
    private void loadItems() {
        // The scroll listener and adapter are attached first, so rows posted later by the callback
        // appear and get thumbnails.
        binding.recyclerView.addOnScrollListener(scrollListener);
        binding.recyclerView.setAdapter(adapter);
        // The page is queried only when tabs exist and ResourceBlocker is not both enabled and
        // blocking 2. Otherwise message 2 removes the overlay and the list stays empty.
        if (MainActivity.tabManager.getOrderCount() > 0 && (!ResourceBlocker.enabled || !ResourceBlocker.isBlocking(2))) {
            WebTabFragment tab = MainActivity.getCurrentTab();
            // Fails fast if the tab count shows a tab but there is no current one.
            Objects.requireNonNull(tab);
            fetchResourceList(tab.getWebView(), urlCallback);
        } else 
            resultHandler.sendEmptyMessage(2);
    }
    /**
     * Loads thumbnails lazily: on each scroll, every visible row that has no thumbnail starts its
     * load, passing the adapter and the row's position.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if(layoutManager == null) return;
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            if(firstVisible != RecyclerView.NO_POSITION) {
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                int i = firstVisible;
                while(i <= lastVisible) {
                    DownloadRow row = adapter.getItem(i);
                    if(!row.isThumbnailLoaded()) {
                        row.loadThumbnail(requestManager, adapter, i);
                    }
                    i++;
                }
            }
        }
    };
    @Override
    public void onItemClick(View view, int position) {
        // A tap toggles selection of that row and redraws only that row.
        adapter.toggleItem(position);
        adapter.notifyItemChanged(position);
    }
    /**
     * Opens the full-screen viewer over all current rows, starting at position. Its actions
     * download one image through confirmDownload, share it, or run a lens search. Nothing opens if
     * a viewer has already been made and URLs are still pending.
     */
    public void showContextMenu(int position) {
        if(contextMenu != null && pendingCount>0) return;
        contextMenu = new ImageViewerController(activity, MainActivity.featureFlags);
        contextMenu.setFirstAction(file -> {
            ArrayList<DownloadRow> list = new ArrayList<>();
            list.add(file);
            confirmDownload(list);
        }, false);
        contextMenu.setThirdAction(file -> new LensUploader(activity).searchImage(requestManager, file));
        contextMenu.setSecondAction(file -> new ShareMenu(activity).shareGlideFile(requestManager, file));
        contextMenu.setItems(requestManager, adapter.getItems());
        contextMenu.setCurrentItem(position);
        contextMenu.show();
    }
    @Override
    public boolean onItemLongClick(View view, int position) {
        // Always consumes the long press, but opens nothing while multiSelect is set by the swipe.
        if(!multiSelect) showContextMenu(position);
        return true;
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        binding = ImageDownloadBinding.inflate(inflater, container, false);
        rootView = binding.getRoot();
        MainActivity.stackDepth++;
        ConstraintLayout layout = (ConstraintLayout) rootView;
        layout.setPadding(0,0,0, FooterBehavior.getFooterHeight());
        GeneralUtils.applyTypefaceToTextViews(rootView);
        binding.recyclerView.setItemAnimator(null);
        binding.recyclerView.addItemDecoration(new SpaceItemDecoration(Settings.dpToPx(2.0F)));
        if(NightMode.isNightActive() && !NightMode.isDarkForced()){
            int mode = NightMode.mode;
            if(mode == 1){
                new ColorFilterHelper().applyHighFilter(rootView);
            } else if (mode == 2){
                new ColorFilterHelper().applyLowFilter(rootView);
            }
        }
        return rootView;
    }
    @Override
    public void removeView() {
        MainActivity.stackDepth--;
        isClosable();
        destroyed = true;
        fetchResourceList(null, null);
        if(activity.viewBinding.progressBar.getVisibility()==View.VISIBLE) activity.viewBinding.progressBar.setVisibility(View.INVISIBLE);
        binding.recyclerView.setAdapter(null);
        super.removeView();
        GeneralUtils.releaseViewTree(rootView);
        rootView = null;
        adapter.clearItems();
        activity.viewBinding.softKey.setVisibility(View.VISIBLE);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        binding.selectButton.setOnClickListener(v -> adapter.toggleSelectionMode());
        binding.searchButton.setOnClickListener(v -> {
            ArrayList<DownloadRow> selectedItems = adapter.getSelectedItems();
            // Lens search takes exactly one image; an empty selection and a multiple selection
            // each get their own hint.
            if(selectedItems.size() == 1) {
                DownloadRow file = selectedItems.get(0);
                new LensUploader(activity).searchImage(requestManager, file);
            }else{
                if(selectedItems.isEmpty()) MainActivity.sessionStore.showMessage(R.string.no_select_image);
                else MainActivity.sessionStore.showMessage(R.string.one_select_image);
            }
        });
        binding.attachButton.setOnClickListener(v -> {
            ArrayList<DownloadRow> selectedItems = adapter.getSelectedItems();
            if (selectedItems.isEmpty()) {
                MainActivity.sessionStore.showMessage(R.string.plsSelectAttachImage);
                return;
            }
            // One slot per selected row is allocated on the main thread before the worker starts.
            FileChooser.capturedFiles = new File[selectedItems.size()];
            RequestHeaderCache.executor.execute(() -> {
                File cacheDir = activity.getCacheDir();
                int i = 0;
                File f = null;
                // The finally block stores f, or null after a failure, in slot i and advances i,
                // so a failed row never stalls the loop. Each temp file is marked for deletion
                // when the process exits.
                while(i < selectedItems.size() && i < FileChooser.capturedFiles.length) {
                    DownloadRow dr = selectedItems.get(i);
                    f = null;
                    try {
                        File origin = downloadFile(requestManager, dr);
                        f = File.createTempFile(origin.getName(), "." + dr.getExtension(), cacheDir);
                        f.deleteOnExit();
                        PageTools.copyFile(origin, f);
                    } catch (Exception ignored) {}
                    finally {
                        FileChooser.capturedFiles[i++] = f;
                    }
                }
                Message message = resultHandler.obtainMessage(3);
                message.arg1 = FileChooser.capturedFiles.length;
                // Rows that failed leave no slot, so every slot the page gets holds a copied file.
                int n = 0;
                for (File c : FileChooser.capturedFiles) if (c != null) FileChooser.capturedFiles[n++] = c;
                FileChooser.capturedFiles = Arrays.copyOf(FileChooser.capturedFiles, n);
                message.sendToTarget();
            });
        });
        // The same listener that downloadItems detaches during a run and message 4 puts back.
        binding.downloadButton.setOnClickListener(downloadClickListener);
        RecyclerTouchListener touchListener = createTouchListener(view);
        binding.recyclerView.setOnTouchListener(touchListener);

        binding.shareButton.setOnClickListener(v -> {
            ArrayList<DownloadRow> selectedItems = adapter.getSelectedItems();
            if (selectedItems.isEmpty()) {
                MainActivity.sessionStore.showMessage(R.string.select_to_share);
                return;
            }
            new ShareMenu(activity).shareGlideFiles(requestManager, selectedItems);
        });
        loadItems();
    }
}
