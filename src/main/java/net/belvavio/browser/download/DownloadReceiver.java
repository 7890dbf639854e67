/*
 * Routes download notification actions: when the "download" flag is absent or false, it forwards
 * the cancel, stop and continue codes to DownloadService, first refusing a resume with a toast if
 * the Wi-Fi-only setting is on and Wi-Fi is not confirmed connected; when the flag is true it
 * opens LockerActivity in a new task marked as a download.
 */
package net.belvavio.browser.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.belvavio.browser.DownloadService;
import net.belvavio.browser.LockerActivity;
import net.belvavio.browser.R;
import app.shared.AppUtils;
import app.ui.Settings;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras default to 0, and only a nonzero continue code triggers the Wi-Fi check.
        int cancel = intent.getIntExtra("cancel", 0);
        int stop = intent.getIntExtra("stop", 0);
        int cont = intent.getIntExtra("Continue", 0);
        boolean down = intent.getBooleanExtra("download", false);

        if(!down){
            if(cont != 0) {
                // Settings is initialised with this context before the switch is read.
                Settings.init(context);
                // Resuming is blocked unless on Wi-Fi when the Wi-Fi-only switch is on
                if(Settings.isWifeSwitch()){
                    Boolean wifiConnected = new AppUtils(context).isWifiConnected();
                    // A null result counts as not connected, so an unknown network state also
                    // blocks the resume.
                    if(wifiConnected == null || !wifiConnected) {
                        Toast.makeText(context, context.getString(R.string.WiFi_block_notice), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
            // All three codes are forwarded as they are, zeros included.
            Intent ii = new Intent(context, DownloadService.class);
            ii.putExtra("cancel", cancel);
            ii.putExtra("stop", stop);
            ii.putExtra("Continue", cont);
            context.startService(ii);
        }else{
            String mime = intent.getStringExtra("mimeType");
            Intent i = new Intent();
            i.setClassName(context.getPackageName(), LockerActivity.class.getName());
            // A receiver's context is not an Activity, so NEW_TASK is needed for startActivity to
            // succeed here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("download", true);
            i.putExtra("mimeType", "*/*");
            context.startActivity(i);
        }
    }
}
