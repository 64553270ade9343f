package app.compat;

import android.app.Notification;
import android.app.Service;

/** Starts the queue's foreground service with its type (API 29+; API 34 requires the type). */
public final class ForegroundCompat {
    private ForegroundCompat() {
    }

    public static void startWithType(Service service, Notification notification, int type) {
        service.startForeground(5329486, notification, type);
    }

    public static void startWithTypeApi34(Service service, Notification notification, int type) {
        service.startForeground(5329486, notification, type);
    }
}
