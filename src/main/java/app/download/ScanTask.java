/*
 * Timer task that ends the page-script phase once replies stop arriving, by posting reportResult
 * to the main handler.
 */
package app.download;

import java.util.TimerTask;

import net.belvavio.browser.MainActivity;

class ScanTask extends TimerTask {
    final ScanHandler owner;
    final int[] counter;

    ScanTask(ScanHandler owner, int[] counter) {
        this.owner = owner;
        this.counter = counter;
    }

    @Override
    public void run() {
        // If counter is 2 at the first tick, it drops to 1 and the scan waits another 5 s; with no
        // new reply, the next tick reaches 0 and reports.
        if (!owner.sniffer.stopped && --counter[0] <= 0) {
            if (owner.sniffer.timer != null) owner.sniffer.timer.cancel();
            MainActivity.mainHandler.post(owner.sniffer::reportResult);
        }
    }
}
