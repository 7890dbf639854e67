/*
 * Shows a save-page dialog, built on InputDialog, that takes a file name and a format, MHTML or
 * PDF. create adds a format picker beside the name field, and it must run before startSave, which
 * writes into the views create builds. The chosen format is stored under "savePageType" and read
 * back when the next dialog opens. On confirm, the page is written to a temporary file in the
 * cache directory. A background executor then copies that file into the download folder through
 * DownloadFile, deletes the temporary copy, records a queued DownloadItem in DownloadDatabase and
 * posts a message on the main thread.
 */
package app.ui2;

import app.download.list.DownloadItem;

import app.ui.Settings;

import app.popupmenu.MenuAdapter;

import app.shared.ColorFilterHelper;
import app.shared.PageTools;

import android.content.Context;
import android.content.Intent;
import android.print.PrintAttributes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.belvavio.browser.DownloadService;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.ResultLauncher;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.etc.DownloadHandler;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import download.DownloadFile;

import print.PdfExporter;

import app.download.DownloadDatabase;

public class SavePageSetting extends InputDialog {
    /**
     * The indices here match the menu item ids and the stored "savePageType" value: 0 is MHTML and
     * 1 is PDF.
     */
    private final String[] formats = {"MHTML", "PDF"};
    private EditText titleField;
    private TextView typeText;
    private String fileName;
    private TextView formatText;

    public SavePageSetting(Context context, ResultLauncher<Intent, ActivityResult> startForResult) {
        super(context, startForResult);
    }

    @Override
    public void create() {
        super.create();
        titleField = getBinding().editName;
        typeText = getBinding().textExt;
        Context ctx = getContext();
        formatText = new TextView(ctx);
        formatText.setTextSize(13f);
        formatText.setTextColor(MainActivity.sessionStore.getThemeData(2130969071));
        formatText.setSingleLine();
        // Ellipsis at the start of the label keeps the end of an over-long label visible.
        formatText.setEllipsize(TextUtils.TruncateAt.START);
        if (MainActivity.customTypeface != null) formatText.setTypeface(MainActivity.customTypeface);
        formatText.setText(formats[0]);
        // -2 is WRAP_CONTENT, so the label is only as large as its text.
        FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(-2, -2);
        frame.gravity = Gravity.CENTER_VERTICAL;
        frame.setMarginStart(Settings.dpToPx(3.0F));
        frame.setMarginEnd(Settings.dpToPx(30.0F));
        formatText.setLayoutParams(frame);
        FrameLayout frameLayout = new FrameLayout(ctx);
        frameLayout.setId(View.generateViewId());
        // Fixed left-to-right direction makes END gravity and the start and end margins resolve
        // the same way under right-to-left locales.
        frameLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        // Width 0 lets the constraints size the frame, which stretches from guide_line's start to
        // the parent's end (0 is the parent id). The height is 40dp.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(0, Settings.dpToPx(40.0F));
        params.topToBottom = R.id.guide_line;
        params.startToStart = R.id.guide_line;
        params.endToEnd = 0;
        params.setMargins(0, Settings.dpToPx(6.0F), Settings.dpToPx(20.0F), 0);
        frameLayout.setLayoutParams(params);
        frameLayout.setBackgroundResource(2131230855);
        ImageView iconView = new ImageView(ctx);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(Settings.dpToPx(8.0F), Settings.dpToPx(7.0F));
        iconParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        iconParams.setMarginEnd(Settings.dpToPx(12.0F));
        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundResource(2131231067);
        // The colour filter is applied to the arrow icon only when night mode is off.
        if (!NightMode.isNightActive()) {
            ColorFilterHelper helper = new ColorFilterHelper();
            helper.applyFilter(iconView, true);
        }
        setInputEndTo(frameLayout.getId());
        frameLayout.addView(iconView);
        frameLayout.addView(formatText);
        getBinding().container.addView(frameLayout);
        frameLayout.setOnClickListener(v -> {
            // In the picker, item 0 is checked only when the extension text is exactly ".mht". Any
            // other text checks item 1.
            String c = typeText.getText().toString();
            MenuAdapter popupMenu = new MenuAdapter(ctx);
            popupMenu.addItemWithTitle(0, 0, formats[0]);
            popupMenu.addItemWithTitle(1, 1, formats[1]);
            popupMenu.showCheckIcon(0, c.equals(".mht") ? 0 : 1);
            popupMenu.setOnItemClickListener((popupLayout, item) -> {
                popupLayout.dismiss();
                int idx = item.getItemId();
                // Each choice updates three things: the extension text, the visible format label
                // and the stored setting, so startSave opens with the same format next time.
                switch (idx) {
                    case 0:
                        typeText.setText(2131886451);
                        formatText.setText(item.getTitle());
                        Settings.putInt("savePageType", 0);
                        break;
                    case 1:
                        typeText.setText(2131886556);
                        formatText.setText(item.getTitle());
                        Settings.putInt("savePageType", 1);
                        break;
                }
            });
            popupMenu.show(v);
        });
    }

    /**
     * Runs on the executor thread. Every exception, including a database failure, is swallowed, so
     * the caller still posts its success message.
     */
    private void enqueueDownload(DownloadFile downloadFile, String fileName, String ext,
                                 String mimeType, long fallbackSizeBytes) {
        try {
            String writtenUri = downloadFile.getUriString();
            // Without a written URI there is nothing to point the record at, so no row is
            // inserted.
            if (writtenUri == null) return;

            // A passed size of 0 or less is replaced by the length of the written document when it
            // can be resolved.
            long sizeBytes = fallbackSizeBytes;
            if (sizeBytes <= 0L) {
                DocumentFile documentFile = DownloadFile.toDocumentFile(getContext(), writtenUri);
                if (documentFile != null) {
                    sizeBytes = documentFile.length();
                }
            }

            String outputName = downloadFile.getName();
            if (outputName == null || outputName.isEmpty()) {
                outputName = fileName;
            }

            DownloadItem item = new DownloadItem();
            item.setDownloadId(DownloadService.newId());
            item.setUrl(writtenUri);
            item.setFileName(outputName);
            item.setExtension(ext);
            // A negative size is clamped to 0 before it is narrowed to int.
            item.setSizeBytes((int) Math.max(sizeBytes, 0L));
            item.setMimeType(mimeType);
            item.setSavedName(DownloadHandler.getFileName(MainActivity.tabManager.getCurrentBrowserPage()));
            item.setHeaders(null);
            item.setQueued(true);

            // try-with-resources closes the database even when the insert throws.
            try (DownloadDatabase dd = new DownloadDatabase(getContext())) {
                dd.insertDownload(item);
            }
        } catch (Exception ignored) {
        }
    }

    private String sanitizeFileName(String s) {
        // Each of the characters : \ / * ? | < > becomes an underscore. For example, "a/b?c"
        // becomes "a_b_c".
        return s.replaceAll("[:\\\\/*?|<>]", "_");
    }

    public void startSave(BrowserWebView webView) {
        setTitle(2131886537);
        super.show();
        // An empty name shows a message and leaves the dialog open for another try.
        setOnInputListener(null, name -> {
            if (name.isEmpty()) {
                MainActivity.sessionStore.showMessage(2131886518);
                return;
            }
            String format = typeText.getText().toString();
            // The extension text becomes the suffix. For example, a name of "News: Today" with
            // ".mht" gives "News_ Today.mht".
            fileName = sanitizeFileName(name) + format;
            try {
                // File.createTempFile rejects prefixes shorter than three characters, so a suffix
                // is appended to keep one- or two-character names long enough.
                File temp = File.createTempFile(sanitizeFileName(name) + "_tmp", format, getContext().getCacheDir());
                // The branch is picked by the extension text, so any extension other than ".mht"
                // produces a PDF.
                if (format.equals(".mht")) {
                    this.saveMhtml(webView, temp, fileName);
                } else {
                    this.savePdf(webView, temp, fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Only a stored 1 selects PDF, and any other stored value falls back to MHTML.
        int saved = Settings.getIntOr("savePageType", 0) == 1 ? 1 : 0;
        typeText.setText(saved != 0 ? 2131886556 : 2131886451);
        formatText.setText(formats[saved]);
        // The page title fills the name field as a starting suggestion.
        titleField.setText(webView.getTitle());
    }

    private void saveMhtml(BrowserWebView webView, final File file, final String fileName) {
        // The night flag from setSaveNight decides whether the night script is run again once the
        // archive save has finished.
        webView.setSaveNight(night -> webView.saveWebArchive(file.getAbsolutePath(), false, path -> {
            if (night) webView.runScript(NightMode.buildNightScript(true));
            // A null path means the archive was not written, so no copy, record or message
            // follows.
            if (path != null) {
                RequestHeaderCache.executor.execute(() -> {
                    // The size is read from the temporary file before the copy.
                    long sizeBytes = file.length();
                    DownloadFile downloadFile = new DownloadFile(getContext(), Settings.getDownloadPath(getContext()));
                    downloadFile.setName(fileName);
                    boolean error = false;
                    try {
                        try (FileInputStream fis = new FileInputStream(file); FileOutputStream fos = downloadFile.openOutputStream()) {
                            PageTools.copyStream(fis, fos);
                        }
                    } catch (IOException e) {
                        error = true;
                    }
                    // If immediate deletion fails, the temporary file is scheduled for deletion
                    // when the JVM exits.
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                    // The record and the confirmation are added only when the copy succeeded. The
                    // message is posted to the main handler because this code runs on the executor
                    // thread.
                    if (!error) {
                        enqueueDownload(downloadFile, fileName, "mht", "application/x-mimearchive", sizeBytes);
                        MainActivity.mainHandler.post(() -> MainActivity.sessionStore.showMessage(2131886603));
                    }
                });
            }
        }));
    }

    private void savePdf(BrowserWebView webView, final File file, final String fileName) {
        String name = getContext().getString(2131886154) + " Document";
        // The page is exported as A5 at 72 dpi with no margins.
        PrintAttributes att = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A5)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 72, 72))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();
        PdfExporter pgr = new PdfExporter(att);
        // The exporter writes into the temporary file's directory under the final file name, so
        // this output is a separate file from the temporary one that createTempFile made.
        pgr.export(webView.createPrintDocumentAdapter(name), file.getParentFile(), this.fileName, success ->
                RequestHeaderCache.executor.execute(() -> {
                    boolean error = false;
                    // The exporter's success flag is not consulted here. If the exported file is
                    // absent, opening it throws an IOException, which marks the save as failed.
                    File writtenFile = new File(file.getParentFile(), this.fileName);
                    long sizeBytes = writtenFile.length();
                    DownloadFile downloadFile = new DownloadFile(getContext(), Settings.getDownloadPath(getContext()));
                    downloadFile.setName(fileName);
                    try {
                        try (FileInputStream fis = new FileInputStream(writtenFile); FileOutputStream fos = downloadFile.openOutputStream()) {
                            PageTools.copyStream(fis, fos);
                        }
                    } catch (IOException e) {
                        error = true;
                        e.printStackTrace();
                    }
                    // Both the exported file and the temporary file are deleted, or scheduled for
                    // deletion on exit, whether or not the copy worked.
                    if (!writtenFile.delete()) {
                        writtenFile.deleteOnExit();
                    }
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                    if (!error) {
                        enqueueDownload(downloadFile, fileName, "pdf", "application/pdf", sizeBytes);
                        MainActivity.mainHandler.post(() -> MainActivity.sessionStore.showMessage(2131886603));
                    }
                }));
    }
}
