package app.printing;

import com.android.billingclient.api.BillingResult;

/**
 * Told, on its host's handler, how the Play billing setup ended (ApiClient's
 * (ConnectionHost, ConnectionCallback) form is the BillingClientStateListener).
 */
public interface ConnectionCallback {
    /** listener is the ApiClient that Play called back. */
    void onConnected(ApiClient listener, BillingResult result);

    void onDisconnected();
}
