package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import app.download.DownloadDatabase;
import app.download.list.DownloadItem;
import net.belvavio.browser.AppStart;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

/** "Save page" from the bottom bar (action 49): the dialog's name and format decide the archive the WebView writes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SavePageTest.ArchiveWebView.class)
public class SavePageTest {

    /** The host WebView: writes a small archive where it is asked to and reports the path. */
    @Implements(WebView.class)
    public static class ArchiveWebView extends ShadowWebView {
        static String archivePath;

        @Implementation
        protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) {
            archivePath = basename;
            try (FileOutputStream out = new FileOutputStream(basename)) {
                out.write("MIME-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            callback.onReceiveValue(basename);
        }
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        return null;
    }

    @Test
    public void bottomBarSavesPageAsMhtmlUnderTypedName() throws Exception {
        MainActivity main = AppStart.start("https://example.com/").get();
        WebView web = MainActivity.getVisibleBrowserTab().getWebView();
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/");
        shadowOf(Looper.getMainLooper()).idle();

        // A bottom-bar button for action 49 ("save page").
        android.widget.LinearLayout bar = main.viewBinding.linearContainer;
        main.getToolbarController().addItem(49);
        bar.getChildAt(bar.getChildCount() - 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The dialog opens on MHTML (no stored choice); the typed name is cleaned of path characters.
        TextView ext = main.getWindow().getDecorView().findViewById(R.id.guide_line);
        assertNotNull("save dialog not shown", ext);
        assertEquals(".mht", ext.getText().toString());
        EditText name = find(ext.getParent() instanceof View ? (View) ext.getParent() : null, EditText.class);
        name.setText("my/page");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));

        // The WebView was asked for an archive in the cache directory, named after the input.
        assertNotNull(ArchiveWebView.archivePath);
        File archive = new File(ArchiveWebView.archivePath);
        assertEquals(main.getCacheDir().getAbsolutePath(), archive.getParent());
        assertTrue(archive.getName(), archive.getName().startsWith("my_page") && archive.getName().endsWith(".mht"));

        // The copy runs off the main thread; it ends as a download record of the saved page.
        List<DownloadItem> saved = List.of();
        for (int i = 0; i < 50 && saved.isEmpty(); i++) {
            Thread.sleep(100);
            try (DownloadDatabase db = new DownloadDatabase(main)) {
                saved = db.queryDownloads("", "", 0, 0);
            }
        }
        assertEquals(1, saved.size());
        // The name is the one the store reports (it may add its own suffix to the requested "my_page.mht").
        assertTrue(saved.get(0).getFileName(), saved.get(0).getFileName().startsWith("my_page.mht"));
        assertEquals("application/x-mimearchive", saved.get(0).getMimeType());
        assertTrue(saved.get(0).isQueued());
        assertTrue("temporary archive left behind", !archive.exists());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A two-letter name is saved as well. */
    @Test
    public void twoLetterNameIsSaved() throws Exception {
        MainActivity main = AppStart.start("https://example.com/").get();
        ArchiveWebView.archivePath = null;
        main.getToolbarController().addItem(49);
        android.widget.LinearLayout bar = main.viewBinding.linearContainer;
        bar.getChildAt(bar.getChildCount() - 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView ext = main.getWindow().getDecorView().findViewById(R.id.guide_line);
        EditText name = find((View) ext.getParent(), EditText.class);
        name.setText("ab");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertNotNull("nothing saved", ArchiveWebView.archivePath);
        assertTrue(new File(ArchiveWebView.archivePath).getName().startsWith("ab"));
    }
}
