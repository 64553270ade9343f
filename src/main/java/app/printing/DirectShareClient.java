package app.printing;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

/** The name most callers use for ApiClient; each constructor gives the same form as ApiClient's. */
public final class DirectShareClient extends ApiClient {

    public DirectShareClient(Object first, Object second) {
        super(first, second);
    }

    public DirectShareClient(ExecutorService executor) {
        super(executor);
    }

    public DirectShareClient(String baseUrl, String token) {
        super(baseUrl, token);
    }

    public DirectShareClient(Context context, StatusListener listener) {
        super(context, listener);
    }

    public DirectShareClient(int versionMajor, int versionMinor, int operation, int requestId) throws IOException {
        super(versionMajor, versionMinor, operation, requestId);
    }

    public DirectShareClient(ConnectionHost host, ConnectionCallback callback) {
        super(host, callback);
    }
}
