package net.belvavio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.base.BasePage;
import app.download.DownloadDatabase;
import app.popupmenu.MenuAdapter;
import app.ui.Settings;
import app.ui2.PopupOverlay;
import app.ui2.SizeChangeLayout;
import org.json.JSONObject;
import stubs.media.MediaStoreProvider;
import stubs.server.LocalFileServer;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.RequestHeaderCache;

/** QR codes from the menu (camera scan, decode of a picked image) and the image viewer of the file list and the locker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrAndImageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<? extends Activity> controller;
    private final LocalFileServer server;

    public QrAndImageTest() throws Exception {
        server = new LocalFileServer();
        System.setProperty("adfilter.server", server.url("/"));
    }

    @After
    public void end() {
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("adfilter.server");
        System.clearProperty("lens.server");
        server.close();
    }

    private MainActivity start() {
        ActivityController<MainActivity> c = AppStart.start("https://example.com/");
        controller = c;
        MainActivity main = c.get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String shownUrl() {
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        return tab == null ? null : shadowOf(tab.getWebView()).getLastLoadedUrl();
    }

    /** Finds the first view of the type under root (depth first). */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                T r = find(g.getChildAt(i), type);
                if (r != null) return r;
            }
        }
        return null;
    }

    /** Taps the row of the popup menu whose item id is given. */
    private static void tapMenuItem(Activity a, int itemId) {
        RecyclerView list = find(a.getWindow().getDecorView(), RecyclerView.class);
        MenuAdapter menu = (MenuAdapter) list.getAdapter();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, list.getMeasuredHeight());
        list.getChildAt(menu.indexOfItem(menu.findItemById(itemId))).performClick();
        idle();
    }

    private static Bitmap qrBitmap(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap qr = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++) qr.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        return qr;
    }

    @Test
    public void qrScanAndPickedImageOpenTheirUrlInTabs() throws Exception {
        MainActivity main = start();

        // Camera scan: the menu starts zxing's scanner; its result opens the URL in a tab.
        BrowserMenuFragment.showImageSourceMenu(main, main.viewBinding.urlField);
        tapMenuItem(main, 0);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://scanned.example/"));
        idle();
        assertEquals("https://scanned.example/", shownUrl());

        // A picked image: a QR code made here, decoded by the program's zxing path, opens its text.
        Bitmap qr = qrBitmap("https://picked.example/");
        File png = tmp.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BrowserMenuFragment.showImageSourceMenu(main, main.viewBinding.urlField);
        tapMenuItem(main, 2);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        // The crop page opens; its confirm button hands the image on to the decoder.
        android.widget.ImageView image = main.findViewById(R.id.play_icon);
        waitFor(() -> image.getDrawable() != null);
        View confirm = main.findViewById(R.id.badge_start);
        confirm.performClick();
        waitFor(() -> "https://picked.example/".equals(shownUrl()));
    }

    /** The page's image list (menu -> openPage(14)); a long press on an image opens the viewer showing it. */
    @Test
    public void imageListLongPressShowsImageInViewer() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        java.util.Random noise = new java.util.Random(1);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 90; y++) photo.setPixel(x, y, 0xff000000 | noise.nextInt());
        photo.compress(Bitmap.CompressFormat.PNG, 100, png); // over 4 KB: smaller ones count as icons
        server.put("/pic.png", png.toByteArray(), "image/png");
        MainActivity main = start();

        // The page loads the image: the WebView (host) asks the tab's client for it with image headers.
        android.webkit.WebView tabWeb = MainActivity.getCurrentTab().getWebView();
        String picUrl = server.url("/pic.png");
        shadowOf(tabWeb).getWebViewClient().shouldInterceptRequest(tabWeb, new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(picUrl); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() {
                return java.util.Collections.singletonMap("Accept", "image/webp,image/apng,image/*,*/*;q=0.8");
            }
        });

        MainActivity.openPage(14);
        idle();
        ImageDownloadFragment list = null;
        for (BasePage p : MainActivity.tabManager.getPages()) if (p instanceof ImageDownloadFragment) list = (ImageDownloadFragment) p;
        assertNotNull(list);
        // The WebView (host) answers the page's resource query with the page's image URLs.
        String json = new JSONObject().put("rs", new org.json.JSONArray().put(picUrl)).toString();
        org.robolectric.shadows.ShadowWebView web = shadowOf(MainActivity.getCurrentTab().getWebView());
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("getEntriesByType"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
        ImageDownloadFragment page = list;
        waitFor(() -> page.pendingCount == 0);
        RecyclerView rows = find(page.getView(), RecyclerView.class);
        assertEquals(1, rows.getAdapter().getItemCount());

        page.onItemLongClick(null, 0); // what the list's touch listener calls on a long press
        idle();
        SizeChangeLayout viewer = find(main.getWindow().getDecorView(), SizeChangeLayout.class);
        assertNotNull(viewer);
        android.widget.ImageView shown = find(viewer, uk.co.senab.photoview.PhotoView.class);
        waitFor(() -> shown.getDrawable() != null);
    }

    /** A downloaded picture opens from the locker in the image viewer; its share and image search run. */
    @Test
    public void lockerImageOpensViewerWhoseShareAndImageSearchRun() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Settings.putBoolean("downloadBlockSwitch", false);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        qrBitmap("https://picture.example/").compress(Bitmap.CompressFormat.PNG, 100, png);
        server.put("/photo.png", png.toByteArray(), "image/png");
        server.redirect("/lens/upload", server.url("/result.html"));
        System.setProperty("lens.server", server.url("/lens/upload"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        start();

        // The page's download reaches the tab's DownloadListener; the system starts the download service.
        shadowOf(MainActivity.getVisibleBrowserTab().getWebView()).getDownloadListener().onDownloadStart(server.url("/photo.png"),
                "UA", "attachment; filename=\"photo.png\"", "image/png", png.size());
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent download = shadowOf(app).getNextStartedService();
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().get();
        service.onStartCommand(download, 0, 1);
        try (DownloadDatabase db = new DownloadDatabase(app)) {
            waitFor(() -> db.queryDownloads("", "", 0, 0).size() == 1 && db.queryDownloads("", "", 0, 0).get(0).isQueued());
        }
        // It is stored in the public Download folder, which the download-folder setting and the locker's picker name.
        assertEquals(png.size(), new File(Settings.getDownloadDir(), "photo.png").length());

        // The locker (menu entry) binds the running service and lists the picture; a tap on its row opens the viewer.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(new Intent()));
        LockerActivity locker = Robolectric.buildActivity(LockerActivity.class).setup().get();
        RecyclerView list = find(locker.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> list.getChildCount() == 1 && locker.fileAdapter.getItem(0).getThumbnail() != null);
        View row = list.getChildAt(0);
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, row.getX() + 10, row.getY() + 10, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, row.getX() + 10, row.getY() + 10, 0));
        SizeChangeLayout[] viewer = new SizeChangeLayout[1];
        waitFor(() -> (viewer[0] = find(locker.getWindow().getDecorView(), SizeChangeLayout.class)) != null
                && find(viewer[0], uk.co.senab.photoview.PhotoView.class).getDrawable() != null);

        // Image search (the bar's second icon) uploads the picture to the image-search server and opens its result page.
        viewer[0].findViewById(R.id.icon_two).performClick();
        waitFor(() -> shadowOf(locker).peekNextStartedActivity() != null);
        assertEquals(server.url("/result.html"), shadowOf(locker).getNextStartedActivity().getDataString());
        assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("POST /lens/upload")));
        // Share (the third icon) opens the share sheet for the picture; a tap on an app sends it the picture.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Receive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gallery);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gallery, filter);
        viewer[0].findViewById(R.id.drag_handle).performClick();
        idle();
        assertTrue(PopupOverlay.isShowing());
        RecyclerView[] sheet = new RecyclerView[1];
        waitFor(() -> (sheet[0] = AppStart.findLast(locker.getWindow().getDecorView(), RecyclerView.class,
                r -> r.getAdapter() instanceof app.share.AppAdapter && r.getChildCount() > 0)) != null);
        int appRow = 0;
        while (!"com.example.gallery.Receive".equals(((app.share.AppAdapter) sheet[0].getAdapter())
                .getItem(sheet[0].getChildAdapterPosition(sheet[0].getChildAt(appRow))).getClassName())) appRow++;
        AppStart.tapRow(sheet[0], appRow);
        Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(locker).peekNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("image/*", sent[0].getType());
        assertEquals("content", ((Uri) sent[0].getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** A whole-page screenshot whose save to the Download folder fails is kept, so the viewer can still share it. */
    @Test
    public void screenshotWhoseSaveFailsIsKept() throws Exception {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        MainActivity main = start();
        assertTrue(media.getFolder().delete() && media.getFolder().createNewFile());   // a file stands where the Download folder was

        MainActivity.openPage(20);   // the menu panel; its share row offers the whole page as a picture
        idle();
        main.findViewById(R.id.thirteenth_row).performClick();
        idle();
        AppStart.findLast(main.getWindow().getDecorView(), android.widget.TextView.class,
                t -> main.getString(R.string.whole).contentEquals(t.getText())).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the capture waits for the relayout
        waitFor(() -> main.findViewById(R.id.divider_bottom_09f) != null);
        java.lang.reflect.Field screens = app.ui.ScreenStack.class.getDeclaredField("screens");   // the viewer shows the capture file
        screens.setAccessible(true);
        java.util.List<?> shown = (java.util.List<?>) screens.get(null);
        File capture = new File(((app.ui.ScreenHost) shown.get(shown.size() - 1)).getResultIntent().getStringExtra("uri"));
        assertTrue(capture.exists());
        main.findViewById(R.id.divider_bottom_09f).performClick();   // save
        idle();
        java.util.concurrent.ThreadPoolExecutor copy = RequestHeaderCache.executor = RequestHeaderCache.newExecutor();   // holds only the copy
        AppStart.findLast(main.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.labelText && v.isShown()).performClick();   // the name dialog's OK
        waitFor(() -> copy.getTaskCount() > 0);
        RequestHeaderCache.executor = RequestHeaderCache.newExecutor();
        copy.shutdown();
        assertTrue(copy.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS));
        assertTrue(capture.exists());
    }

    /** The image list of a page whose resources are no images (a style sheet, a script) stops loading. */
    @Test
    public void imageListOfAPageWithoutImagesStopsLoading() throws Exception {
        start();
        MainActivity.openPage(14);
        idle();
        View list = MainActivity.tabManager.getPage(-14).getView();
        assertNotNull(list.findViewById(R.id.overlay));   // the loading spinner
        String json = new JSONObject().put("rs", new org.json.JSONArray().put("https://example.com/site.css").put("https://example.com/app.js")).toString();
        org.robolectric.shadows.ShadowWebView web = shadowOf(MainActivity.getCurrentTab().getWebView());
        waitFor(() -> String.valueOf(web.getLastEvaluatedJavascript()).contains("getEntriesByType"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(json));
        waitFor(() -> list.findViewById(R.id.overlay) == null);
    }
}
