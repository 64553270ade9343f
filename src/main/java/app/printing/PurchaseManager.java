/*
 * Drives the Play Billing subscription for product qri_premium for the current paired session: it
 * queries purchases and product details, verifies purchase tokens and restores Premium. Most entry
 * points check matchesAccount, which compares the session snapshot taken in verifySubscription
 * with the store's current token, account_id and origin, and isBusy, which combines every
 * in-flight flag. Slow work runs on the shared single-thread EXECUTOR through task objects, and
 * purchase updates are posted to the main thread through mainHandler. Every status change goes
 * through setStatus, which rerenders the screen.
 */
package app.printing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

/** Expune doar stari de catalog, achizitie, restaurare si validare serverului. */
public final class PurchaseManager implements AutoCloseable {

    /**
     * Static and single-threaded, so billing tasks from all instances run one at a time, in the
     * order they were submitted.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public final MainActivity activity;
    public final SealedStore store;
    public final ActivityCallbacks view;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final BillingClient billingClient;
    /**
     * Purchase tokens already handed to verification. A token already in the set is not verified
     * again, and any entry makes isBusy true.
     */
    public final HashSet pendingTokens = new HashSet<>();

    public AccessCodeState productDetails;
    public ProductDetails purchase;
    /** Offer token of the product's first subscription offer, set with purchase (HandlerTask). */
    public String offerToken = "";
    /** Set when the last Play answer held a qri_premium purchase. */
    public boolean verifySubscription;
    public String purchaseOrigin = "";
    public String purchaseToken = "";
    public String statusText = L10n.translate("Se verifică disponibilitatea abonamentului…");
    public boolean checking;
    public boolean pending;
    public boolean purchaseChecked;
    public RestoreRequest restoreTarget;
    public boolean restoring;
    public boolean closed;
    public boolean purchaseInProgress;
    public JSONObject subscription;
    public boolean restoreBlocked;
    /**
     * Set by connectAndQuery to the number of Play queries it starts: 2 with an available catalog,
     * otherwise 1. While it is above zero, new queries are refused and isBusy is true.
     */
    public int connectionAttempts;
    public boolean connecting;
    public long lastRetryTime;
    public long lastCheckTime;

    public PurchaseManager(
            MainActivity activity,
            SealedStore store,
            ActivityCallbacks view) {
        this.activity = activity;
        this.store = store;
        this.view = view;
        Context applicationContext = activity.getApplicationContext();
        // Purchase updates are handled on the main thread by DispatchTask kind 8.
        billingClient = BillingClient.newBuilder(applicationContext)
                .setListener((result, purchases) -> mainHandler.post(new DispatchTask(this, result, purchases, 8)))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    // Other names the callers use for the members below.
    public boolean isConnected() { return matchesAccount(); }
    public boolean isAttached() { return matchesAccount(); }
    public boolean isAvailable() { return matchesAccount(); }
    public boolean isVisible() { return matchesAccount(); }
    public void showStatus(String message) { setStatus(message); }
    public void showError(String message) { setStatus(message); }
    public void showMessage(String message) { setStatus(message); }
    public static String responseMessage(int code) { return errorMessage(code); }
    public static String errorMessageFor(int code) { return errorMessage(code); }
    public static String describeResponse(int code) { return errorMessage(code); }
    public boolean canRestoreSubscription() { return canShowRestore(); }
    public void processPurchase(Purchase update) { handlePurchase(update); }
    public void restorePurchase(RestoreRequest target) { activateFromSubscription(target); }
    public void queryPurchases(boolean flow, boolean request) { connectAndQuery(flow, request); }
    public void restorePurchases(boolean flow, boolean request) { connectAndQuery(flow, request); }
    public void refresh(boolean flow, boolean request) { connectAndQuery(flow, request); }
    public void resumeConnection(boolean flow, boolean request) { connectAndQuery(flow, request); }

    public static DirectShareClient parseRequest(JSONObject o) {
        return new DirectShareClient(o.optString("origin"), o.optString("token"));
    }

    /**
     * The codes follow BillingClient.BillingResponseCode: 1 user canceled, 7 item already owned, 3
     * billing unavailable, -2 feature not supported and 4 item unavailable. Every other code,
     * including 0, gets the generic retry text.
     */
    public static String errorMessage(int code) {
        if (code == 1) {
            return L10n.translate("Plata a fost închisă. Planul și documentele tale nu s-au schimbat.");
        }
        if (code == 7) {
            return L10n.translate("Există deja un abonament în acest cont Google Play. " +
                    "Restabilește achiziția sau gestionează abonamentul existent.");
        }
        if (code == 3 || code == -2) {
            return L10n.translate("Plata nu este disponibilă pe acest dispozitiv. " +
                    "Deschide Magazin Play, verifică autentificarea și actualizările, apoi reîncearcă.");
        }
        if (code == 4) {
            return L10n.translate("Abonamentul nu este disponibil încă pentru acest cont sau această țară.");
        }
        return L10n.translate("Google Play nu a putut încheia operațiunea. Verifică internetul, " +
                "apoi apasă «Restabilește achiziția» înainte de a încerca altă plată.");
    }

    public void verifySubscription(boolean interactive, boolean request) {
        // A closed manager, or one with a check already in flight, ignores the call, so repeated
        // taps start only one check.
        if (closed || isBusy()) {
            return;
        }
        JSONObject expectedSubscription = store.getSessionInfo();
        // Without a session token there is no account to check against, so any restore target is
        // dropped and the user is asked to pair through the QR code first.
        if (expectedSubscription.optString("token").isEmpty()) {
            restoreTarget = null;
            setStatus(L10n.translate("Conectează mai întâi acest telefon la un calculator prin codul QR."));
            return;
        }
        boolean sameAccount = matchesAccount();
        // A session that changed since the last snapshot invalidates the pending restore target.
        if (!sameAccount) {
            restoreTarget = null;
        }
        // The new snapshot is taken before the background task starts, and the purchase state is
        // reset so that canShowRestore stays false until purchaseChecked is set again.
        subscription = expectedSubscription;
        checking = true;
        purchaseChecked = false;
        purchase = null;
        purchaseOrigin = "";
        purchaseToken = "";
        setStatus(L10n.translate("Se verifică abonamentul în Google Play…"));
        DirectShareClient api = parseRequest(expectedSubscription);
        EXECUTOR.execute(new BillingConfigTask(this, api, interactive, request, 0));
    }

    public boolean matchesAccount() {
        // For example, a snapshot {token t, account_id a, origin o} matches only while the store
        // still returns t, a and o. An empty token never matches.
        if (subscription == null) {
            return false;
        }
        JSONObject requestSession = store.getSessionInfo();
        return !subscription.optString("token").isEmpty()
                && subscription.optString("token").equals(requestSession.optString("token"))
                && subscription.optString("account_id").equals(requestSession.optString("account_id"))
                && subscription.optString("origin").equals(requestSession.optString("origin"));
    }

    public void setStatus(String message) {
        statusText = message;
        // Every status change redraws the whole screen through the view callbacks.
        view.renderScreen();
    }

    public boolean isBusy() {
        return checking
                || pending
                || connectionAttempts > 0
                || connecting
                || restoring
                || purchaseInProgress
                || !pendingTokens.isEmpty();
    }

    @Override
    public void close() {
        // Only closed, restoreTarget and purchaseInProgress are reset here. closed makes
        // verifySubscription, connectAndQuery and activateFromSubscription return and turns
        // canShowRestore false.
        closed = true;
        restoreTarget = null;
        purchaseInProgress = false;
        billingClient.endConnection();
    }

    public boolean canShowRestore() {
        EntitlementInfo entitlement = OwnerUtils.loadPlanSnapshot(this.store);
        // Restore is offered only when nothing is in flight, the catalog is available, a purchase
        // was found and checked, restore is not blocked, a stored plan exists and is not Premium,
        // and the session is unchanged. A missing plan snapshot hides it.
        return !closed && !isBusy() && productDetails != null && productDetails.available
                && purchase != null && purchaseChecked && !restoreBlocked
                && entitlement != null && !entitlement.isPremium()
                && matchesAccount();
    }

    public void activateFromSubscription(RestoreRequest target) {
        // The target is compared by reference, so a RestoreRequest other than the current
        // restoreTarget does nothing.
        if (!closed && matchesAccount() && restoreTarget == target) {
            restoring = true;
            JSONObject expectedSubscription = subscription;
            DirectShareClient api = parseRequest(expectedSubscription);
            setStatus(L10n.translate("Se restabilește Premium pe acest telefon…"));
            EXECUTOR.execute(new BackgroundTask(this, target, api, expectedSubscription));
        }
    }

    public void handlePurchase(Purchase update) {
        // Purchase.PurchaseState 2 is PENDING, so only a status is shown and nothing is verified.
        if (update.getPurchaseState() == 2) {
            setStatus(ErrorMessages.forCode("billing_pending"));
            return;
        }
        if (update.getPurchaseState() == 1) {
            String token = update.getPurchaseToken();
            // Verification starts for a purchased state with a nonempty token and an unchanged
            // session, once per token: a repeat delivery fails pendingTokens.add and is skipped.
            if (!token.isEmpty() && matchesAccount() && pendingTokens.add(token)) {
                JSONObject expectedSubscription = subscription;
                DirectShareClient api = parseRequest(expectedSubscription);
                // A suspended subscription still goes to verification; only the status text
                // differs.
                setStatus(L10n.translate(update.isSuspended()
                        ? "Abonamentul este suspendat. Verifică plata sau pauza în Google Play."
                        : "Plata este verificată în siguranță…"));
                EXECUTOR.execute(new BackgroundTask(this, api, token, expectedSubscription, 0));
            }
        }
    }

    public void connectAndQuery(boolean flow, boolean request) {
        if (closed || !matchesAccount() || connectionAttempts > 0) {
            return;
        }
        connectionAttempts = productDetails != null && productDetails.available ? 2 : 1;
        ResultPoster productResponse = new ResultPoster(this, request, flow);
        BillingClient client = this.billingClient;
        // The subscription purchases query always runs, and ResultPoster receives the request and
        // flow flags.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                productResponse);
        AccessCodeState catalog = productDetails;
        // Product details for qri_premium are fetched again only when the catalog entry is already
        // marked available.
        if (catalog != null && catalog.available) {
            client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder().setProductId("qri_premium")
                            .setProductType(BillingClient.ProductType.SUBS).build())).build(),
                    new PairingConfirmTask(this, request));
        }
    }
}
