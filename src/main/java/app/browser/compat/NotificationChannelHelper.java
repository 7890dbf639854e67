/*
 * Builds a platform NotificationChannel from an id, a user-visible name and an importance level in
 * one static call. The channel still has to be registered before notifications can use it.
 */
package app.browser.compat;

import android.app.NotificationChannel;

public final class NotificationChannelHelper {

    public static NotificationChannel newNotificationChannel(String id,
                                                             CharSequence name,
                                                             int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
