package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import app.download.HlsStream;
import app.download.list.DownloadRow;
import app.shared.AppUtils;
import app.ui.Settings;
import net.belvavio.browser.R;
import net.belvavio.browser.ResultLauncher;

/**
 * Asks for a file name before a download or save: the name without its extension is edited, and
 * the confirmed result is the name plus "." + extension. For a batch it shows the count and size
 * and confirms the whole batch.
 */
public class RenameDialog extends InputItemView {
    private final Context context;
    private String extension = "";
    private String infoText, sourceText;
    private EditText nameInput;
    private boolean ready, showRequested;

    public RenameDialog(Context context, ResultLauncher<Intent, ActivityResult> launcher) {
        super(context, context.getString(R.string.set_filename));
        this.context = context;
    }

    public RenameDialog(Context context, ViewGroup root) {
        super(context, context.getString(R.string.set_filename));
        this.context = context;
    }

    public void setExtension(String extension) {
        this.extension = extension == null ? "" : extension;
    }

    /**
     * Shows ".ext, size" under the name; an unknown size is left out.
     */
    public void setFileInfo(String extensionLabel, long size, boolean sizeKnown) {
        infoText = sizeKnown && size > 0 ? extensionLabel + "  " + new AppUtils(context).formatSize(size) : extensionLabel;
    }

    public void setBatchInfo(int count, long size, boolean sizeKnown) {
        String countText = context.getResources().getQuantityString(R.plurals.file_count_message, count, count);
        infoText = sizeKnown && size > 0 ? countText + "  " + new AppUtils(context).formatSize(size) : countText;
    }

    public void setStream(HlsStream stream) {
        sourceText = stream.getUrl();
    }

    public void setRow(DownloadRow row) {
        sourceText = row.getUrl();
    }

    /**
     * Callers may show the dialog before handing over the name and callback; it then appears once
     * those arrive.
     */
    @Override
    public void show() {
        if (ready) super.show();
        else showRequested = true;
    }

    private void ready() {
        ready = true;
        if (showRequested) super.show();
    }

    private void buildContent(String name) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (name != null) {
            nameInput = createInputField(6, 255);
            String shown = name;
            if (!extension.isEmpty() && shown.toLowerCase().endsWith("." + extension.toLowerCase()))
                shown = shown.substring(0, shown.length() - extension.length() - 1);
            nameInput.setText(shown);
            setupEnterAction(nameInput);
            content.addView(nameInput);
        }
        for (String line : new String[]{infoText, Settings.getDownloadPath(context), sourceText}) {
            if (line == null || line.isEmpty()) continue;
            TextView text = new TextView(context);
            text.setText(line);
            text.setSingleLine();
            content.addView(text);
        }
        setCustomView(content);
    }

    /**
     * The callback gets the edited name with the extension appended.
     */
    public void setOnRenameListener(String name, ValueCallback<String> callback) {
        buildContent(name == null ? "" : name);
        setClickListeners(v -> {
            String input = nameInput.getText().toString().trim();
            if (input.isEmpty()) return;
            dismiss();
            callback.onReceiveValue(extension.isEmpty() ? input : input + "." + extension);
        }, v -> dismiss());
        ready();
    }

    /**
     * Confirms a batch; the callback gets null since each file keeps its own name.
     */
    public void requestBatch(ValueCallback<String> callback) {
        buildContent(null);
        setClickListeners(v -> {
            dismiss();
            callback.onReceiveValue(null);
        }, v -> dismiss());
        ready();
    }
}
