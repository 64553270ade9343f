package app.printing;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import app.security.KeyMaterial;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holder whose two fields take a different meaning depending on the
 * constructor used.
 */
public class ApiClient implements BillingClientStateListener {

    public static final Object LOCK = new Object();

    public static final byte[] MAGIC_HEADER = new byte[] {
            'Q', 'R', 'I', 'O', 'B', 'X', 0x01, 0x00
    };

    public final Object first;
    public final Object second;
    // Other names callers use: origin, base URL, share store or owner = first; token or flag = second.
    public final Object storage, origin, baseUrl, owner, source, token, sessionToken;

    public ApiClient(Object first, Object second) {
        this.first = first;
        this.second = second;
        this.storage = this.origin = this.baseUrl = this.owner = first;
        this.source = this.token = this.sessionToken = second;
    }

    public ApiClient(ExecutorService executor) {
        second = new AtomicBoolean();
        first = executor;
        this.storage = this.origin = this.baseUrl = this.owner = first;
        this.source = this.token = this.sessionToken = second;
    }

    public ApiClient(String baseUrl, String token) {
        LocalPrinterCatalog.requireNotNull(baseUrl);
        first = baseUrl;
        second = token;
        this.storage = this.origin = this.baseUrl = this.owner = first;
        this.source = this.token = this.sessionToken = second;
    }

    public ApiClient(Context context, StatusListener listener) {
        first = context.getApplicationContext();
        second = listener;
        this.storage = this.origin = this.baseUrl = this.owner = first;
        this.source = this.token = this.sessionToken = second;
    }

    // Request header (version, operation, request id) followed by the operation attributes group.
    public ApiClient(int versionMajor, int versionMinor, int operation, int requestId) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        first = stream;
        second = new DataOutputStream(stream);
        ((DataOutputStream) second).writeByte(versionMajor);
        ((DataOutputStream) second).writeByte(versionMinor);
        ((DataOutputStream) second).writeShort(operation);
        ((DataOutputStream) second).writeInt(requestId);
        ((DataOutputStream) second).writeByte(1);
        writeStringAttribute(71, "attributes-charset", "utf-8");
        writeStringAttribute(72, "attributes-natural-language", "en");
        this.storage = this.origin = this.baseUrl = this.owner = first;
        this.source = this.token = this.sessionToken = second;
    }

    public ApiClient(ConnectionHost host, ConnectionCallback callback) {
        second = host;
        first = callback;
        this.storage = this.origin = this.baseUrl = this.owner = first;
        this.source = this.token = this.sessionToken = second;
    }

    public static void checkDeadline(long deadline) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("lan_cancelled");
        }
        if (SystemClock.elapsedRealtime() > deadline) {
            throw new IOException("lan_conversion_timeout");
        }
    }

    public static JSONObject readResponse(
            HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        long retryMs = LocalPrinterCatalog.parseRetryDelay(
                connection.getHeaderField("Retry-After"),
                System.currentTimeMillis());
        if (status >= 300 && status < 400) {
            throw new HttpStatusException(status, "redirect",
                    L10n.translate("Redirecționarea serverului a fost refuzată. Aplicația folosește numai qri.ro."));
        }
        String text;
        try (InputStream input = status < 400
                ? connection.getInputStream()
                : connection.getErrorStream()) {
            if (input == null) {
                text = "";
            } else {
                try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        if (buffer.size() + read > 1024 * 1024) {
                            throw new IOException(L10n.translate("Răspunsul serverului este prea mare."));
                        }
                        buffer.write(chunk, 0, read);
                    }
                    text = buffer.toString("UTF-8");
                }
            }
        } catch (IOException e) {
            if (status >= 400) {
                throw new HttpStatusException(status,
                        "unreadable_response",
                        L10n.translate("Răspunsul serverului nu a putut fi citit complet (HTTP ")
                                + status + ").",
                        retryMs, null);
            }
            throw e;
        }
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            throw new HttpStatusException(status,
                    "invalid_response",
                    L10n.translate("Serverul nu a returnat un răspuns QRI valid (HTTP ")
                            + status + ").",
                    retryMs, null);
        }
        if (status < 200 || status >= 300) {
            JSONObject error = json.optJSONObject("error");
            String code = error == null
                    ? "http_error"
                    : error.optString("code", "http_error");
            String message;
            if (status == 402
                    && "quota_exceeded".equals(code)) {
                message = L10n.translate("Documentul depășește paginile gratuite rămase luna aceasta. "
                        + "Nu a fost trimis. Verifică planul sau reia după reînnoirea limitei.");
            } else if ("printer_unavailable".equals(code)) {
                message = L10n.translate("Imprimantă")
                        + L10n.translate(" • Momentan indisponibilă");
            } else if ("pairing_expired".equals(code)) {
                message = L10n.translate("Codul a expirat");
            } else if ("grant_revoked".equals(code)) {
                message = L10n.translate("Verifică asocierea");
            } else {
                message = L10n.translate("Cererea nu a reușit (HTTP ")
                        + status + "). "
                        + L10n.translate("Operațiunea nu a reușit. Încearcă din nou.");
            }
            throw new HttpStatusException(status, code,
                    message, retryMs, json);
        }
        return json;
    }

    public static String normalizeDomain(String raw) {
        try {
            URI uri = new URI(raw.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            boolean loopback = "localhost".equalsIgnoreCase(host)
                    || "127.0.0.1".equals(host);
            if (host == null
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || (uri.getPath() != null
                    && !uri.getPath().isEmpty()
                    && !uri.getPath().equals("/"))
                    || (!"https".equalsIgnoreCase(scheme)
                    && (!loopback
                    || !"http".equalsIgnoreCase(scheme)))) {
                throw new IllegalArgumentException();
            }
            return new URI(scheme.toLowerCase(Locale.ROOT), null,
                    host.toLowerCase(Locale.ROOT), uri.getPort(),
                    null, null, null).toString();
        } catch (Exception exception) {
            throw new IllegalArgumentException(
                    L10n.translate("Introdu un domeniu HTTPS valid, de exemplu ")
                            + "https://print-service.example.");
        }
    }

    public byte[] buildAad(String jobId) {
        return ("qri/local-outbox/1\u0000"
                + (String) second + "\u0000"
                + jobId).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        Handler handler = ((ConnectionHost) second).handler;
        ConnectionCallback callback = (ConnectionCallback) first;
        handler.post(() -> callback.onConnected(this, result));
    }

    @Override
    public void onBillingServiceDisconnected() {
        ((ConnectionHost) second).handler.post(() -> ((ConnectionCallback) first).onDisconnected());
    }

    public void archive(JSONObject share) throws JSONException {
        SealedStore store = (SealedStore) first;
        JSONArray archive = new JSONArray(store.getString("direct_share_archive", "[]"));
        JSONArray updated = new JSONArray();
        JSONObject entry = new JSONObject(share.toString()).put("archived_at", System.currentTimeMillis());
        updated.put(entry);
        for (int i = 0; i < archive.length(); i++) {
            JSONObject item = archive.getJSONObject(i);
            if (!item.optString("id").equals(entry.getString("id"))) {
                updated.put(item);
            }
        }
        store.putString("direct_share_archive", updated.toString());
    }

    public void writeAttribute(int tag, String name, byte[] value) throws IOException {
        DataOutputStream out = (DataOutputStream) second;
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        if (nameBytes.length > 255 || value.length > 32767) {
            throw new IOException("lan_attribute_limit");
        }
        out.writeByte(tag);
        out.writeShort(nameBytes.length);
        out.write(nameBytes);
        out.writeShort(value.length);
        out.write(value);
    }

    public void cancelAttempt(String id) throws JSONException {
        synchronized (LOCK) {
            JSONObject state = readState();
            if (!id.equals(state.optString("id"))) {
                throw new IllegalStateException(L10n.translate("Încercarea nu mai este activă."));
            }
            if (state.has("job_id") || state.optBoolean("posting")) {
                throw new IllegalStateException(L10n.translate("Trimiterea poate fi deja în coadă; anularea trebuie confirmată de server."));
            }
            state.put("phase", "cancelled");
            ((SealedStore) first).putString("direct_share", state.toString());
            shareFile(id).delete();
        }
    }

    public void discardAttempt(String id) throws JSONException {
        synchronized (LOCK) {
            JSONObject state = readState();
            if (!id.equals(state.optString("id"))) {
                throw new IllegalStateException(L10n.translate("Încercarea nu mai este activă."));
            }
            if ("sending".equals(state.optString("phase"))) {
                throw new IllegalStateException(L10n.translate("Cererea este neconfirmată. Păstreaz-o pentru verificare înainte de a continua."));
            }
            if (!"queued".equals(state.optString("phase"))) {
                archive(state);
            }
            shareFile(id).delete();
            ((SealedStore) first).putString("direct_share", null);
        }
    }

    public URL apiUrl(String path) throws UnsupportedEncodingException, MalformedURLException {
        return new URL((String) first + "/api/index.php?r=" + URLEncoder.encode(path, "UTF-8"));
    }

    public boolean hasPendingShare() {
        return !((SealedStore) first).getString("direct_share", "").isEmpty();
    }

    public File shareFile(String id) {
        if (!id.matches("[a-f0-9-]{36}")) {
            throw new IllegalArgumentException(L10n.translate("Identitate document invalidă."));
        }
        return new File((File) second, "share_" + id + ".pdf");
    }

    public JSONObject getJson(String path) throws IOException {
        return get(path);
    }

    public JSONObject postJson(String path, JSONObject body) throws IOException {
        return post(path, body);
    }

    public void executeOnce(Runnable runnable) {
        runExclusive(runnable);
    }

    public JSONObject loadShareState() throws JSONException {
        return readState();
    }

    public JSONObject get(String path) throws IOException {
        return request("GET", path, null);
    }

    // Layout: 8-byte header, 12-byte IV, then ciphertext with the GCM tag.
    public byte[] decrypt(String jobId, byte[] envelope)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (envelope.length < 36
                || !Arrays.equals(MAGIC_HEADER,
                Arrays.copyOf(envelope, MAGIC_HEADER.length))) {
            throw new IOException(L10n.translate(
                    "Stocarea privată nu poate fi verificată."));
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, ((KeyMaterial) first).getKey(),
                new GCMParameterSpec(128,
                        Arrays.copyOfRange(envelope, 8, 20)));
        cipher.updateAAD(buildAad(jobId));
        return cipher.doFinal(envelope, 20, envelope.length - 20);
    }

    public JSONObject post(String path, JSONObject body) throws IOException {
        if ("/v1/jobs".equals(path) || "/v1/documents".equals(path)) {
            throw new IOException(L10n.translate("Încărcarea veche este dezactivată. Folosește coada privată și noua asociere QR."));
        }
        return request("POST", path, body);
    }

    public void uploadEnvelope(String jobId, String attemptId, byte[] envelope, AtomicBoolean cancelled)
            throws IOException {
        Checks.validateIdentity(jobId);
        URL url = apiUrl("/v2/private/jobs/" + jobId + "/envelope");
        String token = (String) second;
        OkHttpClient sharedClient = TransferSupport.httpClient;
        if (envelope == null || envelope.length == 0 || envelope.length > 30000000) {
            throw new IOException(L10n.translate("Anvelopa criptată depășește limita de transfer."));
        }
        // Expect five non-empty base64url segments separated by dots.
        int dots = 0;
        int segmentLength = 0;
        for (byte b : envelope) {
            if (b == '.') {
                if (segmentLength == 0 || ++dots > 4) {
                    throw new IOException(L10n.translate("Anvelopă criptată invalidă."));
                }
                segmentLength = 0;
            } else {
                if ((b < 'A' || b > 'Z') && (b < 'a' || b > 'z') && (b < '0' || b > '9') && b != '-' && b != '_') {
                    throw new IOException(L10n.translate("Anvelopă criptată invalidă."));
                }
                segmentLength++;
            }
        }
        if (dots != 4 || segmentLength == 0) {
            throw new IOException(L10n.translate("Anvelopă criptată invalidă."));
        }
        if (!attemptId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IOException(L10n.translate("Încercare privată invalidă."));
        }
        if (token == null || token.isEmpty() || token.length() > 4096
                || token.indexOf('\r') >= 0 || token.indexOf('\n') >= 0) {
            throw new IOException(L10n.translate("Sesiunea telefonului nu este disponibilă."));
        }
        TransferSupport.throwIfCancelled(cancelled);
        OkHttpClient.Builder clientBuilder = sharedClient.newBuilder();
        clientBuilder.followRedirects(false);
        clientBuilder.followSslRedirects(false);
        clientBuilder.retryOnConnectionFailure(false);
        OkHttpClient client = clientBuilder.build();
        CancellableBody body = new CancellableBody(envelope, cancelled);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url.toString());
        requestBuilder.header("Authorization", "Bearer ".concat(token));
        requestBuilder.header("X-QRI-Attempt", attemptId);
        requestBuilder.header("Accept", "application/json");
        requestBuilder.header("User-Agent", "QRI-Print-Android/1.1.1");
        requestBuilder.method("PUT", body);
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        // Polls the cancel flag while the call is running.
        Future<?> watchdog = TransferSupport.scheduler.scheduleWithFixedDelay(() -> {
            if (cancelled.get()) {
                call.cancel();
            }
        }, 0L, 100L, TimeUnit.MILLISECONDS);
        try (Response response = call.execute()) {
            TransferSupport.throwIfCancelled(cancelled);
            int status = response.code();
            long retryMs = LocalPrinterCatalog.parseRetryDelay(
                    response.header("Retry-After"), System.currentTimeMillis());
            if (status >= 300 && status < 400) {
                throw new HttpStatusException(status, "redirect",
                        L10n.translate("Redirecționarea transferului a fost refuzată."), retryMs, null);
            }
            String text;
            try {
                text = TransferSupport.readBoundedBody(response.body(), cancelled);
            } catch (IOException e) {
                if (status >= 400) {
                    throw new HttpStatusException(status, "unreadable_response",
                            L10n.translate("Răspunsul transferului nu a putut fi citit (HTTP ") + status + ").",
                            retryMs, null);
                }
                throw e;
            }
            JSONObject json;
            try {
                json = PairingCodes.parseJsonLimited(text, 65536);
            } catch (Exception e) {
                throw new HttpStatusException(status, "invalid_response",
                        L10n.translate("Serverul nu a confirmat transferul într-un format valid."), retryMs, null);
            }
            if (status != 200 && status != 201) {
                JSONObject error = json.optJSONObject("error");
                String code;
                if (error == null) {
                    code = "http_error";
                } else {
                    code = error.optString("code", "http_error");
                }
                String safeCode = !code.matches("[a-z_]{1,64}") ? "http_error" : code;
                throw new HttpStatusException(status, safeCode,
                        L10n.translate("Transferul nu a fost confirmat (HTTP ") + status + ").", retryMs, null);
            }
            TransferSupport.checkAck(status, json);
            TransferSupport.throwIfCancelled(cancelled);
        } catch (HttpStatusException e) {
            throw e;
        } catch (IOException e) {
            throw new IOException(L10n.translate("Transferul nu este confirmat. Documentul rămâne pe telefon pentru aceeași încercare."));
        } finally {
            watchdog.cancel(false);
            call.cancel();
        }
    }

    public JSONObject request(String method, String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) apiUrl(path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "QRI-Print-Android/1.1.1");
        String token = (String) second;
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("Authorization", "Bearer ".concat(token));
        }
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(bytes);
                }
            }
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    // Runs the task unless a previous one is still in progress.
    public void runExclusive(Runnable runnable) {
        AtomicBoolean running = (AtomicBoolean) second;
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            ((Executor) first).execute(() -> {
                try {
                    runnable.run();
                } finally {
                    ((AtomicBoolean) second).set(false);
                }
            });
        } catch (RuntimeException e) {
            running.set(false);
            throw e;
        }
    }

    public byte[] encrypt(String jobId, byte[] plain)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, ((KeyMaterial) first).getKey());
        cipher.updateAAD(buildAad(jobId));
        byte[] iv = cipher.getIV();
        if (iv.length != 12) {
            throw new IllegalStateException(L10n.translate("Unsupported local nonce length"));
        }
        byte[] sealed = cipher.doFinal(plain);
        byte[] result = new byte[sealed.length + 20];
        System.arraycopy(MAGIC_HEADER, 0, result, 0, 8);
        System.arraycopy(iv, 0, result, 8, 12);
        System.arraycopy(sealed, 0, result, 20, sealed.length);
        return result;
    }

    public JSONObject readState() throws JSONException {
        synchronized (LOCK) {
            return new JSONObject(((SealedStore) first).getString("direct_share", "{}"));
        }
    }

    public void writeStringAttribute(int tag, String name, String value) throws IOException {
        writeAttribute(tag, name, value.getBytes(StandardCharsets.UTF_8));
    }
}
