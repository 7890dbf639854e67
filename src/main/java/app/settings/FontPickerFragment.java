/*
 * Runs the font settings screen, which has a bold toggle, a text-size slider and a list for
 * choosing the typeface. Installed font packages are read on `RequestHeaderCache.executor`, and
 * the results reach the adapters through `mainHandler` on the main thread. More fonts come from
 * one of two sources: a recursive scan of external storage, or the system document picker, which
 * copies the chosen files into the app's `font` folder. On leaving the screen, `removeView` writes
 * the chosen size, bold state and typeface into `host.intent` extras. The bold toggle writes its
 * extras as soon as it changes.
 */
package app.settings;

import app.ui.Settings;

import app.base.BasePage;
import touch.RecyclerTouchListener;
import app.list.SettingItem;
import app.list.SettingsAdapter;
import app.popupmenu.MenuAdapter;
import app.shared.GeneralUtils;
import app.ui.ScreenHost;
import app.ui2.LoadingOverlayHolder;
import ui.binding.ScrollCheckBinding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;

import androidx.activity.ComponentActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.ResultLauncher;
import net.belvavio.browser.it.etc.RequestHeaderCache;

/**
 * Both touch callbacks are wired through the `RecyclerTouchListener` attached in `onViewCreated`.
 * `listShowing` decides whether a position refers to `systemFontAdapter` or `fontListAdapter`.
 */
public class FontPickerFragment extends BasePage implements RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener {
    private ScrollCheckBinding binding;
    private Activity activity;
    private HomeMenuFragment host;
    private SettingsAdapter fontListAdapter;
    private SettingItem selectedFont;
    private SettingsAdapter systemFontAdapter;
    private boolean fontBold;
    private int fontSize;
    private LoadingOverlayHolder loadingHelper;
    private boolean usesDocumentPicker;
    /**
     * True while the three-row menu in `systemFontAdapter` is shown. It is false in both
     * sub-views, the size slider and the font list.
     */
    private boolean listShowing = true;
    // what: 0 = installed fonts, 1 = newly loaded fonts, negative = unsupported file
    private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        // `what` 0 carries installed fonts and `what` 1 carries storage-scan or imported fonts.
        // The insert notification starts at the count taken before `setItems`, so the new rows are
        // reported after the existing ones.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what >= 0) {
                int fontCount = fontListAdapter.getItemCount();
                ArrayList<SettingItem> list = (ArrayList<SettingItem>) msg.obj;
                fontListAdapter.setItems(list);
                fontListAdapter.notifyItemRangeInserted(fontCount, list.size());
                // Only the storage scan creates `loadingHelper`. Imports also send `what` 1, but
                // with no overlay showing they skip the dismissal and the empty-list message.
                if (msg.what == 1 && loadingHelper != null) {
                    if (list.isEmpty()) MainActivity.sessionStore.showMessage(R.string.noFonts);
                    loadingHelper.dismiss();
                    loadingHelper = null;
                }
            } else {
                MainActivity.sessionStore.showMessage(R.string.noFonts);
            }
        }
    };

    /**
     * From API 30 the document picker is always used. Below that, the picker is used only when
     * storage permission is missing; otherwise external storage is scanned directly.
     */
    @Override
    public void attach(ScreenHost host) {
        super.attach(host);
        this.host = (HomeMenuFragment) host;
        activity = host.getActivity();
        if (Build.VERSION.SDK_INT >= 30) {
            usesDocumentPicker = true;
        } else {
            usesDocumentPicker = !ResultLauncher.hasStoragePermission((ComponentActivity) activity);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning false while the menu is showing leaves the long press unhandled.
        if (listShowing) return false;
        var font = fontListAdapter.getItem(position);
        var absolutePath = font.getPath();
        // The load-file marker rows and entries with a null package name consume the press without
        // opening a menu.
        if (absolutePath.equals(".ttf") || absolutePath.equals(".otf") || font.getPackageName() == null)
            return true;
        var menuAdapter = new MenuAdapter(activity);
        menuAdapter.addItem(0, 0, R.string.select);
        // Delete is offered only for file fonts (empty package name) under the app's files
        // directory, meaning imported copies. Scanned storage fonts also have an empty package
        // name but lie outside it.
        if (font.getPackageName().isEmpty() && absolutePath.startsWith(activity.getFilesDir().getAbsolutePath()))
            menuAdapter.addItem(1, 1, R.string.delete);
        menuAdapter.setOnItemClickListener((popup, item) -> {
            popup.dismiss();
            int itemId = item.getItemId();
            if (itemId == 0) {
                selectedFont = font;
                showFontList(font);
            } else if (itemId == 1) {
                // The row is removed only if the file was really deleted; a failed delete leaves
                // the list and file untouched.
                if (new File(font.getPath()).delete()) {
                    fontListAdapter.removeItem(font);
                    fontListAdapter.notifyItemRemoved(position);
                    MainActivity.sessionStore.showMessage(R.string.fontDeleted);
                }
            }
        });
        menuAdapter.show(view);
        return true;
    }

    @Override
    public void onInit() {
        // Reading the extras first keeps edits made earlier in the same host session when the
        // screen is reopened; `Settings` is only the fallback.
        fontBold = host.intent.getBooleanExtra("fontB", Settings.isFontBold());
        fontSize = host.intent.getIntExtra("fontS", Settings.getFontSize());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        binding = ScrollCheckBinding.inflate(inflater, container, false);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());
        binding.restore.setItemAnimator(null);
        binding.restore.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
        // The default entry is always the first row of the font list. `selectedFont` is cleared
        // right after, so `removeView` records a typeface only once the user picks one.
        selectedFont = new SettingItem(host.getString(R.string.defaultS), "default");
        fontListAdapter = new SettingsAdapter(activity);
        fontListAdapter.setSelectable(false);
        fontListAdapter.addItem(selectedFont);
        selectedFont = null;
        systemFontAdapter = new SettingsAdapter(activity);
        var fontStyle = new SettingItem(getString(R.string.fontBold), "");
        fontStyle.setChecked(fontBold);
        // The bold state goes into the intent immediately, unlike size and typeface, which are
        // written in `removeView`.
        fontStyle.setOnCheckedChangeListener((button, isChecked) -> {
            fontBold = isChecked;
            host.intent.putExtra("font", true).putExtra("fontBold", true).putExtra("fontB", isChecked);
        });
        systemFontAdapter.addItem(fontStyle);
        systemFontAdapter.addItemRes(R.string.font, "fontSize");
        systemFontAdapter.addItemRes(R.string.fontChange, "fontChange");
        binding.restore.setAdapter(systemFontAdapter);
        return binding.getRoot();
    }

    @Override
    public void removeView() {
        // The label has the form "N%". For example, "75%" becomes 75. An empty label means the
        // slider was never initialised, so no size is written.
        String string = binding.seekBarText.getText().toString();
        if (!string.equals("")) {
            fontSize = Integer.parseInt(string.replace("%", ""));
            host.intent.putExtra("font", true).putExtra("fontSize", true).putExtra("fontS", fontSize);
        }
        if (selectedFont != null) {
            host.intent.putExtra("font", true).putExtra("fontStyle", true)
                    .putExtra("fontFace", new app.font.SettingItem(selectedFont.getTitle(), selectedFont.getPath(),
                            selectedFont.getPackageName(), selectedFont.getFileName()));
            // Stores the chosen font's title as the package name of host item index 7.
            host.getItems().get(7).setPackageName(selectedFont.getTitle());
        }
        // The binding is read above before the view tree is released here; reversing the order
        // would read released views.
        super.removeView();
        GeneralUtils.releaseViewTree(binding.getRoot());
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        host.binding.title.setText(R.string.fontStyle);
        // The ".ttf" path marks the load-file row. Both click handlers test for it instead of
        // treating it as a font.
        var fontAdd = new SettingItem(host.getString(R.string.loadFile) + " (ttf, otf)", ".ttf");
        fontListAdapter.addItem(fontAdd);
        binding.restore.setOnTouchListener(new RecyclerTouchListener(binding.restore, this, this));
        String label = fontSize + "%";
        // Slider progress maps to percent as progress·5+50. For example, a size of 100 gives
        // progress 10, and progress 5 shows "75%".
        binding.sizeSeek.setProgress((fontSize - 50) / 5);
        binding.seekBarText.setText(label);
        binding.sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String label = (progress * 5 + 50) + "%";
                binding.seekBarText.setText(label);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        binding.sizeWatch.setOnClickListener((v) -> {
            // Checking `sizeWatch` resets the slider to progress 10, which is 100%.
            if (binding.sizeWatch.isChecked()) binding.sizeSeek.setProgress(10);
        });
        // Installed fonts go out with `what` 0, so they are appended without touching any loading
        // overlay.
        RequestHeaderCache.executor.execute(() -> mainHandler.obtainMessage(0, loadInstalledFonts()).sendToTarget());
    }

    /**
     * If a sub-view is open, returns to the menu. When `item` is given, applies its typeface to
     * every text view in the window. Returns true only when it actually switched back from a
     * sub-view.
     */
    public boolean showFontList(SettingItem item) {
        boolean prevState = listShowing;
        if (!listShowing) {
            listShowing = true;
            binding.restore.setAdapter(systemFontAdapter);
            binding.restoreHolder.setVisibility(View.VISIBLE);
            binding.seekBarHolder.setVisibility(View.GONE);
            host.binding.title.setText(getString(R.string.fontStyle));
        }
        if (item != null) {
            MainActivity.customTypeface = item.getTypeface();
            GeneralUtils.applyTypefaceToTextViews(activity.getWindow().getDecorView());
            MainActivity.sessionStore.showMessage(item.getTitle() + host.getString(R.string.appliedFont));
        }
        return !prevState;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (listShowing) {
            // Only the "fontSize" and "fontChange" rows open sub-views; the bold row is handled by
            // its own checkbox listener.
            switch (systemFontAdapter.getItem(position).getPath()) {
                case "fontSize" -> {
                    listShowing = false;
                    binding.restoreHolder.setVisibility(View.GONE);
                    binding.seekBarHolder.setVisibility(View.VISIBLE);
                }
                case "fontChange" -> {
                    listShowing = false;
                    binding.restore.setAdapter(fontListAdapter);
                    binding.restoreHolder.setVisibility(View.VISIBLE);
                    host.binding.title.setText(R.string.fontChange);
                }
            }
        } else {
            // A tap on the load-file row clears the selection and starts loading. Any other row is
            // selected and applied at once.
            selectedFont = fontListAdapter.getItem(position);
            String path = selectedFont.getPath();
            if (path.equals(".ttf") || path.equals(".otf")) {
                selectedFont = null;
                if (usesDocumentPicker) openDocumentPicker();
                else loadStorageFonts();
            } else showFontList(selectedFont);
        }
    }

    /**
     * The overlay stays up until the `what` 1 message arrives. The load-file row is removed first
     * so the scan cannot be started twice; `break` is needed because removing shifts the indices.
     */
    private void loadStorageFonts() {
        loadingHelper = new LoadingOverlayHolder(activity);
        loadingHelper.show();
        for (int i = 0; i < fontListAdapter.getItemCount(); i++) {
            String path = fontListAdapter.getItem(i).getPath();
            if (path.equals(".ttf") || path.equals(".otf")) {
                fontListAdapter.removeItemAt(i);
                fontListAdapter.notifyItemRemoved(i);
                break;
            }
        }
        RequestHeaderCache.executor.execute(() ->
                mainHandler.obtainMessage(1, findStorageFonts()).sendToTarget()
        );
    }

    private ArrayList<SettingItem> findStorageFonts() {
        ArrayList<SettingItem> list = new ArrayList<>();
        scanFontFiles(Environment.getExternalStorageDirectory(), list);
        // Results are sorted by title, which is the file name without its extension.
        Collections.sort(list, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
        return list;
    }

    private void scanFontFiles(File file, ArrayList<SettingItem> list) {
        // `listFiles` returns null for unreadable folders; these are skipped silently, as are
        // files that fail to load as a typeface.
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f == null) continue;
                if (f.isFile()) {
                    String path = f.getName();
                    if (path.endsWith(".ttf") || path.endsWith(".otf")) {
                        try {
                            var typeface = Typeface.createFromFile(f);
                            if (typeface != null) {
                                var item = new SettingItem(path, f.getAbsolutePath());
                                item.setPackageName("");
                                // For example, "Roboto.ttf" gets the title "Roboto"; the full name
                                // is kept as the file name.
                                item.setTitle(path.substring(0, path.lastIndexOf(".")));
                                item.setTypeface(typeface);
                                item.setFileName(path);
                                list.add(item);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } else if (f.isDirectory()) scanFontFiles(f, list);
            }
        }
    }

    private ArrayList<SettingItem> loadInstalledFonts() {
        ArrayList<SettingItem> list = new ArrayList<>();
        PackageManager pkgManager = activity.getPackageManager();
        int count = 0;
        Context context;
        // Two package families are recognised, and any other package is ignored. Errors in one
        // package skip only that package.
        for (PackageInfo pkgInfo : activity.getPackageManager().getInstalledPackages(0x1000)) {
            String name = pkgInfo.packageName;
            if (name == null) continue;
            if (name.startsWith("com.monotype.android.font.")
                    && !pkgInfo.packageName.startsWith("com.monotype.android.font.foundation")) {
                try {
                    context = activity.createPackageContext(pkgInfo.packageName, 0);
                    var apk = context.getAssets();
                    // Only the first entry in the package's "fonts" asset folder is used. The
                    // item's path is that asset name, not a filesystem path.
                    var array = apk.list("fonts");
                    if (array != null && array.length > 0) {
                        var targetName = (String) pkgManager.getApplicationLabel(pkgManager.getApplicationInfo(pkgInfo.packageName, 0));
                        var fontFile = "fonts/" + array[0];
                        var item = new SettingItem(targetName, array[0]);
                        var typeface = Typeface.createFromAsset(apk, fontFile);
                        item.setPackageName(pkgInfo.packageName);
                        item.setTitle(array[0].replace(".ttf", ""));
                        item.setTypeface(typeface);
                        list.add(item);
                    }
                } catch (Exception ex) {
                }
            } else if (pkgInfo.packageName.startsWith("com.hy.app.FontSettings.")) {
                try {
                    context = activity.createPackageContext(pkgInfo.packageName, 0);
                    var apk = context.getAssets();
                    var array = apk.list("");
                    if (array != null) {
                        // only the first .ttf asset of each package is used
                        for (String path : array) {
                            if (!path.endsWith(".ttf")) continue;
                            var targetName = (String) pkgManager.getApplicationLabel(pkgManager.getApplicationInfo(pkgInfo.packageName, 0));
                            var fontFile = path;
                            var item = new SettingItem(targetName, fontFile);
                            var typeface = Typeface.createFromAsset(apk, path);
                            item.setPackageName(pkgInfo.packageName);
                            // Titles are numbered "font0", "font1" and so on across all matching
                            // packages, in install-list order.
                            item.setTitle("font" + count++);
                            item.setTypeface(typeface);
                            list.add(item);
                            break;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
        // Only package fonts are sorted. Fonts already copied into the app's folder are appended
        // afterwards in scan order.
        Collections.sort(list, (o1, o2) -> o1.getTitle().compareTo(o2.getTitle()));
        if (usesDocumentPicker)
            scanFontFiles(new File(activity.getFilesDir() + "/font"), list);
        return list;
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        String[] mimeTypes = {MimeTypeMap.getSingleton().getMimeTypeFromExtension("ttf"),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("otf")
        };
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        MainActivity.getInstance().activityResultLauncher.launch(intent, result -> {
            if (result.getResultCode() == Activity.RESULT_OK)
                RequestHeaderCache.executor.execute(() -> {
                    Intent data = result.getData();
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) importFont(uri);
                        else {
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                for (int i = 0; i < clipData.getItemCount(); i++)
                                    importFont(clipData.getItemAt(i).getUri());
                            }
                        }
                    }
                });
        });
    }

    /**
     * Runs on a background thread; every change to the list is handed to `mainHandler`. A name
     * without a ttf or otf ending sends `what` -1, which shows the no-fonts message.
     */
    private void importFont(Uri uri) {
        DocumentFile documentFile = DocumentFile.fromSingleUri(activity, uri);
        if (documentFile == null || !documentFile.exists()) return;
        String name = documentFile.getName();
        if (name == null) return;
        if (!name.endsWith(".ttf") && !name.endsWith(".otf")) {
            mainHandler.sendEmptyMessage(-1);
            return;
        }
        File fontDir = new File(activity.getFilesDir() + "/font");
        if (!fontDir.exists() && !fontDir.mkdirs()) return;
        File outputFile = new File(fontDir, name);
        try {
            // Requiring the canonical parent to equal the font folder rejects names that would
            // resolve outside it, such as ones containing separators or "..".
            File parent = outputFile.getCanonicalFile().getParentFile();
            if (parent == null || !parent.equals(fontDir.getCanonicalFile())) return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(outputFile, false)) {
            if (inputStream == null) return;
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, bytesRead);
            ArrayList<SettingItem> list = new ArrayList<>();
            var typeface = Typeface.createFromFile(outputFile);
            if (typeface != null) {
                var item = new SettingItem(name, outputFile.getAbsolutePath());
                item.setPackageName("");
                item.setTitle(name.substring(0, name.lastIndexOf(".")));
                item.setTypeface(typeface);
                item.setFileName(name);
                list.add(item);
                // Checking row paths for the name prevents a duplicate row when the same file is
                // imported again. `dispatchMessage` runs `handleMessage` at once, on the main
                // thread this runnable is already on.
                mainHandler.post(() -> {
                    for (int i = 0; i < fontListAdapter.getItemCount(); i++) {
                        if (fontListAdapter.getItem(i).getPath().endsWith(name)) return;
                    }
                    mainHandler.dispatchMessage(mainHandler.obtainMessage(1, list));
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
