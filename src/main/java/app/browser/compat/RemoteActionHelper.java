/*
 * Builds a platform RemoteAction from an icon, a title, a content description and the
 * PendingIntent it fires when chosen, in one static call.
 */
package app.browser.compat;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

public final class RemoteActionHelper {

    public static RemoteAction newRemoteAction(Icon icon,
                                               CharSequence title,
                                               CharSequence contentDescription,
                                               PendingIntent intent) {
        return new RemoteAction(icon, title, contentDescription, intent);
    }
}
