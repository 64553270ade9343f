/*
 * Pairs a background supplier with a UI callback for MainActivity, and mode chooses the branch in
 * each. In get, mode 0 unhides all printers and restores removed ones before returning fresh UI
 * state, and mode 12 only returns UI state. Any other mode bootstraps an account when the session
 * has no token, then activates and refreshes the plan. onResult applies the value to the activity,
 * mostly by applying a queue snapshot, setting a status line and redrawing; mode 2 also
 * reschedules the pairing poll task.
 */
package app.printing;

import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PairingStep implements JsonSupplier, JsonCallback {
    public final MainActivity activity;
    public final int mode;

    public PairingStep(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override public JSONObject get() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        switch (mode) {
            case 0:
                MainActivity activity = this.activity;
                SealedStore prefs = activity.prefs;
                // The lock on PrinterUtils.class keeps the read-modify-write of
                // printer_list_state_v1 and the restore together; other writers of that state need
                // the same lock.
                synchronized (PrinterUtils.class) {
                    JSONObject state = PrinterUtils.getPrinterListState(prefs);
                    // An empty hidden object makes every previously hidden printer visible again.
                    state.put("hidden", new JSONObject());
                    prefs.put2("printer_list_state_v1", state.toString());
                    LocalPrinterCatalog.restoreRemovedPrinters(prefs);
                }
                return activity.buildUiState();
            case 12:
                MainActivity activity1 = this.activity;
                return activity1.buildUiState();
            default:
                MainActivity activity2 = this.activity;
                SealedStore prefs2 = activity2.prefs;
                DirectShareClient authenticated = activity2.buildCredentials();
                String model = Build.MODEL;
                JSONObject response = null;
                JSONObject before = prefs2.getSessionInfo();
                // Bootstrap runs only when the stored session has no token; with a token, the
                // method goes straight to plan activation.
                if (before.optString("token").isEmpty()) {
                    // A kept account id without a token, or an existing pending pairing, stops
                    // bootstrap before any request is sent.
                    if (!before.optString("account_id").isEmpty())
                        throw new IOException(L10n.translate("Identitatea este păstrată. Recuperează sesiunea înainte de o nouă asociere."));
                    if (!prefs2.getSecret("pending_pairing", "").isEmpty())
                        throw new IOException(L10n.translate("O asociere este deja în curs."));
                    // The setup proof is generated once and persisted, so a retry after a failed
                    // bootstrap reuses the same value; it must be 64 lowercase hex characters.
                    String proof = prefs2.getSecret("lan_setup_proof_v1", "");
                    if (proof.isEmpty()) {
                        proof = LocalIntakeUtils.generateToken();
                        prefs2.put2("lan_setup_proof_v1", proof);
                    }
                    if (!proof.matches("[a-f0-9]{64}"))
                        throw new IOException("setup_proof_invalid");

                    response = authenticated.postJson("/v2/mobile/bootstrap",
                            new JSONObject()
                                    .put("proof", proof)
                                    .put("name", model)
                                    .put("version", "1.1.1"));

                    // Comparing the whole session before and after the request detects a change
                    // made while it was in flight; in that case the response is thrown away, not
                    // stored.
                    JSONObject after = prefs2.getSessionInfo();
                    if (!before.toString().equals(after.toString()))
                        throw new IOException(L10n.translate("Sesiunea s-a schimbat. Încearcă din nou."));
                    String accountId = response.getJSONObject("user").getString("id");
                    String token = response.getString("token");
                    // Validated before storeAccount: the account and installation ids must be 32
                    // lowercase hex characters, and the token must be iqu_ followed by 64.
                    if (!accountId.matches("[a-f0-9]{32}")
                            || !token.matches("iqu_[a-f0-9]{64}")
                            || !response.getJSONObject("installation").getString("id").matches("[a-f0-9]{32}"))
                        throw new IOException("setup_response_invalid");
                }
                if (response != null)
                    prefs2.storeAccount(response);

                SealedStore prefs3 = activity2.prefs;
                // Rebuilt after storeAccount, because the earlier set was created before any new
                // account was saved.
                DirectShareClient refreshed = activity2.buildCredentials();
                OwnerUtils.activatePlan(prefs3, refreshed);
                EntitlementInfo plan = OwnerUtils.loadPlanSnapshot(prefs3);
                // The plan is refreshed when no snapshot loads or when its installation version is
                // not 1.1.1, the version sent at bootstrap.
                if (plan == null || !"1.1.1".equals(plan.raw.optJSONObject("installation").optString("version")))
                    OwnerUtils.refreshPlan(prefs3, refreshed, model);

                // This branch returns an empty object; its work is all side effects.
                return new JSONObject();
        }
    }

    @Override public void onResult(JSONObject value) {
        switch (mode) {
            case 1:
                MainActivity a1 = activity;
                a1.applyQueueSnapshot(value);
                a1.renderScreen();
                break;
            case 2:
                MainActivity a = activity;
                Handler handler = a.mainHandler;
                final PrintPollTask task = a.importListener;
                // Approved switches to the send screen and syncs the queue; anything else clears
                // the status and redraws. cancelled is reset either way.
                if ("approved".equals(value.optString("status"))) {
                    a.scheduleStatusRefresh();
                    a.currentScreen = "send";
                    a.statusMessage = L10n.translate("Telefon conectat.");
                    a.cancelled = false;
                    a.syncQueue(false);
                } else {
                    a.statusMessage = "";
                    a.cancelled = false;
                    a.renderScreen();
                }
                // Removing the task first keeps at most one delayed poll queued from this path,
                // and it is re-posted only while the activity is resumed.
                handler.removeCallbacks(task);
                if (a.resumed) {
                    // Poll delay is 15 s when there is no pending pairing or the stored record is
                    // empty, and 60 s when auto_paused is set or the record fails to parse.
                    // Otherwise it is the time until retry_at, clamped to 2.5 s to 1 h. For
                    // example, retry_at 10 s ahead gives 10000; a missing retry_at reads as 0, so
                    // wait is hugely negative and becomes 2500; retry_at two hours ahead gives
                    // 3600000.
                    long delay = 15000L;
                    if (a.hasPendingPairing()) {
                        SealedStore prefs = a.prefs;
                        try {
                            String raw = prefs.getSecret("pending_pairing", "");
                            JSONObject pending = raw.isEmpty() ? null : new JSONObject(raw);
                            if (pending != null) {
                                if (pending.optBoolean("auto_paused")) {
                                    delay = 60000L;
                                } else {
                                    long wait = pending.optLong("retry_at") - System.currentTimeMillis();
                                    delay = Math.min(3600000L, Math.max(2500L, wait));
                                }
                            }
                        } catch (Exception e) {
                            delay = 60000L;
                        }
                    }
                    handler.postDelayed(task, delay);
                }
                break;
            case 3:
                MainActivity a3 = activity;
                a3.applyQueueSnapshot(value);
                a3.statusMessage = L10n.translate("Păstrat criptat pe telefon. Nimic nu a fost trimis.");
                a3.cancelled = false;
                a3.renderScreen();
                break;
            // Ignores value and clears the import message before moving to the send screen and
            // syncing.
            case 4:
                MainActivity a4 = activity;
                a4.importMessage = "";
                a4.currentScreen = "send";
                a4.statusMessage = "";
                a4.syncQueue(false);
                break;
            case 5:
                MainActivity a5 = activity;
                a5.applyQueueSnapshot(value);
                a5.statusMessage = L10n.translate("Document păstrat pe telefon.");
                a5.cancelled = false;
                a5.renderScreen();
                break;
            case 6:
                MainActivity a6 = activity;
                a6.statusMessage = L10n.translate("Calculator deconectat.");
                a6.cancelled = false;
                a6.syncQueue(false);
                break;
            case 7:
                MainActivity a7 = activity;
                a7.applyQueueSnapshot(value);
                a7.renderScreen();
                break;
            case 8:
                MainActivity a8 = activity;
                a8.applyQueueSnapshot(value);
                a8.renderScreen();
                break;
            case 9:
                MainActivity a9 = activity;
                a9.applyQueueSnapshot(value);
                a9.renderScreen();
                break;
            case 10:
                MainActivity a10 = activity;
                a10.applyQueueSnapshot(value);
                // Uses setStatusMessage instead of assigning statusMessage and calling
                // renderScreen directly.
                a10.setStatusMessage(L10n.translate("Imprimanta a fost eliminată din listă."), false);
                break;
            case 11:
                MainActivity a11 = activity;
                a11.statusMessage = "";
                a11.renderScreen();
                a11.checkConnection(false);
                break;
            default:
                MainActivity a2 = activity;
                // Redraws only when applyQueueSnapshot returns true and the activity is not busy;
                // modes 0 and 12 also land here.
                if (a2.applyQueueSnapshot(value)) {
                    if (!a2.busy) a2.renderScreen();
                }
                break;
        }
    }
}
