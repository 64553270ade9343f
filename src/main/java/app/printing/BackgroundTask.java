/*
 * Runs one of three background jobs, chosen by mode, and uses its untyped fields differently in
 * each. The default mode drives a JobScheduler run of the private print queue and then releases
 * that run's wake token. Modes 0 and 1 verify a Play purchase token or run a billing request. They
 * then activate the plan, release quota holds if it is premium, and post the outcome to the
 * billing controller's main handler.
 */
package app.printing;

import android.app.job.JobParameters;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import ro.solvador.print.PrivateQueueService;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object payload;
    public final Object client;
    public final Object extra;

    public BackgroundTask(PurchaseManager owner, RestoreRequest operation, ApiClient client, JSONObject backup) {
        this.mode = 1;
        this.owner = owner;
        this.payload = operation;
        this.client = client;
        this.extra = backup;
    }

    /**
     * In this constructor, the third argument becomes payload and the fourth becomes extra. Mode 0
     * reads payload as the purchase token, so the token must be passed third.
     */
    public BackgroundTask(Object production, Object consumption, Object executor, Object wake, int mode) {
        this.mode = mode;
        this.owner = production;
        this.client = consumption;
        this.payload = executor;
        this.extra = wake;
    }

    @Override
    public void run() {
        switch (mode) {
            default -> {
                PrivateQueueService service = (PrivateQueueService) this.owner;
                AtomicBoolean active = (AtomicBoolean) this.client;
                ExecutorService executor = (ExecutorService) this.payload;
                JobParameters parameters = (JobParameters) this.extra;
                service.getClass();
                boolean failed = false;
                try {
                    // An exception here is only recorded as failed. The cleanup in finally runs
                    // either way.
                    PrintJobTransfer.processQueue(service.getApplicationContext(), active);
                } catch (Exception exception) {
                    failed = true;
                } finally {
                    executor.shutdown();
                    synchronized (PrivateQueueService.class) {
                        AtomicReference atomicReference = PrivateQueueService.activeWake;
                        // Only the run whose flag is still the registered wake finishes the job
                        // and clears the registration. A newer run that replaced it is left alone.
                        if (atomicReference.get() == active) {
                            // A failed run asks for a reschedule; otherwise only when no wake could be scheduled.
                            if (!active.get()) service.jobFinished(parameters, failed || !PrivateQueueService.scheduleWake(service.getApplicationContext(), true));
                            // The loop clears the registration only while it still holds this
                            // run's flag, so a replacement set by another thread is never
                            // overwritten.
                            while (!atomicReference.compareAndSet(active, null) && atomicReference.get() == active) {
                            }
                        }
                    }
                    // Listeners are notified outside the class lock, after every run, whether or
                    // not this run owned the wake.
                    PrivateQueueService.runListeners();
                }
            }
            case 1 -> {
                PurchaseManager owner = (PurchaseManager) this.owner;
                RestoreRequest operation = (RestoreRequest) this.payload;
                ApiClient client = (ApiClient) this.client;
                JSONObject backup = (JSONObject) this.extra;
                Handler mainHandler = owner.mainHandler;
                try {
                    // A failure in the request or the plan activation goes to DispatchTask with
                    // code 7.
                    EntitlementInfo entitlement = OwnerUtils.activatePlan(owner.store, client, operation.execute(client), false);
                    boolean restored;
                    if (entitlement.isPremium()) {
                        try {
                            // Quota holds from the backup are released only for a premium
                            // entitlement. If that release fails, the activation still counts,
                            // with restored set to false.
                            KeyVerifier.store(owner.activity.getApplicationContext()).releaseQuotaHolds(backup, entitlement);
                            restored = true;
                        } catch (Exception exception) {
                            restored = false;
                        }
                    } else {
                        restored = true;
                    }
                    // Code 3 marks the billing request path. Mode 0 posts the same result type
                    // with code 2.
                    mainHandler.post(new ActivationResultTask(owner, operation, entitlement, restored, 3));
                } catch (Exception exception) {
                    mainHandler.post(new DispatchTask(owner, exception, operation, 7));
                }
            }
            case 0 -> {
                PurchaseManager owner = (PurchaseManager) this.owner;
                ApiClient client = (ApiClient) this.client;
                String purchaseToken = (String) this.payload;
                JSONObject backup = (JSONObject) this.extra;
                Handler mainHandler = owner.mainHandler;
                try {
                    // The purchase token is sent for server verification, and the returned plan is
                    // activated with the same false flag as the billing request path.
                    EntitlementInfo entitlement = OwnerUtils.activatePlan(owner.store, client, client.postJson("/v1/billing/play/verify", new JSONObject().put("purchase_token", (Object)purchaseToken)), false);
                    boolean restored;
                    if (entitlement.isPremium()) {
                        try {
                            KeyVerifier.store(owner.activity.getApplicationContext()).releaseQuotaHolds(backup, entitlement);
                            restored = true;
                        } catch (Exception exception) {
                            restored = false;
                        }
                    } else {
                        restored = true;
                    }
                    mainHandler.post(new ActivationResultTask(owner, purchaseToken, entitlement, restored, 2));
                } catch (Exception exception) {
                    mainHandler.post(new DispatchTask(owner, purchaseToken, exception));
                }
            }
        }
    }
}
