/*
 * Shows a non-cancelable download progress dialog. Construction sets a message, a one-button setup
 * whose cancel-labelled button dismisses and calls listener.onCancel, and a 6dp ProgressBar as the
 * custom view. show then adds a size label as an extra view. addProgress accumulates byte counts
 * into the bar's percent and a "downloaded / total" label, and setTotalSize resets the counters
 * and, once the label exists, posts a UI reset.
 */
package app.ui2;

import app.ui.Settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class ProgressItemView extends DialogItemView {
    private ProgressListener listener;
    /**
     * Running byte counts compared against totalBytes; percent caches the last value sent to the
     * bar so unchanged values are not pushed again.
     */
    private long totalBytes = 0;
    private long downloadedBytes = 0;
    private int percent = 0;
    private TextView sizeText;
    private ProgressBar progressBar;
    private String totalText;

    private ProgressItemView(Context context, String title) {
        super(context, title);
        // At this point sizeText is still null, so only the counters and totalText are set and no
        // reset is posted.
        setTotalSize(0);
        initViews(context);
    }

    private String formatSize(long size) {
        return MainActivity.sessionStore.formatSize(size);
    }
    private void initViews(Context context) {
        setCancelable(false);
        setMessageRes(2131886276);
        // Only the second listener is set below, so bindViews puts it on the first button, which
        // carries this cancel label, and hides the second button.
        setFirstButtonTextRes(android.R.string.cancel);

        setSecondClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Settings.dpToPx(6));
        params.setMargins(0, 0, 0, Settings.dpToPx(16));

        // 프로그래스바 직접 추가
        progressBar = new ProgressBar(context, null, 2131952210);
        progressBar.setLayoutParams(params);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(MainActivity.sessionStore.getThemeDrawable(R.attr.customProgress));
        // The bar is added through setCustomView, which is read only when the layout is inflated.
        setCustomView(progressBar);
    }

    private String formatProgress(String downloaded, String total) {
        return String.format("%s / %s", downloaded, total);
    }

    @Override
    public void show() {
        super.show();
        sizeText = new TextView(getActivity());
        sizeText.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.colorTextHint));
        sizeText.setTextSize(15);
        // The label is created after super.show and starts as "0KB / " plus the formatted total.
        sizeText.setText(formatProgress("0KB", totalText));
        addExtraView(sizeText);
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Needs show() to have run first, because sizeText is used without a null check.
     */
    @SuppressLint("NewApi")
    public void addProgress(int downloaded) {
        // downloadedBytes is a long, so running totals above Integer.MAX_VALUE do not wrap.
        downloadedBytes += downloaded;

        if (downloadedBytes <= totalBytes) {
            // Example: totalBytes 2000 and downloadedBytes 500 give (500 / 2000) * 100 = 25. With
            // both at 0 the division is NaN, which the int cast turns into 0.
            int newPercent = (int) (((double) downloadedBytes / totalBytes) * 100);

            if (percent != newPercent) {
                percent = newPercent;
                progressBar.setProgress(percent);
            }
            sizeText.setText(formatProgress(formatSize(downloadedBytes), totalText));
        } else {
            // Once the total is passed, for example any bytes while totalBytes is 0, the bar is
            // set to 100 and the label to total / total once. Later calls change nothing.
            if (percent != 100) {
                percent = 100;
                progressBar.setProgress(100);
                sizeText.setText(formatProgress(totalText, totalText));
            }
        }
    }

    // 값을 업데이트하고, 레이아웃 변경 시 UI를 원래대로 초기화
    public void setTotalSize(long total) {
        // The counters reset immediately; only the view updates are deferred.
        totalBytes = total;
        totalText = formatSize(total);
        downloadedBytes = 0;
        percent = 0;
        // The UI reset is posted through the bar and only happens once show() has created
        // sizeText. The label then shows the formatted zero against the new total.
        if(sizeText != null) progressBar.post(() -> {
            progressBar.setProgress(0);
            String formatSize = formatSize(0);
            sizeText.setText(formatProgress(formatSize, totalText));
        });
    }

    public interface ProgressListener {
        void onTotalChanged(long total);
        void onLabelChanged(String Text);
        void onProgress(int progress);
        void onCancel();
    }

    public ProgressItemView(Context context, ProgressListener listener) {
        // A non-null empty title keeps contentLayout's children when the progress bar is added and
        // clears the title's minimum height.
        this(context, "");
        this.listener = listener;
    }
}
