/*
 * Sends an image to Google Lens as a multipart JPEG upload and hands the result to the main
 * thread. Uploads run on RequestHeaderCache.executor, except upload, which runs on the caller's
 * thread. They read the Location header of the server's redirect and report through a Handler on
 * the main looper. Message 0 shows an error, 1 returns the URL to the host as a result and
 * finishes it, 2 opens the URL in a browser tab, and 3 shows a loading overlay. searchImage posts
 * 3 before its upload, so the next message closes that overlay.
 */
package app.imagesearch;

import app.download.list.DownloadRow;

import app.ui.ScreenHost;

import app.shared.LocaleUtils;

import app.ui2.LoadingOverlayHolder;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;

import com.bumptech.glide.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.DownloadHandler;

public class LensUploader {
    private final Activity activity;
    private ScreenHost host;

    public LensUploader(ScreenHost host) {
        this.host = host;
        this.activity = host.getActivity();
    }

    public LensUploader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Every message first dismisses any open overlay, so an error or result message closes the one
     * opened by message 3.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            switch (msg.what) {
                case 0:
                    MainActivity.sessionStore.showMessage(R.string.searchError);
                    break;
                case 1:
                    Intent result = new Intent();
                    result.setData(Uri.parse((String) msg.obj));
                    host.setResult(Activity.RESULT_OK, result);
                    host.finish();
                    break;
                case 2:
                    String url = (String) msg.obj;
                    // Inside MainActivity the URL opens in a new tab; from any other activity
                    // MainActivity is started explicitly with the URL as view data.
                    if (activity instanceof MainActivity)
                        MainActivity.getInstance().newTab(url, false, true);
                    else {
                        common.LifecycleTracker.markExternal();
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClassName(activity.getPackageName(), MainActivity.class.getName());
                        intent.setData(Uri.parse(url));
                        activity.startActivity(intent);
                    }
                    break;
                case 3:
                    loadingDialog = new LoadingOverlayHolder(activity);
                    loadingDialog.show();
                    break;
            }
        }
    };
    /**
     * Only read and written inside handleMessage, so it is touched only on the main thread.
     */
    private LoadingOverlayHolder loadingDialog;

    /**
     * Writes the row's thumbnail as a full-quality JPEG into a temp file, which uploadFile deletes
     * once the upload is done. A missing thumbnail or a file error throws, and every caller turns
     * that into an error message.
     */
    private void uploadBitmap(DownloadRow row) throws IOException {
        File tmp = File.createTempFile("tmp_", ".jpg");
        tmp.deleteOnExit();
        Bitmap b = row.getThumbnail();
        try (FileOutputStream fout = new FileOutputStream(tmp)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, fout);
        }
        String lensUrl = uploadFile(tmp, true);
        postUrl(lensUrl);
    }

    /**
     * Starts from the headers cached for the page's script interface and replaces the User-Agent
     * with the mobile one, so the upload looks like it comes from the in-app browser.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = RequestHeaderCache.getHeaders(WebTabFragment.jsInterfaceName);
        headers.put("User-Agent", WebTabFragment.mobileUserAgent);
        // Browser cookies for lens.google.com are sent with the upload, when there are any (a null
        // header value makes OkHttp throw).
        String cookie = CookieManager.getInstance().getCookie("https://lens.google.com");
        if (cookie != null) headers.put("Cookie", cookie);
        return headers;
    }

    public void postError() {
        handler.sendEmptyMessage(0);
    }

    private void postUrl(String url) {
        handler.obtainMessage(2, url).sendToTarget();
    }

    /**
     * Returns the redirect target, or an empty string when the call fails with an IOException.
     */
    private String uploadFile(File file, boolean deleteAfterUpload) {
        String lens = "";
        // the Location header of the redirect holds the result page
        OkHttpClient client = new OkHttpClient().newBuilder()
                .followRedirects(false)
                .build();
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("encoded_image", file.getName(),
                        RequestBody.create(file, MediaType.parse("image/jpeg")))
                .build();

        // The "lens.server" system property points the upload at another server (tests use one on this machine).
        HttpUrl baseUrl = HttpUrl.parse(System.getProperty("lens.server", "https://lens.google.com/v3/upload"));
        // The st parameter is the current time in milliseconds, and hl is the language of the app
        // locale, for example "en".
        HttpUrl url = Objects.requireNonNull(baseUrl).newBuilder()
                .addQueryParameter("ep", "gsbubb")
                .addQueryParameter("st", String.valueOf(System.currentTimeMillis()))
                .addQueryParameter("authuser", "0")
                .addQueryParameter("hl", LocaleUtils.locale.getLanguage())
                .build();


        Request request = new Request.Builder()
                .url(url)
                .headers(Headers.of(buildHeaders()))
                .post(requestBody)
                .build();

        try (Response response = client.newCall(request).execute()) {
            lens = response.header("Location");
        } catch (IOException ignored) {
        }

        if (deleteAfterUpload && file.exists()) {
            // If the file can't be deleted now, it is deleted when the VM exits.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
        return lens;
    }


    /**
     * Runs the upload synchronously on the caller's thread and reports through message 1, which
     * returns the URL to the host.
     */
    public void upload(File input, boolean deleteAfterUpload) {
        try {
            String lens = uploadFile(input, deleteAfterUpload);
            postResult(lens);
        } catch (Exception e) {
            postError();
        }
    }

    /**
     * Uploads the row's existing thumbnail in the background without showing the loading overlay;
     * the result opens in a tab.
     */
    public void uploadImageAsync(DownloadRow row) {
        RequestHeaderCache.executor.execute(() -> {
            try {
                uploadBitmap(row);
            } catch (Exception e) {
                postError();
            }
        });
    }

    public void searchImage(RequestManager glide, DownloadRow row) {
        postLoading();
        RequestHeaderCache.executor.execute(() -> {
            String url = row.getUrl();
            // A data: URL has no server copy, so its contents are saved to a temp file and
            // uploaded directly.
            if (url.startsWith("data:")) {
                DownloadHandler handler = new DownloadHandler(null);
                File input = handler.saveDataUrlToTemp(url);
                if (input != null) {
                    try {
                        String lens = uploadFile(input, true);
                        postUrl(lens);
                    } catch (Exception e) {
                        postError();
                    }
                } else
                    postError();
            } else {
                // A missing thumbnail is loaded through Glide on this worker thread before it is
                // compressed and uploaded.
                if (row.getThumbnail() == null)
                    row.setThumbnail(row.loadBitmap(glide));
                try {
                    uploadBitmap(row);
                } catch (Exception e) {
                    postError();
                }
            }
        });
    }

    public void postResult(String lens) {
        handler.obtainMessage(1, lens).sendToTarget();
    }

    public void postLoading() {
        handler.sendEmptyMessage(3);
    }
}
