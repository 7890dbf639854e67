/*
 * Turns notification broadcasts into media control codes for the running BackgroundService.
 * onReceive ignores a null intent or action and passes the boolean extra "root" (false when
 * absent) as fromNotification; handleAction maps the action to a code, forwards it if a service is
 * current, and stops the service on Delete.
 */
package net.belvavio.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class NotificationReceiver extends BroadcastReceiver {
    private void handleAction(Context context, String action, boolean fromNotification) {
        // Play gives 1 and Pause 0, and both first start the service in the foreground with the
        // same action; an unknown action also gives 1 but starts nothing.
        int code = switch (action) {
            case "Play" -> {
                Intent nextIntent = new Intent(context, BackgroundService.class);
                nextIntent.setAction(action);
                ContextCompat.startForegroundService(context, nextIntent);
                yield 1;
            }
            case "Pause" -> {
                Intent nextIntent = new Intent(context, BackgroundService.class);
                nextIntent.setAction(action);
                ContextCompat.startForegroundService(context, nextIntent);
                yield 0;
            }
            case "Remind" -> 2;
            case "Forward" -> 3;
            case "Delete" -> 4;
            default -> 1;
        };
        if (BackgroundService.hasCurrent()) BackgroundService.getCurrent().controlMedia(code, fromNotification);
        if (action.equals("Delete")) context.stopService(new Intent(context, BackgroundService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        handleAction(context, action, intent.getBooleanExtra("root", false));
    }
}
