/*
 * Each test starts MainActivity on a page served by a local stub HTTP server, with a stub media
 * store provider registered under the "media" authority. The tests then drive the locker, the
 * video player, the image list and media finder pages, image search and a web form's file chooser,
 * and check what reaches the server, the download database, the media folder or the started
 * intents. The server address is given to the program through the adfilter.server and lens.server
 * system properties, which stop clears before closing the server. Work on other threads is awaited
 * with waitFor, which alternates main-looper idling with short sleeps.
 */
package net.belvavio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import androidx.recyclerview.widget.RecyclerView;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.download.DownloadDatabase;
import app.download.list.DownloadItem;
import app.download.list.DownloadRow;
import app.ui.Settings;
import app.imagesearch.LensUploader;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import stubs.media.MediaStoreProvider;
import stubs.server.LocalFileServer;

/** Locker (download list, file picker for web forms) and video player, started as the program starts them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {
    private LocalFileServer server;
    /**
     * Stub provider for the "media" authority, registered in startProgram; tests read its folder
     * to find saved files.
     */
    private MediaStoreProvider mediaStore;

    @Before
    public void startProgram() throws Exception {
        server = new LocalFileServer();
        // Set before AppStart.start, so the property is already in place during startup; stop
        // clears it.
        System.setProperty("adfilter.server", server.url("/"));
        server.put("/page.html", "<html><body>page</body></html>".getBytes(), "text/html");
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Settings.putBoolean("downloadBlockSwitch", false);
        // Starts the program with a VIEW intent for the served page and accepts the first-run
        // terms screen if it is shown.
        AppStart.start(server.url("/page.html"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // As MainActivity.onDestroy does (the activity is not destroyed between tests).
        app.download.DownloadNotifier.unregisterReceiver(MainActivity.getInstance());
        // Both properties are cleared so the next test starts without them; lens.server is set
        // only by the image search test, and clearing an unset property just returns null.
        System.clearProperty("adfilter.server");
        System.clearProperty("lens.server");
        server.close();
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s of wall time), idling the main looper each
     * round so that results posted from worker threads are delivered; the last check fails with
     * "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Writes size zero bytes to dir/name, creating dir first; mkdirs returning false for an
     * existing directory is ignored.
     */
    private static File writeFile(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    @Test
    public void locker_listsStoredDownloadAndPickerReturnsChosenFile() throws Exception {
        File downloaded = writeFile(Settings.getDownloadDir(), "report.pdf", 2048);
        DownloadItem item = new DownloadItem();
        item.setDownloadId(7);
        item.setUrl(downloaded.getAbsolutePath());
        item.setFileName("report.pdf");
        item.setMimeType("pdf");
        item.setSizeBytes(2048L);
        item.setHeaders(new HashMap<>());
        // The row is inserted and then marked finished; the locker is expected to list it, as the
        // wait below checks.
        try (DownloadDatabase db = new DownloadDatabase(MainActivity.getInstance())) {
            db.insertDownload(item);
            db.markFinished(7);
        }

        // The locker binds the download service; the system hands it the running service's binder.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // This mapping makes bindService for DownloadService hand the service's onBind binder to
        // whoever binds, here the locker built next.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(new Intent()));
        // The menu's locker entry / the notification open the download list.
        LockerActivity locker = Robolectric.buildActivity(LockerActivity.class).setup().get();
        // The list fills on its own schedule, so the count is polled rather than read once.
        waitFor(() -> locker.fileAdapter.getItemCount() == 1);
        DownloadRow row = locker.fileAdapter.getItem(0);
        // The shown name drops the extension: report.pdf is listed as "report".
        assertEquals("report", row.getName());
        assertEquals(2048, row.getDownloadedBytes());

        // A web form's <input type=file accept=image/*> opens the locker as a picker.
        File picture = writeFile(Settings.getDownloadDir(), "photo.png", 100);
        Intent pick = new Intent().putExtra("upload", true).putExtra(Intent.EXTRA_MIME_TYPES, "image/*");
        ActivityController<LockerActivity> picker = Robolectric.buildActivity(LockerActivity.class, pick).setup();
        LockerActivity p = picker.get();
        waitFor(() -> p.fileAdapter.getItemCount() > 0);
        // Searches for the photo row by name; index stays -1, and the assertion fails, if it is
        // not listed.
        int index = -1;
        for (int i = 0; i < p.fileAdapter.getItemCount(); i++)
            if ("photo".equals(p.fileAdapter.getItem(i).getName())) index = i;
        assertTrue(index > -1);
        p.onItemClick(null, index);
        p.findViewById(R.id.confirmButton).performClick();
        Intent result = shadowOf(p).getResultIntent();
        assertEquals(Uri.fromFile(picture), result.getClipData().getItemAt(0).getUri());
    }

    /**
     * Same setup as in the first locker test: a 100-byte file in the download directory plus a
     * finished download row with this id and name.
     */
    private static void storeDownload(int id, String name) throws Exception {
        File file = writeFile(Settings.getDownloadDir(), name, 100);
        DownloadItem item = new DownloadItem();
        item.setDownloadId(id);
        item.setUrl(file.getAbsolutePath());
        item.setFileName(name);
        item.setMimeType("pdf");
        item.setSizeBytes(100L);
        item.setHeaders(new HashMap<>());
        try (DownloadDatabase db = new DownloadDatabase(MainActivity.getInstance())) {
            db.insertDownload(item);
            db.markFinished(id);
        }
    }

    private static RecyclerView shownMenu(LockerActivity locker) {
        // findLast keeps the last match in depth-first order, which is taken as the most recently
        // opened popup menu.
        return AppStart.findLast(locker.getWindow().getDecorView(), RecyclerView.class,
                r -> r.getAdapter() instanceof app.popupmenu.MenuAdapter);
    }

    /** The locker's sort menu sorts, its search bar opens over the toolbar and filters, its options menu exits. */
    @Test
    public void locker_sortMenuSearchAndOptionsMenu() throws Exception {
        storeDownload(1, "report.pdf");
        storeDownload(2, "notes.pdf");
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(new Intent()));
        LockerActivity locker = Robolectric.buildActivity(LockerActivity.class).setup().get();
        waitFor(() -> locker.fileAdapter.getItemCount() == 2);

        locker.findViewById(R.id.sortButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 of the sort menu sorts by size; the sortText label then shows the sort_size
        // string.
        shownMenu(locker).getChildAt(1).performClick();       // by size
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(locker.getString(R.string.sort_size), ((android.widget.TextView) locker.findViewById(R.id.sortText)).getText().toString());

        // The fab opens the search bar inside findBarContainer; typing "rep" must filter the two
        // rows down to report.
        locker.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText search = AppStart.findLast(locker.findViewById(R.id.findBarContainer), android.widget.EditText.class, e -> true);
        search.setText("rep");
        waitFor(() -> locker.fileAdapter.getItemCount() == 1);
        assertEquals("report", locker.fileAdapter.getItem(0).getName());

        locker.findViewById(R.id.menuButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView options = shownMenu(locker);
        // The options menu's last row is exit, which finishes the activity.
        options.getChildAt(options.getChildCount() - 1).performClick();   // exit
        assertTrue(locker.isFinishing());
    }

    /** The picker for web forms keeps the layout chosen in its options menu: grid, then list, and the next picker opens as a list. */
    @Test
    public void lockerPicker_keepsChosenListLayout() throws Exception {
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(new Intent()));
        Intent pick = new Intent().putExtra("upload", true).putExtra(Intent.EXTRA_MIME_TYPES, "image/*");
        LockerActivity picker = Robolectric.buildActivity(LockerActivity.class, pick).setup().get();
        // Grid is picked first and list second, so the layout stored at the end is list (0).
        for (int layout : new int[]{1, 0}) {   // the layout menu's rows: 1 grid, 0 list
            picker.findViewById(R.id.menuButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            app.popupmenu.MenuAdapter options = (app.popupmenu.MenuAdapter) shownMenu(picker).getAdapter();
            // Item id 1 of the options menu opens the layout submenu; rows are looked up by id
            // with indexOfItem instead of fixed positions.
            AppStart.tapRow(shownMenu(picker), options.indexOfItem(options.findItemById(1)));   // layout
            shadowOf(Looper.getMainLooper()).idle();
            app.popupmenu.MenuAdapter layouts = (app.popupmenu.MenuAdapter) shownMenu(picker).getAdapter();
            AppStart.tapRow(shownMenu(picker), layouts.indexOfItem(layouts.findItemById(layout)));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A new picker with the same intent reads the stored layout; gridLayout false means the
        // list choice was kept.
        LockerActivity again = Robolectric.buildActivity(LockerActivity.class, pick).setup().get();
        assertFalse(again.gridLayout);
    }

    @Test
    public void videoPlayer_streamsUrlWithItsHeaders() throws Exception {
        // 4096 zero bytes are not playable video, which is why the main looper is left alone
        // below.
        server.put("/video.mp4", new byte[4096], "video/mp4");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://site.example/watch");
        Intent intent = new Intent(MainActivity.getInstance(), VideoPlayerActivity.class)
                .setDataAndType(Uri.parse(server.url("/video.mp4")), "video/mp4")
                .putExtra("headers", headers);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The player loads on its own threads; the main looper is left alone so the (zero-filled)
        // file's playback error is not shown meanwhile.
        for (int t = 0; t < 100 && server.requests.stream().noneMatch(r -> r.startsWith("GET /video.mp4")); t++) Thread.sleep(50);
        // The server logs requests in order, so i finds the first GET of the video and
        // requestHeaders.get(i) holds that request's headers.
        int i = 0;
        while (!server.requests.get(i).startsWith("GET /video.mp4")) i++;
        // The Referer given in the headers extra must reach the server on the stream request.
        assertEquals("https://site.example/watch", server.requestHeaders.get(i).getFirst("Referer"));

        // The size menu: its "full" row stores the mode for later launches.
        player.findViewById(2131362490).performClick();
        app.popupmenu.PopupLayout popup = AppStart.findLast(player.getWindow().getDecorView(), app.popupmenu.PopupLayout.class, v -> true);
        assertNotNull("size menu shown", popup);
        androidx.recyclerview.widget.RecyclerView rows = AppStart.findLast(popup, androidx.recyclerview.widget.RecyclerView.class, v -> true);
        // The popup's list is measured and laid out by hand, 800 px wide and at most 2000 px tall,
        // so its rows exist as children before one is clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 800, rows.getMeasuredHeight());
        // Child 1 is the full-size row; afterwards getVideoWidth2 must read 2.
        rows.getChildAt(1).performClick();
        assertEquals(2, app.ui.Settings.getVideoWidth2());
    }

    /** The image list keeps the large images; all selected go to an image app through the share sheet; one selected is saved. */
    @Test
    public void imageListPage_keepsLargeImagesSharesThemAndSavesSelectedOne() throws Exception {
        // Of the three images, the 6000- and 5000-byte ones are meant to be kept and the 300-byte
        // icon dropped, hence the expected count of 2 below.
        byte[] photo = new byte[6000];
        photo[0] = (byte) 0xFF;
        server.put("/img/photo.jpg", photo, "image/jpeg");
        server.put("/img/scan.png", new byte[5000], "image/png");
        server.put("/img/icon.png", new byte[300], "image/png");
        // Page 14 is the image list page, fetched below as tabManager.getPage(-14).
        MainActivity.openPage(14);
        shadowOf(Looper.getMainLooper()).idle();
        ImageDownloadFragment page = (ImageDownloadFragment) MainActivity.tabManager.getPage(-14);
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);

        // The page loaded the images: the tab's request interception kept their request headers.
        for (String path : new String[]{"/img/photo.jpg", "/img/scan.png", "/img/icon.png"}) {
            // An Accept header is cached for each URL, as if the tab's request interception had
            // stored it.
            HashMap<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Accept", "image/avif,image/webp,*/*");
            RequestHeaderCache.putHeaders(server.url(path), requestHeaders);
        }
        // The WebView answers the page's script with the URLs it loaded.
        shadowOf(MainActivity.getCurrentTab().getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(org.json.JSONObject.quote(
                "{\"rs\":[\"" + server.url("/img/photo.jpg") + "\",\"" + server.url("/img/scan.png") + "\",\"" + server.url("/img/icon.png") + "\"]}"));
        // pendingCount reaching 0 means every reported URL has been handled; only then is the item
        // count checked.
        waitFor(() -> page.pendingCount == 0);
        assertEquals(2, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();

        // Select all, share: the sheet lists an image app; a tap on it sends both images to it as images.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Receive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addDataType("image/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, filter);
        // The bar's select button (the rows have their own selectButton views).
        View selectAll = AppStart.findLast(page.getView(), View.class, v -> v.getId() == R.id.selectButton);
        selectAll.performClick();
        page.getView().findViewById(R.id.shareButton).performClick();
        RecyclerView[] sheet = new RecyclerView[1];
        // Polls until a list backed by AppAdapter has laid-out rows; the one-element array carries
        // the result out of the lambda.
        waitFor(() -> (sheet[0] = AppStart.findLast(MainActivity.getInstance().getWindow().getDecorView(), RecyclerView.class,
                r -> r.getAdapter() instanceof app.share.AppAdapter && r.getChildCount() > 0)) != null);
        // Walks the laid-out rows, mapping each child to its adapter position, until the gallery
        // activity's row is found.
        int appRow = 0;
        while (!"com.example.gallery.Receive".equals(((app.share.AppAdapter) sheet[0].getAdapter())
                .getItem(sheet[0].getChildAdapterPosition(sheet[0].getChildAt(appRow))).getClassName())) appRow++;
        AppStart.tapRow(sheet[0], appRow);
        // The chosen app is started after the tap has been handled, so the started activity is
        // polled for.
        waitFor(() -> shadowOf(MainActivity.getInstance()).peekNextStartedActivity() != null);
        Intent sent = shadowOf(MainActivity.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // (Its streams stay empty here: Android points java.io.tmpdir at the cache dir the FileProvider serves, Robolectric does not.)
        assertEquals("image/*, image/*", sent.getType());

        // A second press of the bar's select button is expected to clear the selection, leaving
        // only the row tapped next.
        selectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.imagesearch.ImageAdapter rows = (app.imagesearch.ImageAdapter) list.getAdapter();
        // Row order is not fixed, so the photo.jpg row is picked by its file name.
        AppStart.tapRow(list, "photo.jpg".equals(rows.getItem(0).getFileName()) ? 0 : 1);
        page.getView().findViewById(R.id.downloadButton).performClick();
        // The saved copy is looked for in the stub media store's folder; its length must equal the
        // 6000 bytes served.
        File saved = new File(mediaStore.getFolder(), "photo.jpg");
        try (DownloadDatabase db = new DownloadDatabase(MainActivity.getInstance())) {
            waitFor(() -> !db.queryDownloads("", "", 0, 0).isEmpty());
            assertEquals("photo.jpg", db.queryDownloads("", "", 0, 0).get(0).getFileName());
        }
        assertEquals(photo.length, saved.length());
        // Closes the page opened above so that the next test does not start with it on top.
        MainActivity.closeTopPage();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageSearch_uploadsImageAndOpensResultPage() throws Exception {
        // The upload POST is answered with a redirect to result.html, the page the tab is expected
        // to end on.
        server.redirect("/lens/upload", server.url("/result.html"));
        System.setProperty("lens.server", server.url("/lens/upload"));
        DownloadRow row = new DownloadRow();
        row.setUrl(server.url("/img/photo.jpg"));
        row.setThumbnail(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        new LensUploader(MainActivity.getInstance()).searchImage(null, row);
        // The upload and its redirect finish off the main thread, so the test polls the visible
        // tab's last loaded URL.
        waitFor(() -> server.url("/result.html").equals(shadowOf((WebView) MainActivity.getVisibleBrowserTab().getWebView()).getLastLoadedUrl()));
        int i = 0;
        while (!server.requests.get(i).startsWith("POST /lens/upload")) i++;
        // The upload must be a POST with a multipart/form-data body.
        assertTrue(server.requestHeaders.get(i).getFirst("Content-Type").startsWith("multipart/form-data"));
    }

    @Test
    public void mediaFinderPage_playsFoundPlaylistAndDownloadsItWhole() throws Exception {
        // Two-level HLS: the master playlist names media.m3u8, which lists one 4-second segment
        // s0.ts of 2000 bytes and ends the list.
        server.put("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nmedia.m3u8\n".getBytes(), "application/vnd.apple.mpegurl");
        server.put("/hls/media.m3u8", "#EXTM3U\n#EXTINF:4,\ns0.ts\n#EXT-X-ENDLIST\n".getBytes(), "application/vnd.apple.mpegurl");
        server.put("/hls/s0.ts", new byte[2000], "video/MP2T");
        // Page 15 is the media finder page, fetched below as tabManager.getPage(-15).
        MainActivity.openPage(15);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadListFragment page = (DownloadListFragment) MainActivity.tabManager.getPage(-15);
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);

        // The page answers the finder's script with the URLs it loaded.
        shadowOf(MainActivity.getCurrentTab().getWebView()).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(org.json.JSONObject.quote("{\"rs\":[\"" + server.url("/hls/master.m3u8") + "\"]}"));
        // Only the master playlist URL is reported, so exactly one row is expected.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        shadowOf(Looper.getMainLooper()).idle();
        // A long press on the row plays the stream as a playlist, with the page's user agent.
        AppStart.longPressRow(list, 0);
        Intent play = shadowOf(MainActivity.getInstance()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("application/vnd.apple.mpegurl", play.getType());
        assertEquals(WebTabFragment.mobileUserAgent, ((java.util.Map<?, ?>) play.getSerializableExtra("headers")).get("User-Agent"));

        // Then it is selected and downloaded: the service writes the whole stream.
        AppStart.tapRow(list, 0);
        page.getView().findViewById(R.id.downloadButton).performClick();
        // The download button started DownloadService; the test builds the service with that
        // intent and calls onStartCommand itself, since Robolectric only records started services
        // and does not run them.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, started).create().get().onStartCommand(started, 0, 1);
        File saved = new File(mediaStore.getFolder(), "master.mp4");
        // The file is named after the master playlist; 2000 bytes means that the single segment
        // was written whole.
        waitFor(() -> saved.length() == 2000);
        MainActivity.closeTopPage();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A web form's file picker: the user opens the camera and backs out without a photo; the form gets no file. */
    @Test
    public void fileChooser_cameraBackedOutSendsNoFile() throws Exception {
        MainActivity main = MainActivity.getInstance();
        // FileProvider keeps the roots of an earlier test's data folder in a static cache.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // Clearing the sCache map through reflection drops roots built for another test's folders,
        // so FileProvider rebuilds them for this run.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Camera permission plus a resolver entry for ACTION_IMAGE_CAPTURE let the chooser offer a
        // camera option.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        WebView web = MainActivity.getVisibleBrowserTab().getWebView();
        // It starts as an empty array, so assertNull at the end shows that the callback was called
        // with null rather than left uncalled.
        Uri[][] sent = {new Uri[0]};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, v -> sent[0] = v, new android.webkit.WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        String label = main.getString(R.string.camera);
        // The camera option is found by its visible label text.
        AppStart.findLast(main.getWindow().getDecorView(), android.widget.TextView.class, t -> label.contentEquals(t.getText())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // RESULT_CANCELED with no data models backing out of the camera without a photo.
        shadowOf(main).receiveResult(capture, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sent[0]);
    }
}
