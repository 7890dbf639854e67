/*
 * Drives a PrintDocumentAdapter through its callbacks in order: onStart, then onLayout with the
 * stored attributes, then onWrite into a file descriptor, started from the layout callback. Every
 * ending path goes through finish: open failure, layout failure, and write success or failure.
 * finish closes the descriptor if one was opened, calls onFinish and only then reports the result.
 */
package print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;

import java.io.File;
import java.io.IOException;

/**
 * Writes a print document (for example a WebView's print adapter) into a PDF file without the
 * system print dialog: the adapter is laid out with the given attributes, then all pages are
 * written to dir/name. The callback gets true when the file was written.
 */
public class PdfExporter {
    private final PrintAttributes attributes;

    public PdfExporter(PrintAttributes attributes) {
        this.attributes = attributes;
    }

    public void export(PrintDocumentAdapter adapter, File dir, String name, ValueCallback<Boolean> callback) {
        adapter.onStart();
        // Null old attributes mark a first layout, and the Bundle carries no extras.
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor out;
                try {
                    // Creates the file, or truncates an existing one so no bytes of an earlier
                    // export remain.
                    out = ParcelFileDescriptor.open(new File(dir, name), ParcelFileDescriptor.MODE_CREATE
                            | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (IOException e) {
                    // No descriptor was opened, so finish has nothing to close.
                    finish(adapter, null, callback, false);
                    return;
                }
                // The descriptor stays open until one of the write callbacks closes it in finish.
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                finish(adapter, out, callback, true);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                finish(adapter, out, callback, false);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(adapter, null, callback, false);
            }
        }, new Bundle());
    }

    private static void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor out,
                               ValueCallback<Boolean> callback, boolean success) {
        // Close errors are ignored; the result reported is the write result.
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
        adapter.onFinish();
        // Reported after onFinish, so the adapter is done by the time the callback runs.
        callback.onReceiveValue(success);
    }
}
