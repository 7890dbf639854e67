/*
 * Drives real downloads end to end under Robolectric: a local file server serves the bytes, the
 * app hands each job to DownloadService, and the tests watch the shared Downloads folder, the
 * posted notifications and the download database for the outcome. Started-service intents are not
 * run by Robolectric on their own, so each test calls deliverStartedServices after any action that
 * starts the service, and waitFor polls while idling the main looper so posted callbacks run. The
 * notification id of a job comes either from the database rows (activeIds) or from the stream's
 * getRetries value, and that id is also what DownloadReceiver's stop, resume and cancel extras
 * name. Notification text compared with the stopped, completed or failed strings marks each stage.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.DownloadListener;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.download.list.DownloadItem;
import app.ui.Settings;
import net.belvavio.browser.DownloadReceiver;
import net.belvavio.browser.DownloadService;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import stubs.media.MediaStoreProvider;
import stubs.server.LocalFileServer;

/** Downloads from a local server through DownloadNotifier → DownloadService → DownloadController. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {
    private Application app;
    private LocalFileServer server;
    private MediaStoreProvider mediaStore;
    /**
     * One service object for every intent of a test, created from the first intent that arrives;
     * null until then.
     */
    private DownloadService service;

    /** Starts the program (App, MainActivity with the first-run terms accepted) with its servers on this machine. */
    @Before
    public void startProgram() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        server = new LocalFileServer();
        // Points the ad filter at the local server; cleared again in tearDown so later tests start
        // without it.
        System.setProperty("adfilter.server", server.url("/"));
        server.put("/page.html", "<html><body>downloads</body></html>".getBytes(), "text/html");
        // The shared Downloads collection (default download folder on Android 10+) of the device.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // No file-name prompt before a download.
        Settings.putBoolean("downloadBlockSwitch", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page.html")))).setup().get();
        // The check box is ticked before the agree button is pressed, which accepts the first-run
        // terms so the page view is usable.
        main.findViewById(R.id.terms_check).performClick();
        main.findViewById(R.id.terms_agree).performClick();
        // Runs the work the clicks posted to the main thread before any test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Also unregisters the notifier's receiver on the shared MainActivity instance, so a later
     * test does not get a second registration on the same activity.
     */
    @After
    public void tearDown() {
        // As MainActivity.onDestroy does (the activity is not destroyed between tests).
        DownloadNotifier.unregisterReceiver(MainActivity.getInstance());
        System.clearProperty("adfilter.server");
        server.close();
    }

    /**
     * Polls up to 300 times with 100 ms sleeps, about 30 seconds, idling the main looper before
     * each sleep so that callbacks posted from download threads are delivered; the final assert
     * fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Hands the intents the app started to the (single) running service, as the system would. */
    private void deliverStartedServices() {
        Intent intent;
        // Drains every pending started-service intent in order; getNextStartedService removes each
        // one, so an intent is never handed over twice.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(DownloadService.class, intent).create().get();
            // startId is always 1 here; every intent, the first included, reaches the same service
            // through onStartCommand.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private CharSequence notificationText(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Null when no notification is posted under the id, for example after a cancel has removed
        // it.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private java.util.Set<Integer> activeIds() {
        // Every row of the download database is read; the try-with-resources closes the database
        // after each poll.
        try (DownloadDatabase db = new DownloadDatabase(app)) {
            java.util.Set<Integer> ids = new java.util.HashSet<>();
            for (DownloadItem item : db.queryDownloads("", "", 0, 0)) ids.add(item.getDownloadId());
            return ids;
        }
    }

    @Test
    public void pageDownload_stopAndResumeFromNotification_resumesWithRange() throws Exception {
        byte[] body = new byte[400 * 1024];
        // Seeded random content gives the same 400 KiB on each run, so any misplaced byte on
        // resume makes the final array compare fail.
        new Random(1).nextBytes(body);
        server.put("/file.bin", body, "application/octet-stream");
        // Slows the transfer so that the stop below reaches it mid-file.
        server.throttle("/file.bin", 20);

        // The page's download reaches the tab's WebView DownloadListener.
        DownloadListener listener = shadowOf(MainActivity.getVisibleBrowserTab().getWebView()).getDownloadListener();
        listener.onDownloadStart(server.url("/file.bin"), "UA", "attachment; filename=\"file.bin\"", "application/octet-stream", body.length);
        // Each poll first hands pending intents to the service, because the download starts only
        // when the service receives them.
        waitFor(() -> { deliverStartedServices(); return !activeIds().isEmpty(); });
        int id = activeIds().iterator().next();
        File target = new File(mediaStore.getFolder(), "file.bin");
        // Waits until more than 16 KiB has reached the target, so the stop lands on a partly
        // written file.
        waitFor(() -> target.length() > 16 * 1024);

        // The notification's Stop action goes through DownloadReceiver to the service.
        new DownloadReceiver().onReceive(app, new Intent().putExtra("stop", id));
        deliverStartedServices();
        waitFor(() -> app.getString(R.string.download_stopped).contentEquals(String.valueOf(notificationText(id))));
        // The user resumes later: the stopped transfer has let go of the file by then.
        long[] last = {-1};
        // The file counts as released when two polls 100 ms apart see the same length; last starts
        // at -1 so the first poll can never match.
        waitFor(() -> { long len = target.length(); boolean still = len == last[0]; last[0] = len; return still; });
        long partial = target.length();
        // A length strictly between zero and the full size proves the transfer was really cut off
        // mid-file.
        assertTrue(partial > 0 && partial < body.length);

        server.throttle("/file.bin", 0);
        new DownloadReceiver().onReceive(app, new Intent().putExtra("resume", id));
        deliverStartedServices();
        waitFor(() -> app.getString(R.string.download_completed).contentEquals(String.valueOf(notificationText(id))));

        // Byte-for-byte equality with the original shows the resumed part was appended at the
        // right offset.
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        // The finished broadcast shows the file name in a snackbar on the main screen.
        waitFor(() -> hasText(MainActivity.getInstance().viewBinding.leftFrame, "file.bin"));
        // The last range request that does not start at zero decides the result.
        boolean resumedWithRange = false;
        for (String r : server.requests) {
            if (r.startsWith("GET /file.bin bytes=") && !r.endsWith("bytes=0-")) {
                // For a logged request "GET /file.bin bytes=20480-" the substring runs from after
                // '=' to just before the trailing '-', giving 20480, which must be above 0 and no
                // more than the partial length.
                long from = Long.parseLong(r.substring(r.indexOf('=') + 1, r.length() - 1));
                resumedWithRange = from > 0 && from <= partial;
            }
        }
        assertTrue(server.requests.toString(), resumedWithRange);
        // The download database records the finished file.
        try (DownloadDatabase db = new DownloadDatabase(app)) {
            ArrayList<DownloadItem> rows = db.queryDownloads("", "", 0, 0);
            assertEquals(1, rows.size());
            assertTrue(rows.get(0).isQueued());
            assertEquals("file.bin", rows.get(0).getFileName());
        }
    }

    @Test
    public void hlsVariantWithAes128Segments_isDecryptedInOrder() throws Exception {
        // A random key from seed 2 and an IV holding the bytes 0 to 15, the same values the
        // playlist's IV attribute lists.
        byte[] key = new byte[16], iv = new byte[16];
        new Random(2).nextBytes(key);
        for (int i = 0; i < 16; i++) iv[i] = (byte) i;
        // One cipher object encrypts every segment: doFinal returns it to its initialised state,
        // so each segment is encrypted on its own with the same key and IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x000102030405060708090A0B0C0D0E0F\n");
        Random random = new Random(3);
        // Seven segments of 5000, 6000, … 11000 bytes; their plain bytes are collected in playlist
        // order as the expected output.
        for (int i = 0; i < 7; i++) {
            byte[] segment = new byte[5000 + 1000 * i];
            random.nextBytes(segment);
            plain.write(segment);
            server.put("/hls/seg" + i + ".ts", cipher.doFinal(segment), "video/MP2T");
            media.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
        }
        media.append("#EXT-X-ENDLIST\n");
        server.put("/hls/key.bin", key, "application/octet-stream");
        server.put("/hls/media.m3u8", media.toString().getBytes(), "application/vnd.apple.mpegurl");
        // The master playlist lists one variant, media.m3u8, so parsing must follow it to reach
        // the segments.
        server.put("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nmedia.m3u8\n".getBytes(), "application/vnd.apple.mpegurl");

        // The media finder's stream for the page's playlist, parsed and handed to the download service.
        HlsStream stream = new HlsStream();
        stream.setUrl(server.url("/hls/master.m3u8"));
        stream.setFileName("clip.m3u8");
        stream.setRequestHeaders(new HashMap<>());
        // Fetches and parses the playlists; the segment count and the name changed to clip.mp4
        // confirm that the variant was resolved.
        stream.parseContent(null);
        assertEquals(7, stream.getSegmentUrls().size());
        assertEquals("clip.mp4", stream.getFileName());
        stream.setLocation(Settings.getDownloadPath(app));
        DownloadNotifier.startDownloadService(MainActivity.getInstance(), stream);
        deliverStartedServices();

        File target = new File(mediaStore.getFolder(), "clip.mp4");
        // The value from getRetries is zero until the job is registered and then serves as the
        // notification id.
        waitFor(() -> stream.getRetries() != 0
                && app.getString(R.string.download_completed).contentEquals(String.valueOf(notificationText(stream.getRetries()))));
        // Equality with the concatenated plain segments shows every segment was decrypted and
        // written in playlist order.
        assertArrayEquals(plain.toByteArray(), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void cancelFromNotification_dropsDownloadRecordAndNotification() throws Exception {
        byte[] body = new byte[400 * 1024];
        server.put("/big.bin", body, "application/octet-stream");
        // Throttled so that the cancel arrives while the transfer is still running.
        server.throttle("/big.bin", 50);
        HlsStream stream = new HlsStream();
        stream.setUrl(server.url("/big.bin"));
        stream.setFileName("big.bin");
        stream.setRequestHeaders(new HashMap<>());
        stream.setEstimatedSize(body.length);
        stream.setLocation(Settings.getDownloadPath(app));
        DownloadNotifier.startDownloadService(MainActivity.getInstance(), stream);
        deliverStartedServices();
        // A positive byte offset shows the transfer is live before the cancel is sent.
        waitFor(() -> stream.getByteOffset() > 0);
        int id = stream.getRetries();

        new DownloadReceiver().onReceive(app, new Intent().putExtra("cancel", id));
        deliverStartedServices();
        // Both the database row and the notification must be gone.
        waitFor(() -> activeIds().isEmpty() && notificationText(id) == null);
        assertTrue(!DownloadController.hasActiveDownloads());
    }

    @Test
    public void redirectLoop_endsAsFailedDownload() throws Exception {
        // /a and /b redirect to each other forever; the job must end with the failed notification
        // rather than never finishing.
        server.redirect("/a", "/b");
        server.redirect("/b", "/a");
        HlsStream stream = new HlsStream();
        stream.setUrl(server.url("/a"));
        stream.setFileName("loop.bin");
        stream.setRequestHeaders(new HashMap<>());
        stream.setLocation(Settings.getDownloadPath(app));
        DownloadNotifier.startDownloadService(MainActivity.getInstance(), stream);
        deliverStartedServices();
        waitFor(() -> stream.getRetries() != 0
                && app.getString(R.string.download_failed).contentEquals(String.valueOf(notificationText(stream.getRetries()))));
    }

    @Test
    public void dataUriDownload_keepsPlusSignsOfItsText() throws Exception {
        DownloadListener listener = shadowOf(MainActivity.getVisibleBrowserTab().getWebView()).getDownloadListener();
        // The text holds '+' signs, which the saved file must keep as they are instead of turning
        // them into spaces.
        listener.onDownloadStart("data:text/plain,1+1=2", "UA", null, "text/plain", 21);
        File[] saved = new File[1];
        // Waits for exactly one file with content in the folder and keeps it for the content
        // check.
        waitFor(() -> { File[] f = mediaStore.getFolder().listFiles(); return f != null && f.length == 1 && (saved[0] = f[0]).length() > 0; });
        assertEquals("1+1=2", new String(Files.readAllBytes(saved[0].toPath())));
    }

    @Test
    public void twoDownloadsQueuedAtOnce_getTheirOwnIds() {
        HlsStream first = new HlsStream(), second = new HlsStream();
        // Two tasks added at once, before any of them starts, must still get distinct ids.
        int a = DownloadService.addTask(first), b = DownloadService.addTask(second);
        assertTrue(a != b);
    }

    @Test
    public void searchCountWithTypeFilter_countsOnlyThatType() {
        try (DownloadDatabase db = new DownloadDatabase(app)) {
            // Each pair's second string goes in through setLocalPath; "report" matches both names,
            // so only the "image" filter can bring the count down to one.
            String[][] rows = {{"report.pdf", "application/pdf"}, {"report.png", "image/png"}};
            for (int i = 0; i < rows.length; i++) {
                DownloadItem item = new DownloadItem();
                item.setDownloadId(i + 1);
                item.setFileName(rows[i][0]);
                item.setLocalPath(rows[i][1]);
                item.setHeaders(new HashMap<>());
                db.insertDownload(item);
            }
            assertEquals(1, db.countSearchResults("report", "image"));
        }
    }
}
