/*
 * Puts one untyped store object to several uses, and each member that reads it casts it to the one
 * type it needs: a phase map for allowSend, an ordered URI map for checkCooldown, a one-thread
 * executor for runWithTimeout, a SealedStore for the pairing members, a vault directory for the
 * document members and a QrCaptureActivity for barcodeResult. A mismatched type fails with
 * ClassCastException. pairFromQr checks a scanned pairing QR, then either reuses a stored receipt
 * or fetches the computer's key, and saves a signed, encrypted enrollment as the pending_pairing
 * secret, whose retry fields scheduleRetry and isRetryDue later write and read.
 */
package app.printing;

import android.app.Activity;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import ro.solvador.print.L10n;
import ro.solvador.print.QrCaptureActivity;

public final class FileStore implements BarcodeCallback {

  public final Object store;

  public FileStore(Object store) {
    this.store = store;
  }

  // 2: send attempts per phase, 3: recent URI timestamps, otherwise: single-worker import executor.
  public FileStore(int kind) {
    switch (kind) {
      case 2:
        store = new HashMap<String, NameCount>();
        return;
      case 3:
        store = new LinkedHashMap<String, Long>();
        return;
      default:
        // With zero core threads, at most one worker and a SynchronousQueue, only one task runs at
        // a time and none waits in line, so a submit while the worker is busy is rejected, which
        // runWithTimeout reports as the earlier document not yet released; an idle worker ends
        // after 5 seconds.
        store = new ThreadPoolExecutor(
            0,
            1,
            5,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new NamedThreadFactory(2));
        return;
    }
  }

  /**
   * An update for a phase is refused when its JSON text equals the last accepted one for that
   * phase, when that phase already has 8 accepted sends, or when it is a new phase and 96 are
   * already tracked; entries are never removed. Example: {"a":1} is accepted (count 1), the same
   * again is refused, and {"a":2} is accepted (count 2).
   */
  public synchronized boolean allowSend(String phase, JSONObject update) {
    if (phase == null || phase.isEmpty() || update == null) return false;
    HashMap<String, NameCount> attempts = (HashMap<String, NameCount>) store;
    String candidate = update.toString();
    NameCount record = attempts.get(phase);
    if (record != null && (candidate.equals(record.name) || record.count >= 8)) return false;
    if (record == null) {
      if (attempts.size() >= 96) return false;
      record = new NameCount();
      attempts.put(phase, record);
    }
    record.name = candidate;
    record.count++;
    return true;
  }

  /**
   * Due means a pending record exists, its response status is not expired or rejected, and now has
   * reached retry_at; a missing retry_at reads as 0, so a record paused by scheduleRetry counts as
   * due, except when userInitiated is true and auto_paused is set.
   */
  public boolean isRetryDue(boolean userInitiated) throws JSONException {
    JSONObject pending = getPendingPairing();
    if (pending == null) return false;
    JSONObject response = pending.has("response") ? pending.getJSONObject("response") : null;
    String status = response == null ? "" : response.optString("status");
    if ("expired".equals(status) || "rejected".equals(status)) return false;
    boolean paused = pending.optBoolean("auto_paused");
    long dueAt = pending.optLong("retry_at");
    long now = System.currentTimeMillis();
    return (!userInitiated || !paused) && now >= dueAt;
  }

  public void pairFromQr(String qrPayload, String deviceName, FirstHandoffStore identity) {
    // Every throwable is passed on unchanged by rethrow below, so checked IOException and
    // JSONException leave this method although it declares none.
    try {
      SealedStore sealedStore = (SealedStore) store;
      JSONObject session = sealedStore.getSessionInfo();
      String accountId = session.optString("account_id");
      if (!accountId.isEmpty() && session.optString("token").isEmpty()) {
        throw new IOException(L10n.translate("Identitatea este păstrată. Recuperează sesiunea înainte de o nouă asociere."));
      }
      String expectedServer = session.getString("origin");
      final HealthMonitorState qr;
      String qrSecret;
      String pairingId;
      long qrExpiresAt;
      String recipientKid;
      long nowSeconds = System.currentTimeMillis() / 1000L;
      try {
        if (qrPayload == null || qrPayload.length() > 2048) throw new IllegalArgumentException();
        URI uri = new URI(qrPayload);
        if (!"qri-print".equals(uri.getScheme()) || !"pair".equals(uri.getRawAuthority())
            || !"".equals(uri.getRawPath()) || uri.getRawFragment() != null
            || uri.getRawQuery() == null) throw new IllegalArgumentException();
        HashMap<String, String> values = new HashMap<>();
        // The limit -1 keeps empty pieces, so a trailing & or a piece with no = or with two = is
        // refused; only the seven listed names are allowed, each once, and values are
        // percent-decoded only after that check.
        for (String part : uri.getRawQuery().split("&", -1)) {
          String[] pair = part.split("=", -1);
          if (pair.length != 2 || !pair[0].matches("v|server|id|secret|rk|ek|exp")
              || values.containsKey(pair[0])) throw new IllegalArgumentException();
          values.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name()));
        }
        // The version is checked before the shape checks, so an old QR gets its own update
        // message, which the catch below keeps.
        if (!"2".equals(values.get("v"))) {
          throw new IllegalArgumentException(L10n.translate("Actualizează aplicația Windows și scanează noul cod QR pentru printare privată."));
        }
        // Seven entries with only whitelisted names means every name is present; 43 base64url
        // characters is the unpadded length of the 32 bytes checked below.
        if (values.size() != 7 || !values.get("id").matches("[a-f0-9]{32}")
            || !values.get("secret").matches("[a-f0-9]{64}")
            || !values.get("rk").matches("[A-Za-z0-9_-]{43}")
            || !values.get("ek").matches("[A-Za-z0-9_-]{43}")
            || !values.get("exp").matches("[0-9]{1,12}")) {
          throw new IllegalArgumentException();
        }
        // The normalized URLs are discarded, so these calls matter only if they throw.
        LocalPrinterCatalog.normalizeServerUrl(expectedServer);
        LocalPrinterCatalog.normalizeServerUrl(values.get("server"));
        long expiresAt = Long.parseLong(values.get("exp"));
        // Expiry must lie between 30 seconds in the past and 330 seconds ahead: with nowSeconds
        // 1000, exp 970 to 1330 passes.
        if (expiresAt < nowSeconds - 30 || expiresAt > nowSeconds + 330) {
          throw new IllegalArgumentException();
        }
        KeyVerifier.decodeBase64Url(values.get("ek"), 32);
        KeyVerifier.decodeBase64Url(values.get("rk"), 32);
        qr = new HealthMonitorState(values, expiresAt);
        qrSecret = qr.secret;
        pairingId = qr.pairingId;
        qrExpiresAt = qr.expiresAt;
        recipientKid = qr.recipientKid;
      } catch (Exception error) {
        String message = error.getMessage();
        throw new IllegalArgumentException(message != null && message.equals(
            L10n.translate("Actualizează aplicația Windows și scanează noul cod QR pentru printare privată.")
        ) ? message : L10n.translate("Cod QR privat invalid, expirat sau de la alt server. Generează un cod nou în Windows."));
      }
      // When checkQrAssociation accepts the existing pending record, a repeat scan returns without
      // any change; otherwise the pending pairing blocks this one.
      JSONObject pending = getPendingPairing();
      if (pending != null) {
        if (!LocalIntakeUtils.checkQrAssociation(pending, session, qr)) {
          throw new IOException(L10n.translate("O asociere este deja în curs. Închide-o înainte de alta."));
        }
        return;
      }
      long now = System.currentTimeMillis() / 1000L;
      JSONObject reusable = null;
      // Receipts are searched only while the QR is unexpired and an account is known, and more
      // than 8 stored receipts is an error; the search from the end takes the last unexpired
      // receipt that checkQrAssociation accepts and stores a copy of it without any server
      // request.
      if (qrExpiresAt > now && !accountId.isEmpty()) {
        JSONArray receipts = new JSONArray(sealedStore.getSecret("private_pairing_receipts_v1", "[]"));
        if (receipts.length() > 8) {
          throw new IOException(L10n.translate("Dovada asocierii nu mai este disponibilă. Generează un QR nou."));
        }
        for (int index = receipts.length() - 1; index >= 0; index--) {
          JSONObject receipt = receipts.getJSONObject(index);
          if (receipt.optLong("qr_expires_at") > now
              && LocalIntakeUtils.checkQrAssociation(receipt, session, qr)) {
            reusable = new JSONObject(receipt.toString());
            break;
          }
        }
      }
      if (reusable != null) {
        sealedStore.putSecret("pending_pairing", reusable.toString());
        return;
      }
      // Key material is requested with the pairing id and secret from the QR, and the returned kid
      // must equal the QR's rk before anything is encrypted to the returned key.
      DirectShareClient client = new DirectShareClient(session.getString("origin"), session.getString("token"));
      JSONObject material = client.postJson("/v2/private/pairing/key",
          new JSONObject().put("pairing_id", pairingId).put("qr_secret", qrSecret));
      JSONObject recipient = material.getJSONObject("private_recipient_jwk");
      KeyVerifier.verifyKeyId(recipientKid, recipient);
      if (!recipientKid.equals(material.getString("recipient_kid"))) {
        throw new IOException(L10n.translate("Cheia calculatorului nu corespunde codului QR."));
      }
      String clientNonce = LocalIntakeUtils.generateToken();
      JSONObject payload = new JSONObject().put("client_nonce", clientNonce).put("name", deviceName)
          .put("pairing_id", pairingId).put("qr_secret", qrSecret);
      if (!clientNonce.matches("[a-f0-9]{64}")) throw new IOException(L10n.translate("Solicitarea de asociere nu este validă."));
      // The signed proof binds the pairing id, nonce, recipient kid, enrollment secret, this
      // device's public key and the QR expiry, and is then encrypted to the recipient key.
      JSONObject claims = new JSONObject().put("purpose", "qri-pair-v1").put("pairing_id", pairingId)
          .put("client_nonce", clientNonce).put("recipient_kid", recipientKid)
          .put("enrollment_secret", qr.enrollmentSecret).put("sender_jwk", KeyVerifier.publicJwk(identity))
          .put("expires_at", qrExpiresAt);
      byte[] proofBytes = KeyVerifier.signJwt(claims, "qri-pair-proof+jwt", identity)
          .getBytes(StandardCharsets.US_ASCII);
      try {
        String enrollment = KeyVerifier.encryptJwe(proofBytes, "qri-pair+jwe", recipient, recipientKid);
        if (enrollment.length() > 8192) throw new IOException(L10n.translate("Solicitarea de asociere depășește limita."));
        payload.put("private_enrollment", enrollment);
      } finally {
        java.util.Arrays.fill(proofBytes, (byte) 0);
      }
      // Stored as private_pin; the device and installation ids are added only when the key
      // response or a saved plan snapshot provides them.
      JSONObject expected = new JSONObject().put("recipient_jwk", recipient)
          .put("recipient_kid", recipientKid).put("sender_kid", KeyVerifier.keyId(identity));
      expected.put("expected_account_id", session.optString("account_id"));
      if (material.has("device_id")) {
        String expectedDeviceId = material.getString("device_id");
        Checks.validateIdentity(expectedDeviceId);
        expected.put("expected_device_id", expectedDeviceId);
      }
      EntitlementInfo plan = OwnerUtils.loadPlanSnapshot(sealedStore);
      if (plan != null) {
        String installationId = plan.raw.getJSONObject("installation").getString("id");
        expected.put("expected_installation_id", installationId);
      }
      // The session is read again after the network call, and if it changed meanwhile nothing is
      // stored.
      if (!session.toString().equals(sealedStore.getSessionInfo().toString())) {
        throw new IOException(L10n.translate("Sesiunea s-a schimbat. Scanează din nou."));
      }
      sealedStore.putSecret("pending_pairing", new JSONObject().put("origin", session.getString("origin"))
          .put("auth_token", session.getString("token")).put("payload", payload)
          .put("private_pin", expected)
          .put("qr_fingerprint", LocalIntakeUtils.qrFingerprint(qr)).put("qr_expires_at", qrExpiresAt)
          .put("started_at", System.currentTimeMillis()).toString());
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * A URI is refused less than 120 seconds after its last accepted time, and a refusal records
   * nothing; a time earlier than that one, as after a clock change, is accepted and replaces it.
   * Example: accepted at 10000, then 100000 is refused and 130000 accepted. Re-putting a key keeps
   * its insertion place, so past 16 entries the earliest first-seen URI is dropped.
   */
  public synchronized boolean checkCooldown(String uri, long timestampMs) {
    if (uri == null || uri.isEmpty() || timestampMs < 0L) return false;
    LinkedHashMap<String, Long> cooldowns = (LinkedHashMap<String, Long>) store;
    Long previous = cooldowns.get(uri);
    if (previous != null && timestampMs >= previous && timestampMs - previous < 120000L) return false;
    cooldowns.put(uri, timestampMs);
    while (cooldowns.size() > 16) cooldowns.remove(cooldowns.keySet().iterator().next());
    return true;
  }

  /** The auto-print throttle's name (AutoPrintGate.throttle) for checkCooldown. */
  public boolean allow(String key, long now) { return checkCooldown(key, now); }

  /**
   * Only manifest.qbox or a 36-character hex-and-dash name ending in .qpdf passes; canonical paths
   * resolve links, so a name whose real parent is not the vault directory is refused as well.
   */
  public File resolveVaultFile(String documentId) throws java.io.IOException {
    File dir = (File) this.store;
    if (!documentId.matches("(?:manifest\\.qbox|[a-f0-9-]{36}\\.qpdf)")) throw new java.io.IOException(L10n.translate("Invalid vault path"));
    File file = new File(dir, documentId);
    if (!dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) throw new java.io.IOException(L10n.translate("Invalid vault boundary"));
    return file;
  }

  public void deleteDocument(String documentId) throws java.io.IOException {
    File file = resolveVaultFile(documentId);
    new AtomicFile(file).delete();
    // AtomicFile keeps .bak and .new companions, so deletion counts as done only when none of the
    // three names is left.
    if (file.exists() || new File(file.getPath() + ".bak").exists() || new File(file.getPath() + ".new").exists()) throw new java.io.IOException(L10n.translate("Documentul criptat nu a putut fi șters."));
  }

  /**
   * One .new or .bak suffix is cut so a leftover companion still yields its document id; the set
   * removes duplicates, the pattern skips the manifest, and the list has no fixed order.
   */
  public ArrayList<String> listDocumentIds() throws java.io.IOException {
    HashSet<String> ids = new HashSet<>();
    File dir = (File) this.store;
    String[] names = dir.list();
    if (names == null) throw new java.io.IOException(L10n.translate("Coada privată nu poate fi citită."));
    for (String name : names) {
      String id = name.replaceFirst("\\.(new|bak)$", "");
      if (id.matches("[a-f0-9-]{36}\\.qpdf")) {
        resolveVaultFile(id);
        if (!dir.getCanonicalFile().equals(new File(dir, name).getCanonicalFile().getParentFile())) throw new java.io.IOException(L10n.translate("Invalid vault boundary"));
        ids.add(id);
      }
    }
    return new ArrayList<>(ids);
  }

  public JSONObject getPendingPairing() throws JSONException {
    String raw = ((SealedStore) store).getSecret("pending_pairing", "");
    return raw.isEmpty() ? null : new JSONObject(raw);
  }

  /**
   * Sums every regular file directly in the directory, companions and manifest included, without
   * entering subdirectories.
   */
  public long computeTotalSize() throws java.io.IOException {
    File dir = (File) this.store;
    File[] files = dir.listFiles();
    if (files == null) throw new java.io.IOException(L10n.translate("Coada privată nu poate fi citită."));
    long total = 0L;
    for (File file : files) if (file.isFile()) total += file.length();
    return total;
  }

  public byte[] readLimited(String documentId, int maxBytes) throws java.io.IOException {
    File file = resolveVaultFile(documentId);
    AtomicFile atomic = new AtomicFile(file);
    try (java.io.FileInputStream input = atomic.openRead();
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) {
        // The limit is checked before a chunk is kept: with maxBytes 10000, the second 8192-byte
        // read would reach 16384 and throws.
        if (output.size() + read > maxBytes) throw new java.io.IOException(L10n.translate("Stocarea privată depășește limita sigură."));
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    } catch (FileNotFoundException error) {
      // A document with neither a base nor a backup file reads as null; a missing stream while
      // either file exists is still an error.
      if (file.exists() || new File(file.getPath() + ".bak").exists()) throw error;
      return null;
    }
  }

  public void writeEncrypted(String documentId, byte[] encrypted) throws java.io.IOException {
    AtomicFile atomic = new AtomicFile(resolveVaultFile(documentId));
    FileOutputStream output = null;
    try {
      output = atomic.startWrite();
      output.write(encrypted);
      output.getFD().sync();
      atomic.finishWrite(output);
      // The write is committed; a failed check below must not roll it back.
      output = null;
      // Reading back with the written length as the limit also fails when the stored file is
      // longer than what was written.
      if (!java.util.Arrays.equals(encrypted, readLimited(documentId, encrypted.length))) {
        throw new java.io.IOException(L10n.translate("Salvarea criptată nu a putut fi verificată."));
      }
    } catch (Exception error) {
      if (output != null) atomic.failWrite(output);
      throw error;
    }
  }

  // The private queue's names for the vault members above (JobStore).
  public byte[] read(String documentId, int maxBytes) throws java.io.IOException { return readLimited(documentId, maxBytes); }
  public void write(String documentId, byte[] encrypted) throws java.io.IOException { writeEncrypted(documentId, encrypted); }
  public void delete(String documentId) throws java.io.IOException { deleteDocument(documentId); }
  public ArrayList<String> list() throws java.io.IOException { return listDocumentIds(); }
  public long totalBytes() throws java.io.IOException { return computeTotalSize(); }

  /**
   * Waits at most 20 seconds. On a timeout or an interruption onTimeout runs before the task is
   * cancelled with an interrupt, and an interruption also restores the thread's flag; the task's
   * own Exception is rethrown unwrapped, while an Error becomes a generic import failure.
   */
  public Object runWithTimeout(Callable<?> task, Runnable onTimeout) throws Exception {
    ThreadPoolExecutor executor = (ThreadPoolExecutor) store;
    Future<?> future;
    try {
      future = executor.submit(task);
    } catch (RejectedExecutionException error) {
      throw new java.io.IOException(L10n.translate("Aplicația sursă încă nu a eliberat documentul anterior. Poți folosi în continuare asocierea și setările."));
    }
    try {
      return future.get(20000L, TimeUnit.MILLISECONDS);
    } catch (TimeoutException error) {
      onTimeout.run();
      future.cancel(true);
      throw new java.io.IOException(L10n.translate("Importul a durat prea mult. Redeschide PDF-ul în aplicația sursă și distribuie-l din nou."));
    } catch (InterruptedException error) {
      onTimeout.run();
      future.cancel(true);
      Thread.currentThread().interrupt();
      throw new java.io.IOException(L10n.translate("Import anulat."));
    } catch (ExecutionException error) {
      Throwable cause = error.getCause();
      if (cause instanceof Exception) throw (Exception) cause;
      throw new java.io.IOException(L10n.translate("PDF-ul nu poate fi importat."));
    }
  }

  /**
   * Failures are counted up to 8. A 4xx other than 408 or 429 pauses retries and drops retry_at;
   * any other status waits 30 s for 429 or 5 s otherwise, doubled once per earlier failure up to
   * six times, capped at 300 s, then raised to minimumDelayMs. Example: a 503 on the third failure
   * waits 5000 << 2 = 20000 ms, while a 429 on the fifth would wait 480000 and is capped at
   * 300000.
   */
  public void scheduleRetry(JSONObject pending, int status, long minimumDelayMs) throws JSONException {
    int count = Math.min(8, pending.optInt("retry_failures") + 1);
    pending.put("retry_failures", count);
    // Client errors other than timeout and rate limiting wait for the user instead of retrying.
    if (status >= 400 && status < 500 && status != 408 && status != 429) {
      pending.put("auto_paused", true);
      pending.remove("retry_at");
    } else {
      pending.remove("auto_paused");
      long current = System.currentTimeMillis();
      long base = status == 429 ? 30000L : 5000L;
      long delay = Math.max(Math.min(300000L, base << Math.max(0, Math.min(6, count - 1))), minimumDelayMs);
      pending.put("retry_at", delay > Long.MAX_VALUE - current ? Long.MAX_VALUE : current + Math.max(0L, delay));
    }
    ((SealedStore) store).putSecret("pending_pairing", pending.toString());
  }

  @Override
  public void barcodeResult(BarcodeResult result) {
    QrCaptureActivity owner = (QrCaptureActivity) store;
    // Scans are ignored once one was accepted or while the typed code field has focus, and a null
    // text leaves the scanner running.
    if (owner.submitted || owner.codeInput.hasFocus()) return;
    String text = result.getText();
    if (text != null) {
      owner.submitted = true;
      owner.scanner.pause();
      // The action and extra names are those that readers of the SCAN intent expect.
      owner.setResult(Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
          .putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
      owner.finish();
    }
  }

  // Lets checked exceptions pass through a method that declares none.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is erased, so the original throwable is thrown as is; the throw written at the call
    // site only satisfies the compiler and is never reached.
    throw (T) thrown;
  }
}
