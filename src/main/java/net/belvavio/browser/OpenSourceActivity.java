package net.belvavio.browser;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import downloads.DownloadAdapter;
import downloads.DownloadItem;
import app.shared.GeneralUtils;
import app.shared.LocaleUtils;
import app.ui.Settings;
import net.belvavio.browser.it.etc.RequestHeaderCache;

public class OpenSourceActivity extends Activity {
    private TextView licenseText;

    /**
     * Bound to the main looper, so setText always runs on the UI thread. msg.obj is the decoded
     * String, or null when reading failed.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            licenseText.setText(text);
        }
    };

    /**
     * Runs at construction, before onCreate or any other lifecycle callback.
     */
    public OpenSourceActivity() {
        LocaleUtils.init(this);
    }

    /**
     * Matches the View.OnClickListener signature so it can be passed as a method reference, and
     * behaves exactly like the system back action.
     */
    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Runs on the executor thread. It must not touch views, so the result is posted to
     * messageHandler with what = 0.
     */
    private void loadLicenseText() {
        String licenseText = readLicenseText();
        messageHandler.obtainMessage(0, licenseText).sendToTarget();
    }

    /**
     * Copies the resource one byte at a time into memory and decodes it as UTF-8 only once
     * everything is collected. This way a multi-byte character is never split across reads. Both
     * streams are closed by try-with-resources. On IOException the trace is printed and null is
     * returned.
     */
    private String readLicenseText() {
        String text = null;
        try (InputStream inputStream = getResources().openRawResource(R.raw.license_2);
             ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            int i;
            while ((i = inputStream.read()) != -1) {
                byteArrayOutputStream.write(i);
            }
            text = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views
        // pick it up. The white theme is used only when Settings.mode is 0 and the dark flag is
        // off. Every other combination gets the dark theme.
        setTheme(Settings.mode == 0 && !Settings.isDarkFlag() ? R.style.AppThemeWhite : R.style.DarkTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opensource);
        FrameLayout backBox = findViewById(R.id.backBox);
        backBox.setOnClickListener(this::onBackClicked);
        // Must be assigned before the background load below is started, because handleMessage
        // dereferences this field.
        licenseText = findViewById(R.id.license_2_0);
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        var arr = new ArrayList<DownloadItem>();
        DownloadAdapter adapter = new DownloadAdapter(arr);
        adapter.addLicense("AndroidX appcompat", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX fragment", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX core", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX coordinatorlayout", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX legacy", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX exifinterface", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX swiperefreshlayout", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX browser", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX annotation", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX recyclerview", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX webkit", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("AndroidX constraintlayout", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("Android material", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("Android viewPager", "Copyright 2018 Android Open Source Project.");
        adapter.addLicense("Android webkit", "Copyright 2006 Android Open Source Project.");
        adapter.addLicense("Firebase core", "Copyright 2017 Google Inc.");
        adapter.addLicense("Glide", "Copyright 2014 Google, Inc.");
        adapter.addLicense("OkHttp", "Copyright 2016 Square, Inc.");
        adapter.addLicense("Aho-Corasick", "Copyright 2020 Jordan Finch");
        adapter.addLicense("subsampling-scale-image-view", "Copyright 2018 Casey Lindqvist.");
        adapter.addLicense("PhotoView", "Copyright 2018 Morgan Reyes.");
        adapter.addLicense("PatternLockView", "Copyright 2017 devuser01.");
        adapter.addLicense("Gson", "Copyright 2008 Google Inc.");
        adapter.addLicense("webview-in-coordinator-layout", "Copyright 2015 devuser02");
        adapter.addLicense("DiskLruCache", "Copyright 2012 Taylor Brandt");
        adapter.addLicense("ZXing Android Embedded", "Copyright 2012-2018 ZXing authors, Journey Mobile");
        adapter.addLicense("Intra", "Copyright 2019 Jigsaw Operations LLC");
        adapter.addLicense("ARO", "Copyright 2016 AT&T Intellectual Property");
        adapter.addLicense("ToastHandler", "Copyright 2020 devuser03");
        adapter.addLicense("SwipeToDismiss", "Copyright 2012 Sam Okafor");
        adapter.addLicense("SwipeToDismiss RecyclerView", "Copyright Riley Novak");
        adapter.addLicense("VelocityViewPager", "Copyright 2014 Avery Holm, Glass Echidna");
        recyclerView.setAdapter(adapter);
        // Started last, after the list is set up. The read happens off the main thread and the
        // text arrives later through messageHandler.
        RequestHeaderCache.executor.execute(this::loadLicenseText);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The decor view gets the app typeface only while one is set.
        if (MainActivity.customTypeface != null) {
            GeneralUtils.applyTypefaceToTextViews(getWindow().getDecorView());
        }
    }
}
