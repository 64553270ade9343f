package app.printing;

import android.os.Build;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

public abstract class PairingCodes {

    private static final long FIRST_OPEN_INTERVAL_MS = 86400000L;

    // Token codes reported by StrictJsonReader.peek().
    private static final JsonToken TOKEN_BEGIN_OBJECT = JsonToken.BEGIN_OBJECT;
    private static final JsonToken TOKEN_STRING = JsonToken.STRING;
    private static final JsonToken TOKEN_NUMBER = JsonToken.NUMBER;
    private static final JsonToken TOKEN_BOOLEAN = JsonToken.BOOLEAN;
    private static final JsonToken TOKEN_END_DOCUMENT = JsonToken.END_DOCUMENT;

    public static List discoverPrinterUris(JSONObject entry) {
        try {
            JSONObject discovered = entry == null ? null : entry.optJSONObject("info");
            if (discovered == null || !isDiscoveredPrinter(discovered)) return Collections.emptyList();
            JSONArray aliasValues = entry.optJSONArray("aliases");
            if (aliasValues != null && aliasValues.length() > 96) return Collections.emptyList();
            ArrayList<JSONObject> endpoints = new ArrayList<>();
            endpoints.add(discovered);
            for (int alias = 0; aliasValues != null && alias < aliasValues.length(); alias++) {
                JSONObject value = aliasValues.optJSONObject(alias);
                if (value == null)
                    return Collections.emptyList();
                endpoints.add(value);
            }
            LinkedHashSet<String> addresses = new LinkedHashSet<>();
            for (JSONObject endpoint : endpoints) {
                if (isIppProtocol(endpoint) || !isDiscoveredPrinter(endpoint))
                    return Collections.emptyList();
                byte[] raw = EndpointAddress.parseAddress(endpoint.optString("address"));
                if (!EndpointAddress.isPrivateAddress(raw)) return Collections.emptyList();
                addresses.add(InetAddress.getByAddress(raw).getHostAddress());
            }
            if (addresses.size() != 1) return Collections.emptyList();
            String address = addresses.iterator().next();
            if (address.contains(":")) address = "[" + address + "]";
            return Collections.unmodifiableList(Arrays.asList(EndpointAddress.parse("ipp://" + address + ":631/ipp"),
                    EndpointAddress.parse("ipp://" + address + ":631/ipp/print")));
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    public static String trimNonEmpty(CharSequence value) {
        if (value == null || value.length() == 0 || value.length() > 65_536)
            throw new IllegalArgumentException();
        String trimmed = value.toString().trim();
        if (trimmed.isEmpty() || trimmed.indexOf('\u0000') >= 0) throw new IllegalArgumentException();
        return trimmed;
    }

    public static boolean isIppProtocol(JSONObject value) {
        String protocol = value.optString("protocol").toLowerCase(Locale.ROOT);
        if ("ipp".equals(protocol) || "ipps".equals(protocol)) return true;
        JSONObject endpoint = value.optJSONObject("endpoint");
        String[] uris = {value.optString("uri"), endpoint == null ? "" : endpoint.optString("uri")};
        for (String candidate : uris) {
            String uri = candidate.trim().toLowerCase(Locale.ROOT);
            if (uri.startsWith("ipp:") || uri.startsWith("ipps:")) return true;
        }
        return false;
    }

    public static byte[] decodeUrlTicket(String encoded, int maxBytes) throws IOException {
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(encoded);
            if ((maxBytes >= 0 && decoded.length != maxBytes)
                    || !Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(encoded)) {
                throw new IOException("manual_ticket_encoding");
            }
            return decoded;
        } catch (IllegalArgumentException exception) {
            throw new IOException("manual_ticket_encoding", exception);
        }
    }

    public static int scaleRound(float value, int scale) {
        return Math.round(value * scale);
    }

    public static void requireFields(JSONObject value, String... names) throws IOException {
        if (value == null || value.length() != names.length)
            throw new IOException(L10n.translate("Mesaj privat invalid."));
        for (String name : names) if (!value.has(name)) throw new IOException(L10n.translate("Mesaj privat invalid."));
    }

    public static boolean isA4PaperSize(String value) {
        return value != null && (value.equalsIgnoreCase("iso_a4_210x297mm")
                || value.equalsIgnoreCase("iso-a4") || value.equalsIgnoreCase("a4"));
    }

    public static boolean isRetryableError(Exception error) {
        boolean networkCause = false;
        Throwable current = error;
        for (int depth = 0; current != null && depth < 16; depth++, current = current.getCause()) {
            if (current instanceof SSLException || current instanceof CertificateException
                    || current instanceof SecurityException || current instanceof InterruptedException
                    || current instanceof CancellationException || current instanceof InterruptedIOException && !(current instanceof SocketTimeoutException)) return false;
            if (current instanceof PrintException p && (p.uncertain || p.code >= 1025 && p.code <= 1027)) return false;
            String message = current.getMessage();
            if ("lan_printer_auth_required".equals(message) || "lan_printer_identity_changed".equals(message)
                    || "lan_cancelled".equals(message)
                    || "lan_redirect_rejected".equals(message)
                    || (message != null && (message.startsWith("lan_tls_") || message.startsWith("tls_"))))
                return false;
            networkCause |= current instanceof IOException;
        }
        return current == null && networkCause;
    }
    public static String pickMediaSize(String mediaDefault, List<String> mediaIds) throws PrintException {
        for (String id : mediaIds) {
            if (isA4PaperSize(id)) return id;
        }
        if (mediaIds.contains("default") && isA4PaperSize(mediaDefault)) return "default";
        throw new PrintException(-1, "lan_media_unsupported", false);
    }

    public static String selectMediaSize(JSONObject attributes) throws PrintException {
        JSONArray mediaIdValues = attributes.optJSONArray("media_ids");
        List<String> mediaIds = new ArrayList<>();
        for (int i = 0; mediaIdValues != null && i < mediaIdValues.length(); i++) {
            mediaIds.add(mediaIdValues.optString(i));
        }
        return pickMediaSize(attributes.optString("media_default"), mediaIds);
    }

    public static String normalizeWindowsCode(String code) throws IOException {
        String compact = code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        if (!compact.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{12}"))
            throw new IOException(L10n.translate("Introdu cele 12 caractere din Windows."));
        return compact;
    }

    public static JSONObject parseJsonLimited(String text, int maxCharacters) throws IOException, JSONException {
        if (text == null || text.length() > maxCharacters)
            throw new IOException(L10n.translate("Mesaj privat invalid."));
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            // strict parsing mode
            reader.setStrictness(Strictness.STRICT);
            JSONObject result = readJsonObject(reader, 0);
            if (reader.peek() != TOKEN_END_DOCUMENT)
                throw new IOException(L10n.translate("Mesaj privat invalid."));
            return result;
        }
    }

    public static boolean isDiscoveredPrinter(JSONObject info) {
        if (info.optBoolean("verified") || isIppProtocol(info)) return false;
        String source = info.optString("source").toLowerCase(Locale.ROOT);
        String protocol = info.optString("protocol").toLowerCase(Locale.ROOT);
        return (("mdns".equals(source) || "slp".equals(source))
                && ("raw".equals(protocol) || "lpr".equals(protocol)))
                || ("ws-discovery".equals(source) && "wsd".equals(protocol)
                && Boolean.TRUE.equals(info.opt("wsd_printer")));
    }

    public static JSONObject readJsonObject(JsonReader reader, int depth) throws IOException, JSONException {
        if (depth > 4 || reader.peek() != TOKEN_BEGIN_OBJECT)
            throw new IOException(L10n.translate("Mesaj privat invalid."));
        JSONObject object = new JSONObject();
        Set<String> names = new HashSet<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.length() > 64 || names.size() >= 40 || !names.add(name))
                throw new IOException(L10n.translate("Mesaj privat invalid."));
            JsonToken type = reader.peek();
            if (type == TOKEN_BEGIN_OBJECT) object.put(name, readJsonObject(reader, depth + 1));
            else if (type == TOKEN_STRING) object.put(name, reader.nextString());
            else if (type == TOKEN_BOOLEAN) object.put(name, reader.nextBoolean());
            else if (type == TOKEN_NUMBER) {
                String number = reader.nextString();
                if (!number.matches("-?(0|[1-9][0-9]*)"))
                    throw new IOException(L10n.translate("Mesaj privat invalid."));
                object.put(name, Long.parseLong(number));
            } else throw new IOException(L10n.translate("Mesaj privat invalid."));
        }
        reader.endObject();
        return object;
    }

    public static long observeFirstOpen(SealedStore store, DirectShareClient client, long now) throws IOException, JSONException {
        String name = Build.MODEL;
        synchronized (PairingCodes.class) {
            JSONObject info = store.getSessionInfo();
            String account = info.optString("account_id");
            String finalToken = info.optString("token");
            if (!account.isEmpty() && finalToken.isEmpty()) return FIRST_OPEN_INTERVAL_MS;
            if (!client.source.equals(finalToken)) {
                throw new IOException("Observation session changed");
            }
            LocalPrinterCatalog.normalizeServerUrl(info.optString("origin"));
            if (!client.storage.equals(ServerConfig.origin())) {
                throw new IOException("Observation session changed");
            }
            String proof = store.getSecret("first_open_proof", "");
            if (proof.isEmpty()) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                StringBuilder value = new StringBuilder();
                for (byte b : random) value.append(String.format(Locale.ROOT, "%02x", b & 255));
                proof = value.toString();
                store.putSecret("first_open_proof", proof);
            }
            if (!proof.matches("[a-f0-9]{64}"))
                throw new IOException("Retained observation proof is invalid");
            String scope = info.optString("origin") + "|" + account + "|1.1.1";
            JSONObject state = new JSONObject(store.getSecret("first_open_state", "{}"));
            boolean sameScope = scope.equals(state.optString("scope"));
            long waitUntil = state.optLong("next_at") - now;
            if (sameScope && waitUntil > 0 && waitUntil <= FIRST_OPEN_INTERVAL_MS) return waitUntil;
            try {
                JSONObject reply = client.postJson("/v1/mobile-presence",
                        new JSONObject().put("proof", proof).put("name", name).put("version", "1.1.1"));
                if (!reply.optBoolean("ok") || (!account.isEmpty() && !reply.optBoolean("linked"))) {
                    throw new IOException("Observation was not accepted");
                }
                if (info.toString().equals(store.getSessionInfo().toString())
                        && proof.equals(store.getSecret("first_open_proof", ""))) {
                    if (reply.optString("id").matches("[a-f0-9]{32}"))
                        store.putSecret("first_open_public_id", reply.getString("id"));
                    store.putSecret("first_open_state", new JSONObject().put("scope", scope)
                            .put("next_at", now + FIRST_OPEN_INTERVAL_MS)
                            .put("failures", 0).toString());
                }
                return FIRST_OPEN_INTERVAL_MS;
            } catch (Exception error) {
                int failures = Math.min(5, (sameScope ? state.optInt("failures") : 0) + 1);
                long delay = failures >= 5 ? FIRST_OPEN_INTERVAL_MS
                        : 15000L << (failures - 1);
                if (error instanceof HttpStatusException && ((HttpStatusException) error).code == 429)
                    delay = Math.min(FIRST_OPEN_INTERVAL_MS, Math.max(delay, ((HttpStatusException) error).retryAfter));
                if (info.toString().equals(store.getSessionInfo().toString())
                        && proof.equals(store.getSecret("first_open_proof", "")))
                    store.putSecret("first_open_state", new JSONObject().put("scope", scope)
                            .put("next_at", now + delay).put("failures", failures).toString());
                return delay;
            }
        }
    }

    public static boolean isHttpsUrl(String value) {
        try {
            URI uri = new URI(value);
            return value.length() <= 4_096
                    && "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getRawUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

}
