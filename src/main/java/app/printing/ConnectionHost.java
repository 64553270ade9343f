package app.printing;

import android.os.Handler;

/** The owner of a connection, whose handler runs the connection callbacks. */
public class ConnectionHost {
    public final Handler handler;

    public ConnectionHost(Handler handler) {
        this.handler = handler;
    }
}
