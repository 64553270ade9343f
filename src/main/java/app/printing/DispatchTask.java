/*
 * Holds a kind number and up to three untyped arguments, and run() casts those arguments to the
 * types that kind expects and performs one deferred step. The steps cover purchase, restore and
 * billing callbacks, pairing-dialog results, document import into the transfer queue, report
 * upload, LAN printer sync, print-studio work and crop screens, queue processing, print-job retry,
 * foreground service start and a color-mode switch refresh. Several cases do slow work and then
 * post a follow-up to their owner's mainHandler; case 11 does this by posting a new instance of
 * this class as kind 12. Shared flags, semaphores and tokens owned by callers are reset in finally
 * blocks, so the next run can start even after a failure.
 */
package app.printing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.printservice.PrintJob;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import app.report.ReportResult;
import app.scan.QueueCleanupTask;
import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrintStudioActivity;
import ro.solvador.print.PrivateQueueService;
import ro.solvador.print.QriPrintService;
import ro.solvador.print.QueueForegroundService;

// Runs one of several deferred actions; kind picks which one.
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(). A value without a case does nothing.
     */
    public final int kind;

    /**
     * First argument. Its type depends on kind (a PurchaseManager, MainActivity,
     * PrintStudioActivity, Context, WeakReference, ApiClient or Switch), and run() casts it
     * without checking.
     */
    public final Object manager;

    /**
     * Third argument as run() reads it. The three-argument constructor stores the purchase token
     * string here.
     */
    public final Object cause;

    /**
     * Second argument as run() reads it. The three-argument constructor stores the exception here,
     * so for kind 6 the field names do not match their contents.
     */
    public final Object amount;

    /**
     * Builds a kind 6 task. target goes into cause and the exception goes into amount, which is
     * where case 6 reads them back.
     */
    public DispatchTask(PurchaseManager manager, String target, Exception cause) {
        this.kind = 6;
        this.manager = manager;
        this.cause = target;
        this.amount = cause;
    }

    /**
     * Parameter order is manager, amount, cause, kind, which differs from the field order. Case 11
     * relies on this when it builds its kind 12 follow-up with the message as amount and the
     * callback as cause.
     */
    public DispatchTask(Object manager, Object amount, Object cause, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.amount = amount;
        this.cause = cause;
    }

    @Override
    public void run() {
        // Each case casts the untyped fields to the types its caller supplied; a mismatch throws
        // ClassCastException out of run().
        switch (kind) {
            case 6: {
                PurchaseManager purchaseManager = (PurchaseManager) manager;
                String purchaseToken = (String) cause;
                Exception exc = (Exception) amount;
                // The token is removed before the visibility check, so it is cleared even when no
                // error is shown.
                purchaseManager.pendingTokens.remove(purchaseToken);
                if (!purchaseManager.closed && purchaseManager.isVisible()) {
                    // Only HttpStatusException carries a server error code; any other exception is
                    // mapped through the empty code.
                    purchaseManager.showError(ErrorMessages.forCode(exc instanceof HttpStatusException
                            ? ((HttpStatusException) exc).errorCode : ""));
                    return;
                }
                return;
            }
            case 0: {
                PairingDialog dialog = (PairingDialog) manager;
                Exception error = (Exception) amount;
                EntitlementInfo result = (EntitlementInfo) cause;
                // A result that arrives after the dialog was dismissed is dropped without touching
                // submitting or the listener.
                if (dialog.dialog.isShowing()) {
                    // submitting is reset on both success and failure, so updateButtons can enable
                    // the buttons again.
                    dialog.submitting = false;
                    if (error == null) {
                        dialog.dialog.dismiss();
                        dialog.listener.accept(result);
                    } else {
                        dialog.statusView.setText(AccessCodeState.errorMessage(error));
                        if (error instanceof HttpStatusException
                                && ((HttpStatusException) error).statusCode == 503) {
                            // A 503 turns off retry for this dialog. Other errors leave ready
                            // as it was.
                            dialog.ready = false;
                        }
                        dialog.updateButtons();
                    }
                }
                return;
            }

            case 1: {
                TransferNotifier.updateWithResult((Context) manager, (JSONObject) amount, (String) cause, 3);
                return;
            }

            case 2: {
                MainActivity activity = (MainActivity) manager;
                Uri uri = (Uri) amount;
                JSONObject input = (JSONObject) cause;
                // These two fields are static and shared across MainActivity instances. The
                // finally block below resets both, however this import ends.
                Semaphore importPermits = MainActivity.importPermits;
                AtomicBoolean importPending = MainActivity.importPending;
                Exception exc;
                JSONObject state = null;
                boolean started = false;
                try {
                    try {
                        // The holder returned by importUri must be closed on every path. The inner
                        // catch closes it on failure, and the line after that block closes it on
                        // success.
                        SecretKeyHolder holder = PdfImporter.importUri(activity, uri);
                        try {
                            JSONObject immutableState = activity.prefs.snapshot();
                            LocalIntakeUtils.verifyIdentityAndExpiry(activity.prefs, input, immutableState, System.currentTimeMillis());
                            Network network = LanIppTransport.findUsableNetwork(activity);
                            LocalPrinterCatalog.refreshNetworkState(activity, network);
                            // A missing usable network, or a route that no longer matches the
                            // current boot and network handle, aborts with an IOException. That
                            // exception leads into the fallback lookup below.
                            if (network == null || !LocalPrinterCatalog.matchesBootAndNetwork(
                                    input.getJSONObject("route"), network.getNetworkHandle())) {
                                throw new IOException();
                            }
                            JSONObject source = OwnerUtils.buildDocumentSource("picker",
                                    input.getJSONObject("owner"), input.getJSONObject("options"));
                            Base64Url.getInstance(activity).startTransfer(input.getString("operation"),
                                    holder.key, holder.label, holder.pageCount,
                                    input.getJSONObject("target"), source, input.getJSONObject("route"));
                            // started is set right after startTransfer returns. A later failure in
                            // acquireWake or refreshQueue therefore still reports the transfer as
                            // begun.
                            started = true;
                            PrivateQueueService.acquireWake(activity);
                            LocalIntakeUtils.clearPickerByOperation(activity.prefs, input.getString("operation"));
                            state = activity.refreshQueue();
                        } catch (Throwable thrown) {
                            // A close error is attached as suppressed, so the original cause is
                            // the one rethrown.
                            if (holder != null) {
                                try {
                                    holder.close();
                                } catch (Throwable innerThrown) {
                                    thrown.addSuppressed(innerThrown);
                                }
                            }
                            throw thrown;
                        }
                        holder.close();
                        exc = null;
                    } catch (Exception exc2) {
                        exc = exc2;
                    }
                    if (exc != null) {
                        // The transfer may already be queued; pick it up if it belongs to the same owner.
                        try {
                            JSONObject status = Base64Url.getInstance(activity)
                                    .lookupOperation(input.getString("operation"));
                            // The fallback counts the operation as started only when the stored
                            // status has a lan entry and an input whose owner matches this
                            // request's owner. exc is kept, so in that case PostResult receives
                            // both the error and started set to true.
                            if (status.has("lan") && status.optJSONObject("input") != null
                                    && OwnerUtils.sameOwner(
                                    status.getJSONObject("input").optJSONObject("owner"),
                                    input.optJSONObject("owner"))) {
                                started = true;
                                PrivateQueueService.acquireWake(activity);
                                state = activity.refreshQueue();
                                LocalIntakeUtils.clearPickerByOperation(activity.prefs, input.getString("operation"));
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    // One permit is released per run, in finally, so the next import can start
                    // even if this one threw.
                    importPending.set(false);
                    importPermits.release(1);
                }
                // state stays null unless refreshQueue ran on one of the two paths.
                activity.mainHandler.post(new app.printing.PostResult(0, input, state, exc, started));
                return;
            }

            case 3: {
                MainActivity activity = (MainActivity) manager;
                final JSONObject report = (JSONObject) amount;
                final JSONObject account = (JSONObject) cause;
                boolean success = false;
                final AtomicBoolean busy = activity.reportSending;
                try {
                    // The report is copied through its string form, so adding consent does not
                    // change the report object later passed to removeReport.
                    JSONObject request = new JSONObject(report.toString()).put("consent", true);
                    JSONObject response = new DirectShareClient(ServerConfig.origin(), account.optString("token"))
                            .postJson("/v1/printer-reports", request);
                    // Success needs ok to be true and a report_id of exactly 32 lowercase hex
                    // characters. An id with an uppercase letter, or one of 31 characters, counts
                    // as failure and the report is kept.
                    if (response.optBoolean("ok") && response.optString("report_id").matches("[a-f0-9]{32}")) {
                        success = true;
                    }
                    if (success) {
                        PrinterDiagnostics.removeReport(report);
                    }
                } catch (Exception ignored) {
                } finally {
                    // reportSending is cleared in finally, so a failed or thrown upload does not
                    // block the next send.
                    busy.set(false);
                }
                activity.mainHandler.post(new ReportResult(account, success, 1));
                return;
            }

            case 4: {
                MainActivity activity = (MainActivity) manager;
                CandidateCache candidates = (CandidateCache) amount;
                JSONObject current = (JSONObject) cause;
                // The request is dropped if discovery has moved to another cache, or if the
                // account changed since the request was scheduled.
                if (activity.lanDiscovery == candidates && activity.isSameAccount(current)) {
                    Handler mainHandler = activity.mainHandler;
                    // When pendingRequest already equals candidates, nothing is queued, so the
                    // same cache is not posted twice. Otherwise the previous jobList callback is
                    // removed first, so at most one such task waits on the handler.
                    if (activity.lanDiscovery == candidates && activity.pendingRequest != candidates) {
                        app.scan.DispatchTask dispatchTask = activity.jobList;
                        if (dispatchTask != null) {
                            mainHandler.removeCallbacks(dispatchTask);
                        }
                        activity.pendingRequest = candidates;
                        activity.jobList = new app.scan.DispatchTask(9, activity, candidates);
                        mainHandler.post(activity.jobList);
                        return;
                    }
                    return;
                }
                return;
            }

            case 5: {
                MainActivity activity = (MainActivity) manager;
                JSONObject account = (JSONObject) amount;
                JSONArray cachedDevices = (JSONArray) cause;
                // syncRunning is reset in finally, so any exception, including one from the
                // network call, ends the sync quietly and lets the next one start.
                AtomicBoolean flag = activity.syncRunning;
                try {
                    // isSameAccount is checked again after each slow step (device fetch, printer
                    // lookup, network search). Results for an account that was switched in the
                    // meantime are discarded.
                    if (activity.isSameAccount(account)) {
                        // Cached devices are copied through their string form. Without a cache,
                        // the list is fetched from the account's origin using its token.
                        JSONArray devices = cachedDevices != null
                                ? new JSONArray(cachedDevices.toString())
                                : new DirectShareClient(account.optString("origin"), account.optString("token"))
                                .getJson("/v1/devices")
                                .getJSONArray("devices");
                        if (activity.isSameAccount(account)) {
                            JSONArray printers = LanHintUtil.fetchPrinters(activity, activity.prefs, devices);
                            Network network = LanIppTransport.findUsableNetwork(activity);
                            if (activity.isSameAccount(account) && network != null) {
                                // The catalog is serialized before and after the merge. Only a
                                // changed string posts a kind 8 scan task, so an unchanged merge
                                // causes no follow-up.
                                String before = LocalPrinterCatalog.listPrinters(activity.prefs, true).toString();
                                LocalPrinterCatalog.mergeDiscoveredPrinters(activity.prefs, printers,
                                        network.getNetworkHandle(), account);
                                if (!before.equals(LocalPrinterCatalog.listPrinters(activity.prefs, true).toString())) {
                                    activity.mainHandler.post(new app.scan.DispatchTask(8, activity, account));
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    flag.set(false);
                }
                return;
            }

            case 7: {
                PurchaseManager purchaseManager = (PurchaseManager) manager;
                Exception exc = (Exception) amount;
                RestoreRequest restore = (RestoreRequest) cause;
                // restoring is cleared for every outcome, including a null exc.
                purchaseManager.restoring = false;
                if (exc instanceof HttpStatusException) {
                    HttpStatusException e = (HttpStatusException) exc;
                    String code = e.errorCode;
                    // Terminal codes end this restore whatever the HTTP status. For example, 503
                    // alone is retryable, but 503 with billing_restore_expired still clears the
                    // target.
                    boolean terminal = "billing_restore_expired".equals(code)
                            || "billing_restore_conflict".equals(code)
                            || "billing_restore_limited".equals(code)
                            || "billing_restore_inactive".equals(code)
                            || "billing_identity_mismatch".equals(code)
                            || "billing_purchase_invalid".equals(code);
                    int s = e.statusCode;
                    // Statuses of 500 and above, 408, 429 and any 2xx keep the restore for retry.
                    // A 404 or 401 is not retryable and clears it.
                    boolean retryable = s >= 500 || s == 408 || s == 429 || (s >= 200 && s < 300);
                    if (!retryable || terminal) {
                        // The target is cleared only if it is still this same RestoreRequest
                        // object, so a newer restore started in the meantime is kept.
                        if (purchaseManager.restoreTarget == restore) {
                            purchaseManager.restoreTarget = null;
                        }
                    }
                }
                if (!purchaseManager.closed && purchaseManager.isVisible()) {
                    purchaseManager.showError(ErrorMessages.forCode(
                            exc instanceof HttpStatusException ? ((HttpStatusException) exc).errorCode : ""));
                    return;
                }
                return;
            }

            case 8: {
                PurchaseManager purchaseManager = (PurchaseManager) manager;
                BillingResult billingResult = (BillingResult) amount;
                List<Purchase> purchaseRecords = (List<Purchase>) cause;
                // A closed manager ignores the callback and leaves connecting unchanged.
                if (purchaseManager.closed) {
                    return;
                }
                purchaseManager.connecting = false;
                // These are billing library response codes: 0 means OK and 7 means the item is
                // already owned.
                int code = billingResult.getResponseCode();
                // Code 0 with a null list falls through to the error path below with
                // errorMessageFor(0). Only records whose products contain "qri_premium" are handled.
                if (code == 0 && purchaseRecords != null) {
                    // verifySubscription is set before each handlePurchase call for a matching
                    // record. The loop returns without an error even when no record matches.
                    for (Purchase purchase : purchaseRecords) {
                        if (purchase.getProducts().contains("qri_premium")) {
                            purchaseManager.verifySubscription = true;
                            purchaseManager.handlePurchase(purchase);
                        }
                    }
                    return;
                }
                if (code == 7) {
                    // An already-owned result triggers a fresh purchase query instead of an error
                    // message.
                    purchaseManager.queryPurchases(true, false);
                    return;
                }
                purchaseManager.showError(PurchaseManager.errorMessageFor(code));
                return;
            }

            case 9: {
                PurchaseManager purchaseManager = (PurchaseManager) manager;
                ApiClient directShareClient = (ApiClient) amount;
                String token = (String) cause;
                Handler mainHandler = purchaseManager.mainHandler;
                try {
                    JSONObject request = new JSONObject().put("purchase_token", token);
                    // The result or failure of the prepare call is handed back through mainHandler
                    // rather than handled here.
                    JSONObject response = directShareClient.postJson("/v1/billing/play/restore/prepare", request);
                    RestoreRequest restoreResult = new RestoreRequest(token, response);
                    mainHandler.post(new ActivationTask(
                            purchaseManager, restoreResult, 0));
                } catch (Exception e) {
                    // Any exception, including one from building the request JSON, is reported
                    // through ErrorNotifier.
                    mainHandler.post(new ErrorNotifier(purchaseManager, e, 0));
                }
                return;
            }

            case 10: {
                ApiClient directShareClient = (ApiClient) manager;
                BillingResult billingResult = (BillingResult) amount;
                DelayedCall delayedCall = (DelayedCall) cause;
                PurchaseManager purchaseManager = delayedCall.owner;
                // pending is cleared before the closed check, so it resets even for a closed
                // manager.
                purchaseManager.pending = false;
                if (purchaseManager.closed) {
                    return;
                }
                int code = billingResult.getResponseCode();
                if (code == 0) {
                    // On OK, the delayed call runs directly on the current thread instead of being
                    // posted.
                    delayedCall.run();
                    return;
                } else {
                    purchaseManager.showError(PurchaseManager.errorMessageFor(code));
                    return;
                }
            }

            case 11: {
                PrintStudioActivity activity = (PrintStudioActivity) manager;
                ThrowingRunnable throwingRunnable = (ThrowingRunnable) amount;
                final Runnable callback = (Runnable) cause;
                Object error = null; // null on success, else a localized message

                try {
                    throwingRunnable.run();
                } catch (Exception | OutOfMemoryError e) {
                    error = L10n.translate(
                            "Nu pot preg\u0103ti acest document. \u00cencearc\u0103 mai pu\u021bine pagini sau imagini mai mici."
                    );
                }
                activity.mainHandler.post(
                        new DispatchTask(
                                activity,
                                error,
                                callback,
                                12
                        )
                );
                return;
            }

            case 12: {
                PrintStudioActivity activity = (PrintStudioActivity) manager;
                String errorMessage = (String) amount;
                final Runnable completion = (Runnable) cause;
                // A destroyed activity drops the result and leaves busy unchanged.
                if (activity.destroyed) {
                    return;
                }
                activity.busy = false;
                // currentPage is clamped to the last queue index. With 3 documents and page 5 it
                // becomes 2; with an empty queue, max(0, -1) gives 0.
                activity.currentPage = Math.min(
                        activity.currentPage,
                        Math.max(0, activity.documentQueue.size() - 1)
                );
                // On error, the screen is refreshed and the message is shown, and completion is
                // not run.
                if (errorMessage != null) {
                    activity.refreshScreen();
                    activity.showMessageDialog(errorMessage);
                    return;
                }
                completion.run();
                return;
            }

            case 13: {
                PrintStudioActivity activity = (PrintStudioActivity) manager;
                Bitmap[] bitmapHolder = (Bitmap[]) amount;
                DocumentEntry doc = (DocumentEntry) cause;
                // header and description
                activity.showHeader("Decupeaz\u0103 / \u00eendreapt\u0103");
                activity.printPending = true;

                activity.contentLayout.addView(
                        LocalIntakeUtils.createTextView(
                                activity,
                                L10n.translate("Mut\u0103 cele patru col\u021buri pe marginile documentului."),
                                15,
                                0xff142e40,
                                false
                        )
                );

                // The view receives the bitmap in slot 0 of the holder and the document's current
                // corners.
                PerspectiveCropView cropView =
                        new PerspectiveCropView(
                                activity,
                                bitmapHolder[0],
                                doc.cropCorners
                        );

                // The height is 400 dp converted to pixels.
                activity.contentLayout.addView(
                        cropView,
                        new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LocalIntakeUtils.dpToPx(activity, 400.0F)
                        )
                );

                // accept
                activity.addSpacer(activity.contentLayout, 10);

                // Apply runs a kind 14 task with the document as amount and the crop view as
                // cause.
                activity.contentLayout.addView(
                        activity.createActionButton(
                                "Aplic\u0103",
                                "check",
                                new DispatchTask(
                                        activity,
                                        doc,
                                        cropView,
                                        14
                                )
                        )
                );

                // reset
                activity.addSpacer(activity.contentLayout, 8);

                // Reset uses a QueueCleanupTask of kind 12 on the same crop view.
                activity.contentLayout.addView(
                        activity.createActionButton(
                                "Reseteaz\u0103",
                                "refresh",
                                new QueueCleanupTask(
                                        12,
                                        cropView
                                )
                        )
                );

                return;
            }

            case 14: {
                PrintStudioActivity activity = (PrintStudioActivity) manager;
                DocumentEntry doc = (DocumentEntry) amount;
                PerspectiveCropView cropView = (PerspectiveCropView) cause;
                // save corners as array into document entry (doc)
                doc.cropCorners =
                        (float[]) cropView.corners.clone();
                // cleanup
                if (cropView.bitmap != null) {
                    // The corners were cloned into doc first, so later edits in the view do not
                    // alter the saved crop. The bitmap's pixels are then freed and the reference
                    // dropped, so the view has no bitmap to draw afterwards.
                    cropView.bitmap.recycle();
                    cropView.bitmap = null;
                }

                activity.refreshScreen();

                return;
            }

            case 15: {
                Context context = (Context) manager;
                AtomicBoolean token = (AtomicBoolean) amount;
                ExecutorService pool = (ExecutorService) cause;
                try {
                    // processQueue receives this run's AtomicBoolean. Its exceptions are
                    // swallowed, so the finally block still performs the cleanup.
                    app.printing.PrintJobTransfer.processQueue(context, token);
                } catch (Exception ignored) {
                } finally {
                    // shutdown stops new submissions; tasks already submitted may still finish.
                    pool.shutdown();
                    // Clears wakeToken only while it still holds this run's token. The loop ends
                    // when compareAndSet succeeds or when another token has already replaced it,
                    // and compareAndSet never clears a token that differs from this one.
                    while (!PrivateQueueService.wakeToken.compareAndSet(token, null)
                            && PrivateQueueService.wakeToken.get() == token) {
                    }
                    // Listeners run and the queue is rescheduled after the token is released.
                    PrivateQueueService.runListeners();
                    PrivateQueueService.ensureScheduled(context);
                }
                return;
            }

            case 16: {
                QriPrintService printService = (QriPrintService) manager;
                String jobId = (String) amount;
                PrintJob job = (PrintJob) cause;
                // The retry entry for this job id is removed before the job is processed again.
                printService.retryTasks.remove(jobId);
                printService.processJob(job);
                return;
            }

            case 17: {
                WeakReference<Activity> activityRef = (WeakReference<Activity>) manager;
                ForegroundNotification foregroundNotification = (ForegroundNotification) amount;
                Context context = (Context) cause;
                Activity activity = activityRef.get();
                // Nothing starts unless the activity still exists, is neither finishing nor
                // destroyed, and has window focus.
                if (activity == null
                        || activity.isFinishing()
                        || activity.isDestroyed()
                        || !activity.hasWindowFocus()) {
                    return;
                }
                QueueForegroundService service =
                        QueueForegroundService.instance;
                // A running service instance is reused by scheduling work on it instead of
                // starting another.
                if (service != null) {
                    service.scheduleWork();
                    return;
                }
                if (!foregroundNotification.foregroundAllowed) {
                    return;
                }
                // If the platform refuses the start with a RuntimeException, such as a
                // background-start restriction, the queue is scheduled and a worker is started
                // instead.
                try {
                    activity.startForegroundService(
                            new Intent(activity,
                                    QueueForegroundService.class));
                } catch (RuntimeException ignored) {
                    PrivateQueueService.ensureScheduled(context);
                    TransferNotifier.startWorker(context);
                }
                return;
            }

            case 18: {
                Switch toggle = (Switch) manager;
                TextView colorLabel = (TextView) amount;
                TextView monoLabel = (TextView) cause;

                // The selected label gets 0xff007782 in bold and the other gets 0xff687886 in
                // normal weight. When the switch is checked, the color label is the highlighted
                // one.
                boolean isColor = toggle.isChecked();

                int colorText  = isColor ? 0xff007782 : 0xff687886;
                int monoText = isColor ? 0xff687886 : 0xff007782;

                colorLabel.setTextColor(colorText);
                monoLabel.setTextColor(monoText);

                colorLabel.setTypeface(null, isColor
                        ? Typeface.BOLD
                        : Typeface.NORMAL);
                monoLabel.setTypeface(null, isColor
                        ? Typeface.NORMAL
                        : Typeface.BOLD);

                String states = L10n.translate(isColor ? "Color" : "Alb-negru");
                // Accessibility services announce the chosen mode as the switch's state.
                if (Build.VERSION.SDK_INT >= 30) {
                    // setStateDescription exists only from API 30; older versions skip it.
                    toggle.setStateDescription(states);
                }
                return;
            }
        }
    }
}
