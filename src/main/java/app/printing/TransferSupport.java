/*
 * Shared pieces for the encrypted transfer: an HTTP client with longer timeouts and no automatic
 * redirects or retries, a single-thread scheduler, a cancellation check, a size-limited body
 * reader and validation of the server's acknowledgement. readBoundedBody checks for cancellation
 * after each chunk, so a cancelled transfer stops at the next read.
 */
package app.printing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import ro.solvador.print.L10n;

/** Helperi pentru transferul criptat. */
public abstract class TransferSupport {
    public static final OkHttpClient httpClient;

    static {
        // Timeout-urile sunt în secunde.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(20L, unit);
        builder.writeTimeout(30L, unit);
        builder.readTimeout(45L, unit);
        builder.callTimeout(120L, unit);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(false);
        httpClient = builder.build();
    }

    public static void throwIfCancelled(AtomicBoolean cancel) {
        // Thread interruption also counts as cancellation, and the checked IOException is thrown
        // without being declared, so callers need no throws clause.
        if (cancel.get() || Thread.currentThread().isInterrupted()) {
            throw throwUnchecked(new IOException(L10n.translate("Transfer suspendat; documentul rămâne pe telefon.")));
        }
    }

    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(1));

    /** Citește corpul răspunsului ca UTF-8, cel mult 64 KB. */
    public static String readBoundedBody(ResponseBody body, AtomicBoolean cancel) throws IOException {
        // A null body reads as an empty string, not as an error.
        if (body == null) return "";
        try (InputStream input = body.byteStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                throwIfCancelled(cancel);
                // Checked before writing, so the buffer never exceeds 65536 bytes; e.g. sixteen
                // full 4096-byte reads fit exactly and a seventeenth fails.
                if (out.size() + read > 65536) {
                    throw new IOException(L10n.translate("Răspuns prea mare."));
                }
                out.write(buffer, 0, read);
            }
            // The bytes are decoded only once complete, so multi-byte characters split across
            // chunks stay intact.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Verifică confirmarea serverului: ok=true și un status acceptat pentru codul HTTP primit. */
    public static void checkAck(int code, JSONObject json) throws IOException {
        PairingCodes.requireFields(json, "ok", "status");
        Object ok = json.opt("ok");
        Object status = json.opt("status");
        // Accepted cases: ok is exactly Boolean true, with status "ready" under HTTP 200 or 201,
        // or status "received" under 200 only; e.g. 201 with "received" fails.
        if (!(ok instanceof Boolean) || !Boolean.TRUE.equals(ok) || !(status instanceof String)
                || (!"ready".equals(status) && (code != 200 || !"received".equals(status)))
                || (code != 200 && code != 201)) {
            throw new IOException(L10n.translate("Serverul nu a confirmat anvelopa criptată."));
        }
    }

    // Aruncă excepția verificată fără a o declara.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable error) throws T {
        // Same unchecked rethrow as above; the method never returns.
        throw (T) error;
    }
}
