package app.printing;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import ro.solvador.print.L10n;

/**
 * The phone's side of one relay session (PrivateTransfer). The relay's first text message tells
 * whether the computer is there to receive: {"type":"ready"} accepts the session. Either way that
 * message (or a failure or close) releases `opened`. The relay closes with 1000 once the computer
 * has taken the whole document; any other close, or a close before the document was sent, is an
 * error. Errors go to `last`, where the sender's checks find them.
 */
public final class RelayListener extends WebSocketListener {
    public final AtomicBoolean accepted;
    public final AtomicReference<Exception> last;
    public final CountDownLatch opened;
    public final CountDownLatch closed;
    public final AtomicBoolean completed;

    public RelayListener(AtomicBoolean accepted, AtomicReference<Exception> last, CountDownLatch opened,
                         CountDownLatch closed, AtomicBoolean completed) {
        this.accepted = accepted;
        this.last = last;
        this.opened = opened;
        this.closed = closed;
        this.completed = completed;
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        if (opened.getCount() == 0) return;
        try {
            accepted.set("ready".equals(new JSONObject(text).optString("type")));
        } catch (Exception ignored) {
        }
        opened.countDown();
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        finish(code);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        finish(code);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        last.compareAndSet(null, t instanceof Exception ? (Exception) t : new IOException(t));
        opened.countDown();
        closed.countDown();
    }

    private void finish(int code) {
        if (code != 1000 || !completed.get()) {
            last.compareAndSet(null, new IOException(L10n.translate("Transferul nu s-a încheiat.")));
        }
        opened.countDown();
        closed.countDown();
    }
}
