/*
 * Builds a popup sheet listing the apps that can receive text, an image URL, downloaded files or a
 * file to edit, and then starts the activity the user picks. Each public share or open method
 * first calls resetLists to build a fresh sheet, recycler and touch listener. It then queries
 * PackageManager on RequestHeaderCache.executor and posts message 1 to uiHandler, which fills the
 * adapter on the main thread. The click listener each method installs builds the intent off the
 * main thread and posts message 2, which starts the activity. Per-package usage counts are kept as
 * JSON in the "share" preferences and feed the top row, and the last used app is cached in a
 * static field shared by all instances.
 */
package app.share;

import app.download.list.DownloadRow;

import app.ui.Settings;

import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;

import app.ui2.LoadingOverlayHolder;

import app.ui2.PopupOverlay;

import app.shared.PageTools;
import app.shared.ContentDispositionParser;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import androidx.appcompat.view.ContextThemeWrapper;


import net.belvavio.browser.MainActivity;
import net.belvavio.browser.ImageDownloadFragment;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.DownloadHandler;
import net.belvavio.browser.it.etc.ConnectionHeaders;
import net.belvavio.browser.it.etc.RequestHeaderCache;


import ui.binding.ShareLayoutBinding;

import touch.RecyclerTouchListener;

import app.download.VideoSniffer;

import app.data.cookies.CookieReader;

/**
 * Handles taps on the sheet's menu button through onClick and long presses on list rows through
 * onItemLongClick.
 */
public class ShareMenu implements View.OnClickListener, RecyclerTouchListener.ItemLongClickListener {

    /**
     * Item ids of the overflow menu built in onClick: the first toggles between icon grid and text
     * list, the second closes the sheet.
     */
    private final int firstMenuId = 1;
    private final int secondMenuId = 2;

    private final Context context;
    /**
     * Null when the one-argument constructor is used; when present, its entries and the matching
     * cookies are sent with image downloads.
     */
    private final Map<String, String> headers;
    /**
     * Assigned in resetLists, so addActivities, loadRecommended and the scroll listener only work
     * after a share or open method has run it.
     */
    private PackageManager packageManager;
    private PopupOverlay sheet;
    private FrameLayout container;
    private RecyclerView appList;
    private TextView titleView;
    /**
     * Replaced each time createRecycler runs, so the click and long-click listeners must be
     * attached again after every rebuild.
     */
    private RecyclerTouchListener itemSelector;
    /**
     * Keeps the current mode's click handler so that it can be re-attached after the layout toggle
     * rebuilds the recycler.
     */
    private RecyclerTouchListener.ItemClickListener itemClickListener;
    /**
     * Only set between a tap in shareImageUrl or shareGlideFiles and the handling of message 2,
     * which dismisses it.
     */
    private LoadingOverlayHolder loader;

    private static AppInfo lastApp; // Last used app, shared across instances
    /**
     * Filled on the executor thread and read on the main thread when message 1 arrives; topApps
     * holds at most 8 entries.
     */
    private ArrayList<AppInfo> apps;
    private ArrayList<AppInfo> topApps;

    private final SharedPreferences prefs;
    /**
     * True gives a 4-column grid with the recommended row on top, false gives a divided list
     * without it; stored under "icons" with a default of true.
     */
    private boolean showIcons;

    /**
     * Toggling the layout needs a new recycler, because the layout manager and divider are chosen
     * only in createRecycler. The new setting is saved before the adapter is refilled.
     */
    private final MenuAdapter.OnItemClickListener menuListener = new MenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull MenuAdapter sender, @NonNull MenuItem2 item) {
            sender.dismiss();
            final int itemId = item.getItemId();
            if (itemId == firstMenuId) {
                showIcons = !showIcons;

                container.removeView(appList);
                // The adapter is detached from the old recycler before it is cleared, so the
                // removed view no longer draws from it.
                appList.setAdapter(null);
                adapter.clear();

                appList = null;
                appList = createRecycler();
                container.addView(appList);

                prefs.edit().putBoolean("icons", showIcons).apply();

                updateIconSize();
                // The recommended row is shown only in icon mode, matching message 1 in uiHandler.
                if (showIcons) adapter.addTopItems(topApps);
                adapter.setShowIcons(showIcons);
                adapter.addItems(apps);
                appList.setAdapter(adapter);
                // The new recycler came with a new itemSelector, so without these two calls taps
                // and long presses would do nothing after a toggle.
                itemSelector.setOnItemClickListener(itemClickListener);
                itemSelector.setOnItemLongClickListener(ShareMenu.this);
            }
            else if (itemId == secondMenuId) sheet.dismiss();
        }
    };

    public ShareMenu(Context context) {
        this(context, null);
    }

    /**
     * Only prefs and the adapter are created here; the sheet and its views are built per share
     * call in resetLists.
     */
    public ShareMenu(Context context, Map<String, String> headers) {
        this.context = context;
        this.headers = headers;
        prefs = context.getSharedPreferences("share", Context.MODE_PRIVATE);
        adapter = new AppAdapter(context);
    }

    /**
     * Appends every activity that handles ACTION_EDIT for the given type to apps.
     */
    private void loadEditors(String mime) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setType(mime);
        addActivities(intent);
    }

    /**
     * Turns each resolved activity into an AppInfo with label, package and class name. Icons are
     * not loaded here; the scroll listener loads them later. Entries are appended without removing
     * duplicates, so an app in topApps can also appear in apps.
     */
    private void addActivities(Intent intent) {
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : list) {
            AppInfo app = new AppInfo();
            app.setLabel(ri.loadLabel(packageManager));
            app.setPackageName(ri.activityInfo.packageName);
            app.setClassName(ri.activityInfo.name);
            apps.add(app);
        }
    }

    private void addSendActivities(String mime, boolean isMultiple) {
        Intent intent = new Intent(isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(mime);
        addActivities(intent);
    }

    @SuppressLint("ClickableViewAccessibility")
    private RecyclerView createRecycler() {
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        RecyclerView recyclerView = new RecyclerView(new ContextThemeWrapper(context, R.style.PopupOverlay_RecyclerView));

        recyclerView.setLayoutParams(params);

        itemSelector = new RecyclerTouchListener(recyclerView);
        recyclerView.setItemAnimator(null);
        recyclerView.setOnTouchListener(itemSelector);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setLayoutManager(showIcons ? new GridLayoutManager(context,4) : new LinearLayoutManager(context));
        if (!showIcons) recyclerView.addItemDecoration(new androidx.recyclerview.widget.DividerItemDecoration(context, LinearLayoutManager.VERTICAL));

        return recyclerView;
    }

    /**
     * Returns null when nothing has been saved yet, otherwise the list in the order recordUsage
     * last stored it.
     */
    private ArrayList<PriorityApp> loadPriorityList() {
        String priorityJson = prefs.getString("priority", null);
        if (priorityJson == null) return null;

        return new Gson().fromJson(priorityJson, new TypeToken<ArrayList<PriorityApp>>(){}.getType());
    }

    /**
     * Fills the static lastApp once from the "recentApp" JSON, then resolves its icon through
     * PackageManager. If the icon lookup throws, for example because the app is gone, the entry is
     * kept without an icon. With nothing saved, an empty AppInfo is cached, so after the first
     * call this never returns null. It is called from executor threads.
     */
    protected AppInfo loadLastApp() {
        if (lastApp == null) {
            String lastAppJson = prefs.getString("recentApp", null);
            if (lastAppJson != null) {
                lastApp = new Gson().fromJson(lastAppJson, new TypeToken<AppInfo>(){}.getType());
                try {
                    ComponentName cn = new ComponentName(lastApp.getPackageName(), lastApp.getClassName());
                    lastApp.setIcon(context.getPackageManager().getActivityIcon(cn));
                } catch (Exception ignored){}
            }
            else lastApp = new AppInfo();
        }
        return lastApp;
    }

    /**
     * Blocks on submit().get(), so it must run off the main thread. Caller headers and cookies are
     * added only when a header map was given; the mobile User-Agent is always sent. It returns
     * Glide's downloaded file, which callers copy before sharing.
     */
    private File downloadToFile(URL url) throws InterruptedException, ExecutionException {
        LazyHeaders.Builder configBuilder = new LazyHeaders.Builder();
        if (this.headers != null) {
            for (Map.Entry<String, String> entry : this.headers.entrySet()) {
                configBuilder.addHeader(entry.getKey(), entry.getValue());
            }
            String cookies = CookieReader.getCookieWithHeaders(context, url, headers);
            if (cookies != null) configBuilder.addHeader("Cookie", cookies);
        }
        configBuilder.addHeader("User-Agent", WebTabFragment.mobileUserAgent);
        return Glide.with(context)
                .downloadOnly()
                .load(new GlideUrl(url, configBuilder.build()))
                .apply(new RequestOptions().skipMemoryCache(true))
                .submit()
                .get();
    }

    private final AppAdapter adapter;

    private String buildMimeTypes(ArrayList<DownloadRow> files) {
        String[] mimes = new String[files.size()];
        for (int i = 0; i < files.size(); i++) {
            String m = files.get(i).getMimeType();
            mimes[i] = !m.isEmpty() ? m.substring(0, m.indexOf("/")) + "/*" : "application/octet-stream";
        }
        return Arrays.toString(mimes).replace("[","").replace("]","");
    }

    /**
     * Must run before sheet.show or any use of itemSelector, because it creates the sheet,
     * container, recycler and touch listener. The adapter is reused across calls and only cleared
     * when message 1 arrives.
     */
    private void resetLists() {
        apps = new ArrayList<>();
        topApps = new ArrayList<>();
        showIcons = prefs.getBoolean("icons", true);
        packageManager = context.getPackageManager();
        sheet = new PopupOverlay(context);
        ShareLayoutBinding sheetBinding = ShareLayoutBinding.inflate(LayoutInflater.from(context));
        sheet.setContent(sheetBinding.getRoot());
        container = sheetBinding.listContainer;
        titleView = sheetBinding.title;
        Typeface title = MainActivity.customTypeface;
        if (title != null) titleView.setTypeface(title);
        // Needs the sheet created a few lines above, because it reads the sheet's anchor view.
        updateIconSize();
        appList = createRecycler();
        container.addView(appList);
        appList.setAdapter(adapter);

        sheetBinding.menuButton.setOnClickListener(this);
    }

    /**
     * Chooses ACTION_SEND for exactly one file and ACTION_SEND_MULTIPLE otherwise. The
     * read-permission flag lets the target open the FileProvider URIs placed in EXTRA_STREAM.
     */
    private Intent createSendIntent(AppInfo app, int size, String mimes) {
        Intent intent = new Intent(size == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimes);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));
        return intent;
    }

    /**
     * Walks the saved packages in stored order, restricts the intent to each package, and adds its
     * matching activities until topApps holds 8. For example, 3 activities from the first package
     * and 6 from the second give 3 plus 5. The inner break ends only the inner loop; the outer
     * loop condition stops the rest.
     */
    private void loadRecommended(String mimes, boolean isMultiple) {
        ArrayList<PriorityApp> list = loadPriorityList();
        if (list != null) {
            Intent intent = new Intent(isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            intent.setType(mimes);
            for (int i = 0, size = list.size(); i < size && topApps.size() < 8; ++i) {
                PriorityApp recent = list.get(i);
                intent.setPackage(recent.getPackageName());
                List<ResolveInfo> possibilities = packageManager.queryIntentActivities(intent, 0);
                if (!possibilities.isEmpty()) {
                    for (ResolveInfo ri : possibilities) {
                        AppInfo app = new AppInfo();
                        app.setLabel(ri.loadLabel(packageManager));
                        app.setPackageName(ri.activityInfo.packageName);
                        app.setClassName(ri.activityInfo.name);
                        if (topApps.size() < 8) topApps.add(app);
                        else break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the executor from sendText. It saves the chosen app as "recentApp", then either
     * increments the counts of that package's saved entries or appends a new entry. The list is
     * sorted by count, the entry at index 20 is dropped when more than 20 remain, and the result
     * is stored under "priority".
     */
    private void recordUsage(AppInfo app) {
        final String packageName = app.getPackageName();
        final Gson converter = new Gson();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("recentApp", converter.toJson(app));
        editor.apply();

        ArrayList<PriorityApp> list;
        String saved = prefs.getString("priority", null);
        boolean exists = false;
        if (saved == null) {
            list = new ArrayList<>();
        }
        else {
            list = converter.fromJson(saved, new TypeToken<ArrayList<PriorityApp>>(){}.getType());
            // The loop does not break, so every saved entry with this package name is incremented.
            for (PriorityApp recent : list) {
                if (recent.getPackageName().equals(packageName)) {
                    recent.increment();
                    exists = true;
                }
            }
        }

        if (!exists) {
            PriorityApp priorityApp = new PriorityApp();
            priorityApp.setPackageName(packageName);
            list.add(priorityApp);
        }
        Collections.sort(list, (o1, o2) -> {
            if (o1.getCount() > o2.getCount()) return -1;
            else if (o1.getCount() > o2.getCount()) return 1;
            return 0;
        });
        if (list.size() > 20) list.remove(20);
        savePriority(converter, list);
    }

    private void savePriority(Gson converter, ArrayList<PriorityApp> list) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("priority", converter.toJson(list));
        editor.apply();
    }

    // Message 1 refreshes the list, message 2 starts the chosen activity
    private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull android.os.Message msg) {
            if (msg.what == 1) {
                container.removeView(container.getChildAt(0));
                int itemCount = adapter.getItemCount();
                adapter.clear();
                // The count is read before clear so that the removal notice covers exactly the
                // rows that were shown.
                adapter.notifyItemRangeRemoved(0, itemCount);
                if (showIcons) adapter.addTopItems(topApps);
                adapter.setShowIcons(showIcons);
                adapter.addItems(apps);
                adapter.notifyItemRangeInserted(0, adapter.getItemCount());
            }
            else if (msg.what == 2) {
                // The overlay is dismissed before the launch, both when the activity starts and
                // when it throws SecurityException.
                if (loader != null) {
                    loader.dismiss();
                    loader = null;
                }
                try {
                    Intent share = (Intent) msg.obj;
                    // Allows startActivity from a context that is not an Activity.
                    share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(share);
                }
                catch (SecurityException ignored){}
            }
        }
    };

    /**
     * Does its work on the executor. It silently does nothing for a null app or one without a
     * class name, such as the empty AppInfo that loadLastApp caches when nothing was saved. It can
     * be called directly with getLastApp to repeat the last text share without showing the sheet.
     */
    public void sendText(AppInfo app, String text, String subject) {
        RequestHeaderCache.executor.execute(() -> {
            if (app == null || app.getClassName() == null) return;

            recordUsage(app);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            if (subject != null) sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            uiHandler.obtainMessage(2, sendIntent).sendToTarget();
        });
    }

    /**
     * May be null until loadLastApp has run, either through prepareIcon or showLastIcon, or until
     * a text share sets it.
     */
    public AppInfo getLastApp() {
        return lastApp;
    }

    public Drawable getLastIcon() {
        return lastApp != null ? lastApp.getIcon() : null;
    }

    /**
     * Does nothing once lastApp is loaded. Otherwise it loads lastApp on the executor, sets its
     * icon as the menu item's end icon, and refreshes that row on the main thread.
     */
    public void prepareIcon(final MenuAdapter menu, final int id) {
        if (lastApp == null) {
            final MenuItem2 item = menu.findItemById(id);
            if (item != null) RequestHeaderCache.executor.execute(() -> {
                AppInfo app = loadLastApp();
                if (app != null) {
                    item.setEndIcon(app.getIcon());
                    uiHandler.post(() -> menu.notifyItemChanged(menu.indexOfItem(item)));
                }
            });
        }
    }

    /**
     * Returns without touching the view if lastApp is already loaded. Otherwise it loads lastApp
     * in the background and then shows its icon on the main thread.
     */
    public void showLastIcon(ImageView imageView) {
        if (lastApp != null) return;

        RequestHeaderCache.executor.execute(() -> {
            AppInfo app = loadLastApp();
            if (app != null) uiHandler.post(() -> {
                imageView.setImageDrawable(app.getIcon());
                imageView.setVisibility(View.VISIBLE);
            });
        });
    }

    /**
     * A data: URL is written to a temp file synchronously, before the sheet appears. Any other URL
     * is downloaded only after an app is chosen. The one-element array lets the click lambda read
     * that file.
     */
    public void shareImageUrl(final String imageUrl) {
        final ShareMenu kernel = this;
        final File[] file = new File[1];
        resetLists();
        RequestHeaderCache.executor.execute(() -> {
            kernel.loadRecommended("image/*", false);
            kernel.addSendActivities("image/*", false);
            uiHandler.obtainMessage(1).sendToTarget();
        });
        if (imageUrl.startsWith("data:")) {
            DownloadHandler downloadHandler = new DownloadHandler(null);
            file[0] = downloadHandler.saveDataUrlToTemp(imageUrl);
        }
        sheet.show();
        itemClickListener = (v, position) -> {
            AppInfo app = adapter.getItem(position);
            // Entries without a label are the placeholders that onItemLongClick leaves in removed
            // top-row slots, so taps on them are ignored.
            if (app.getLabel() == null) return;

            sheet.dismiss();
            // The overlay covers the download, which may take a while; message 2 dismisses it.
            loader = new LoadingOverlayHolder(kernel.context);
            loader.show();
            RequestHeaderCache.executor.execute(() -> {
                Uri uri = null;
                if (file[0] == null) {
                    HttpURLConnection conn = null;
                    try {
                        // The connection's headers supply the file name, and the bytes are fetched
                        // through Glide using the URL the connection reports.
                        conn = VideoSniffer.openConnection(imageUrl, kernel.headers, true, false);
                        String name = ContentDispositionParser.getFileName(imageUrl, ConnectionHeaders.getContentDisposition(conn), ConnectionHeaders.getContentType(conn));
                        String format;
                        // Takes the extension from the name, so "photo.jpg" gives ".jpg", while
                        // "photo" or "photo." gives ".bin".
                        int lastDot = name.lastIndexOf(".");
                        if (lastDot > -1 && name.length() > lastDot + 1) {
                            format = "." + name.substring(lastDot + 1);
                        }
                        else format = ".bin";
                        File share = kernel.downloadToFile(conn.getURL());
                        // The file is copied to a temp file with that extension and exposed
                        // through the app's "<package>.provider" FileProvider authority.
                        File temp = File.createTempFile("tmp_", format);
                        temp.deleteOnExit();
                        PageTools.copyFile(share, temp);
                        uri = FileProvider.getUriForFile(kernel.context, kernel.context.getPackageName() + ".provider", temp);
                    }
                    catch (Exception ex) {
                        if (conn != null) conn.disconnect();
                    }
                }
                else uri = FileProvider.getUriForFile(kernel.context, kernel.context.getPackageName() + ".provider", file[0]);
                Intent shareImage = new Intent(Intent.ACTION_SEND);
                shareImage.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));
                shareImage.setType("image/*");
                shareImage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareImage.putExtra(Intent.EXTRA_STREAM, uri);
                uiHandler.obtainMessage(2, shareImage).sendToTarget();
            });
        };
        itemSelector.setOnItemClickListener(itemClickListener);
        itemSelector.setOnItemLongClickListener(this);
    }

    public void shareFile(final DownloadRow file) {
        ArrayList<DownloadRow> files = new ArrayList<>();
        files.add(file);
        shareFiles(files);
    }

    /**
     * Shares files that are already on the device; the chosen intent type comes from
     * buildMimeTypes.
     */
    public void shareFiles(final ArrayList<DownloadRow> files) {
        final ShareMenu kernel = this;
        resetLists();
        final String mimes = buildMimeTypes(files);
        RequestHeaderCache.executor.execute(() -> {
            boolean isMultiple = files.size() > 1;
            kernel.loadRecommended(mimes, isMultiple);
            kernel.addSendActivities(mimes, isMultiple);
            uiHandler.obtainMessage(1).sendToTarget();
        });
        sheet.show();
        itemClickListener = (v, position) -> {
            AppInfo app = adapter.getItem(position);
            if (app.getLabel() == null) return;

            sheet.dismiss();
            RequestHeaderCache.executor.execute(() -> {
                ArrayList<Uri> uriList = new ArrayList<>();
                Intent sendIntent = createSendIntent(app, files.size(), mimes);

                for (int i = 0; i < files.size(); i++) {
                    String path = files.get(i).getPath();
                    // content: paths are passed through as they are; file paths are wrapped by
                    // FileProvider below.
                    if (path.startsWith("content:")) uriList.add(Uri.parse(path));
                    else {
                        File shareFile = new File(path);
                        uriList.add(FileProvider.getUriForFile(kernel.context, kernel.context.getPackageName() + ".provider", shareFile));
                    }
                }
                // A single file goes in as one Uri, and several go in as a list, as
                // ACTION_SEND_MULTIPLE expects.
                if (files.size() == 1) sendIntent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                else sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                uiHandler.obtainMessage(2, sendIntent).sendToTarget();
            });
        };
        itemSelector.setOnItemClickListener(itemClickListener);
        itemSelector.setOnItemLongClickListener(this);
    }

    public void shareText(final String text, final String subject) {
        final ShareMenu kernel = this;
        resetLists();
        RequestHeaderCache.executor.execute(() -> {
            kernel.loadRecommended("text/plain", false);
            kernel.addSendActivities("text/plain", false);
            uiHandler.obtainMessage(1).sendToTarget();
        });
        sheet.show();
        itemClickListener = (v, position) -> {
            AppInfo app = adapter.getItem(position);
            if (app.getLabel() == null) return;
            sheet.dismiss();
            // Updating lastApp immediately makes getLastApp and getLastIcon reflect the choice;
            // sendText then persists it.
            lastApp = app;
            kernel.sendText(app, text, subject);
        };
        itemSelector.setOnItemClickListener(itemClickListener);
        itemSelector.setOnItemLongClickListener(this);
    }

    /**
     * Lists editors rather than share targets. A local path is scanned by MediaScannerConnection
     * first, and the callback passes on the URI it receives. Until showEditChooser runs, the new
     * itemSelector has no click listener, so taps do nothing.
     */
    public void openFile(final DownloadRow file) {
        final ShareMenu kernel = this;
        resetLists();
        RequestHeaderCache.executor.execute(() -> {
            String path = file.getPath();
            if (path.startsWith("content:")) {
                kernel.loadEditors(file.getMimeType());
                uiHandler.obtainMessage(1).sendToTarget();
                kernel.showEditChooser(Uri.parse(path), file.getMimeType());
            }
            else {
                File downloadedFile = new File(path);
                MediaScannerConnection.scanFile(kernel.context, new String[]{downloadedFile.getAbsolutePath()},
                    new String[]{file.getMimeType()},
                    (s, uri) -> {
                        kernel.loadEditors(file.getMimeType());
                        uiHandler.obtainMessage(1).sendToTarget();
                        kernel.showEditChooser(uri, file.getMimeType());
                    });
            }
        });
        // Replaces the title from the sheet layout, since this sheet opens a file instead of
        // sharing it.
        titleView.setText(R.string.title_open_with);
        sheet.show();
        itemSelector.setOnItemLongClickListener(this);
    }

    /**
     * Grants both read and write on the URI, because ACTION_EDIT targets may change the file.
     */
    private void showEditChooser(Uri uri, String mime) {
        itemClickListener = (v, position) -> {
            AppInfo app = adapter.getItem(position);
            if (app.getLabel() == null) return;
            sheet.dismiss();
            Intent share = new Intent(Intent.ACTION_EDIT);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            share.setDataAndType(uri, mime);
            share.setComponent(new ComponentName(app.getPackageName(), app.getClassName()));
            uiHandler.obtainMessage(2, share).sendToTarget();
        };
        itemSelector.setOnItemClickListener(itemClickListener);
    }

    /**
     * The remove option is offered only for rows before the adapter's pinned count, that is the
     * recommended row. Removing deletes the package from the saved priority list. Its top-row
     * slots are replaced with empty AppInfo placeholders so later positions do not shift. If
     * replaceItem fails, topApps is cleared and the loop stops.
     */
    @Override
    public boolean onItemLongClick(final View view, final int position) {
        final AppInfo app = adapter.getItem(position);
        if (app.getLabel() == null) return true;
        final ShareMenu kernel = this;
        MenuAdapter menu = new MenuAdapter(kernel.context);
        if (adapter.getPinnedCount() > position) menu.addItem(0, 0, R.string.removeFromRecentShareList);
        menu.addItem(1, 1, R.string.app_info);
        menu.setOnItemClickListener((s, i) -> {
            s.dismiss();
            final String packageName = app.getPackageName();
            final int itemId = i.getItemId();
            if (itemId == 0) {
                ArrayList<PriorityApp> list = loadPriorityList();
                if (list != null) {
                    // Iterating backwards keeps the indexes of entries not yet visited valid while
                    // items are removed.
                    for (int r = list.size() - 1; r >= 0; --r) {
                        if (packageName.equals(list.get(r).getPackageName())) list.remove(r);
                    }
                    kernel.savePriority(new Gson(), list);
                }

                for (int p = kernel.topApps.size()-1; p >= 0; --p) {
                    if (packageName.equals(kernel.topApps.get(p).getPackageName())) {
                        AppInfo removed = new AppInfo();
                        if (kernel.adapter.replaceItem(p, removed)) kernel.topApps.set(p, removed);
                        else {
                            kernel.topApps.clear();
                            break;
                        }
                    }
                }
                kernel.adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
            else if (itemId == 1) {
                try {
                    Intent appInfo = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    appInfo.setData(Uri.fromParts("package", packageName, null));
                    kernel.context.startActivity(appInfo);
                }
                catch (SecurityException ignored){}
            }
        });
        menu.setDismissListener(() -> view.setBackground(null));
        menu.showAt(view, 1);
        // The row stays highlighted while the menu is open; the dismiss listener set above clears
        // it.
        view.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.GT_selected));
        return true;
    }

    public void shareGlideFile(final RequestManager fc, final DownloadRow file) {
        ArrayList<DownloadRow> files = new ArrayList<>();
        files.add(file);
        shareGlideFiles(fc, files);
    }

    /**
     * Each file is fetched with ImageDownloadFragment.downloadFile through the given
     * RequestManager and copied to a temp file named with its extension. A file that fails is
     * skipped, so uriList can be shorter than files, while the intent's action and type still
     * follow files.size().
     */
    public void shareGlideFiles(final RequestManager fc, final ArrayList<DownloadRow> files) {
        final ShareMenu kernel = this;
        resetLists();
        final String mimes = buildMimeTypes(files);
        RequestHeaderCache.executor.execute(() -> {
            boolean isMultiple = files.size() != 1;
            kernel.loadRecommended(mimes, isMultiple);
            kernel.addSendActivities(mimes, isMultiple);
            uiHandler.obtainMessage(1).sendToTarget();
        });

        sheet.show();
        itemClickListener = (v, position) -> {
            AppInfo app = adapter.getItem(position);
            if (app.getLabel() == null) return;
            sheet.dismiss();
            loader = new LoadingOverlayHolder(kernel.context);
            loader.show();
            RequestHeaderCache.executor.execute(() -> {
                Intent intent = createSendIntent(app, files.size(), mimes);
                ArrayList<Uri> uriList = new ArrayList<>();
                for (int i = 0, count = files.size(); i < count; i++) {
                    DownloadRow file = files.get(i);
                    try {
                        File shareFile = ImageDownloadFragment.downloadFile(fc, file);
                        File temp = File.createTempFile("tmp_", "." + file.getExtension());
                        temp.deleteOnExit();
                        PageTools.copyFile(shareFile, temp);
                        uriList.add(FileProvider.getUriForFile(kernel.context, kernel.context.getPackageName() + ".provider", temp));
                    }
                    catch (Exception ignored){}
                }
                if (files.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                uiHandler.obtainMessage(2, intent).sendToTarget();
            });
        };
        itemSelector.setOnItemClickListener(itemClickListener);
        itemSelector.setOnItemLongClickListener(this);
    }

    /**
     * Sets the sheet's content width. In icon mode it is the smaller side of the anchor, capped at
     * 1080 px, minus 30 dp: a 1080 by 2200 anchor gives 1080 minus dpToPx(30). List mode always
     * uses 300 dp.
     */
    private void updateIconSize() {
        int iconSize;
        if (showIcons) {
            View anchor = sheet.getAnchorView();
            iconSize = Math.min(Math.min(anchor.getWidth(), anchor.getHeight()), 1080) - Settings.dpToPx(30.0F);
        }
        else iconSize = Settings.dpToPx(300.0F);
        sheet.setContentWidth(iconSize);
    }

    @Override
    public void onClick(@NonNull View view) {
        if (view.getId() == R.id.menuButton) {
            MenuAdapter menu = new MenuAdapter(context);
            // The label names the mode that a tap switches to, not the current one.
            menu.addItem(firstMenuId, 1, showIcons ? R.string.showText : R.string.showIcons);
            menu.addItem(secondMenuId, 2, R.string.close);
            menu.setOnItemClickListener(menuListener);
            menu.show(view);
        }
    }

    // Loads icons of the items that become visible while scrolling
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // Both layouts work with this cast because GridLayoutManager extends
            // LinearLayoutManager. The loop covers positions findFirstVisibleItemPosition() through findLastVisibleItemPosition() inclusive.
            // isLoaded() stops repeated scroll callbacks from starting the same icon load again.
            LinearLayoutManager manager = ((LinearLayoutManager) recyclerView.getLayoutManager());
            if (manager != null) {
                int position = manager.findFirstVisibleItemPosition();
                if (position != RecyclerView.NO_POSITION) {
                    int last = manager.findLastVisibleItemPosition();
                    while(position <= last) {
                        AppInfo app = adapter.getItem(position);
                        // The adapter and position are passed so that loadIcon can refresh that
                        // row once its icon is ready.
                        if (!app.isLoaded()) app.loadIcon(packageManager, adapter, position);
                        ++position;
                    }
                }
            }
        }
    };
}
