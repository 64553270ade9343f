/*
 * Keeps a print queue as an encrypted JSON manifest of job entries plus one encrypted PDF per
 * entry, both stored through a FileStore and encrypted and decrypted by a DirectShareClient. Queue
 * operations lock the static LOCK, call load (which decrypts, checks scope, migrates failure
 * counters and deletes unreferenced files), edit entries, then call saveManifest, which trims
 * finished entries and re-encrypts. Entries move from waiting_local or creating_remote through
 * transferring, remote_pending or uncertain to delivered or cancelled, each carrying hold,
 * retry_at and failure counters. A second constructor reuses the same fields as a printer
 * selection snapshot, and static helpers keep the remembered last printer.
 */
package app.printing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;

public final class JobStore {
    /**
     * 200 MiB, that is 209,715,200 bytes. enqueue checks it against the summed bytes of open
     * entries plus the new PDF, and ensureSpace checks it against the bytes actually held by the
     * FileStore.
     */
    private static final long QUEUE_LIMIT = 200L * 1024L * 1024L;
    /**
     * The same name is used as the file name and as the name argument passed to encrypt and
     * decrypt.
     */
    private static final String MANIFEST = "manifest.qbox";
    /**
     * Read into a local variable before each use, so a concurrent reassignment cannot turn a
     * non-null check into a null call. Exceptions from its callbacks are swallowed, so a failing
     * listener never undoes a queue change that has already been saved.
     */
    public static volatile FirstHandoffStore deliveryListener;
    /**
     * Static, so every JobStore instance shares it. Two stores over different namespaces still run
     * their queue operations one at a time.
     */
    public static final Object LOCK = new Object();
    /**
     * Holds a FileStore when built by the queue constructor, or the copied connection JSONObject
     * when built as a snapshot. Queue methods cast it to FileStore, so calling them on a snapshot
     * throws ClassCastException.
     */
    public final Object files;
    /**
     * For a queue this is the namespace, which load writes into a new manifest and requires in an
     * existing one. For a snapshot it is the preselected printer id, or empty when none is listed.
     */
    public final String scope;
    /**
     * Holds the DirectShareClient for a queue, or the JSONArray of printer options for a snapshot;
     * findPrinterOption reads it as the latter.
     */
    public final Object crypto;

    /**
     * Snapshot constructor used by fromSession. The arguments are stored as given, with no copying
     * or validation.
     */
    public JobStore(JSONObject connection, JSONArray printers, String selectedId) {
        this.files = connection;
        this.crypto = printers;
        this.scope = selectedId;
    }

    /**
     * Queue constructor. The namespace both scopes the manifest and is handed to the
     * DirectShareClient with the key.
     */
    public JobStore(FileStore files, app.security.KeyMaterial key, String namespace) {
        this.files = files;
        scope = namespace;
        crypto = new DirectShareClient(key, namespace);
    }

    /** Fills in missing failure counters and puts entries over the retry limit on hold. */
    public static void migrateFailures(JSONObject manifest) throws JSONException {
        JSONArray entries = manifest.getJSONArray("entries");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            // Finished entries keep whatever counters they have; only open entries are migrated.
            if (!JobStore.isFinalState(entry.optString("state"))) {
                int failures = Checks.automaticFailures(entry);
                // An existing automatic_failures value is kept, so this only fills in entries
                // written without the field.
                if (!entry.has("automatic_failures")) {
                    entry.put("automatic_failures", failures);
                }
                // The threshold of 5 matches the cap used by scheduleFailure and the skip rule in
                // releaseQuotaHolds. An existing hold is never overwritten: an open entry with
                // hold "quota" and 6 failures stays "quota".
                if (failures >= 5 && entry.optString("hold").isEmpty()) {
                    entry.put("hold", "retry_limit");
                }
            }
        }
    }

    /**
     * checkId runs first, so only lowercase UUID-shaped identifiers ever become file names, and
     * they cannot carry path separators.
     */
    public static String queueFileName(String identifier) throws IOException {
        checkId(identifier);
        return identifier.concat(".qpdf");
    }

    /**
     * Returns the catalog printer to preselect, or null. A stored binding wins when its owner
     * matches the current connection; otherwise it falls back to the plain printer_id setting. Any
     * exception while reading or parsing the binding yields null, not the fallback.
     */
    public static JSONObject lastPrinter(SealedStore settings, JSONObject catalog) {
        if (catalog == null) {
            return null;
        }
        try {
            JSONObject last = new JSONObject(settings.getString("quick_print_last_printer_v1", "{}"));
            // When the stored owner differs from the current connection, control leaves the try
            // and uses the plain printer_id setting instead of the binding.
            if (OwnerUtils.sameOwner(last.optJSONObject("owner"), settings.connection())) {
                JSONObject printer = LocalPrinterCatalog.findPrinter(last.optString("printer_id"), catalog);
                // The device_id must also match, so a printer id that now resolves to a printer on
                // another device is not preselected.
                if (printer != null && last.optString("device_id").equals(printer.optString("device_id"))) {
                    return printer;
                }
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        // With no plain setting, the catalog's own printer_id field is the last choice.
        String printerId = settings.getString("printer_id", "");
        if (printerId.isEmpty()) {
            return LocalPrinterCatalog.findPrinter(catalog.optString("printer_id"), catalog);
        }
        return LocalPrinterCatalog.findPrinter(printerId, catalog);
    }

    /**
     * verifyConnection throws before anything is written when the owner or token no longer
     * matches. The binding is stored with the canonical owner that lastPrinter later compares
     * against the connection.
     */
    public static void rememberLastPrinter(SealedStore settings, JSONObject ownerRecord, JSONObject printer)
            throws IOException, JSONException {
        verifyConnection(ownerRecord, settings.connection());
        JSONObject last = LocalPrinterCatalog.buildBinding(printer);
        last.put("owner", OwnerUtils.canonicalOwner(ownerRecord));
        settings.putString("quick_print_last_printer_v1", last.toString());
    }

    /**
     * Both records must have the same owner and the same non-empty token. Two records that both
     * lack a token still fail.
     */
    public static void verifyConnection(JSONObject connection, JSONObject current) throws IOException {
        if (!OwnerUtils.sameOwner(connection, current) || connection.optString("token").isEmpty()
                || !connection.optString("token").equals(current.optString("token"))) {
            throw new IOException(L10n.translate("Conectarea s-a schimbat. Alege din nou imprimanta \u00eenainte de trimitere."));
        }
    }

    /**
     * A retained copy is a delivered entry whose encrypted file was kept after delivery. A
     * cancelled entry never counts, even with copy_retained set.
     */
    public static boolean isCopyRetained(JSONObject entry) {
        return "delivered".equals(entry.optString("state")) && entry.optBoolean("copy_retained");
    }

    /**
     * Null equals only null. enqueue uses this to require that a repeated identifier carries the
     * same input and LAN route.
     */
    public static boolean jsonEquals(JSONObject first, JSONObject second) {
        if (first == null) {
            return second == null;
        }
        // The equal key counts ensure the second object has no extra keys. Nested objects and
        // arrays are compared recursively, numbers by value and all other values with
        // Objects.equals.
        if (second != null && first.length() == second.length()) {
            Iterator<String> keys = first.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = first.opt(key);
                Object other = second.opt(key);
                if (!valueEquals(value, other)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Numbers must agree as both long and double: 1 and 1.0 match, while 1.5 and 1 differ, because
     * both have longValue 1 but their doubleValue differs.
     */
    private static boolean valueEquals(Object value, Object other) {
        if (value instanceof JSONObject) {
            return other instanceof JSONObject && jsonEquals((JSONObject) value, (JSONObject) other);
        }
        if (value instanceof JSONArray) {
            if (!(other instanceof JSONArray) || ((JSONArray) value).length() != ((JSONArray) other).length()) {
                return false;
            }
            for (int index = 0; index < ((JSONArray) value).length(); index++) {
                if (!valueEquals(((JSONArray) value).opt(index), ((JSONArray) other).opt(index))) {
                    return false;
                }
            }
            return true;
        }
        if (value instanceof Number && other instanceof Number) {
            Number a = (Number) value;
            Number b = (Number) other;
            return a.longValue() == b.longValue() && a.doubleValue() == b.doubleValue();
        }
        // Covers strings, booleans and the JSON null marker. A Number against a String such as 5
        // and "5" falls through to here and is unequal. A key missing from the second object gives
        // null from opt and so fails.
        return Objects.equals(value, other);
    }

    /**
     * Only printer_id and device_id are compared, with missing fields read as empty strings, so
     * other target fields may differ.
     */
    public static boolean samePrinter(JSONObject first, JSONObject second) {
        if (first == null) {
            return second == null;
        }
        return second != null && first.optString("printer_id").equals(second.optString("printer_id"))
                && first.optString("device_id").equals(second.optString("device_id"));
    }

    /** Builds a printer selection snapshot for the current connection. */
    public static JobStore fromSession(SealedStore settings) throws JSONException {
        // Parsing the serialized connection gives an independent copy, so later changes to the
        // session object do not reach the snapshot.
        JSONObject connection = new JSONObject(settings.connection().toString());
        JSONObject catalog = LocalPrinterCatalog.listPrinters(settings, true);
        JSONArray printers;
        if (catalog == null) {
            printers = null;
        } else {
            printers = catalog.optJSONArray("printers");
        }
        JSONArray options = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        if (printers != null) {
            for (int index = 0; index < printers.length(); index++) {
                JSONObject printer = printers.optJSONObject(index);
                // Virtual printers are never offered.
                if (printer != null && !printer.optBoolean("is_virtual")) {
                    try {
                        // Both builders run only as checks. Their results are discarded, and any
                        // exception skips this printer through the empty catch below.
                        LocalPrinterCatalog.buildBinding(printer);
                        LocalPrinterCatalog.buildDefaultSettings(printer);
                        // local_network printers also need non-empty color_modes and duplex_modes
                        // arrays. A missing capabilities object throws and skips the printer.
                        if ("local_network".equals(printer.optString("device_id"))) {
                            JSONObject capabilities = printer.getJSONObject("capabilities");
                            if (capabilities.optJSONArray("color_modes") == null
                                    || capabilities.getJSONArray("color_modes").length() == 0
                                    || capabilities.optJSONArray("duplex_modes") == null
                                    || capabilities.getJSONArray("duplex_modes").length() == 0) {
                                continue;
                            }
                        }
                        // The first printer seen with a given id wins and later duplicates are
                        // dropped. A printer without an id throws and is skipped. Each option is
                        // stored as a copy.
                        if (seen.add(printer.getString("id"))) {
                            options.put(new JSONObject(printer.toString()));
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // The catalog is listed a second time here, and lastPrinter runs against that listing.
        JSONObject last = lastPrinter(settings, LocalPrinterCatalog.listPrinters(settings, true));
        String lastId;
        if (last == null) {
            lastId = "";
        } else {
            lastId = last.optString("id");
        }
        // The last printer is preselected only if it passed the filters above. For example, a
        // remembered virtual printer yields a non-empty lastId that is not listed, so the snapshot
        // is built with an empty selection.
        boolean listed = false;
        for (int index = 0; index < options.length(); index++) {
            // The |= keeps scanning every option; any single match sets listed.
            listed |= lastId.equals(options.getJSONObject(index).optString("id"));
        }
        return new JobStore(connection, options, listed ? lastId : "");
    }

    /**
     * delivered and cancelled are the only final states. waiting_local, creating_remote,
     * transferring, remote_pending and uncertain are all open.
     */
    public static boolean isFinalState(String state) {
        return "delivered".equals(state) || "cancelled".equals(state);
    }

    /**
     * True for entries not dismissed and not cancelled that are delivered, have a LAN phase of
     * failed or uncertain, or have a remote status of submitted, failed or needs_attention. A
     * waiting_local entry with neither lan nor remote returns false. reprint requires this.
     */
    public static boolean isRecoverable(JSONObject entry) {
        if (!entry.optBoolean("dismissed") && !"cancelled".equals(entry.optString("state"))) {
            if (!"delivered".equals(entry.optString("state"))) {
                JSONObject lan = entry.optJSONObject("lan");
                // String.matches needs the whole value to match, so a phase such as "failed_soft"
                // does not count.
                if (lan == null || !lan.optString("phase").matches("failed|uncertain")) {
                    JSONObject remote = entry.optJSONObject("remote");
                    if (remote == null || !remote.optString("status").matches("submitted|failed|needs_attention")) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Both ids must be 1 to 128 characters from letters, digits, underscore and hyphen; an empty
     * or missing id fails. The result holds only these two fields, so any other target data is
     * dropped.
     */
    public static JSONObject routeKey(JSONObject target) throws IOException, JSONException {
        String printerId = target.optString("printer_id");
        String deviceId = target.optString("device_id");
        if (!printerId.matches("[a-zA-Z0-9_-]{1,128}") || !deviceId.matches("[a-zA-Z0-9_-]{1,128}")) {
            throw new IOException(L10n.translate("Alege explicit o imprimant\u0103 \u0219i calculatorul ei."));
        }
        return new JSONObject().put("printer_id", printerId).put("device_id", deviceId);
    }

    /**
     * Besides the state, cancel_requested and cancelled_locally are set, and hold and retry_at are
     * cleared, so a cancelled entry keeps no pending retry.
     */
    public static void markCancelled(JSONObject entry) throws JSONException {
        entry.put("state", "cancelled").put("cancel_requested", true).put("cancelled_locally", true);
        entry.remove("hold");
        entry.remove("retry_at");
    }

    /**
     * Unlike isRecoverable, a remote status of "submitted" does not count here; only failed or
     * needs_attention do, alongside a LAN phase of failed or uncertain.
     */
    public static boolean hasFailedRoute(JSONObject entry) {
        JSONObject lan = entry.optJSONObject("lan");
        if (lan == null || !lan.optString("phase").matches("failed|uncertain")) {
            JSONObject remote = entry.optJSONObject("remote");
            if (remote == null || !remote.optString("status").matches("failed|needs_attention")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the live entry object inside manifest, so callers edit it in place and persist the
     * change by saving that manifest. An unknown id throws IOException; an entry without an id
     * makes getString throw JSONException.
     */
    public static JSONObject findEntry(String identifier, JSONObject manifest)
            throws IOException, JSONException {
        checkId(identifier);
        JSONArray entries = manifest.getJSONArray("entries");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            if (identifier.equals(entry.getString("id"))) return entry;
        }
        throw new IOException(L10n.translate("Documentul nu este \u00een aceast\u0103 coad\u0103."));
    }

    /**
     * Produces 64 lowercase hex characters. The & 0xff stops sign extension, so byte -1 prints as
     * "ff" rather than "ffffffff", and Locale.ROOT keeps the digits ASCII.
     */
    public static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder builder = new StringBuilder();
        for (byte value : digest) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, the form UUID.randomUUID().toString()
     * produces. Uppercase ids and null are rejected.
     */
    public static void checkId(String identifier) throws IOException {
        if (identifier == null || !identifier.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IOException(L10n.translate("Identitate privat\u0103 invalid\u0103."));
        }
    }

    /**
     * Loads, checks and decrypts under LOCK, then runs the parser outside it. The plaintext must
     * match the entry's stored byte count and SHA-256 before the parser sees it.
     */
    public Object readDocument(String identifier, ResponseParser action) throws HttpStatusException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        byte[] pdf;
        synchronized (LOCK) {
            JSONObject entry = findEntry(identifier, load());
            // A finished entry is readable only when it is a delivered entry with a retained copy.
            if (JobStore.isFinalState(entry.getString("state")) &&
                    !JobStore.isCopyRetained(entry)) {
                throw new IOException(L10n.translate("Documentul local este \u00eenchis."));
            }
            byte[] encrypted = ((FileStore) files).read(queueFileName(identifier), 20_971_556);
            if (encrypted == null) {
                throw new IOException(L10n.translate("Documentul criptat lipse\u0219te."));
            }
            pdf = ((DirectShareClient) crypto).decrypt(queueFileName(identifier), encrypted);
            // Length and digest are both checked. On a mismatch the decrypted bytes are zeroed
            // before throwing.
            if (pdf.length != entry.getLong("bytes") ||
                    !JobStore.sha256Hex(pdf).equals(entry.getString("sha256"))) {
                Arrays.fill(pdf, (byte) 0);
                throw new IOException(L10n.translate("Documentul criptat nu corespunde cererii."));
            }
        }
        // Parsing runs after LOCK is released, so a slow parser does not hold up other queue
        // operations. The finally block zeroes the plaintext even when parse throws.
        try (ByteArrayInputStream input = new ByteArrayInputStream(pdf)) {
            return action.parse(input);
        } finally {
            Arrays.fill(pdf, (byte) 0);
        }
    }

    /** Resolves a pending target move against a remote status. */
    public JSONObject resolveTargetMove(String identifier, JSONObject status, boolean freshFlow)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            // A dismissed entry is returned as a copy, with no verification and no change.
            if (entry.optBoolean("dismissed")) return new JSONObject(entry.toString());
            JSONObject pending = entry.optJSONObject("pending_target_move");
            // With no move pending, this is the same path as sync.
            if (pending == null) {
                return applyRemoteStatus(identifier, manifest, entry, status);
            }
            String expectedId = pending.getString("job_id");
            // The status must belong to the job that the pending move recorded.
            if (!expectedId.equals(status.getString("id"))) {
                throw new IOException(L10n.translate("Recuperarea apar\u021bine altei cereri."));
            }
            // The status is first verified against the new request. If that passes, the move
            // commits below. If it throws IOException, the status is checked against the original
            // request, and a failure there propagates.
            try {
                JSONObject request = pending.getJSONObject("request");
                Checks.verifyStatus(entry.getString("installation_id"), status, request);
            } catch (IOException ignored) {
                JSONObject originalRequest = pending.getJSONObject("original_request");
                Checks.verifyStatus(entry.getString("installation_id"), status, originalRequest);
                // Outside a fresh flow, with no cancel requested and a retargetable status, the
                // move stays pending. Only the remote status is stored and saved, so a later call
                // can still commit it.
                if (!freshFlow && !entry.optBoolean("cancel_requested") && PrinterUtils.isRetargetable(status)) {
                    entry.put("remote", new JSONObject(status.toString()));
                    saveManifest(manifest);
                    return new JSONObject(entry.toString());
                }
                // Otherwise the move is abandoned and the status is applied under the entry's
                // existing request.
                entry.remove("pending_target_move");
                return applyRemoteStatus(identifier, manifest, entry, status);
            }
            // The entry adopts the new request and target before applyRemoteStatus, which verifies
            // the status again against entry.request.
            entry.put("request", pending.getJSONObject("request"))
                    .put("target", pending.getJSONObject("target"));
            entry.remove("pending_target_move");
            return applyRemoteStatus(identifier, manifest, entry, status);
        }
    }

    /** Records the relay attempt for a remote job that is claimed by this attempt. */
    public void markRelayAttempt(String identifier, String attemptId)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            // Finished or cancel-requested entries refuse a new relay attempt.
            if (JobStore.isFinalState(entry.optString("state")) ||
                    entry.optBoolean("cancel_requested")) {
                throw new IOException(L10n.translate("Trimiterea de pe telefon a fost oprit\u0103."));
            }
            // A pending target move must be resolved first, through resolveTargetMove.
            if (entry.has("pending_target_move")) {
                throw new IOException(L10n.translate("Recuperarea destina\u021biei este \u00een curs."));
            }
            JSONObject remote = entry.getJSONObject("remote");
            // The remote record must exist, since getJSONObject throws otherwise. Its status must
            // be "claimed" and its private_attempt_id must equal attemptId.
            if (!"claimed".equals(remote.optString("status")) ||
                    !attemptId.equals(remote.optString("private_attempt_id"))) {
                throw new IOException(L10n.translate("\u00cencercarea de transfer s-a schimbat."));
            }
            entry.put("relay_attempt", attemptId);
            saveManifest(manifest);
        }
    }

    /** Clears quota holds on entries owned by the given owner. */
    public int releaseQuotaHolds(JSONObject ownerRecord, EntitlementInfo verified)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // An unverified entitlement returns 0 without loading the manifest.
        if (!verified.isVerified()) return 0;
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONArray entries = manifest.getJSONArray("entries");
            int released = 0;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                // Only open, owned, not cancel-requested quota holds without a failed route are
                // released. Entries at 5 or more automatic failures stay held even when the hold
                // is "quota".
                if (!"quota".equals(entry.optString("hold")) ||
                        !Checks.ownedBy(entry, ownerRecord) ||
                        JobStore.isFinalState(entry.optString("state")) ||
                        entry.optBoolean("cancel_requested") ||
                        JobStore.hasFailedRoute(entry) || Checks.automaticFailures(entry) >= 5) {
                    continue;
                }
                entry.remove("hold");
                entry.remove("retry_at");
                released++;
            }
            // The manifest is saved only when at least one hold was cleared.
            if (released > 0) saveManifest(manifest);
            return released;
        }
    }

    /**
     * Reprints a recoverable entry owned by ownerRecord as a new waiting_local entry. When an open
     * reprint of the same identifier without a failed route already exists, it returns without
     * adding anything.
     */
    public void reprint(String identifier, JSONObject ownerRecord) throws HttpStatusException, IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, ParseException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject source = findEntry(identifier, manifest);
            JSONObject retained = source.optJSONObject("input");
            source.optJSONObject("remote");
            if (retained == null ||
                    !OwnerUtils.sameOwner(retained.optJSONObject("owner"), ownerRecord) ||
                    !JobStore.isRecoverable(source)) {
                throw new IOException(L10n.translate(
                        "Aceast\u0103 cerere nu poate fi tip\u0103rit\u0103 din nou acum."));
            }
            // active counts every open entry whenever the loop runs to the end, and it feeds the
            // limit of 100 below.
            JSONArray entries = manifest.getJSONArray("entries");
            int active = 0;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject existing = entries.getJSONObject(index);
                if (JobStore.isFinalState(existing.optString("state"))) continue;
                active++;
                if (identifier.equals(existing.optString("reprint_of")) &&
                        !JobStore.hasFailedRoute(existing)) {
                    new JSONObject(existing.toString());
                    return;
                }
            }
            // The source's encrypted file must still be stored.
            if (!((FileStore) files).list().contains(queueFileName(identifier))) {
                throw new IOException(L10n.translate(
                        "Copia local\u0103 nu mai este disponibil\u0103. Alege din nou documentul."));
            }
            if (active >= 100) {
                throw new IOException(L10n.translate(
                        "Coada este plin\u0103. \u0218terge un document de pe telefon \u0219i re\u00eencearc\u0103."));
            }
            // The source identifier is passed as keepId, so eviction never removes the copy being
            // reprinted.
            ensureSpace(manifest, source.getLong("bytes"), identifier);
            // saveManifest inside ensureSpace replaces the entries array with a trimmed one.
            // Re-reading it makes the replacement land in the array the manifest now holds.
            entries = manifest.getJSONArray("entries");
            String replacementId = UUID.randomUUID().toString();
            JSONObject replacement = new JSONObject()
                    .put("id", replacementId)
                    .put("state", "waiting_local")
                    .put("name", source.getString("name"))
                    .put("pages", source.getInt("pages"))
                    .put("bytes", source.getLong("bytes"))
                    .put("sha256", source.getString("sha256"))
                    .put("target", new JSONObject(source.getJSONObject("target").toString()))
                    .put("input", new JSONObject(retained.toString()))
                    .put("reprint_of", identifier);
            // LOCK is already held here; synchronized is reentrant, so readDocument does not
            // deadlock. The replacement is appended and saved only after this returns, so if it
            // throws, no replacement is recorded.
            readDocument(identifier, new ContextualTask(this, source, replacementId, 0));
            entries.put(replacement);
            saveManifest(manifest);
            new JSONObject(replacement.toString());
        }
    }

    /**
     * The owner check applies only when the stored input names an owner. A finished entry is a
     * silent no-op.
     */
    public void cancel(String identifier, JSONObject ownerRecord)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            JSONObject stored = entry.optJSONObject("input");
            if (stored != null && stored.has("owner") &&
                    !OwnerUtils.sameOwner(stored.optJSONObject("owner"), ownerRecord)) {
                throw new IOException(L10n.translate("Documentul apar\u021bine altei identit\u0103\u021bi."));
            }
            if (JobStore.isFinalState(entry.optString("state"))) return;
            // Once an entry has gone past plain local waiting (another state, a request or an
            // attempt_id) and has no failed route, it is only flagged. Its state stays as it is,
            // so a later status through applyRemoteStatus can finish the cancel. A bare
            // waiting_local entry is cancelled at once.
            if ((!"waiting_local".equals(entry.optString("state")) ||
                    entry.has("request") || entry.has("attempt_id")) &&
                    !JobStore.hasFailedRoute(entry)) {
                entry.put("cancel_requested", true);
                entry.remove("hold");
                entry.remove("retry_at");
                entry.put("automatic_failures", 0)
                        .put("retry_failures", 0);
                saveManifest(manifest);
                return;
            }
            // A failed route goes through markCancelled, which also clears hold and retry_at. A
            // bare waiting entry just becomes cancelled.
            if (JobStore.hasFailedRoute(entry)) {
                JobStore.markCancelled(entry);
            } else {
                entry.put("state", "cancelled")
                        .put("cancel_requested", true);
            }
            saveManifest(manifest);
            // The file is deleted after the save. A failed delete is ignored; the next load's
            // pruneFiles removes the file, because a cancelled entry without a retained copy is
            // not live.
            try {
                ((FileStore) files).delete(queueFileName(identifier));
            } catch (Exception ignored) {
            }
        }
    }

    /** Drops retained copies of delivered entries, oldest first, until the new document fits. */
    public void ensureSpace(JSONObject manifest, long bytes, String keepId)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // needed adds a fixed allowance to the document size before comparing with the limit.
        long needed = bytes + 1048684L;
        FileStore store = (FileStore) this.files;
        // Eviction depends on the bytes the FileStore actually holds, not on the byte counts
        // recorded in the manifest.
        if (store.totalBytes() + needed > QUEUE_LIMIT) {
            ArrayList<JSONObject> retained = new ArrayList<>();
            JSONArray entries = manifest.getJSONArray("entries");
            int next = 0;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                if (JobStore.isCopyRetained(entry) && !entry.optString("id").equals(keepId)) {
                    retained.add(entry);
                }
            }
            // Candidates are evicted oldest retained copy first (JobSortKey kind 0). Only delivered entries with a
            // retained copy qualify, and open jobs are never touched.
            retained.sort(Comparator.comparingLong(new JobSortKey(0)));
            int count = retained.size();
            // The loop runs at least once, because the space check above already failed. It stops
            // as soon as the store fits, or throws when no candidates remain. Copies evicted
            // before the throw stay evicted.
            do {
                if (next >= count) {
                    throw new IOException(L10n.translate("Spa\u021biul local este plin. \u0218terge un document de pe telefon \u0219i re\u00eencearc\u0103."));
                }
                JSONObject oldest = retained.get(next);
                next++;
                // The retained mark is removed and saved before the file is deleted, so the
                // manifest does not keep pointing at a retained copy whose file is gone. A failed
                // delete leaves an unreferenced file for pruneFiles. saveManifest keeps these same
                // entry objects in its trimmed array, so the edits persist.
                oldest.remove("copy_retained");
                oldest.remove("copy_retained_at");
                saveManifest(manifest);
                try {
                    store.delete(queueFileName(oldest.getString("id")));
                } catch (Exception ignored) {
                }
            } while (store.totalBytes() + needed > QUEUE_LIMIT);
        }
    }

    /**
     * The mark is set only when the encrypted file is really stored. The timestamp is set here,
     * and nothing is saved, so the caller must save the manifest.
     */
    public void markCopyRetained(JSONObject entry) throws IOException, JSONException {
        String identifier = entry.getString("id");
        if (!((FileStore) files).list().contains(queueFileName(identifier))) return;
        entry.put("copy_retained", true)
                .put("copy_retained_at", System.currentTimeMillis());
    }

    /**
     * Clears any hold, including retry_limit, and resets both failure counters, so automatic
     * retries start over from the first backoff step. Finished, cancel-requested and foreign
     * entries are refused.
     */
    public void resume(String identifier, JSONObject ownerRecord)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            JSONObject retained = entry.optJSONObject("input");
            if (JobStore.isFinalState(entry.optString("state")) ||
                    entry.optBoolean("cancel_requested") ||
                    retained == null ||
                    !OwnerUtils.sameOwner(retained.optJSONObject("owner"), ownerRecord)) {
                throw new IOException(L10n.translate("Aceast\u0103 cerere nu poate fi reluat\u0103 \u00een sesiunea curent\u0103."));
            }
            entry.remove("hold");
            entry.remove("retry_at");
            entry.put("automatic_failures", 0)
                    .put("retry_failures", 0);
            saveManifest(manifest);
        }
    }

    /** Applies one remote status under the manifest lock. */
    public JSONObject sync(String identifier, JSONObject status)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            // An entry with a pending move must go through resolveTargetMove, which decides
            // whether the move commits.
            if (entry.has("pending_target_move")) {
                throw new IOException(L10n.translate("Verific\u0103m mai \u00eent\u00e2i recuperarea destina\u021biei."));
            }
            return applyRemoteStatus(identifier, manifest, entry, status);
        }
    }

    /**
     * Does not take LOCK itself; callers in this class call it while holding LOCK and pass the
     * manifest that holds entry. It verifies the status, maps it to a local state, sets holds,
     * saves, deletes a copy that is no longer needed and notifies the listener.
     */
    public JSONObject applyRemoteStatus(String identifier, JSONObject manifest, JSONObject entry, JSONObject status)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (entry.optBoolean("dismissed")) {
            return new JSONObject(entry.toString());
        }
        JSONObject request = entry.getJSONObject("request");
        JSONObject remote = Checks.verifyStatus(entry.getString("installation_id"), status, request);
        // Once a remote id is recorded, a status for a different job is rejected.
        if (entry.has("remote") && !entry.getJSONObject("remote").getString("id").equals(remote.getString("id"))) {
            throw new IOException(L10n.translate("Identitatea jobului a fost schimbat\u0103."));
        }
        // A finished entry is returned unchanged, but only after the status has verified and its
        // id matched.
        if (JobStore.isFinalState(entry.optString("state"))) {
            return new JSONObject(entry.toString());
        }
        // A status with a lower resubmit_count than the stored one is stale and rejected; an equal
        // count is accepted.
        if (entry.has("remote")
                && remote.optInt("resubmit_count") < entry.getJSONObject("remote").optInt("resubmit_count")) {
            throw new IOException(L10n.translate("R\u0103spunsul prive\u0219te o \u00eencercare mai veche."));
        }
        entry.put("remote", remote);
        String remoteStatus = remote.getString("status");
        String state;
        // submitted maps to delivered, cancelled to cancelled, and every other remote status to
        // remote_pending.
        if ("submitted".equals(remoteStatus)) {
            state = "delivered";
        } else if ("cancelled".equals(remoteStatus)) {
            state = "cancelled";
        } else {
            state = "remote_pending";
        }
        entry.put("state", state);
        if ("delivered".equals(entry.optString("state"))) {
            markCopyRetained(entry);
        }
        if ("failed".equals(remoteStatus) || "needs_attention".equals(remoteStatus)) {
            // quota_exceeded becomes a "quota" hold, which releaseQuotaHolds can clear; any other
            // failure becomes "protocol".
            entry.put("hold", "quota_exceeded".equals(remote.optString("error_code")) ? "quota" : "protocol");
        }
        // A cancel requested earlier finishes here once the route has failed. For example, a
        // "failed" status on a cancel-requested entry ends as cancelled with no hold, because
        // markCancelled removes the hold just set.
        if (entry.optBoolean("cancel_requested") && JobStore.hasFailedRoute(entry)) {
            JobStore.markCancelled(entry);
        }
        saveManifest(manifest);
        // Runs after the save, so the manifest already treats the file as unneeded. A failed
        // delete is left to pruneFiles.
        if (JobStore.isFinalState(entry.optString("state")) && !JobStore.isCopyRetained(entry)) {
            try {
                ((FileStore) files).delete(queueFileName(identifier));
            } catch (Exception ignored) {
            }
        }
        if ("delivered".equals(entry.optString("state"))) {
            FirstHandoffStore onboarding = deliveryListener;
            if (onboarding != null) {
                try {
                    onboarding.onDelivered(identifier);
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
        }
        return new JSONObject(entry.toString());
    }

    /** Assigns the owner to waiting entries that have none yet. */
    public void tagOwner(JSONObject ownerRecord)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject owner = OwnerUtils.canonicalOwner(ownerRecord);
            JSONObject manifest = load();
            JSONArray entries = manifest.getJSONArray("entries");
            int changed = 0;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                JSONObject stored = entry.optJSONObject("input");
                // Only untouched waiting_local entries are tagged: no attempt_id, an input record
                // present and no owner yet. Each gets its own copy of the canonical owner.
                if (!"waiting_local".equals(entry.optString("state")) ||
                        entry.has("attempt_id") || stored == null ||
                        stored.has("owner")) {
                    continue;
                }
                stored.put("owner", new JSONObject(owner.toString()));
                changed++;
            }
            if (changed > 0) saveManifest(manifest);
        }
    }

    public void touchChecked(String identifier, long now)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            // Finished entries are skipped silently.
            if (JobStore.isFinalState(entry.optString("state"))) return;
            entry.put("last_checked_at", now);
            saveManifest(manifest);
        }
    }

    public void scheduleRetry(String identifier, long now)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            if (JobStore.isFinalState(entry.optString("state"))) return;
            // Only retry_failures is reset; automatic_failures and any hold stay. retry_at comes
            // from Checks.retryAt with a 30,000 ms delay.
            entry.put("retry_failures", 0)
                    .put("last_checked_at", now)
                    .put("retry_at", Checks.retryAt(now, 30000L));
            saveManifest(manifest);
        }
    }

    /**
     * Works only on a snapshot from fromSession: crypto is cast to the option array and files to
     * the copied connection. ownerRecord stands in as the current connection, so its owner and
     * token must match the snapshot's. Returns a copy of the matching option.
     */
    public JSONObject findPrinterOption(String printerId, JSONObject ownerRecord)
            throws IOException, JSONException {
        JSONArray printers = (JSONArray) this.crypto;
        verifyConnection((JSONObject) files, ownerRecord);
        for (int index = 0; index < printers.length(); index++) {
            JSONObject printer = printers.getJSONObject(index);
            if (printerId.equals(printer.optString("id"))) {
                return new JSONObject(printer.toString());
            }
        }
        throw new IOException(L10n.translate("Alege o imprimant\u0103 din lista acestei trimiteri."));
    }

    /** Deletes stored files that no open or retained entry refers to. */
    public void pruneFiles(JSONObject manifest) throws IOException, JSONException {
        FileStore store = (FileStore) this.files;
        HashSet<String> live = new HashSet<>();
        JSONArray entries = manifest.getJSONArray("entries");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            // An entry's file is live while the entry is open or keeps a retained copy.
            if (!JobStore.isFinalState(entry.optString("state")) || JobStore.isCopyRetained(entry)) {
                live.add(queueFileName(entry.getString("id")));
            }
        }
        ArrayList<?> stored = store.list();
        for (Object item : stored) {
            String name = (String) item;
            // Every listed name outside the live set is deleted, and delete errors are ignored.
            // Nothing is saved here.
            if (!live.contains(name)) {
                try {
                    store.delete(name);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Does not take LOCK itself. It updates printer usage, trims finished entries, enforces the
     * 512 KiB plaintext limit, then encrypts and writes. Entries dropped by the trim lose their
     * files at a later load, since pruneFiles no longer sees them as live.
     */
    public void saveManifest(JSONObject manifest)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        try {
            // If the usage update fails, all usage data is removed instead of saving it
            // half-updated.
            OwnerUtils.updatePrinterUsage(manifest, System.currentTimeMillis());
        } catch (Exception ignored) {
            manifest.remove("printer_usage");
            JSONArray entries = manifest.getJSONArray("entries");
            for (int index = 0; index < entries.length(); index++) {
                entries.getJSONObject(index).remove("printer_usage_counted");
            }
        }
        JSONArray original = manifest.getJSONArray("entries");
        JSONArray pruned = new JSONArray();
        int surplusFinal = 0;
        for (int index = original.length() - 1; index >= 0; index--) {
            if (JobStore.isFinalState(original.getJSONObject(index).optString("state"))) {
                surplusFinal++;
            }
        }
        // surplusFinal starts at the total number of finished entries and drops by one at each
        // finished entry. With 103 finished entries, the first three are skipped (102, 101 and 100
        // are still at least 100) and the rest are kept. Open entries are always kept.
        for (int index = 0; index < original.length(); index++) {
            JSONObject entry = original.getJSONObject(index);
            if (JobStore.isFinalState(entry.optString("state"))) {
                surplusFinal--;
                if (surplusFinal >= 100) continue; // keeps only the newest 100 finished entries
            }
            pruned.put(entry);
        }
        manifest.put("entries", pruned);
        byte[] plain = manifest.toString().getBytes(StandardCharsets.UTF_8);
        // Over 524,288 bytes, printer usage is the first thing dropped, and the manifest is
        // serialized again without it.
        if (plain.length > 512 * 1024 && manifest.has("printer_usage")) {
            Arrays.fill(plain, (byte) 0);
            manifest.remove("printer_usage");
            JSONArray entries = manifest.getJSONArray("entries");
            for (int index = 0; index < entries.length(); index++) {
                entries.getJSONObject(index).remove("printer_usage_counted");
            }
            plain = manifest.toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            // If it is still too large, nothing is written, but the in-memory manifest has already
            // been trimmed. The finally block zeroes the plaintext on both paths.
            if (plain.length > 512 * 1024) {
                throw new IOException(L10n.translate("Coada privat\u0103 este plin\u0103."));
            }
            ((FileStore) files).write(MANIFEST, ((DirectShareClient) crypto).encrypt(MANIFEST, plain));
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    public void cancelPending(String identifier)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            // Confirms only a cancel already requested on a creating_remote entry that never got a
            // remote record. Anything else throws.
            if (!entry.optBoolean("cancel_requested") ||
                    !"creating_remote".equals(entry.optString("state")) ||
                    entry.has("remote")) {
                throw new IOException(L10n.translate("Anularea nu este confirmat\u0103."));
            }
            entry.put("state", "cancelled");
            saveManifest(manifest);
            try {
                ((FileStore) files).delete(queueFileName(identifier));
            } catch (Exception ignored) {
            }
        }
    }

    public void scheduleFailure(String identifier, long now, long minimumDelay, String requestedHold)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            // The leading empty alternative allows "" as well as the named holds.
            if (!requestedHold.matches("|auth|quota|target|capabilities|key_changed|protocol|retry_limit")) {
                throw new IOException(L10n.translate("Starea de a\u0219teptare nu este recunoscut\u0103."));
            }
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            if (JobStore.isFinalState(entry.optString("state"))) return;
            // An empty request keeps the entry's existing hold.
            if (requestedHold.isEmpty() && !entry.optString("hold").isEmpty()) {
                requestedHold = entry.getString("hold");
            }
            // retry_failures is capped at 32 and drives the backoff. automatic_failures is capped
            // at 5, and at 5 with no hold the entry is put on retry_limit.
            int currentFailures = Math.min(32, entry.optInt("retry_failures") + 1);
            int finalFailures = Math.min(5, Checks.automaticFailures(entry) + 1);
            if (requestedHold.isEmpty() && finalFailures >= 5) {
                requestedHold = "retry_limit";
            }
            entry.put("retry_failures", currentFailures)
                    .put("automatic_failures", finalFailures)
                    .put("last_checked_at", now)
                    .put("hold", requestedHold);
            // Exponential backoff from 30 s, capped at 15 min, but never shorter than the requested delay.
            long delay = Math.min(900000L,
                    30000L << Math.min(5, Math.max(0, currentFailures - 1)));
            // Examples: 1 failure gives 30 s, 3 give 120 s, 5 give 480 s, and 6 or more shift by 5
            // to 960,000 ms, capped at 900,000 ms. A larger minimumDelay wins, and a negative one
            // counts as 0.
            long scheduled = Checks.retryAt(now, Math.max(delay, Math.max(0L, minimumDelay)));
            entry.put("retry_at", scheduled);
            saveManifest(manifest);
        }
    }

    /** Replaces the entry with a dismissed tombstone and deletes its stored copy. */
    public void dismiss(String identifier, JSONObject ownerRecord)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            JSONObject stored = entry.optJSONObject("input");
            if (stored != null && stored.has("owner") &&
                    !OwnerUtils.sameOwner(stored.optJSONObject("owner"), ownerRecord)) {
                throw new IOException(L10n.translate("Documentul apar\u021bine altei identit\u0103\u021bi."));
            }
            // Dismissing twice is a silent no-op.
            if (entry.optBoolean("dismissed")) return;
            JSONObject tombstone = new JSONObject()
                    .put("id", identifier)
                    .put("state", "cancelled")
                    .put("dismissed", true)
                    .put("cancel_requested", true);
            // The tombstone keeps only the owner, so later cancel and dismiss calls still enforce
            // ownership.
            if (stored != null && stored.has("owner")) {
                tombstone.put("input", new JSONObject()
                        .put("owner", new JSONObject(stored.getJSONObject("owner").toString())));
            }
            JSONArray original = manifest.getJSONArray("entries");
            // The tombstone replaces the entry at the same index, keeping its position for
            // saveManifest's trimming. It is finished, so it counts toward the 100 finished
            // entries kept, and enqueue later refuses the same identifier.
            for (int index = 0; index < original.length(); index++) {
                if (identifier.equals(original.getJSONObject(index).optString("id"))) {
                    original.put(index, tombstone);
                    break;
                }
            }
            saveManifest(manifest);
            try {
                ((FileStore) files).delete(queueFileName(identifier));
            } catch (Exception ignored) {
            }
        }
    }

    /** Enqueues one encrypted PDF, or returns the existing entry for the same identifier. */
    public JSONObject enqueue(
            String identifier,
            byte[] pdf,
            String name,
            int pages,
            JSONObject target,
            JSONObject retryInput,
            JSONObject lanRoute
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The consent generation is read before taking LOCK. Any runtime or linkage error, or
        // having no listener, gives 0.
        FirstHandoffStore onboarding = deliveryListener;
        long consentGeneration;
        if (onboarding != null) {
            try {
                consentGeneration = AdsConsent.getConsentGeneration(onboarding.context);
            } catch (RuntimeException | LinkageError ignored) {
                consentGeneration = 0L;
            }
        } else {
            consentGeneration = 0L;
        }
        synchronized (LOCK) {
            checkId(identifier);
            // Requires 5 to 20,971,520 bytes (20 MiB), 1 to 200 pages and a "%PDF-" header.
            if (pdf == null || pdf.length < 5 || pdf.length > 20971520 ||
                    pages < 1 || pages > 200 || pdf[0] != '%' || pdf[1] != 'P' || pdf[2] != 'D' ||
                    pdf[3] != 'F' || pdf[4] != '-') {
                throw new IOException(L10n.translate("Alege un PDF valid, maximum 20 MiB / 200 pagini."));
            }
            // The name may be at most 150 characters. Characters are replaced below, not rejected.
            if (name == null || name.length() > 150) {
                throw new IOException(L10n.translate("Numele documentului este invalid."));
            }
            // The target is reduced to printer_id and device_id by routeKey, and the input is
            // rebuilt by buildInput, so identical calls compare equal below.
            JSONObject boundTarget = target == null ? null : JobStore.routeKey(target);
            JSONObject boundInput = retryInput == null ? null : OwnerUtils.buildInput(
                    retryInput.optString("source"), retryInput.optJSONObject("owner"),
                    retryInput.optJSONObject("options"));
            String digest = JobStore.sha256Hex(pdf);
            JSONObject manifest = load();
            JSONArray entries = manifest.getJSONArray("entries");
            int pending = 0;
            long used = 0L;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                // Enqueueing is idempotent per identifier. The same digest, printer, input and,
                // when given, LAN route return a copy of the stored entry. Any difference throws.
                // When lanRoute is null, the stored lan is not compared.
                if (identifier.equals(entry.getString("id"))) {
                    if (entry.optBoolean("dismissed")) {
                        throw new IOException(L10n.translate(
                                "Aceast\u0103 \u00eencercare a fost eliminat\u0103 de pe telefon."));
                    }
                    if (!digest.equals(entry.getString("sha256")) ||
                            !JobStore.samePrinter(entry.optJSONObject("target"), boundTarget) ||
                            !JobStore.jsonEquals(entry.optJSONObject("input"), boundInput) ||
                            (lanRoute != null && (entry.optJSONObject("lan") == null ||
                                    !JobStore.jsonEquals(entry.getJSONObject("lan").optJSONObject("route"), lanRoute)))) {
                        throw new IOException(L10n.translate(
                                "Identitatea existent\u0103 nu poate primi alt document sau alt\u0103 destina\u021bie."));
                    }
                    return new JSONObject(entry.toString());
                }
                // Only open entries count toward the limits. For example, 99 open entries
                // totalling 190 MiB plus a 15 MiB PDF reach 205 MiB, which is over QUEUE_LIMIT, so
                // the call throws.
                if (!JobStore.isFinalState(entry.optString("state"))) {
                    pending++;
                    used += entry.getLong("bytes");
                }
            }
            if (pending >= 100 || used + pdf.length > QUEUE_LIMIT) {
                throw new IOException(L10n.translate("Coada privat\u0103 este plin\u0103. Limita este 100 documente \u00een a\u0219teptare / 200 MiB."));
            }
            // No entry is exempt from eviction, since every stored id passed checkId and so is
            // never empty.
            ensureSpace(manifest, pdf.length, "");
            entries = manifest.getJSONArray("entries");
            JSONObject entry = new JSONObject()
                    .put("id", identifier)
                    .put("state", "waiting_local")
                    .put("name", name.replaceAll("[\\p{Cntrl}/\\\\]", "_"))
                    .put("pages", pages)
                    .put("bytes", pdf.length)
                    .put("sha256", digest);
            if (boundTarget != null) {
                entry.put("target", boundTarget);
            }
            if (boundInput != null) {
                entry.put("input", boundInput);
            }
            // A LAN route starts the entry at creating_remote with phase "reserving", the phase
            // markAttempt requires.
            if (lanRoute != null) {
                entry.put("lan", new JSONObject().put("route", lanRoute)
                        .put("phase", "reserving"));
                entry.put("state", "creating_remote");
            }
            ((FileStore) files).write(queueFileName(identifier),
                    ((DirectShareClient) crypto).encrypt(queueFileName(identifier), pdf));
            entries.put(entry);
            try {
                saveManifest(manifest);
            } catch (Exception saveFailure) {
                // Remove the stored copy unless the manifest already refers to it.
                try {
                    // The manifest is reloaded to see whether the failed save still reached
                    // storage. The file is deleted only when the entry is absent. If the reload
                    // fails, the file is kept and the original failure is rethrown.
                    JSONArray latest = load().getJSONArray("entries");
                    boolean present = false;
                    for (int index = 0; index < latest.length(); index++) {
                        if (identifier.equals(latest.getJSONObject(index).optString("id"))) {
                            present = true;
                        }
                    }
                    if (!present) ((FileStore) files).delete(queueFileName(identifier));
                } catch (Exception ignored) {
                }
                throw saveFailure;
            }
            // The listener hears about the entry only after it has been saved.
            if (onboarding != null) {
                try {
                    onboarding.onQueued(identifier, consentGeneration);
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            return new JSONObject(entry.toString());
        }
    }

    public void submitLocal(String identifier, byte[] pdf, String name, int pages,
                            JSONObject target, JSONObject retryInput, JSONObject route)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Local intake needs a target, an input record and a route; each rejection throws a fixed
        // code string instead of a translated message.
        if (target == null || retryInput == null || route == null) {
            throw new IOException("local_intake_required");
        }
        JSONObject signedOptions = retryInput.getJSONObject("options");
        JSONObject canonicalOptions = OwnerUtils.canonicalOptions(signedOptions);
        OwnerUtils.canonicalOwner(retryInput.getJSONObject("owner"));
        // The canonical options must use paper "auto" and equal the route's ipp_options under
        // jsonEquals.
        if (!"auto".equals(canonicalOptions.getString("paper")) ||
                !jsonEquals(canonicalOptions, route.optJSONObject("ipp_options"))) {
            throw new IOException("local_intake_options");
        }
        JSONObject printer = route.getJSONObject("info");
        // The route's printer must be verified and printable. network must be positive,
        // boot_marker present and non-negative (missing reads as -1), id non-empty, and the
        // serialized route at most 16,384 characters.
        if (!printer.optBoolean("verified") ||
                !PrinterCapabilities2.isPrintable(printer) ||
                route.optLong("network", 0L) <= 0L ||
                route.optInt("boot_marker", -1) < 0 ||
                route.optString("id").isEmpty() || route.toString().length() > 16_384) {
            throw new IOException("local_intake_route");
        }
        EndpointAddress.parse(printer.getJSONObject("endpoint").optString("uri"));
        // enqueue gets a copy of the route, so the caller's later changes do not reach the stored
        // lan record.
        enqueue(identifier, pdf, name, pages, target, retryInput,
                new JSONObject(route.toString()));
    }

    public JSONArray entries() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        synchronized (LOCK) {
            // Returns a parsed copy, so callers cannot edit the manifest through it.
            return new JSONArray(load().getJSONArray("entries").toString());
        }
    }

    public JSONObject getEntry(String identifier)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            // A copy of the entry; edits to it are not saved.
            return new JSONObject(findEntry(identifier, load()).toString());
        }
    }

    public void recordResult(String identifier, JSONObject result)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            if (entry.optBoolean("dismissed")) return;
            JSONObject lan = entry.getJSONObject("lan");
            // The LAN phase must be "authorizing", set by markAttempt, and the result must carry a
            // positive job_id. An entry without lan throws JSONException.
            if (!"authorizing".equals(lan.optString("phase")) ||
                    result.optInt("job_id") <= 0) {
                throw new IOException("local_result_binding");
            }
            lan.put("phase", "accepted")
                    .put("result", new JSONObject(result.toString()));
            // accepted_at is set once and kept on later results.
            if (!entry.has("accepted_at")) {
                entry.put("accepted_at", System.currentTimeMillis());
            }
            saveManifest(manifest);
        }
    }

    public void markAttempt(String identifier)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            JSONObject lan = entry.getJSONObject("lan");
            // Moves a reserving LAN entry to authorizing with a fresh attempt_id and state
            // transferring. Finished or cancel-requested entries, or any other phase, throw.
            if (JobStore.isFinalState(entry.optString("state")) ||
                    entry.optBoolean("cancel_requested") ||
                    !"reserving".equals(lan.optString("phase"))) {
                throw new IOException("local_submission_stopped");
            }
            lan.put("phase", "authorizing");
            entry.put("attempt_id", UUID.randomUUID().toString())
                    .put("state", "transferring");
            saveManifest(manifest);
        }
    }

    public void updateLocalStatus(String identifier, String phase)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        synchronized (LOCK) {
            JSONObject manifest = load();
            JSONObject entry = findEntry(identifier, manifest);
            if (entry.optBoolean("dismissed")) return;
            JSONObject lan = entry.getJSONObject("lan");
            // A receipt is accepted only after recordResult has set phase "accepted". The path is
            // reserving, then authorizing, then accepted, then submitted.
            if ("submitted".equals(phase)) {
                if (!"accepted".equals(lan.optString("phase"))) {
                    throw new IOException("local_receipt_missing");
                }
                entry.put("state", "delivered");
                markCopyRetained(entry);
            } else if ("cancelled".equals(phase)) {
                // A local cancel is allowed only while still reserving, before markAttempt.
                if (!"reserving".equals(lan.optString("phase"))) {
                    throw new IOException("local_cancel_too_late");
                }
                entry.put("state", "cancelled");
            } else if ("failed".equals(phase) || "uncertain".equals(phase)) {
                // Failures go to state uncertain, which is not final, with hold "local_failed" or
                // "local_uncertain".
                entry.put("state", "uncertain")
                        .put("hold", "local_" + phase);
            } else {
                throw new IOException("local_status_invalid");
            }
            lan.put("phase", phase);
            saveManifest(manifest);
            // The listener is told only after the delivered state is saved.
            if ("delivered".equals(entry.optString("state"))) {
                FirstHandoffStore onboarding = deliveryListener;
                if (onboarding != null) {
                    try {
                        onboarding.onDelivered(identifier);
                    } catch (RuntimeException | LinkageError ignored) {
                    }
                }
            }
        }
    }

    /**
     * Reads and decrypts the manifest, checks schema and scope, migrates failure counters and
     * prunes files. Migration changes stay in memory until a caller saves.
     */
    public JSONObject load() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        FileStore store = (FileStore) this.files;
        byte[] encrypted = store.read(MANIFEST, 524_324);
        if (encrypted == null) {
            // Stored files without a manifest cause a throw rather than a fresh index, so the
            // encrypted copies are left in place.
            if (!store.list().isEmpty()) {
                throw new IOException(L10n.translate(
                        "Indexul cozii lipse\u0219te. P\u0103str\u0103m copiile criptate pentru recuperare."));
            }
            // With an empty store, a schema-1 manifest for this scope is created and saved at
            // once.
            JSONObject empty = new JSONObject()
                    .put("schema", 1)
                    .put("scope", scope)
                    .put("entries", new JSONArray());
            saveManifest(empty);
            return empty;
        }
        byte[] plain = ((DirectShareClient) crypto).decrypt(MANIFEST, encrypted);
        try {
            JSONObject manifest = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            // A manifest from another scope or schema is refused.
            if (manifest.getInt("schema") != 1 ||
                    !scope.equals(manifest.getString("scope"))) {
                throw new IOException(L10n.translate("Coada apar\u021bine altei identit\u0103\u021bi."));
            }
            JobStore.migrateFailures(manifest);
            pruneFiles(manifest);
            // The finally block zeroes the decrypted bytes whether parsing succeeds or throws.
            return manifest;
        } finally { Arrays.fill(plain, (byte) 0); }
    }

    // Names the queue's callers use (through KeyVerifier/Base64Url) for members above.
    public int reconcile(JSONObject ownerRecord, EntitlementInfo verified)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Same result as releaseQuotaHolds, including 0 for an unverified entitlement.
        return releaseQuotaHolds(ownerRecord, verified);
    }

    public void onSessionChanged(JSONObject session)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Delegates to tagOwner with the session as the owner record.
        tagOwner(session);
    }

    public void update(JSONObject session)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Same delegation as onSessionChanged.
        tagOwner(session);
    }

    public JSONObject getDocument(String identifier)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Returns a copy of the entry through getEntry.
        return getEntry(identifier);
    }

    public JSONObject lookupOperation(String identifier)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Also a copy through getEntry.
        return getEntry(identifier);
    }

    /**
     * The same object as LOCK, so synchronizing on either one excludes the other.
     */
    public static final Object lock = LOCK;
    public static JSONObject findLastPrinter(SealedStore settings, JSONObject catalog) { return lastPrinter(settings, catalog); }
    public static void saveLastPrinter(SealedStore settings, JSONObject ownerRecord, JSONObject printer) throws IOException, JSONException { rememberLastPrinter(settings, ownerRecord, printer); }
    public static boolean isReusable(JSONObject entry) { return isRecoverable(entry); }
    /**
     * Loads without taking LOCK, like load.
     */
    public JSONObject loadManifest() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        return load();
    }

    public void startTransfer(String identifier, byte[] pdf, String name, int pages,
                              JSONObject target, JSONObject retryInput, JSONObject route) 
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Goes through submitLocal's checks before enqueue.
        submitLocal(identifier, pdf, name, pages, target, retryInput, route);
    }
}
