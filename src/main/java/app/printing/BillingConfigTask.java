/*
 * Runs a two-step refresh of the billing setup for a PurchaseManager. With kind 0 it refreshes the
 * plan, fetches "/v1/billing/play/config" and wraps the JSON in an AccessCodeState. It then posts
 * a kind-1 copy of itself to the owner's main handler, or posts ErrorNotifier kind 1 on any
 * exception. The kind-1 step clears owner.checking and stores the result. It then runs DelayedCall
 * at once if the billing client is ready, or starts one connection that is given that callback.
 */
package app.printing;

import android.os.Build;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;

import ro.solvador.print.L10n;

public final class BillingConfigTask implements Runnable {
  public final int kind;
  public final PurchaseManager owner;
  public final boolean quiet, force;
  public final Object payload;

  public BillingConfigTask(PurchaseManager owner, Object payload, boolean quiet, boolean force, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
    this.quiet = quiet;
    this.force = force;
  }

  @Override public final void run() {
    PurchaseManager owner = this.owner;
    switch (kind) {
      case 0:
        {
          ApiClient client = (ApiClient) payload;
          Handler mainHandler = owner.mainHandler;
          try {
            OwnerUtils.refreshPlan(owner.store, client, L10n.translate("Android · ") + Build.MODEL);
            JSONObject json = client.getJson("/v1/billing/play/config");
            AccessCodeState result = new AccessCodeState(json);
            // The same quiet and force flags travel with the result, so the second step builds its
            // DelayedCall with the caller's choices.
            BillingConfigTask next = new BillingConfigTask(owner, result, quiet, force, 1);
            mainHandler.post(next);
          } catch (Exception e) {
            ErrorNotifier errTask = new ErrorNotifier(owner, e, 1);
            mainHandler.post(errTask);
          }
          break;
        }

      default:
        {
          AccessCodeState info = (AccessCodeState) payload;
          // checking is cleared before the closed/attached test, so a closed owner is not left
          // marked as still checking.
          owner.checking = false;
          if (!owner.closed && owner.isAttached()) {
            owner.productDetails = info;
            DelayedCall callback = new DelayedCall(owner, quiet, force);
            BillingClient client = owner.billingClient;
            if (!owner.closed) {
              boolean ready = client.isReady();
              if (ready) callback.run();
              else if (!owner.pending) {
                owner.pending = true;
                client.startConnection(new ApiClient(new ConnectionHost(owner.mainHandler), callback));
              }
            }
          }
        }
        break;
    }
  }
}
