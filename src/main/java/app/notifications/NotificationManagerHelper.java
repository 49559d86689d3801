/*
 * Fetches the system NotificationManager once, in the constructor, and keeps it in a final field
 * for reuse.
 */
package app.notifications;

import android.app.NotificationManager;
import android.content.Context;

/** The system's NotificationManager for a context. */
public final class NotificationManagerHelper {
    public final NotificationManager manager;

    public NotificationManagerHelper(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
