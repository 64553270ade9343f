/*
 * Sends locally queued print jobs to a remote private job service and then to a printer.
 * processQueue takes a single-run guard and hands up to four eligible store entries to processJob,
 * which looks up or creates the remote job, may move it to another printer, waits for the remote
 * side to claim it, then encrypts the document and uploads it through buffered HTTPS or a relay.
 * Local state lives in the JobStore manifest, edited under JobStore.lock by reloading, re-checking
 * and then writing; remote state is merged in through refreshJob and store.sync.
 * ensureSessionUnchanged runs before each network step, so a session change or cancellation stops
 * the whole pass.
 */
package app.printing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.PrivateQueueService;

/**
 * Every member is static, and abstract keeps the class from being instantiated directly.
 */
public abstract class PrintJobTransfer {

    /**
     * Single-run guard for processQueue: compareAndSet lets one caller in, and the finally block
     * clears it, so a concurrent call returns at once instead of working on the same entries
     * twice.
     */
    public static final AtomicBoolean running = new AtomicBoolean();

    /**
     * Merges a remote job into the local entry and reacts to status changes. The previous status
     * is compared with the new one, so listeners run only on a real change. For example, going
     * from "queued" to "submitted" runs the listeners and refreshes the plan, while going from no
     * remote record ("") to "queued" only runs the listeners. Returns the entry produced by
     * store.sync.
     */
    public static JSONObject refreshJob(
            JobStore store, String localJobId, JSONObject remoteJob, SealedStore sealedStore,
            DirectShareClient transferClient
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The previous remote status must be read before sync, because sync overwrites the
        // "remote" object the comparison needs.
        JSONObject previous = store.getEntry(localJobId).optJSONObject("remote");
        String previousStatus = previous == null ? "" : previous.optString("status");
        JSONObject updated = store.sync(localJobId, remoteJob);
        if (!previousStatus.equals(remoteJob.optString("status"))) {
            PrivateQueueService.runListeners();
        }
        // A plan refresh needs a status change plus either the "submitted" status or a
        // quota_exceeded error code. Without a status change, a repeated quota error does not
        // refresh the plan again.
        if (!previousStatus.equals(remoteJob.optString("status"))
                && ("submitted".equals(remoteJob.optString("status"))
                || "quota_exceeded".equals(remoteJob.optString("error_code")))) {
            // Failures in the plan refresh are swallowed, so they can never stop a job update from
            // being returned.
            try {
                OwnerUtils.refreshPlan(sealedStore, transferClient, Build.MODEL);
            } catch (Exception planException) {
            }
        }
        return updated;
    }

    /**
     * Moves one entry forward as far as it can in a single pass. A plain return means "try again
     * later": processQueue then calls scheduleRetry. A thrown exception is turned into a failure
     * or a retry by processQueue. The steps run in a fixed order: finish any pending move, honour
     * a cancel, build the submit request once, create or find the remote job, optionally retarget,
     * wait briefly while queued, and transfer only once the job is claimed.
     */
    public static void processJob(
            Context context, SealedStore sealedStore, JobStore store, JSONObject queueEntry,
            JSONObject identity, AtomicBoolean cancelSignal
    ) throws Exception {
        String localId = queueEntry.getString("id");
        DirectShareClient transferClient = new DirectShareClient(
                identity.getString("origin"), identity.getString("token")
        );
        // The session is checked before the first network call, so a sign-out or account switch
        // made after the queue pass started stops here.
        ensureSessionUnchanged(sealedStore, identity, cancelSignal);
        // A true result from checkPrivateState ends this pass for the entry without further work.
        if (Base64Url.checkPrivateState(
                context, sealedStore, store, queueEntry, identity, transferClient, cancelSignal
        )) {
            return;
        }
        JSONObject jobEntry = queueEntry;
        // A printer move left over from an earlier pass is finished first. If it is still pending,
        // or the entry became final, the stored request and target may not match the server yet,
        // so the pass stops.
        if (jobEntry.has("pending_target_move")) {
            jobEntry = applyPendingTargetMove(
                    transferClient, store, jobEntry, sealedStore, identity, cancelSignal
            );
            if (jobEntry.has("pending_target_move")
                    || JobStore.isFinalState(jobEntry.optString("state"))) {
                return;
            }
        }
        // A cancel request is honoured before any request is built or any document is sent.
        if (jobEntry.optBoolean("cancel_requested")) {
            cancelJob(transferClient, store, jobEntry, sealedStore, identity, cancelSignal);
            return;
        }
        // Only before a remote job exists: for a one-page, one-copy document whose sha256 is in
        // KnownHashes.hashes, the target device listed by /v1/devices must pass
        // hasSupportedVersion. Otherwise the entry is left waiting.
        if (!jobEntry.has("remote")) {
            String documentHash = jobEntry.optString("sha256");
            int pageCount = jobEntry.optInt("pages");
            JSONObject printOptions = jobEntry.getJSONObject("input").getJSONObject("options");
            int copies = printOptions.optInt("copies");
            if (pageCount == 1 && copies == 1 && KnownHashes.hashes.contains(documentHash)) {
                JSONArray pairedDevices = transferClient.getJson("/v1/devices").getJSONArray("devices");
                ensureSessionUnchanged(sealedStore, identity, cancelSignal);
                String targetDevice = jobEntry.getJSONObject("target").optString("device_id");
                if (!PairingValidator.hasSupportedVersion(pairedDevices, targetDevice)) {
                    return;
                }
            }
        }
        // The printer list is kept after fetching so the retarget step and the queued wait can
        // reuse it instead of fetching it again.
        JSONObject printerList = null;
        // The submit request is built only once; an entry that already has "request" skips this
        // whole stage.
        if (!jobEntry.has("request")) {
            printerList = transferClient.getJson("/v1/printers/default");
            LocalPrinterCatalog.saveSnapshot(sealedStore, identity, printerList, System.currentTimeMillis());
            // Before a request exists, the target may still be swapped for a candidate chosen by
            // PrinterUtils from the fresh printer list.
            JSONObject routeCandidate = PrinterUtils.findRetargetCandidate(
                    jobEntry, printerList, sealedStore, identity
            );
            if (routeCandidate != null) {
                ensureSessionUnchanged(sealedStore, identity, cancelSignal);
                JSONObject currentRoute = jobEntry.getJSONObject("target");
                JSONObject candidateRoute = routeCandidate.getJSONObject("target");
                // The manifest is reloaded under the lock, because jobEntry may be stale. The
                // entry must still belong to this identity, still be waiting locally with no
                // request, remote, attempt, pending move or cancel, and still point at the printer
                // the candidate was computed from. Any mismatch throws IOException instead of
                // overwriting someone else's change.
                synchronized (JobStore.lock) {
                    JSONObject storeDocument = store.loadManifest();
                    JSONObject pendingEntry = JobStore.findEntry(localId, storeDocument);
                    if (!Checks.isOwnedBy(pendingEntry, identity)
                            || !"waiting_local".equals(pendingEntry.optString("state"))
                            || pendingEntry.has("request") || pendingEntry.has("remote")
                            || pendingEntry.has("attempt_id") || pendingEntry.has("pending_target_move")
                            || pendingEntry.optBoolean("cancel_requested")
                            || !JobStore.samePrinter(
                                    pendingEntry.optJSONObject("target"), currentRoute
                            )) {
                        throw new IOException(L10n.translate(
                                "Destina\u021bia documentului s-a schimbat."
                        ));
                    }
                    // The target is stored in routeKey form, so later samePrinter comparisons see
                    // the same shape.
                    pendingEntry.put("target", JobStore.routeKey(candidateRoute));
                    store.saveManifest(storeDocument);
                    // Copying through toString detaches jobEntry from storeDocument, so later
                    // reads don't change along with the manifest object.
                    jobEntry = new JSONObject(pendingEntry.toString());
                }
            }
            // A target without both printer_id and device_id throws IllegalArgumentException,
            // which processQueue records as a "protocol" failure.
            JSONObject targetRoute = jobEntry.optJSONObject("target");
            if (targetRoute == null
                    || targetRoute.optString("printer_id").isEmpty()
                    || targetRoute.optString("device_id").isEmpty()) {
                throw new IllegalArgumentException(
                        L10n.translate("Destina\u021bia documentului nu este valid\u0103.")
                );
            }
            // printerList is non-null here because this branch fetched it above. The first printer
            // whose id matches decides the outcome: a different device_id or a virtual printer
            // throws. Otherwise the printer is used only if it is online and has capabilities. The
            // loop breaks after that first match either way, so a later duplicate id is never
            // considered.
            JSONArray allPrinters = printerList.optJSONArray("printers");
            JSONObject matchedPrinter = null;
            if (allPrinters != null) {
                for (int index = 0; index < allPrinters.length(); index++) {
                    JSONObject candidate = allPrinters.optJSONObject(index);
                    if (candidate != null
                            && targetRoute.optString("printer_id").equals(candidate.optString("id"))) {
                        if (!targetRoute.optString("device_id").equals(candidate.optString("device_id"))
                                || candidate.optBoolean("is_virtual")) {
                            throw new IllegalArgumentException(
                                    L10n.translate(
                                            "Identitatea imprimantei difer\u0103 de destina\u021bia p\u0103strat\u0103."
                                    )
                            );
                        }
                        if (candidate.optBoolean("online")
                                && candidate.optJSONObject("capabilities") != null) {
                            matchedPrinter = candidate;
                        }
                        break;
                    }
                }
            }
            // No usable printer, for example because it is offline: return without recording a
            // failure.
            if (matchedPrinter == null) {
                return;
            }
            JSONObject remoteCapabilities = matchedPrinter.getJSONObject("capabilities");
            // Options that the printer's capabilities reject are recorded as a "capabilities"
            // failure with no retry delay, and the pass ends normally.
            try {
                LocalIntakeUtils.validatePrintSelection(
                        remoteCapabilities, jobEntry.getJSONObject("input").getJSONObject("options")
                );
            } catch (IllegalArgumentException capabilityException) {
                store.scheduleFailure(localId, System.currentTimeMillis(), 0L, "capabilities");
                return;
            }
            ensureSessionUnchanged(sealedStore, identity, cancelSignal);
            // The sender pin is loaded outside the lock and then used to build the submit payload
            // inside it.
            JSONObject senderPin = OwnerUtils.loadPrivatePin(
                    sealedStore, jobEntry.getJSONObject("target").getString("device_id"), identity
            );
            // Second reload-check-write step. A final state or a cancel throws, and so does an
            // owner that differs from the identity. If another run already stored a request, that
            // request is reused. Otherwise the entry must be waiting_local with no hold.
            synchronized (JobStore.lock) {
                JSONObject storeDocument = store.loadManifest();
                JSONObject pendingEntry = JobStore.findEntry(localId, storeDocument);
                JSONObject inputDocument = pendingEntry.optJSONObject("input");
                if (JobStore.isFinalState(pendingEntry.optString("state"))
                        || pendingEntry.optBoolean("cancel_requested")) {
                    throw new IOException(L10n.translate(
                            "Trimiterea de pe telefon a fost oprit\u0103."
                    ));
                }
                if (inputDocument == null
                        || !OwnerUtils.sameOwner(inputDocument.optJSONObject("owner"), identity)) {
                    throw new IOException(L10n.translate(
                            "Documentul apar\u021bine altei identit\u0103\u021bi."
                    ));
                }
                if (pendingEntry.has("request")) {
                    jobEntry = new JSONObject(pendingEntry.toString());
                } else if (!"waiting_local".equals(pendingEntry.optString("state"))
                        || !pendingEntry.optString("hold").isEmpty()) {
                    throw new IOException(L10n.translate(
                            "Documentul nu este preg\u0103tit pentru transfer."
                    ));
                } else {
                    // The request, the installation id and the state "creating_remote" are written
                    // in one save. From then on the entry always takes the remote lookup path
                    // rather than being built again.
                    pendingEntry.put("request", Checks.buildSubmitPayload(pendingEntry, senderPin));
                    String installationIdentity = senderPin.getString("installation_id");
                    // The installation id is validated before it is stored next to the request.
                    Checks.validateIdentity(installationIdentity);
                    pendingEntry.put("installation_id", installationIdentity)
                            .put("state", "creating_remote");
                    store.saveManifest(storeDocument);
                    jobEntry = new JSONObject(pendingEntry.toString());
                }
            }
        }
        // The pin is loaded again because the target may have changed above or in an earlier pass.
        JSONObject senderPin = OwnerUtils.loadPrivatePin(
                sealedStore, jobEntry.getJSONObject("target").getString("device_id"), identity
        );
        JSONObject remoteJob;
        // A known remote id is fetched directly. Otherwise the job is looked up by local id first,
        // so a job created by an earlier pass whose response was lost is found instead of being
        // created twice.
        if (jobEntry.has("remote")) {
            remoteJob = transferClient.getJson(
                    "/v2/private/jobs/" + jobEntry.getJSONObject("remote").getString("id")
            ).getJSONObject("job");
        } else {
            try {
                remoteJob = transferClient.getJson("/v2/private/jobs/by-key/" + localId)
                        .getJSONObject("job");
            } catch (HttpStatusException lookupException) {
                // Only 404 means "no remote job yet"; any other status propagates to processQueue.
                if (lookupException.statusCode != 404) {
                    throw lookupException;
                }
                ensureSessionUnchanged(sealedStore, identity, cancelSignal);
                // Cancellation is re-read from the store just before creation, so a cancel made
                // during this pass prevents the remote job from being created.
                if (store.getEntry(localId).optBoolean("cancel_requested")) {
                    store.cancelPending(localId);
                    return;
                }
                remoteJob = transferClient.postJson(
                        "/v2/private/jobs", jobEntry.getJSONObject("request")
                ).getJSONObject("job");
            }
        }
        // jobEntry takes the synced entry, so the retarget check below sees the current remote
        // record.
        jobEntry = refreshJob(store, localId, remoteJob, sealedStore, transferClient);
        // After the remote job exists, it can still be moved while PrinterUtils reports it as
        // retargetable. The printer list is fetched only if the earlier stage was skipped.
        if (PrinterUtils.isRetargetable(remoteJob)) {
            if (printerList == null) {
                printerList = transferClient.getJson("/v1/printers/default");
                LocalPrinterCatalog.saveSnapshot(sealedStore, identity, printerList, System.currentTimeMillis());
            }
            JSONObject routeCandidate = PrinterUtils.findRetargetCandidate(
                    jobEntry, printerList, sealedStore, identity
            );
            if (routeCandidate != null) {
                ensureSessionUnchanged(sealedStore, identity, cancelSignal);
                JSONObject candidateRoute = routeCandidate.getJSONObject("target");
                JSONObject senderPinCandidate = routeCandidate.getJSONObject("pin");
                // Under the lock, the entry must be owned, have no relay attempt, not be final,
                // not be cancelled and have no hold. An existing pending move is accepted only if
                // it targets the same printer, so two moves cannot compete.
                synchronized (JobStore.lock) {
                    JSONObject storeDocument = store.loadManifest();
                    JSONObject pendingEntry = JobStore.findEntry(localId, storeDocument);
                    if (!Checks.isOwnedBy(pendingEntry, identity)
                            || pendingEntry.has("attempt_id")
                            || JobStore.isFinalState(pendingEntry.optString("state"))
                            || pendingEntry.optBoolean("cancel_requested")
                            || !pendingEntry.optString("hold").isEmpty()) {
                        throw new IOException(L10n.translate("Documentul nu poate fi mutat acum."));
                    }
                    JSONObject normalizedCandidate = JobStore.routeKey(candidateRoute);
                    if (pendingEntry.has("pending_target_move")) {
                        if (!JobStore.samePrinter(
                                pendingEntry.getJSONObject("pending_target_move").getJSONObject("target"),
                                normalizedCandidate
                        )) {
                            throw new IOException(L10n.translate(
                                    "Alt\u0103 recuperare a destina\u021biei este deja \u00een curs."
                            ));
                        }
                        jobEntry = new JSONObject(pendingEntry.toString());
                    } else {
                        // The stored remote record is checked again, because the server may have
                        // picked up the job since it was fetched.
                        JSONObject activeRemote = pendingEntry.optJSONObject("remote");
                        if (!PrinterUtils.isRetargetable(activeRemote)) {
                            throw new IOException(L10n.translate(
                                    "Cererea a fost deja preluat\u0103."
                            ));
                        }
                        JSONObject originalRequest = pendingEntry.getJSONObject("request");
                        Checks.validatePrivateRecord(
                                pendingEntry.getString("installation_id"), activeRemote, originalRequest
                        );
                        // The candidate pin must belong to the same installation and sender_kid as
                        // the original request and to the candidate device. Otherwise the new
                        // payload would be built with keys that don't fit.
                        if (!pendingEntry.getString("installation_id")
                                .equals(senderPinCandidate.getString("installation_id"))
                                || !pendingEntry.getJSONObject("request").getString("sender_kid")
                                .equals(senderPinCandidate.getString("sender_kid"))
                                || !normalizedCandidate.getString("device_id")
                                .equals(senderPinCandidate.getString("device_id"))) {
                            throw new IOException(L10n.translate(
                                    "Recuperarea nu corespunde cheilor telefonului."
                            ));
                        }
                        // movedEntry is a copy carrying the new target, so buildSubmitPayload sees
                        // it while pendingEntry keeps the old target until the server accepts the
                        // move.
                        JSONObject movedEntry = new JSONObject(pendingEntry.toString())
                                .put("target", normalizedCandidate);
                        // The move is saved with the remote job id, a copy of the original
                        // request, the new request and the new target before any network call. If
                        // the process stops, applyPendingTargetMove resumes it on the next pass.
                        pendingEntry.put(
                                "pending_target_move", new JSONObject()
                                        .put("job_id", activeRemote.getString("id"))
                                        .put("original_request", new JSONObject(
                                                pendingEntry.getJSONObject("request").toString()
                                        ))
                                        .put("request", Checks.buildSubmitPayload(
                                                movedEntry, senderPinCandidate
                                        ))
                                        .put("target", normalizedCandidate)
                        );
                        store.saveManifest(storeDocument);
                        jobEntry = new JSONObject(pendingEntry.toString());
                    }
                }
                // If the move is still pending, stop. If it was settled, take the remote job from
                // the entry and reload the pin for the device that is now the target.
                jobEntry = applyPendingTargetMove(
                        transferClient, store, jobEntry, sealedStore, identity, cancelSignal
                );
                if (jobEntry.has("pending_target_move")) {
                    return;
                }
                remoteJob = jobEntry.getJSONObject("remote");
                senderPin = OwnerUtils.loadPrivatePin(
                        sealedStore, jobEntry.getJSONObject("target").getString("device_id"), identity
                );
                if (!jobEntry.optString("hold").isEmpty()) {
                    return;
                }
            }
        }
        // While the job is queued and its printer, found by id or alias, is online, the remote job
        // is polled every 2 s for up to 20 s. That is about ten polls, ending early when the
        // status leaves "queued" or a cancel appears in the store.
        if ("queued".equals(remoteJob.optString("status"))) {
            JSONObject currentPrinters = printerList == null
                    ? transferClient.getJson("/v1/printers/default") : printerList;
            JSONObject confirmedPrinter = LocalPrinterCatalog.findPrinterByIdOrAlias(
                    jobEntry.getJSONObject("target").getString("printer_id"), currentPrinters
            );
            if (confirmedPrinter != null && confirmedPrinter.optBoolean("online")) {
                long waitStart = System.nanoTime();
                long waitDeadline = waitStart + TimeUnit.SECONDS.toNanos(20);
                while ("queued".equals(remoteJob.optString("status"))
                        && System.nanoTime() < waitDeadline) {
                    // The session is checked on both sides of the sleep, so a change during the
                    // wait is caught before the next request.
                    ensureSessionUnchanged(sealedStore, identity, cancelSignal);
                    if (store.getEntry(localId).optBoolean("cancel_requested")) {
                        break;
                    }
                    Thread.sleep(2_000L);
                    ensureSessionUnchanged(sealedStore, identity, cancelSignal);
                    remoteJob = transferClient.getJson(
                            "/v2/private/jobs/" + remoteJob.getString("id")
                    ).getJSONObject("job");
                    // Only the store update matters here; the loop runs on the local remoteJob
                    // variable.
                    refreshJob(store, localId, remoteJob, sealedStore, transferClient);
                }
            }
        }
        // The entry is read again after the wait, because a cancel or final state may have arrived
        // meanwhile.
        JSONObject latestEntry = store.getEntry(localId);
        if (JobStore.isFinalState(latestEntry.optString("state"))) {
            return;
        }
        if (latestEntry.optBoolean("cancel_requested")
                && !JobStore.isFinalState(latestEntry.optString("state"))) {
            cancelJob(transferClient, store, latestEntry, sealedStore, identity, cancelSignal);
            return;
        }
        // The transfer starts only once the remote side reports "claimed"; any other status waits
        // for a later pass.
        if (!"claimed".equals(remoteJob.optString("status"))) {
            return;
        }
        JSONObject relayDescriptor = transferClient.postJson(
                "/v2/private/jobs/" + remoteJob.getString("id") + "/relay", new JSONObject()
        );
        // The current time is taken right after the descriptor arrives and is used for the expiry
        // window check below.
        long currentSeconds = System.currentTimeMillis() / 1000L;
        // A descriptor without "transport" is treated as local_only_relay. An explicit
        // "local_only_relay" value falls through to the error branch, because the relay branch
        // also requires the field to be absent. Each mode has its own required fields.
        String transferMode = relayDescriptor.has("transport")
                ? relayDescriptor.getString("transport") : "local_only_relay";
        if ("buffered_https_v1".equals(transferMode)) {
            PairingCodes.requireFields(
                    relayDescriptor, "transport", "job_id", "private_attempt_id",
                    "expires_at", "lease_expires_at"
            );
        } else if ("local_only_relay".equals(transferMode) && !relayDescriptor.has("transport")) {
            PairingCodes.requireFields(
                    relayDescriptor, "relay_url", "ticket", "job_id", "private_attempt_id",
                    "expires_at", "lease_expires_at"
            );
        } else {
            throw new IOException(L10n.translate(
                    "Modul de transfer nu este recunoscut. Documentul r\u0103m\u00e2ne pe telefon."
            ));
        }
        // The attempt id must be a lowercase hex UUID (8-4-4-4-12). Both ids must match the
        // claimed remote job, so a descriptor for another attempt is rejected.
        String descriptorJobId = relayDescriptor.getString("job_id");
        Checks.validateIdentity(descriptorJobId);
        String descriptorAttemptId = relayDescriptor.getString("private_attempt_id");
        if (descriptorAttemptId == null
                || !descriptorAttemptId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IOException(L10n.translate("\u00cencercare privat\u0103 invalid\u0103."));
        }
        if (!"claimed".equals(remoteJob.optString("status"))
                || !descriptorJobId.equals(remoteJob.getString("id"))
                || !descriptorAttemptId.equals(remoteJob.getString("private_attempt_id"))) {
            throw new IOException(L10n.translate("Transferul apar\u021bine altei \u00eencerc\u0103ri."));
        }
        // The lease must end within the next 330 s, and the body expiry must fall after now and no
        // later than the lease. In relay mode the body expiry must also be at most 120 s away.
        // Example: now=1000, lease=1300 and expires=1100 pass; expires=1150 fails in relay mode
        // because 1150 > 1120.
        long ticketExpiry = Instant.parse(relayDescriptor.getString("lease_expires_at")).getEpochSecond();
        long bodyExpiry = Instant.parse(relayDescriptor.getString("expires_at")).getEpochSecond();
        if (ticketExpiry <= currentSeconds || ticketExpiry > currentSeconds + 330L
                || bodyExpiry <= currentSeconds || bodyExpiry > ticketExpiry
                || ("local_only_relay".equals(transferMode) && bodyExpiry > currentSeconds + 120L)) {
            throw new IOException(L10n.translate(
                    "Fereastra de transfer nu este valid\u0103 sau a expirat."
            ));
        }
        String relayUrl = null;
        String buffererTicket = null;
        // In relay mode the URL is validated, and the ticket must be at most 4096 characters made
        // of three dot-separated runs of URL-safe base64 characters.
        if ("local_only_relay".equals(transferMode)) {
            relayUrl = relayDescriptor.getString("relay_url");
            PrivateTransfer.validateRelayUrl(relayUrl);
            buffererTicket = relayDescriptor.getString("ticket");
            if (buffererTicket.length() > 4096
                    || !buffererTicket.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
                throw new IOException(L10n.translate(
                        "Autoriza\u021bia de transfer nu este valid\u0103."
                ));
            }
        }
        TransferTicket transferAuthorization = new TransferTicket(
                transferMode, descriptorJobId, descriptorAttemptId, relayUrl, buffererTicket, ticketExpiry
        );
        PdfStreamReader pdfReader = new PdfStreamReader(
                latestEntry, remoteJob, senderPin, transferAuthorization, context
        );
        // The reader uses the entry, the claimed job, the sender pin and the authorization to
        // produce the encrypted envelope bytes that are uploaded below.
        byte[] encryptedEnvelope = (byte[]) store.readDocument(localId, pdfReader);
        try {
            ensureSessionUnchanged(sealedStore, identity, cancelSignal);
            // The attempt is recorded before the send. Entries with attempt_id are refused by both
            // retarget steps, so a job can't be moved mid-transfer.
            store.markRelayAttempt(localId, remoteJob.getString("private_attempt_id"));
            // Progress value 4 is posted before the send and 5 after it; processQueue posts 2 when
            // the job starts.
            TransferNotifier.updateWithResult(context, identity, localId, 4);
            if ("buffered_https_v1".equals(transferMode)) {
                transferClient.uploadEnvelope(
                        descriptorJobId, descriptorAttemptId, encryptedEnvelope, cancelSignal
                );
            } else {
                PrivateTransfer.sendPrivateTransfer(
                        relayUrl, buffererTicket, encryptedEnvelope, cancelSignal
                );
            }
        } finally {
            // The envelope buffer is zeroed whether the send succeeds or throws.
            Arrays.fill(encryptedEnvelope, (byte) 0);
        }
        // After the send, the remote job is polled once a second for up to 8 s. The loop breaks
        // when the status leaves claimed/spooling, and returns on a cancel request, the deadline
        // or the cancel signal.
        long confirmationStart = System.nanoTime();
        long confirmationDeadline = confirmationStart + TimeUnit.SECONDS.toNanos(8);
        TransferNotifier.updateWithResult(context, identity, localId, 5);
        while (true) {
            ensureSessionUnchanged(sealedStore, identity, cancelSignal);
            remoteJob = transferClient.getJson(
                    "/v2/private/jobs/" + remoteJob.getString("id")
            ).getJSONObject("job");
            JSONObject refreshedEntry = refreshJob(store, localId, remoteJob, sealedStore, transferClient);
            String jobStatus = remoteJob.optString("status");
            if (!"claimed".equals(jobStatus) && !"spooling".equals(jobStatus)) {
                break;
            }
            if (refreshedEntry.optBoolean("cancel_requested") || System.nanoTime() >= confirmationDeadline) {
                return;
            }
            Thread.sleep(1000L);
            if (cancelSignal.get()) {
                return;
            }
        }
    }

    /**
     * Cancels one job. Without a known remote id it looks the job up by local id; a 404 there
     * means the server never got the job, so it is only cancelled locally. A job already final
     * after sync is left alone. A 409 from the cancel call is tolerated, and the job is read again
     * so the store records whatever state the server reports.
     */
    public static void cancelJob(
            DirectShareClient transferClient, JobStore store, JSONObject queueEntry,
            SealedStore sealedStore, JSONObject identity, AtomicBoolean cancelSignal
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String localId = queueEntry.getString("id");
        JSONObject remoteJob = queueEntry.optJSONObject("remote");
        ensureSessionUnchanged(sealedStore, identity, cancelSignal);
        if (remoteJob == null) {
            try {
                remoteJob = transferClient.getJson("/v2/private/jobs/by-key/" + localId)
                        .getJSONObject("job");
            } catch (HttpStatusException notFoundException) {
                if (notFoundException.statusCode != 404) {
                    throw notFoundException;
                }
                store.cancelPending(localId);
                return;
            }
        }
        JSONObject resolvedEntry = store.sync(localId, remoteJob);
        if (JobStore.isFinalState(resolvedEntry.optString("state"))) {
            return;
        }
        ensureSessionUnchanged(sealedStore, identity, cancelSignal);
        try {
            transferClient.postJson("/v2/private/jobs/" + remoteJob.getString("id") + "/cancel",
                    new JSONObject());
        } catch (HttpStatusException cancelException) {
            if (cancelException.statusCode != 409) {
                throw cancelException;
            }
        }
        remoteJob = transferClient.getJson("/v2/private/jobs/" + remoteJob.getString("id"))
                .getJSONObject("job");
        store.sync(localId, remoteJob);
    }

    /**
     * True only when the active network reports the INTERNET capability. A missing
     * ConnectivityManager, no active network or null capabilities all give false.
     */
    public static boolean hasInternetNetwork(Context context) {
        ConnectivityManager systemConnectivity = context.getSystemService(ConnectivityManager.class);
        if (systemConnectivity == null) {
            return false;
        }
        NetworkCapabilities networkCapabilities = systemConnectivity.getNetworkCapabilities(
                systemConnectivity.getActiveNetwork()
        );
        return networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Runs one bounded pass over the queue. It processes at most four jobs, and it starts no new
     * job once 30 s have passed since the list was built. A job that is already running is not cut
     * short by these limits. Example: if three jobs finish at 29 s, a fourth still starts.
     */
    public static void processQueue(Context context, AtomicBoolean cancelSignal) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        try {
            // Without a network, or when cancelled, the pass ends before any store access, so
            // entries keep their current schedule.
            if (cancelSignal.get() || !hasInternetNetwork(context)) {
                return;
            }
            SealedStore sealedStore = new SealedStore(context);
            JSONObject identity = sealedStore.getSessionInfo();
            JobStore store = Base64Url.openStore(context);
            // The eligible list is computed once. Each entry is re-read and rechecked below,
            // because earlier jobs in this pass may have changed it. Entries that can't be read
            // are skipped.
            JSONArray eligibleJobs = Checks.getRetryableJobs(
                    store.entries(), identity, System.currentTimeMillis()
            );
            long startTime = System.nanoTime();
            int processed = 0;
            for (int index = 0; index < eligibleJobs.length(); index++) {
                long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
                if (cancelSignal.get() || processed >= 4 || elapsedMillis >= 30_000L) {
                    break;
                }
                JSONObject candidate = eligibleJobs.getJSONObject(index);
                JSONObject currentEntry;
                try {
                    currentEntry = store.getEntry(candidate.getString("id"));
                } catch (IOException ignored) {
                    continue;
                }
                long now = System.currentTimeMillis();
                boolean isEligible = Checks.isWaitingLocal(currentEntry, identity)
                        || Checks.isRetryPending(currentEntry, identity);
                // An entry whose retry_at is still in the future is skipped in this pass.
                if (!isEligible || currentEntry.optLong("retry_at") > now) {
                    continue;
                }
                String localId = currentEntry.getString("id");
                // Every attempted job counts toward the limit of four, including one that fails.
                processed++;
                try {
                    // The job is marked as checked before processing, and a normal return
                    // schedules the next retry.
                    TransferNotifier.updateWithResult(context, identity, localId, 2);
                    store.touchChecked(localId, System.currentTimeMillis());
                    processJob(context, sealedStore, store, currentEntry, identity, cancelSignal);
                    store.scheduleRetry(localId, System.currentTimeMillis());
                } catch (StreamException sessionException) {
                    break;
                } catch (HttpStatusException httpException) {
                    if (!httpException.isRetryable()) {
                        PrinterDiagnostics.saveReport("queue", null, httpException, 0L);
                    }
                    if (cancelSignal.get() || !hasInternetNetwork(context)) {
                        break;
                    }
                    int errorStatus = httpException.statusCode;
                    String errorCode = httpException.errorCode;
                    if (errorStatus == 409
                            && ("printer_unavailable".equals(errorCode)
                            || "receiver_not_ready".equals(errorCode)
                            || "attempt_not_active".equals(errorCode))) {
                        store.scheduleRetry(localId, System.currentTimeMillis());
                    } else {
                        store.scheduleFailure(
                                localId,
                                System.currentTimeMillis(),
                                httpException.retryAfter,
                                Checks.errorCategory(httpException.errorCode, httpException.statusCode)
                        );
                    }
                    // When a retryable error carries a body, that body is saved as a plan
                    // snapshot, but only while the stored token still equals the one this pass
                    // started with. Any error in this step is ignored.
                    if (httpException.isRetryable()) {
                        String expectedOrigin = identity.getString("origin");
                        String expectedToken = identity.getString("token");
                        LocalPrinterCatalog.normalizeServerUrl(expectedOrigin);
                        if (httpException.isRetryable() && httpException.body != null) {
                            try {
                                JSONObject freshIdentity = sealedStore.getSessionInfo();
                                JSONObject sessionIdentity = sealedStore.getSessionInfo();
                                LocalPrinterCatalog.normalizeServerUrl(sessionIdentity.optString("origin"));
                                if (!expectedToken.equals(sessionIdentity.optString("token"))) {
                                    throw new IOException(L10n.translate(
                                            "Conectarea s-a schimbat. Reia explicit opera\u021biunea."
                                    ));
                                }
                                OwnerUtils.savePlanSnapshot(
                                        sealedStore, freshIdentity, new EntitlementInfo(httpException.body)
                                );
                            } catch (Exception planException) {
                            }
                        }
                    }
                } catch (Exception jobException) {
                    if (!currentEntry.has("lan")) {
                        PrinterDiagnostics.saveReport("queue", null, jobException, 0L);
                    }
                    if (cancelSignal.get() || !hasInternetNetwork(context)) {
                        break;
                    }
                    store.scheduleFailure(
                            localId,
                            System.currentTimeMillis(),
                            0L,
                            jobException instanceof PrintException
                                    && "lan_media_unsupported".equals(
                                            ((PrintException) jobException).detail
                                    )
                                    ? "capabilities"
                                    : jobException instanceof IllegalArgumentException
                                    ? "protocol"
                                    : ""
                    );
                } catch (OutOfMemoryError memoryException) {
                    store.scheduleFailure(localId, System.currentTimeMillis(), 0L, "protocol");
                } finally {
                    TransferNotifier.reset(context);
                }
                // Listeners are notified only when the loop goes on to the next job.
                PrivateQueueService.runListeners();
            }
        } finally {
            // The guard is cleared on every exit, including exceptions, so later calls can run.
            running.set(false);
        }
    }

    /**
     * Completes the two-step printer move. The server job is fetched, and resolveTargetMove(false)
     * may already settle the move. A cancelled or final entry is settled with
     * resolveTargetMove(true) without calling retarget. Otherwise the stored new request is posted
     * to /retarget. Errors other than a 409 with the two listed codes leave the pending record in
     * place for the next pass.
     */
    public static JSONObject applyPendingTargetMove(
            DirectShareClient transferClient, JobStore store, JSONObject queueEntry,
            SealedStore sealedStore, JSONObject identity, AtomicBoolean cancelSignal
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String localId = queueEntry.getString("id");
        JSONObject pendingMove = queueEntry.getJSONObject("pending_target_move");
        ensureSessionUnchanged(sealedStore, identity, cancelSignal);
        JSONObject remoteJob = transferClient.getJson(
                "/v2/private/jobs/" + pendingMove.getString("job_id")
        ).getJSONObject("job");
        JSONObject updatedEntry = store.resolveTargetMove(localId, remoteJob, false);
        // No pending move remains after resolving against the server job, so nothing more is
        // needed.
        if (!updatedEntry.has("pending_target_move")) {
            return updatedEntry;
        }
        ensureSessionUnchanged(sealedStore, identity, cancelSignal);
        JSONObject currentEntry = store.getEntry(localId);
        if (currentEntry.optBoolean("cancel_requested")
                || JobStore.isFinalState(currentEntry.optString("state"))) {
            return store.resolveTargetMove(localId, remoteJob, true);
        }
        JSONObject pendingRecord = currentEntry.getJSONObject("pending_target_move");
        try {
            remoteJob = transferClient.postJson(
                    "/v2/private/jobs/" + pendingRecord.getString("job_id") + "/retarget",
                    PrinterUtils.buildResubmitRequest(pendingRecord)
            ).getJSONObject("job");
        } catch (HttpStatusException retargetException) {
            if (retargetException.statusCode != 409
                    || (!"target_move_not_allowed".equals(retargetException.errorCode)
                    && !"grant_revoked".equals(retargetException.errorCode))) {
                throw retargetException;
            }
            // On a refused move, the job is read again and settled with resolveTargetMove(true).
            // If the resulting request still points at the original device, a "target" failure is
            // recorded.
            ensureSessionUnchanged(sealedStore, identity, cancelSignal);
            JSONObject serverJob = transferClient.getJson(
                    "/v2/private/jobs/" + pendingRecord.getString("job_id")
            ).getJSONObject("job");
            String revertedDeviceId = store.resolveTargetMove(localId, serverJob, true)
                    .getJSONObject("request").getString("device_id");
            if (revertedDeviceId.equals(
                    pendingRecord.getJSONObject("original_request").getString("device_id")
            )) {
                store.scheduleFailure(localId, System.currentTimeMillis(), 0L, "target");
            }
            return store.getEntry(localId);
        }
        // After a successful retarget, the returned job settles the move and listeners are told
        // about the new target.
        updatedEntry = store.resolveTargetMove(localId, remoteJob, false);
        PrivateQueueService.runListeners();
        return updatedEntry;
    }

    /**
     * Reads the session on every call and throws StreamException if the cancel signal is set, the
     * owner differs or the token differs. processQueue ends the whole pass on this exception.
     */
    public static void ensureSessionUnchanged(
            SealedStore sealedStore, JSONObject expectedIdentity, AtomicBoolean cancelSignal
    ) throws StreamException {
        JSONObject currentIdentity = sealedStore.getSessionInfo();
        if (cancelSignal.get()
                || !OwnerUtils.sameOwner(expectedIdentity, currentIdentity)
                || !expectedIdentity.optString("token").equals(currentIdentity.optString("token"))) {
            throw new StreamException(L10n.translate(
                    "Sesiunea sau transferul s-a schimbat."
            ));
        }
    }
}
