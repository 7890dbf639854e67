/*
 * A dialog row with a title, a percentage label and a seek bar, whose views are created in
 * cancelTouch. setTextResource and setMaxProgress must run before it, while setTitle, getProgress,
 * setProgressValue and setProgressListener need it done. An optional checkbox jumps the bar to a
 * preset progress when checked, and the change listener is called even when the value does not
 * move.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.SeekBar;
import android.widget.TextView;

import ui.binding.ProgressItemBinding2;

public class SeekBarPanel extends DialogItemView {
    private final Context context;
    private SeekBar seekBar;
    private TextView label;
    private SeekBar.OnSeekBarChangeListener progressListener;
    private String text;
    private int maxProgress;
    private int checkedProgress;


    public SeekBarPanel(Context context) {
        super(context, null);
        this.context = context;
    }
    /**
     * Writes to the percentage label, not the title text.
     */
    @Override
    public void setTitle(String title) {
        label.setText(title);
    }
    public int getProgress() {
        return seekBar.getProgress();
    }
    @Override
    public void cancelTouch() {
        ProgressItemBinding2 binding = ProgressItemBinding2.inflate(LayoutInflater.from(context));
        setCustomView(binding.getRoot());
        super.cancelTouch();
        TextView title = binding.titleText;
        title.setText(text);
        label = binding.percentText;
        seekBar = binding.progressBar;
        seekBar.setMax(maxProgress);
    }
    public void setToggleChecked(boolean checked) {
        getFirstCheckBox().setChecked(checked);
        getFirstCheckBox().setOnCheckedChangeListener((button, isChecked) -> {
            if (progressListener != null) {
                // Checking jumps to checkedProgress; unchecking keeps the current position and
                // only notifies the listener again.
                int target = isChecked?checkedProgress:seekBar.getProgress();
                boolean isSame = target == seekBar.getProgress();
                seekBar.setProgress(target);
                // setProgress does not notify when the value is unchanged
                if (isSame) progressListener.onProgressChanged(seekBar, target, false);
            }
        });
    }
    public void setCheckedProgress(int progress) {
        checkedProgress = progress;
    }
    public void setTextResource(int resId) {
        text = context.getString(resId);
    }
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }
    public void setProgressValue(int progress) {
        seekBar.setProgress(progress);
        // Zero is forwarded by hand, e.g. for a bar still at its initial 0 where setProgress would
        // not notify; a repeated non-zero value is not forwarded.
        if (progressListener != null && progress == 0) {
            progressListener.onProgressChanged(seekBar, 0, false);
        }
    }
    /**
     * Needs cancelTouch to have created the seek bar; the same listener also receives the checkbox
     * notifications.
     */
    public void setProgressListener(SeekBar.OnSeekBarChangeListener progressListener) {
        this.progressListener = progressListener;
        seekBar.setOnSeekBarChangeListener(progressListener);
    }

}
