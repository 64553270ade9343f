package app.printing;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ro.solvador.print.L10n;

/**
 * Streams one document to the relay over a websocket and blocks the caller until the socket closes
 * or a check throws.
 */
public abstract class PrivateTransfer {

    /**
     * All input checks run before any connection is attempted. A null data array fails with
     * NullPointerException, not the translated error.
     */
    public static void sendPrivateTransfer(String url, String ticket, byte[] data, AtomicBoolean stopFlag) throws Exception {
        validateRelayUrl(url);
        // The ticket must be three dot-separated runs of letters, digits, '_' or '-', at most 4096
        // characters. The data must be 1 to 30,000,000 bytes.
        if (ticket == null || ticket.length() > 4096 || !ticket.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+") || data.length < 1 || data.length > 30_000_000) {
            throw new IOException(L10n.translate("Transfer privat invalid."));
        }
        // Each latch is released at most once. They are handed to the listener, and the wait loops
        // below poll them.
        CountDownLatch opened = new CountDownLatch(1), closed = new CountDownLatch(1);
        AtomicReference<Exception> last = new AtomicReference<>();
        AtomicBoolean accepted = new AtomicBoolean(), completed = new AtomicBoolean();
        E0.w_2 requestBuilder = new E0.w_2();
        requestBuilder.j(url);
        requestBuilder.h("Authorization", "Bearer " + ticket);
        B2.g_2 websocketRequest = requestBuilder.g();
        SealedStore listener = new SealedStore(accepted, last, opened, closed, completed);
        H2.g_2 socket = new H2.g_2(x2.c.h, websocketRequest, listener, new Random(), 0, client.J);
        // The upgrade request adds this header itself, so a caller-supplied one is refused and no
        // upgrade call is queued.
        if (((u2.j) websocketRequest.d).a("Sec-WebSocket-Extensions") != null) {
            socket.c(new ProtocolException("Request header not permitted: 'Sec-WebSocket-Extensions'"), null);
        } else {
            // Derive a client for the upgrade call that only speaks HTTP/1.1.
            u2.o_2 upgradeBuilder = client.a();
            upgradeBuilder.e = new E0.r_2(19);
            // Accepted lists are h2_prior_knowledge alone, or lists containing http/1.1. Lists
            // with http/1.0 or null are rejected, and SPDY_3 is dropped silently.
            ArrayList protocols = new ArrayList<>(H2.g_2.w);
            u2.q priorKnowledge = u2.q.H2_PRIOR_KNOWLEDGE;
            if (!protocols.contains(priorKnowledge) && !protocols.contains(u2.q.HTTP_1_1)) {
                throw new IllegalArgumentException("protocols must contain h2_prior_knowledge or http/1.1: " + protocols);
            }
            if (protocols.contains(priorKnowledge) && protocols.size() > 1) {
                throw new IllegalArgumentException("protocols containing h2_prior_knowledge cannot use other protocols: " + protocols);
            }
            if (protocols.contains(u2.q.HTTP_1_0)) {
                throw new IllegalArgumentException("protocols must not contain http/1.0: " + protocols);
            }
            if (protocols.contains(null)) {
                throw new IllegalArgumentException("protocols must not contain null");
            }
            protocols.remove(u2.q.SPDY_3);
            if (!protocols.equals(upgradeBuilder.r)) {
                upgradeBuilder.A = null;
            }
            List protocolList = Collections.unmodifiableList(protocols);
            upgradeBuilder.r = protocolList;
            u2.p_2 upgradeClient = new u2.p_2(upgradeBuilder);
            E0.w_2 upgradeRequestBuilder = websocketRequest.c();
            upgradeRequestBuilder.h("Upgrade", "websocket");
            upgradeRequestBuilder.h("Connection", "Upgrade");
            upgradeRequestBuilder.h("Sec-WebSocket-Key", socket.f);
            // Version 13 is the only value RFC 6455 defines.
            upgradeRequestBuilder.h("Sec-WebSocket-Version", "13");
            upgradeRequestBuilder.h("Sec-WebSocket-Extensions", "permessage-deflate");
            B2.g_2 upgradeRequest = upgradeRequestBuilder.g();
            y2.h_2 call = new y2.h_2(upgradeClient, upgradeRequest, true);
            socket.g = call;
            C1.t_2 callback = new C1.t_2(socket, upgradeRequest, 7, false);
            // A call may be started only once; a second start throws.
            if (!call.p.compareAndSet(false, true)) {
                throw new IllegalStateException("Already Executed");
            }
            call.q = C2.o_2.a.g();
            // Queue the upgrade call on the client's dispatcher and let it start.
            O1_2 dispatcher = upgradeClient.k;
            y2.e_2 asyncCall = new y2.e_2(call, callback);
            synchronized (dispatcher) {
                ((ArrayDeque) dispatcher.m).add(asyncCall);
            }
            dispatcher.d();
        }
        // The socket has 30 seconds to open. Polling every 100 ms lets a stop, an interrupt or a
        // listener error end the wait early.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Any exit before the close is seen, including timeouts and stops, goes through the
        // finally block below.
        try {
            while (!opened.await(100, TimeUnit.MILLISECONDS)) checkTransfer(stopFlag, last, deadline);
            // This checks again after opening, so an error recorded along with the open is thrown
            // before acceptance is read.
            checkTransfer(stopFlag, last, deadline);
            if (!accepted.get()) throw new IOException(L10n.translate("Calculatorul nu este pregătit pentru transfer."));
            // One fresh 120-second budget covers the whole upload, the end message and the close,
            // not each chunk.
            deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
            int offset = 0;
            while (offset < data.length) {
                checkTransfer(stopFlag, last, deadline);
                long buffered;
                // Above 256 KiB, which is four full chunks, the loop sleeps 25 ms and retries. The
                // deadline still applies on every pass.
                synchronized (socket) { buffered = socket.p; }
                // Back off while too much data is still queued on the socket.
                if (buffered > 256 * 1024) { Thread.sleep(25); continue; }
                // Chunks are at most 64 KiB, so 150,000 bytes go as 65,536, 65,536 and 18,928.
                int chunkSize = Math.min(64 * 1024, data.length - offset);
                if (!socket.g(2, a0.k_2.j(data, offset, chunkSize))) throw new IOException(L10n.translate("Transferul nu mai este disponibil."));
                offset += chunkSize;
            }
            // This is set once every chunk has been accepted by the socket, before the end message
            // goes out.
            completed.set(true);
            if (!socket.g(1, a0.k_2.g("{\"type\":\"end\"}"))) throw new IOException(L10n.translate("Transferul nu s-a încheiat."));
            // This waits until nothing is queued, still bounded by the 120-second deadline.
            while (true) { long buffered; synchronized (socket) { buffered = socket.p; } if (buffered <= 0) break; checkTransfer(stopFlag, last, deadline); Thread.sleep(25); }
            while (!closed.await(100, TimeUnit.MILLISECONDS)) checkTransfer(stopFlag, last, deadline);
            checkTransfer(stopFlag, last, deadline);
        } finally { if (closed.getCount() != 0) socket.g.d(); }
    }

    /**
     * The checks run in a fixed order. A stop or interrupt wins over a stored listener error, and
     * that error wins over the deadline. The interrupt flag is read but not cleared.
     */
    public static void checkTransfer(AtomicBoolean stopFlag, AtomicReference<Exception> last, long deadline) throws Exception {
        if (stopFlag.get() || Thread.currentThread().isInterrupted()) throw new IOException(L10n.translate("Transfer suspendat; documentul rămâne pe telefon."));
        if (last.get() != null) throw last.get();
        if (System.nanoTime() > deadline) throw new IOException(L10n.translate("Transferul a depășit timpul disponibil."));
    }

    /**
     * The client is built once at class load, and each transfer derives its upgrade client from
     * it.
     */
    public static final u2.p_2 client;

    static {
        u2.o_2 builder = new u2.o_2();
        builder.h = false;
        builder.i = false;
        builder.w = v2.b.b(15L, TimeUnit.SECONDS);
        builder.x = v2.b.b(0L, TimeUnit.MILLISECONDS);
        client = new u2.p_2(builder);
    }

    /**
     * Only the exact relay URL passes; a string differing only by case or a trailing slash is
     * refused. Malformed input throws URISyntaxException instead of the IOException.
     */
    public static void validateRelayUrl(String url) throws IOException, URISyntaxException {
        if (!"wss://relay.example/v1/relay".equals(url)) {
            URI u = new URI(url);
            throw new IOException(L10n.translate("Adresa transferului privat nu este autorizată."));
        }
    }

}
