/*
 * Runs a throttled discovery pass that refreshes a per-owner mailbox of LAN printer lists, and
 * reads that mailbox back as a flat list. fetchPrinters walks the caller's device list
 * round-robin, reuses or creates a pending request per device, posts or polls it through the
 * relay, and checks the reply with validateStatusResponse. It then decrypts the reply with
 * decryptPrinters and stores the printers under the device id. listCachedPrinters flattens the
 * entries that isCacheValid still accepts. Both sides compare entries against
 * LocalPrinterCatalog.bootCount, and the busy flag keeps discovery passes from overlapping. Each
 * rejected input raises the same IOException from untrustedHintError.
 */
package app.printing;

import android.content.Context;
import android.net.Network;
import android.os.Looper;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// LAN printer hints. Requests are signed and encrypted for the printer device,
// posted through the relay, and the encrypted, signed response is verified
// before its printers are cached for the current network and boot marker.
public abstract class LanHintUtil {
    /**
     * Lifetime of a request in seconds. decryptPrinters rejects a request whose expires_at lies
     * more than 120 s ahead, so this value must stay at or below 120.
     */
    private static final long REQUEST_TTL_SECONDS = 90L;
    /**
     * Five minutes, or 300000 ms. isCacheValid also refuses entries whose valid_until lies further
     * than this past observed_at.
     */
    private static final long CACHE_TTL_MILLIS = 5 * 60_000L;
    /**
     * Caps how many devices one pass contacts. The next_index rotation lets later passes reach the
     * remaining devices.
     */
    private static final int MAX_BATCH = 4;
    /**
     * Caps pending requests. Only devices with no pending entry are held back; stale entries can
     * still be replaced.
     */
    private static final int MAX_PENDING_ENTRIES = 32;
    private static final int MAX_RENDERED_PRINTERS = 16;
    private static final int MAX_ENVELOPE_CHARS = 32_768;
    private static final int MAX_CACHE_LIST = 128;
    private static final int MAX_ACTIVE_SINCE_START = 128;
    /**
     * The limits below bound readJsonValue. Depth 0 through 4 is accepted, so at most five nested
     * levels.
     */
    private static final int OBJECT_DEPTH = 4;
    private static final int ARRAY_LENGTH = 16;
    private static final int OBJECT_LENGTH = 20;
    private static final int STRING_LENGTH = 2_048;
    /**
     * Compared with the character length of the decoded claims string in parseJsonObject.
     */
    private static final int HINT_JSON_BYTES = 16_384;
    /**
     * Bounds the decoded ciphertext body, excluding the 16-byte tag.
     */
    private static final int RESPONSE_JWT_BYTES = 24_576;
    private static final int HEADER_JSON_BYTES = 1_536;
    /**
     * Set only by the compareAndSet in fetchPrinters and cleared in its finally block.
     */
    public static final AtomicBoolean busy = new AtomicBoolean();

    /**
     * Returns an empty array when there is no session token or entitlement, and also on any
     * exception. A partial list is never returned.
     */
    public static JSONArray listCachedPrinters(SealedStore store) {
        JSONArray transformed = new JSONArray();
        try {
            JSONObject session = store.getSessionInfo();
            EntitlementInfo entitlement = OwnerUtils.loadPlanSnapshot(store);
            if (session.optString("token").isEmpty() || entitlement == null) return transformed;
            // loadMailbox replaces a mailbox written for another owner or installation with an
            // empty one, so only this session's entries are listed.
            JSONObject mailbox = loadMailbox(store, entitlement.installationId, session);
            JSONObject cached = mailbox.getJSONObject("cached");
            long now = System.currentTimeMillis();
            // The 128-item cap is checked in both loops, so it bounds the total across all
            // devices, not the count per device.
            for (Iterator<String> entries = cached.keys(); entries.hasNext()
                    && transformed.length() < MAX_CACHE_LIST; ) {
                String id = entries.next();
                JSONObject entry = cached.getJSONObject(id);
                JSONObject pin;
                try {
                    pin = OwnerUtils.loadPrivatePin(store, id, session);
                } catch (Exception ignored) {
                    continue;
                }
                // Entries from an older boot marker, with mismatched identity fields, or past
                // their window are skipped but stay stored until pruneExpired runs.
                if (!isCacheValid(entry, pin, now)) continue;
                JSONArray printers = entry.getJSONArray("printers");
                for (int index = 0; index < printers.length()
                        && transformed.length() < MAX_CACHE_LIST; index++) {
                    // Each printer is rebuilt from its string form, so the added routing fields go
                    // on a new object and the mailbox's stored printer is left unchanged.
                    JSONObject copy = new JSONObject(
                            printers.getJSONObject(index).toString())
                            .put("device_id", id)
                            .put("network_handle", entry.getLong("network_handle"))
                            .put("boot_marker", entry.getInt("boot_marker"))
                            .put("valid_until", entry.getLong("valid_until"));
                    transformed.put(copy);
                }
            }
        } catch (Exception ignored) {
            transformed = new JSONArray();
        }
        return transformed;
    }

    // Must run on a worker thread. Only one discovery pass runs at a time;
    // concurrent callers get the cached view.
    public static JSONArray fetchPrinters(Context context, SealedStore store,
                                          JSONArray source) {
        // Network I/O, key access and store writes below must not block the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("lan_hints_require_worker");
        }
        // This return sits outside the try block, so the finally does not clear a flag that
        // another caller still holds.
        if (!busy.compareAndSet(false, true)) return listCachedPrinters(store);
        try {
            JSONObject session = store.getSessionInfo();
            EntitlementInfo entitlement = OwnerUtils.loadPlanSnapshot(store);
            Network network = LanIppTransport.findUsableNetwork(context);
            // Missing prerequisites fall back to whatever cache is still valid.
            if (session.optString("token").isEmpty() || entitlement == null
                    || network == null || source == null) return listCachedPrinters(store);
            LocalPrinterCatalog.refreshNetworkState(context, network);
            // Read after refreshNetworkState so that new requests and cache entries carry the
            // current marker.
            int bootMarker = LocalPrinterCatalog.bootCount;
            // A negative marker makes isCacheValid reject every entry, so an empty array is
            // returned instead of the cached view.
            if (bootMarker < 0) return new JSONArray();
            long networkHandle = network.getNetworkHandle();
            long now = System.currentTimeMillis();
            JSONObject mailbox = loadMailbox(store, entitlement.installationId,
                    session);
            JSONObject pending = mailbox.getJSONObject("pending");
            JSONObject cached = mailbox.getJSONObject("cached");
            // pruneExpired edits the same nested objects that pending and cached refer to, so
            // expired entries are gone before the loop reads them.
            pruneExpired(mailbox, now);
            DirectShareClient relay = new DirectShareClient(
                    session.getString("origin"), session.getString("token"));
            FirstHandoffStore signer = new FirstHandoffStore(context, 0);
            int total = Math.min(source.length(), MAX_ACTIVE_SINCE_START);
            // Resumes where the previous pass stopped. For example, with 10 devices and next_index
            // 7, the visit order is 7, 8, 9, 0, 1 and so on.
            int offset = total == 0 ? 0
                    : mailbox.optInt("next_index") % total;
            int candidatesChecked = 0;
            // Only devices that pass the checks count toward MAX_BATCH. Offline, malformed or
            // up-to-date devices do not use up the batch.
            for (int index = 0; index < total && candidatesChecked < MAX_BATCH;
                    index++) {
                JSONObject printer = source.optJSONObject((offset + index) % total);
                if (printer == null || !printer.optBoolean("online")) continue;
                String id = printer.optString("id");
                if (!id.matches("[a-f0-9]{32}")) continue;
                JSONObject pin;
                try {
                    pin = OwnerUtils.loadPrivatePin(store, id, session);
                } catch (Exception ignored) {
                    continue;
                }
                try {
                    // The && binds tighter than the ||. A device is skipped if its pin names
                    // another installation, or if it has a valid cache entry that was taken on
                    // this same network handle.
                    if (!entitlement.installationId.equals(pin.getString("installation_id"))
                            || isCacheValid(cached.optJSONObject(id), pin, now)
                            && cached.optJSONObject(id).optLong("network_handle") == networkHandle) {
                        continue;
                    }
                } catch (Exception ignored) {
                    continue;
                }
                // Counted before the pending-limit check, so a device held back by
                // MAX_PENDING_ENTRIES still uses a batch slot.
                candidatesChecked++;
                // Stores the position after this device. With 10 devices, offset 7 and index 5,
                // this gives (12 % 10 + 1) % 10 = 3.
                mailbox.put("next_index", ((offset + index) % total + 1) % total);
                JSONObject hint = pending.optJSONObject(id);
                // A pending request is reused only while it is unexpired, was made for this
                // network and boot marker, and matches the pin's identity. Otherwise a fresh
                // signed request replaces it.
                if (hint == null
                        || hint.optLong("expires_at") <= now / 1000
                        || hint.optLong("network_handle") != networkHandle
                        || hint.optInt("boot_marker", -1) != bootMarker
                        || !sameIdentity(hint, pin)) {
                    if (pending.length() >= MAX_PENDING_ENTRIES && hint == null) continue;
                    hint = createHintRequest(pin, signer, now / 1000, networkHandle)
                            .put("boot_marker", bootMarker);
                    pending.put(id, hint);
                }
                // Persisted before any network call, so the request id and rotation index are
                // stored even if the exchange below throws.
                saveMailbox(store, session, mailbox);
                try {
                    JSONObject response;
                    // The first attempt posts the envelope and later passes poll by request_id. A
                    // 404 from polling resends the same envelope under the same request id.
                    if (!hint.optBoolean("posted")) {
                        response = postHintRequest(relay, hint);
                    } else try {
                        response = relay.getJson("/v2/lan/hints/"
                                + hint.getString("request_id"));
                    } catch (HttpStatusException polling) {
                        if (polling.statusCode != 404) throw polling;
                        response = postHintRequest(relay, hint);
                    }
                    // The session may have changed while the request was in flight.
                    JSONObject current = store.getSessionInfo();
                    // On a change, the pass ends without saving, because saveMailbox would refuse
                    // the write.
                    if (!OwnerUtils.sameOwner(session, current)
                            || !session.optString("token").equals(
                            current.optString("token"))) {
                        return new JSONArray();
                    }
                    // Set before validation. If validation throws, the final save still records
                    // posted, so the next pass polls instead of posting again.
                    hint.put("posted", true);
                    validateStatusResponse(response, hint);
                    // A pending status leaves the request in place for a later pass to poll.
                    if ("ready".equals(response.getString("status"))) {
                        long readAt = System.currentTimeMillis();
                        JSONArray received = decryptPrinters(
                                response.getString("envelope"), hint, pin,
                                readAt / 1000);
                        // If the network changed during the exchange, the decrypted printers are
                        // dropped and the pending request remains. The continue skips the save at
                        // the end of the try block, but the save after the loop still runs.
                        Network currentNetwork = LanIppTransport.findUsableNetwork(context);
                        if (currentNetwork == null
                                || currentNetwork.getNetworkHandle() != networkHandle) {
                            continue;
                        }
                        // The identity fields copied here are what sameIdentity in isCacheValid
                        // later matches against the pin. valid_until is readAt plus 300000 ms.
                        cached.put(id, new JSONObject()
                                .put("printers", received)
                                .put("device_id", id)
                                .put("installation_id", entitlement.installationId)
                                .put("sender_kid", pin.getString("sender_kid"))
                                .put("recipient_kid", pin.getString("recipient_kid"))
                                .put("network_handle", networkHandle)
                                .put("boot_marker", bootMarker)
                                .put("observed_at", readAt)
                                .put("valid_until", readAt + CACHE_TTL_MILLIS));
                        // Removed so that the next refresh of this device builds a new request
                        // with a new response key.
                        pending.remove(id);
                    }
                    saveMailbox(store, session, mailbox);
                } catch (HttpStatusException e) {
                    // A revoked grant clears both the pending and cached state for the device, and
                    // the change is saved at once.
                    if ("grant_revoked".equals(e.errorCode)) {
                        pending.remove(id);
                        cached.remove(id);
                        saveMailbox(store, session, mailbox);
                    }
                    // Authentication failures and server errors end the pass. Other HTTP errors
                    // move on to the next device.
                    if (e.statusCode == 401 || e.statusCode == 403
                            || e.statusCode >= 500) break;
                } catch (IOException e) {
                    // This also catches untrustedHintError from validation or decryption, which
                    // ends the whole pass.
                    break;
                }
            }
            // The returned list comes from the stored mailbox, so it goes through the same
            // validity filter as any other read.
            saveMailbox(store, session, mailbox);
            return listCachedPrinters(store);
        } catch (Exception ignored) {
            // JSON errors, crypto failures and saveMailbox refusals fall back to the cached view.
            return listCachedPrinters(store);
        } finally {
            busy.set(false);
        }
    }

    /**
     * Sends only the device id, request id and envelope. The response key and nonce kept in the
     * hint never leave the device in clear.
     */
    public static JSONObject postHintRequest(DirectShareClient relay,
            JSONObject hint) throws IOException, JSONException {
        return relay.postJson("/v2/lan/hints/requests", new JSONObject()
                .put("device_id", hint.getString("device_id"))
                .put("request_id", hint.getString("request_id"))
                .put("envelope", hint.getString("envelope")));
    }

    /**
     * Cached entries expire by valid_until in milliseconds. Pending entries expire by expires_at
     * in seconds, or once created_at is more than 120 s old. For example, created_at 1000 with now
     * at 1121 s is removed.
     */
    public static void pruneExpired(JSONObject mailbox, long nowMillis)
            throws JSONException {
        for (String collection : new String[]{"cached", "pending"}) {
            JSONObject entries = mailbox.getJSONObject(collection);
            // names() gives a separate key array, so removing entries inside the loop does not
            // disturb the iteration.
            JSONArray names = entries.names();
            if (names == null) continue;
            for (int index = 0; index < names.length(); index++) {
                String id = names.getString(index);
                JSONObject entry = entries.optJSONObject(id);
                // A value that is not an object counts as expired and is dropped.
                boolean expired = entry == null || ("cached".equals(collection)
                        ? entry.optLong("valid_until") <= nowMillis
                        : entry.optLong("expires_at") <= nowMillis / 1000
                        || entry.optLong("created_at") + 120L
                            < nowMillis / 1000);
                if (expired) entries.remove(id);
            }
        }
    }

    /**
     * Stored data over 512 KiB of characters is rejected. A mailbox for a different owner or
     * installation, or one missing either map, is replaced by an empty one that is not saved here.
     */
    public static JSONObject loadMailbox(SealedStore store, String ownerInstallation,
                                         JSONObject session) throws IOException, JSONException {
        String data = store.getSecret("local_hint_mailbox_v1", "{}");
        if (data.length() > 512 * 1024) {
            throw untrustedHintError();
        }
        JSONObject mailbox = new JSONObject(data);
        if (!OwnerUtils.sameOwner(mailbox.optJSONObject("owner"), session)
                || !ownerInstallation.equals(mailbox.optString("installation_id"))
                || mailbox.optJSONObject("pending") == null
                || mailbox.optJSONObject("cached") == null) {
            mailbox = new JSONObject()
                    .put("owner", OwnerUtils.buildOwner(session))
                    .put("installation_id", ownerInstallation)
                    .put("pending", new JSONObject())
                    .put("cached", new JSONObject())
                    .put("next_index", 0);
        }
        return mailbox;
    }

    /**
     * Refuses the write if the session's owner or token changed since the pass began, or if the
     * serialized mailbox exceeds 512 KiB.
     */
    public static void saveMailbox(SealedStore store, JSONObject expectedSession,
                                   JSONObject mailbox) throws IOException {
        JSONObject current = store.getSessionInfo();
        if (!OwnerUtils.sameOwner(expectedSession, current)
                || !expectedSession.optString("token").equals(current.optString("token"))
                || mailbox.toString().length() > 512 * 1024) {
            throw untrustedHintError();
        }
        store.put2("local_hint_mailbox_v1", mailbox.toString());
    }

    /**
     * The pin's sender_kid must match the id derived from the local signing key, or no request is
     * built. The returned object keeps response_key and nonce as base64url strings, which
     * decryptPrinters later needs. The raw arrays are zeroed in the finally block.
     */
    public static JSONObject createHintRequest(JSONObject pin, FirstHandoffStore handoff,
                                               long nowSeconds, long networkHandle)
            throws com.nimbusds.jose.JOSEException, IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException, ParseException,
            JSONException {
        String senderKid = Base64Url.senderKid(handoff);
        if (!senderKid.equals(pin.getString("sender_kid"))) {
            throw untrustedHintError();
        }
        byte[] responseKey = new byte[32];
        byte[] nonce = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(responseKey);
        random.nextBytes(nonce);
        byte[] payload = null;
        try {
            JSONObject request = new JSONObject()
                    .put("purpose", "qri-lan-hints-v1")
                    .put("request_id", UUID.randomUUID().toString());
            String deviceId = pin.getString("device_id");
            Checks.validateIdentity(deviceId);
            request.put("device_id", deviceId);
            String installationId = pin.getString("installation_id");
            Checks.validateIdentity(installationId);
            request.put("installation_id", installationId)
                    .put("sender_kid", senderKid)
                    .put("recipient_kid", pin.getString("recipient_kid"))
                    .put("nonce", com.nimbusds.jose.util.Base64URL.encode(nonce).toString())
                    .put("response_key", com.nimbusds.jose.util.Base64URL.encode(responseKey).toString())
                    .put("expires_at", nowSeconds + REQUEST_TTL_SECONDS);
            // The request is signed first, and the signed token is then encrypted to the
            // recipient's public key, so only that device can read it.
            String token = Base64Url.signJwt(request, "qri-lan-hint-request+jwt", handoff);
            payload = token.getBytes(StandardCharsets.US_ASCII);
            String envelope = Base64Url.encryptJwe(payload,
                    "qri-lan-hint-request+jwe", pin.getJSONObject("recipient_jwk"),
                    pin.getString("recipient_kid"));
            // Envelopes over 8192 characters are rejected.
            if (envelope.length() > 8 * 1024) throw untrustedHintError();
            return request.put("envelope", envelope)
                    .put("network_handle", networkHandle)
                    .put("created_at", nowSeconds)
                    .put("posted", false);
        } finally {
            Arrays.fill(responseKey, (byte) 0);
            Arrays.fill(nonce, (byte) 0);
            if (payload != null) Arrays.fill(payload, (byte) 0);
        }
    }

    // Decrypts the AES-GCM response envelope and verifies the signed token inside it.
    public static JSONArray decryptPrinters(String envelope, JSONObject request,
                                            JSONObject pin, long nowSeconds)
            throws com.nimbusds.jose.JOSEException, IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, ParseException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // The request must match the pin and must not have expired. For example, at now 1000,
        // expires_at 1090 passes and 1121 fails the 120 s ceiling.
        if (envelope == null || envelope.length() > MAX_ENVELOPE_CHARS
                || !sameIdentity(request, pin)
                || request.getLong("expires_at") <= nowSeconds
                || request.getLong("expires_at") > nowSeconds + 120L) {
            throw untrustedHintError();
        }
        // A limit of -1 keeps trailing empty segments, so they still count toward the three-part
        // check.
        String[] parts = envelope.split("\\.", -1);
        if (parts.length != 3) throw untrustedHintError();
        byte[] responseKey = Base64Url.decodeUrl(request.getString("response_key"), 32);
        byte[] plaintext = null;
        byte[] combined = null;
        try {
            byte[] iv = Base64Url.decodeUrl(parts[0], 12);
            byte[] body = Base64Url.decodeUrl(parts[1], -1);
            byte[] tag = Base64Url.decodeUrl(parts[2], 16);
            if (body.length < 1 || body.length > RESPONSE_JWT_BYTES) {
                throw untrustedHintError();
            }
            // Java's GCM decryption expects the tag appended after the ciphertext in one array.
            combined = Arrays.copyOf(body, body.length + tag.length);
            System.arraycopy(tag, 0, combined, body.length, tag.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(responseKey, "AES"),
                    new GCMParameterSpec(128, iv));
            // The request id, device and installation are bound as additional data. A reply meant
            // for another request fails the tag check.
            cipher.updateAAD(buildSigningInput(request));
            plaintext = cipher.doFinal(combined);
            // Any byte with the high bit set means non-ASCII content and is rejected before the
            // bytes are decoded.
            for (byte value : plaintext) if (value < 0) throw untrustedHintError();
            String token = new String(plaintext, StandardCharsets.US_ASCII);
            String[] tokenParts = token.split("\\.", -1);
            if (tokenParts.length != 3 || tokenParts[0].length() > 2048) {
                throw untrustedHintError();
            }
            JSONObject header = PairingCodes.parseJsonLimited(new String(Base64Url.decodeUrl(
                    tokenParts[0], -1), StandardCharsets.UTF_8),
                    HEADER_JSON_BYTES);
            PairingCodes.requireFields(header, "alg", "kid", "typ");
            // The token must be RS256, of the expected response type, and keyed by the same
            // recipient kid that the request was encrypted to.
            if (!"RS256".equals(header.getString("alg"))
                    || !"qri-lan-hint-response+jwt".equals(header.getString("typ"))
                    || !pin.getString("recipient_kid").equals(header.getString("kid"))) {
                throw untrustedHintError();
            }
            Base64Url.decodeUrl(tokenParts[2], 384);
            com.nimbusds.jwt.SignedJWT signature = com.nimbusds.jwt.SignedJWT.parse(token);
            com.nimbusds.jose.jwk.RSAKey key = Base64Url.parsePublicKey(pin.getString("recipient_kid"),
                    pin.getJSONObject("recipient_jwk"));
            // The signature is checked against the recipient public key from the pin, so the relay
            // cannot forge the printer list.
            if (!signature.verify(new com.nimbusds.jose.crypto.RSASSAVerifier(key))) throw untrustedHintError();
            JSONObject claims = parseJsonObject(new String(Base64Url.decodeUrl(
                    tokenParts[1], -1), StandardCharsets.UTF_8));
            PairingCodes.requireFields(claims, "purpose", "request_id", "device_id",
                    "installation_id", "sender_kid", "recipient_kid", "nonce",
                    "expires_at", "printers");
            if (!"qri-lan-hints-v1".equals(claims.getString("purpose"))) {
                throw untrustedHintError();
            }
            // The claims must echo every identity field and the nonce of this request.
            for (String field : new String[]{"request_id", "device_id",
                    "installation_id", "sender_kid", "recipient_kid", "nonce"}) {
                if (!request.getString(field).equals(claims.getString(field))) {
                    throw untrustedHintError();
                }
            }
            // The bounded parser returns integers as Long, so the instanceof check rejects strings
            // and any other types. The response may not outlive its request.
            if (!(claims.get("expires_at") instanceof Long)
                    || claims.getLong("expires_at") <= nowSeconds
                    || claims.getLong("expires_at") > request.getLong("expires_at")) {
                throw untrustedHintError();
            }
            JSONArray raw = claims.getJSONArray("printers");
            if (raw.length() > MAX_RENDERED_PRINTERS) throw untrustedHintError();
            HashSet<String> keys = new HashSet<>();
            for (int index = 0; index < raw.length(); index++) {
                JSONObject printer = raw.getJSONObject(index);
                PairingCodes.requireFields(printer, "printer_key", "name", "address", "uri",
                        "printer_uuid", "make_model", "media_default");
                String printerKey = readBoundedString(printer, "printer_key", 128, false);
                // Printer keys must be 64 lowercase hex characters and unique within the reply.
                if (!printerKey.matches("[a-f0-9]{64}") || !keys.add(printerKey)) {
                    throw untrustedHintError();
                }
                readBoundedString(printer, "name", 512, false);
                byte[] address = EndpointAddress.parseAddress(
                        readBoundedString(printer, "address", 128, false));
                // Only private addresses are accepted as printer endpoints.
                if (!EndpointAddress.isPrivateAddress(address)) {
                    throw untrustedHintError();
                }
                String uri = readBoundedString(printer, "uri", 2048, true);
                // A non-null uri must resolve to the same address bytes as the address field.
                if (uri != null && !Arrays.equals(EndpointAddress.parse(uri).getAddress(), address)) {
                    throw untrustedHintError();
                }
                readBoundedString(printer, "printer_uuid", 256, true);
                readBoundedString(printer, "make_model", 512, true);
                // media_default may be null. Otherwise its id is restricted to letters, digits,
                // underscore and hyphen, and both dimensions must lie within 100 to 200000.
                if (!printer.isNull("media_default")) {
                    JSONObject media = printer.getJSONObject("media_default");
                    PairingCodes.requireFields(media, "id", "label", "width_mils", "height_mils");
                    if (!readBoundedString(media, "id", 128, false).matches("[a-zA-Z0-9_-]+")) {
                        throw untrustedHintError();
                    }
                    readBoundedString(media, "label", 256, false);
                    for (String field : new String[]{"width_mils", "height_mils"}) {
                        if (!(media.get(field) instanceof Long)
                                || media.getLong(field) < 100 || media.getLong(field) > 200000) {
                            throw untrustedHintError();
                        }
                    }
                }
            }
            return raw;
        } finally {
            // Runs on success and on failure, so the key and plaintext do not stay in memory.
            Arrays.fill(responseKey, (byte) 0);
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
            if (combined != null) Arrays.fill(combined, (byte) 0);
        }
    }

    /**
     * Produces the ASCII lines qri-lan-hint-v1, request_id, device_id and installation_id joined
     * by newlines. The relay must use the same string as additional data when encrypting the
     * reply.
     */
    public static byte[] buildSigningInput(JSONObject request) throws JSONException {
        return ("qri-lan-hint-v1\n" + request.getString("request_id") + "\n"
                + request.getString("device_id") + "\n"
                + request.getString("installation_id"))
                .getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Only pending and ready are accepted, and only ready requires an envelope. Either status must
     * echo the request id, device and installation.
     */
    public static void validateStatusResponse(JSONObject response,
                                              JSONObject request) throws IOException, JSONException {
        String status = response.optString("status");
        if (!"pending".equals(status) && !"ready".equals(status)) {
            throw untrustedHintError();
        }
        if ("ready".equals(status)) PairingCodes.requireFields(response, "status", "request_id",
                "device_id", "installation_id", "expires_at", "envelope");
        else PairingCodes.requireFields(response, "status", "request_id", "device_id",
                "installation_id", "expires_at");
        for (String field : new String[]{"request_id", "device_id", "installation_id"}) {
            if (!request.getString(field).equals(response.getString(field))) {
                throw untrustedHintError();
            }
        }
    }

    /**
     * For example, with observed_at 1000000 and valid_until 1300000, a check at 1200000 passes and
     * one at 1300000 fails. A window longer than 300000 ms is rejected even while it is unexpired.
     */
    public static boolean isCacheValid(JSONObject entry, JSONObject pin,
                                       long now) {
        if (entry == null || !sameIdentity(entry, pin)
                || entry.optJSONArray("printers") == null) {
            return false;
        }
        int bootMarker = LocalPrinterCatalog.bootCount;
        return bootMarker >= 0
                && entry.optInt("boot_marker", -1) == bootMarker
                && entry.optLong("network_handle") != 0
                && entry.optLong("observed_at") <= now
                && entry.optLong("valid_until") > now
                && entry.optLong("valid_until") <= entry.optLong("observed_at")
                + CACHE_TTL_MILLIS;
    }

    /**
     * Missing fields read as empty strings, so two objects that both lack a field still match on
     * it. The final check makes an empty installation_id fail.
     */
    public static boolean sameIdentity(JSONObject left, JSONObject right) {
        for (String field : new String[]{"device_id", "installation_id",
                "sender_kid", "recipient_kid"}) {
            if (!right.optString(field).equals(left.optString(field))) return false;
        }
        return !right.optString("installation_id").isEmpty();
    }

    /**
     * Only an explicit null counts as absent for nullable fields. Numbers and other types are
     * rejected rather than converted, as are empty values, overlong values and values with control
     * characters.
     */
    public static String readBoundedString(JSONObject object, String field,
                                           int maximum, boolean nullable)
            throws IOException, JSONException {
        if (nullable && object.isNull(field)) return null;
        Object raw = object.get(field);
        if (!(raw instanceof String)) throw untrustedHintError();
        String value = (String) raw;
        if (value.isEmpty() || value.length() > maximum
                || value.chars().anyMatch(Character::isISOControl)) {
            throw untrustedHintError();
        }
        return value;
    }

    /**
     * The root must be a JSON object with nothing after it. This runs after the lenient reader,
     * which would otherwise accept a trailing value.
     */
    public static JSONObject parseJsonObject(String value) throws IOException, JSONException {
        if (value.length() > HINT_JSON_BYTES) throw untrustedHintError();
        try (JsonReader reader = new JsonReader(new StringReader(value))) {
            reader.setLenient(true);
            Object object = readJsonValue(reader, 0);
            if (!(object instanceof JSONObject) || reader.peek() != JsonToken.END_DOCUMENT) {
                throw untrustedHintError();
            }
            return (JSONObject) object;
        }
    }

    // Bounded reader: accepts objects, arrays, strings, non-negative integers and null only.
    public static Object readJsonValue(JsonReader reader, int depth)
            throws IOException, JSONException {
        if (depth > OBJECT_DEPTH) throw untrustedHintError();
        JsonToken token = reader.peek();
        if (token == JsonToken.BEGIN_OBJECT) {
            JSONObject object = new JSONObject();
            HashSet<String> names = new HashSet<>();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Names are limited to 64 characters, objects to 20 members, and duplicate names
                // are rejected instead of being overwritten.
                if (name.length() > 64 || names.size() >= OBJECT_LENGTH
                        || !names.add(name)) throw untrustedHintError();
                object.put(name, readJsonValue(reader, depth + 1));
            }
            reader.endObject();
            return object;
        }
        if (token == JsonToken.BEGIN_ARRAY) {
            JSONArray array = new JSONArray();
            reader.beginArray();
            while (reader.hasNext()) {
                if (array.length() >= ARRAY_LENGTH) throw untrustedHintError();
                array.put(readJsonValue(reader, depth + 1));
            }
            reader.endArray();
            return array;
        }
        if (token == JsonToken.STRING) {
            String value = reader.nextString();
            if (value.length() > STRING_LENGTH) throw untrustedHintError();
            return value;
        }
        if (token == JsonToken.NULL) {
            reader.nextNull();
            return JSONObject.NULL;
        }
        if (token == JsonToken.NUMBER) {
            String digits = reader.nextString();
            // Only plain decimal digits without a leading zero are accepted. For example, 0 and 42
            // pass, while 042, -1 and 1.5 throw.
            if (!digits.matches("0|[1-9][0-9]{0,18}")) throw untrustedHintError();
            return Long.parseLong(digits);
        }
        // Booleans and any other token reach this throw.
        throw untrustedHintError();
    }

    /**
     * Every rejection uses one message, and as an IOException it ends the current pass in
     * fetchPrinters.
     */
    public static IOException untrustedHintError() {
        return new IOException("lan_hint_untrusted");
    }

}
