/*
 * Moves a stored pending pairing forward by one network step and records the outcome in the
 * pending_pairing secret. get first requires that a pairing exists, that a retry is due and that
 * the pairing belongs to the configured origin. It then sends the initial request when no response
 * is saved, or otherwise polls for the decision. Approval stores the account and any private PIN,
 * clears the pending record and runs the post-connection steps. HTTP 410 becomes a saved expired
 * status; other failures schedule a retry and rethrow.
 */
package app.printing;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;

/**
 * Sends or polls a pending pairing request. target is a PurchaseManager for the product-details
 * answer (onProductDetailsResponse) and a
 * MainActivity for get.
 */
public final class PairingConfirmTask implements JsonSupplier, ProductDetailsResponseListener {
    public final Object target;
    public final boolean retryAllowed;

    public PairingConfirmTask(Object target, boolean retryAllowed) {
        this.target = target;
        this.retryAllowed = retryAllowed;
    }

    @Override
    public void onProductDetailsResponse(BillingResult v, QueryProductDetailsResult cp) {
        PurchaseManager purchaseManager = (PurchaseManager) this.target;
        // The billing answer is posted to the purchase manager's main handler as a HandlerTask
        // with mode 4, which carries the result, the details and retryAllowed.
        purchaseManager.mainHandler.post(new HandlerTask(4, purchaseManager, v, cp, retryAllowed));
    }

    @Override public JSONObject get() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, ParseException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        MainActivity activity = (MainActivity) target;
        SealedStore store = activity.prefs;
        FileStore queueStore = new FileStore(store);
        // Read before anything changes, so the welcome offer at the end can still use it after an
        // approval has cleared pending_pairing.
        JSONObject welcome = queueStore.getPendingPairing();
        JSONObject pending = queueStore.getPendingPairing();
        if (pending == null)
            throw new IOException(L10n.translate("Asocierea nu mai este disponibilă."));
        // retryAllowed is passed to isRetryDue; when that returns false, no request is made.
        if (!queueStore.isRetryDue(retryAllowed))
            throw new IOException(L10n.translate("Verificarea este oprită temporar. Așteaptă înainte de o nouă încercare."));
        if (!pending.getString("origin").equals(store.getSecret("origin", ServerConfig.origin())))
            throw new IOException(L10n.translate("Asocierea aparține altui server."));
        JSONObject payload = pending.getJSONObject("payload");
        JSONObject response;
        try {
            if (!pending.has("response")) {
                response = new DirectShareClient(pending.getString("origin"), pending.getString("auth_token"))
                        .postJson("/v1/pairing/request", payload);
                // A successful send clears the retry fields used by scheduleRetry and by
                // PairingStep's poll delay. It then saves the response, so later calls take the
                // poll branch.
                pending.remove("auto_paused");
                pending.remove("retry_at");
                pending.remove("retry_failures");
                pending.put("response", response);
                store.put2("pending_pairing", pending.toString());
            } else {
                // Polling sends an empty auth token and identifies the pairing by the saved
                // pairing_id and the client_nonce from the original payload.
                response = new DirectShareClient(pending.getString("origin"), "")
                        .postJson("/v1/pairing/mobile-poll",
                                new JSONObject()
                                        .put("pairing_id", pending.getJSONObject("response").getString("pairing_id"))
                                        .put("client_nonce", payload.getString("client_nonce")));
                if ("approved".equals(response.optString("status"))) {
                    JSONObject account = response;
                    // Runs before anything is stored, so if the check throws, neither the account
                    // nor the pending record changes.
                    LocalIntakeUtils.checkAssociation(pending, store.getSessionInfo(), account);
                    // Built from the pending record before storeAccount; the PIN and the pairing
                    // receipt are saved only when private_pin was present.
                    JSONObject pinApproval = pending.has("private_pin")
                            ? OwnerUtils.buildPinApproval(pending, account)
                            : null;
                    store.storeAccount(account);
                    if (pinApproval != null)
                        OwnerUtils.savePrivatePin(store, store.getSessionInfo(), pinApproval);
                    if (pinApproval != null)
                        LocalIntakeUtils.storePairingReceipt(System.currentTimeMillis() / 1000,
                                store, store.getSessionInfo(), pending, account);
                    store.put2("pending_pairing", null);
                } else {
                    pending.remove("auto_paused");
                    pending.remove("retry_at");
                    pending.remove("retry_failures");
                    JSONObject stored = pending.getJSONObject("response");
                    // Keeps the saved response object and replaces only its status, which defaults
                    // to awaiting_confirmation when the server omits one.
                    stored.put("status", response.optString("status", "awaiting_confirmation"));
                    pending.put("response", stored);
                    store.put2("pending_pairing", pending.toString());
                }
            }
        } catch (HttpStatusException e) {
            int s = e.statusCode;
            // 410 is the only status treated as an outcome: the pairing is saved as expired and
            // get returns normally. Any other status schedules a retry with its code and
            // retryAfter, then rethrows.
            if (s != 410) {
                queueStore.scheduleRetry(pending, s, e.retryAfter);
                throw e;
            }
            pending.remove("auto_paused");
            pending.remove("retry_at");
            pending.remove("retry_failures");
            pending.put("response", new JSONObject().put("status", "expired"));
            store.put2("pending_pairing", pending.toString());
            response = new JSONObject().put("status", "expired");
        } catch (IOException e) {
            // Any other IOException schedules a retry with status 0 and retry-after 0, then
            // rethrows.
            queueStore.scheduleRetry(pending, 0, 0);
            throw e;
        }
        // The post-approval steps run for any returned response whose status is approved. A
        // failing welcome offer is ignored, so it cannot stop the wake acquisition that follows.
        if ("approved".equals(response.optString("status"))) {
            AdsConsent.recordFirstConnection(activity, "windows");
            activity.prefs.put2("onboarding_pending_v2", null);
            Base64Url.sessionObserver(activity).onSessionChanged(activity.prefs.getSessionInfo());
            if (welcome != null)
                try { PairingValidator.sendWelcomeOffer(activity.prefs, welcome.getJSONObject("payload").getString("pairing_id"), response); } catch (Exception ignored) {}
            PrivateQueueService.acquireWake(activity);
        }
        return response;
    }
}
