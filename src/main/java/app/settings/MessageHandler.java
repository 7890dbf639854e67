/*
 * Turns integer result codes from background backup and restore work into feedback on the
 * handler's looper for a settings page. Every message first dismisses the page's loading overlay;
 * code 0 reports an error, 1 reports a written backup, 2 shows a restore confirmation that
 * finishes the host screen, and other codes such as -1 or 3 stop there.
 */
package app.settings;

import app.ui2.DialogItemView;

import app.shared.GeneralUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

class MessageHandler extends Handler {
    final SettingsFragment owner;

    MessageHandler(SettingsFragment activity, Looper looper) {
        super(looper);
        owner = activity;
    }

    @Override
    public void handleMessage(Message message) {
        if (owner.loadingDialog != null) owner.loadingDialog.dismiss();
        // Without an attached host nothing more is shown, and only the overlay step has run.
        if (owner.host == null) return;
        switch (message.what) {
            case 0:
                //Error
                MainActivity.sessionStore.showMessage(R.string.successWrong);
                break;
            case 1:
                //Write Success
                MainActivity.sessionStore.showMessage(R.string.successBackup);
                break;
            case 2:
                DialogItemView dv = new DialogItemView(owner.activity, 2131886288);
                owner.showButtonDialog(dv, R.string.restore, v -> {
                    dv.dismiss();
                    GeneralUtils.counter = 2;
                    owner.host.intent.putExtra("finish", true);
                    owner.host.setResult(Activity.RESULT_OK, owner.host.intent);
                    owner.host.finish();
                });
                break;
        }
    }

}
