/*
 * Shows two groups of entries, each read from a string array whose items split on ";" into two
 * fields, tagged as acknowledgments or as ad filter. Tapping an entry picks one of two raw text
 * resources, depending on whether the item's name equals the acknowledgments string. The text is
 * read on a background executor, then a dialog showing it is built on the main thread through the
 * main handler. attach sets mainFragment and onCreateView inflates the list before onViewCreated
 * fills it; removeView puts the host title back.
 */
package app.settings;

import app.base.BasePage;

import app.shared.GeneralUtils;

import app.ui.ScreenHost;

import app.ui2.DialogItemView;

import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import touch.RecyclerTouchListener;

import ui.binding.LicenseListBinding;

import downloads.DownloadAdapter;
import downloads.DownloadItem;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class LicensePage extends BasePage {
    private HomeMenuFragment mainFragment;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        mainFragment.binding.title.setText(R.string.licenses);
        ArrayList<DownloadItem> downloadItems = new ArrayList<>();
        DownloadAdapter downloadAdapter = new DownloadAdapter(downloadItems);
        int[] resIds = new int[]{R.array.license, R.array.ad_block_license};
        for (int resId2 : resIds) {
            String[] downloads = getResources2().getStringArray(resId2);
            for (String s : downloads) {
                // Limit -1 keeps trailing empty fields, so "name;" still yields an empty second
                // field.
                String[] d = s.split(";", -1);
                if (resId2 == R.array.license) {
                    downloadAdapter.addItem(d[0], d[1].trim(), getString(R.string.acknowledgments));
                } else downloadAdapter.addItem(d[0], d[1].trim(), getString(R.string.ad_filter));
            }
        }
        binding.list.setAdapter(downloadAdapter);
        binding.list.setOnTouchListener(new RecyclerTouchListener(binding.list, (view1, position) -> {
            DownloadItem item = downloadAdapter.getItem(position);
            String acknowledgments = getString(R.string.acknowledgments);
            // The file read runs off the main thread; only view work is posted back.
            RequestHeaderCache.executor.execute(() -> {
                String message;
                if (item.getName().equals(acknowledgments)) {
                    message = readRawResource(R.raw.oss_acknowledgements);
                } else message = readRawResource(R.raw.adaway);
                // Views are built on the main thread through the main handler.
                MainActivity.mainHandler.post(() -> {
                    TextView tv = new TextView(mainFragment.getActivity());
                    ViewGroup.MarginLayoutParams p = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Margins are in raw pixels, not dp.
                    p.setMargins(10, 16, 10, 30);
                    tv.setLayoutParams(p);
                    tv.setGravity(GravityCompat.START);
                    tv.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.textF1));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    tv.setText(message);
                    DialogItemView d = new DialogItemView(mainFragment.getActivity());
                    d.setMessage(item.getName());
                    d.setCustomView(tv);
                    d.setSecondClickListener((v) -> d.dismiss());
                    d.enableFullWidth();
                    d.show();
                });
            });
        }));
    }

    /**
     * Reads the whole resource into memory in 4048-byte chunks and decodes it as UTF-8. Both
     * streams close on exit; an IOException makes it return null.
     */
    private String readRawResource(int rawResId) {
        try (InputStream inputStream = getResources2().openRawResource(rawResId);
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            int nRead;
            byte[] data = new byte[4048];
            while ((nRead = inputStream.read(data)) != -1) {
                buffer.write(data, 0, nRead);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private LicenseListBinding binding;

    @Override
    public void attach(ScreenHost appActivity) {
        super.attach(appActivity);
        mainFragment = ((HomeMenuFragment) appActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        binding = LicenseListBinding.inflate(inflater, container, false);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());
        binding.list.setLayoutManager(new LinearLayoutManager(mainFragment.getActivity()));
        return binding.getRoot();
    }

    @Override
    public void removeView() {
        super.removeView();
        // Puts back the title the host shows once this page is left.
        mainFragment.binding.title.setText(R.string.open_source_license);
        GeneralUtils.releaseViewTree(binding.getRoot());
    }
}
