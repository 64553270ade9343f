/*
 * Uploads a byte array to the configured relay over an OkHttp WebSocket. sendPrivateTransfer
 * validates its inputs and opens the socket with a bearer ticket. It waits for the listener to
 * signal open and acceptance, then streams binary chunks with back-pressure and sends an end
 * message. Finally it waits for the queue to drain and the socket to close. checkTransfer is
 * polled at every wait, so a stop flag, an interrupt, a listener error or the deadline aborts the
 * transfer.
 */
package app.printing;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import ro.solvador.print.L10n;

public abstract class PrivateTransfer {

    public static void sendPrivateTransfer(String url, String ticket, byte[] data, AtomicBoolean stopFlag) throws Exception {
        validateRelayUrl(url);
        // The ticket must be at most 4096 characters and made of three dot-separated URL-safe
        // base64 segments; data must hold 1 to 30,000,000 bytes.
        if (ticket == null || ticket.length() > 4096 || !ticket.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+") || data.length < 1 || data.length > 30_000_000) {
            throw new IOException(L10n.translate("Transfer privat invalid."));
        }
        // RelayListener gets these latches and flags; this method reads opened, closed, accepted
        // and last, and sets completed itself.
        CountDownLatch opened = new CountDownLatch(1), closed = new CountDownLatch(1);
        AtomicReference<Exception> last = new AtomicReference<>();
        AtomicBoolean accepted = new AtomicBoolean(), completed = new AtomicBoolean();
        Request websocketRequest = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + ticket)
                .build();
        RelayListener listener = new RelayListener(accepted, last, opened, closed, completed);
        // OkHttp makes the HTTP/1.1 upgrade request itself (key, version and extension headers).
        WebSocket socket = client.newWebSocket(websocketRequest, listener);
        // The first 30 seconds cover only connecting and the relay's acceptance.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        try {
            while (!opened.await(100, TimeUnit.MILLISECONDS)) checkTransfer(stopFlag, last, deadline);
            checkTransfer(stopFlag, last, deadline);
            if (!accepted.get()) throw new IOException(L10n.translate("Calculatorul nu este pregătit pentru transfer."));
            // A fresh 120-second budget then covers the upload, the end message and the close.
            deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
            int offset = 0;
            while (offset < data.length) {
                checkTransfer(stopFlag, last, deadline);
                long buffered;
                buffered = socket.queueSize();
                // Back off while too much data is still queued on the socket.
                if (buffered > 256 * 1024) { Thread.sleep(25); continue; }
                // Chunks are at most 64 KiB, so 200,000 bytes go out as three chunks of 65,536 and
                // then one of 3,392.
                int chunkSize = Math.min(64 * 1024, data.length - offset);
                // OkHttp's send returns false once the socket is closing or its queue is full, and
                // that ends the transfer.
                if (!socket.send(ByteString.of(data, offset, chunkSize))) throw new IOException(L10n.translate("Transferul nu mai este disponibil."));
                offset += chunkSize;
            }
            completed.set(true);
            if (!socket.send("{\"type\":\"end\"}")) throw new IOException(L10n.translate("Transferul nu s-a încheiat."));
            // After the end message, this waits until every queued byte has left the socket before
            // waiting for the close.
            while (true) { long buffered = socket.queueSize(); if (buffered <= 0) break; checkTransfer(stopFlag, last, deadline); Thread.sleep(25); }
            while (!closed.await(100, TimeUnit.MILLISECONDS)) checkTransfer(stopFlag, last, deadline);
            checkTransfer(stopFlag, last, deadline);
        } finally { if (closed.getCount() != 0) socket.cancel(); }
    }

    public static void checkTransfer(AtomicBoolean stopFlag, AtomicReference<Exception> last, long deadline) throws Exception {
        // Checks run in this order: a stop request or interrupt first, then any error recorded by
        // the listener, then the deadline.
        if (stopFlag.get() || Thread.currentThread().isInterrupted()) throw new IOException(L10n.translate("Transfer suspendat; documentul rămâne pe telefon."));
        if (last.get() != null) throw last.get();
        if (System.nanoTime() > deadline) throw new IOException(L10n.translate("Transferul a depășit timpul disponibil."));
    }

    public static final OkHttpClient client;

    static {
        client = new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(0L, TimeUnit.MILLISECONDS)
                .build();
    }

    public static void validateRelayUrl(String url) throws IOException, URISyntaxException {
        // Only an exact string match with the configured relay URL passes. A mismatching URL that
        // does not parse throws URISyntaxException instead of the IOException.
        if (!ServerConfig.relayUrl().equals(url)) {
            URI u = new URI(url);
            throw new IOException(L10n.translate("Adresa transferului privat nu este autorizată."));
        }
    }

}
