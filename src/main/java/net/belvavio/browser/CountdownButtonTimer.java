/*
 * Counts down on a button, relabelling it each tick with the seconds left, then finishes the
 * activity reached through the outer object.
 */
package net.belvavio.browser;

import android.os.CountDownTimer;
import android.widget.Button;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

class CountdownButtonTimer extends CountDownTimer {
    final CountdownActivity$4 outer;
    final Button button;
    final CharSequence text;

    CountdownButtonTimer(CountdownActivity$4 outer, long l, long l2, Button button, CharSequence charSequence) {
        // Total duration and tick interval, both in milliseconds.
        super(l, l2);
        this.outer = outer;
        this.button = button;
        this.text = charSequence;
    }

    @Override
    public void onFinish() {
        this.outer.this$0.finish();
    }

    // Shows the button label together with the remaining whole seconds, rounded up
    @Override
    public void onTick(long p1) {
        // For p1 of 2400 ms, toSeconds truncates to 2, so 3 is shown.
        this.button.setText(String.format(Locale.getDefault(), CountdownActivity.lookupString(1677), this.text, 1 + Long.valueOf(TimeUnit.MILLISECONDS.toSeconds(p1))));
    }

}
