/*
 * A Runnable with two modes chosen by the constructor. Mode 0 checks whether an automatic local
 * print should start, and always resets AutoPrintGate.running when it ends. Mode 1 delivers an
 * operation's result or error to MainActivity: it clears busy state, then hands the result to the
 * callback or turns the exception into a status message. On a 401 it may also drop the stored
 * token and reschedule the pairing poll. If the captured activity is finishing, the outcome goes
 * to the live instance held in activityRef instead.
 */
package app.printing;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PrintOperationTask implements Runnable {
    /**
     * 0 selects the auto-print check; run sends any other value to the result-delivery branch.
     */
    public final int mode;
    public final Context context;
    public final JSONObject json;
    /**
     * Holds the printer id in mode 0 and the Exception in mode 1; run casts it back by mode.
     */
    public final Serializable payload;
    /**
     * Device id string in mode 0, JsonCallback in mode 1.
     */
    public final Object extra;
    /**
     * Mode 0: force skips the online check. Mode 1: marks a local operation, which changes the
     * messages shown.
     */
    public final boolean flag;

    /**
     * request may be null; the last-used printer is then chosen instead of the given ids.
     */
    public PrintOperationTask(Context context, JSONObject request, String printerId, String deviceId, boolean force) {
        this.mode = 0;
        this.context = context;
        this.json = request;
        this.payload = printerId;
        this.extra = deviceId;
        this.flag = force;
    }

    /**
     * A null exc means success, though result itself may still be null.
     */
    public PrintOperationTask(MainActivity mainActivity, boolean localOperation, JSONObject result, Exception exc, JsonCallback jsonCallback) {
        this.mode = 1;
        this.context = mainActivity;
        this.flag = localOperation;
        this.json = result;
        this.payload = exc;
        this.extra = jsonCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                // Background check whether a local network printer should be used automatically.
                Context context = this.context;
                JSONObject request = this.json;
                String printerId = (String) this.payload;
                String deviceId = (String) this.extra;
                boolean force = this.flag;
                // Captured here so the finally block can reset the flag however the check ends,
                // including swallowed exceptions.
                AtomicBoolean atomicBoolean = AutoPrintGate.running;
                try {
                    // The store is built from the plain Context, so no activity instance is
                    // needed.
                    SealedStore prefsStore = new SealedStore(context);
                    JSONObject sessionInfo = prefsStore.getSessionInfo();
                    Network findUsableNetwork = LanIppTransport.findUsableNetwork(context);
                    // Nothing happens without a usable network or a non-empty session token.
                    if (findUsableNetwork != null) {
                        if (!sessionInfo.optString("token").isEmpty()) {
                            LocalPrinterCatalog.refreshNetworkState(context, findUsableNetwork);
                            JSONObject findPrinter = JobStore.findLastPrinter(prefsStore, LocalPrinterCatalog.listPrinters(prefsStore, true));
                            // With no request, the binding is the last printer (or null), rebuilt
                            // below when one exists. With a request, the binding is made from the
                            // given printer and device ids.
                            JSONObject binding = request == null ? findPrinter : new JSONObject().put("printer_id", printerId).put("device_id", deviceId);
                            if (request == null && findPrinter != null) {
                                binding = LocalPrinterCatalog.buildBinding(findPrinter);
                            }
                            JSONObject findLocalRoute = LocalPrinterCatalog.findLocalRoute(prefsStore, binding);
                            // In the automatic case (request null) the route must be flagged
                            // "added"; an explicit request accepts any route found.
                            if (findLocalRoute != null && (request != null || findLocalRoute.optBoolean("added"))) {
                                // Only network printers qualify, and unless forced, a printer
                                // already reported online is left alone.
                                if (LocalPrinterCatalog.isNetworkPrinter(findLocalRoute) && (force || !LocalPrinterCatalog.isOnline(findLocalRoute))) {
                                    // The throttle key is account|network handle|route id, for
                                    // example "a1|123|p9", so each printer is limited separately
                                    // per account and network. elapsedRealtime keeps the timing
                                    // independent of wall-clock changes.
                                    if (AutoPrintGate.throttle.allow(sessionInfo.optString("account_id") + "|" + findUsableNetwork.getNetworkHandle() + "|" + findLocalRoute.optString("id"), SystemClock.elapsedRealtime())) {
                                        AutoPrintGate.runAutoPrint(context, prefsStore, sessionInfo, findUsableNetwork, findLocalRoute);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception unused) {
                } finally {
                    // Runs on every exit from the check, including after swallowed exceptions.
                    atomicBoolean.set(false);
                }
                return;
            default:
                // Delivers the result of an operation to the current screen.
                final MainActivity mainActivity = (MainActivity) this.context;
                final boolean localOperation = this.flag;
                final JSONObject result = this.json;
                final Exception exc = (Exception) this.payload;
                final JsonCallback jsonCallback = (JsonCallback) this.extra;
                // These shared statics are reset before any branch, even when no activity will
                // receive the result.
                AtomicBoolean atomicBoolean2 = MainActivity.cameraGranted;
                atomicBoolean2.set(false);
                MainActivity.lastPrinterId = "";
                // When the captured activity is finishing or destroyed, the outcome goes to the
                // instance in activityRef if that one is alive; otherwise it is dropped.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    final MainActivity mainActivity2 = (MainActivity) MainActivity.activityRef.get();
                    if (mainActivity2 != null && !mainActivity2.isFinishing() && !mainActivity2.isDestroyed()) {
                        mainActivity2.busy = false;
                        mainActivity2.detailText = "";
                        if (localOperation) {
                            mainActivity2.applyQueueSnapshot(result);
                            boolean failed = result != null && result.optInt("_failed") > 0;
                            // For local operations the status sums up the counts: for example
                            // _imported 3 and _failed 1 yields "3 … 1 …" followed by
                            // _import_error.
                            mainActivity2.statusMessage = failed ? result.optInt("_imported") + L10n.translate(" documente păstrate; ") + result.optInt("_failed") + L10n.translate(" netrimise. ") + result.optString("_import_error") : exc == null ? L10n.translate("Documentele sunt păstrate în coadă. Verifică statusul lor.") : L10n.translate("Operațiunea locală nu s-a încheiat. Verifică coada privată.");
                            // Marked unsuccessful when an exception occurred or any item failed.
                            mainActivity2.cancelled = exc != null || failed;
                            mainActivity2.renderScreen();
                        } else if (exc == null && result != null && result.optBoolean("_direct_result")) {
                            String optString = result.optString("phase");
                            mainActivity2.statusMessage = "";
                            mainActivity2.cancelled = false;
                            if ("queued".equals(optString)) {
                                Context applicationContext = mainActivity2.getApplicationContext();
                                StringBuilder sb = new StringBuilder();
                                sb.append(result.optBoolean("online") ? L10n.translate("Trimis în coadă: ") + result.optString("printer_name", L10n.translate("imprimantă")) : L10n.translate("Înregistrat. Așteaptă disponibilitatea imprimantei."));
                                // Duration 1 is Toast.LENGTH_LONG.
                                Toast.makeText(applicationContext, sb.toString(), 1).show();
                            } else if ("duplicate".equals(optString)) {
                                Toast.makeText(mainActivity2.getApplicationContext(), L10n.translate("PDF deja înregistrat. Nu l-am trimis din nou."), 1).show();
                            }
                            mainActivity2.renderScreen();
                            // The queue is resynced only while the print screen is shown.
                            if (mainActivity2.isPrintScreen()) {
                                mainActivity2.syncQueue(false);
                            }
                        } else {
                            // On a replacement instance jsonCallback is never invoked; only a
                            // generic success or failure status is set.
                            mainActivity2.statusMessage = exc == null ? L10n.translate("Operațiunea s-a încheiat. Verifică activitatea pentru statusul documentelor.") : L10n.translate("Operațiunea nu s-a încheiat. Verifică trimiterea păstrată și conexiunea la server.");
                            mainActivity2.cancelled = exc != null;
                            mainActivity2.renderScreen();
                            if (mainActivity2.isPrintScreen()) {
                                mainActivity2.syncQueue(false);
                            }
                        }
                    }
                } else {
                    // Busy state is cleared before the callback or the error handling runs.
                    mainActivity.busy = false;
                    mainActivity.detailText = "";
                    if (exc == null) {
                        try {
                            // An exception from the callback becomes a status message instead of
                            // propagating out of run.
                            jsonCallback.onResult(result);
                        } catch (Exception unused2) {
                            mainActivity.setStatusMessage(L10n.translate("Răspunsul primit nu a putut fi procesat. Actualizează ecranul."), true);
                        }
                    } else {
                        // A 401 outside the print screen is not treated as a sign-out and falls
                        // through to the branches below.
                        if ((exc instanceof HttpStatusException) && ((HttpStatusException) exc).statusCode == 401 && mainActivity.isPrintScreen()) {
                            // The session was rejected: drop the stored token only.
                            SealedStore prefsStore3 = mainActivity.prefs;
                            // Lock order is the instance first, then SealedStore.LOCK. A failed
                            // save escapes as IllegalStateException.
                            synchronized (prefsStore3) {
                                synchronized (SealedStore.LOCK) {
                                    try {
                                        prefsStore3.load();
                                        // The token is removed from a parsed copy of the loaded
                                        // state, not from the state object itself.
                                        JSONObject state = new JSONObject(((JSONObject) prefsStore3.state).toString());
                                        state.remove("token");
                                        prefsStore3.save(state);
                                    } catch (Exception e) {
                                        throw new IllegalStateException(L10n.translate("Deconectarea securizată nu a putut fi salvată."), e);
                                    }
                                }
                            }
                            // Documents, selection and import message are cleared together with
                            // the token, before the recovery message is set.
                            mainActivity.documentList2 = new JSONArray();
                            new JSONArray();
                            mainActivity.selectedItems.clear();
                            mainActivity.importMessage = "";
                            mainActivity.statusMessage = L10n.translate("Sesiunea trebuie recuperată. Identitatea telefonului, planul și cererea păstrată nu sunt resetate. Contactează administratorul sau autentifică același cont.");
                        } else if ((exc instanceof HttpStatusException) && ((HttpStatusException) exc).isQuotaExceeded()) {
                            mainActivity.statusMessage = L10n.translate("Documentul depășește paginile gratuite rămase luna aceasta. Nu a fost trimis. Verifică planul sau reia după reînnoirea limitei.");
                        } else if ((exc instanceof SocketTimeoutException) || (exc instanceof UnknownHostException) || (exc instanceof ConnectException)) {
                            mainActivity.statusMessage = L10n.translate("Nu pot contacta serverul. Verifică internetul și încearcă din nou.");
                        } else if (exc instanceof SSLException) {
                            // SSL failures are worded differently for a local printer connection
                            // and for the server.
                            mainActivity.statusMessage = L10n.translate(localOperation ? "Conexiunea securizată cu imprimanta nu poate fi verificată. Poți raporta problema." : "Conexiunea HTTPS nu poate fi verificată. Verifică domeniul și certificatul serverului.");
                        } else if ((exc instanceof PrintException) && "lan_media_unsupported".equals(((PrintException) exc).detail)) {
                            mainActivity.statusMessage = L10n.translate("Formate indisponibile") + " · A4";
                        } else {
                            // Falls back to the exception's own message, or a generic one when it
                            // has none.
                            mainActivity.statusMessage = exc.getMessage() == null ? L10n.translate("Operațiunea nu a reușit. Încearcă din nou.") : exc.getMessage();
                        }
                        // If a pending job is stored, a note is added that the request is kept for
                        // resubmission without duplication.
                        if (!mainActivity.prefs.getSecret("pending_job", "").isEmpty() && mainActivity.isPrintScreen()) {
                            mainActivity.statusMessage = mainActivity.statusMessage + L10n.translate(" Cererea este păstrată în Trimite pentru reluare fără duplicare.");
                        }
                        // Every error path marks the result unsuccessful and redraws before the
                        // pairing poll is considered.
                        mainActivity.cancelled = true;
                        mainActivity.renderScreen();
                        // The poll is rescheduled only with a pending pairing. The old callback is
                        // removed first so at most one is queued, and a new one is posted only
                        // while resumed.
                        if (!mainActivity.hasPendingPairing()) {
                            return;
                        }
                        mainActivity.mainHandler.removeCallbacks(mainActivity.importListener);
                        if (!mainActivity.resumed) {
                            return;
                        }
                        Handler handler = mainActivity.mainHandler;
                        PrintPollTask pollTask = mainActivity.importListener;
                        SealedStore prefsStore2 = mainActivity.prefs;
                        // Delay used if reading or parsing the stored pairing fails: 60 s.
                        long j = 60000;
                        try {
                            String secret = prefsStore2.getSecret("pending_pairing", "");
                            JSONObject pairing = secret.isEmpty() ? null : new JSONObject(secret);
                            // 15 s without a pairing, 60 s when auto-paused, otherwise the time
                            // until retry_at clamped to 2.5 s–1 h. For example, retry_at 10 s
                            // ahead gives 10000 ms, and one already past gives 2500 ms.
                            j = pairing == null ? 15000L : pairing.optBoolean("auto_paused") ? 60000L : Math.min(3600000L, Math.max(2500L, pairing.optLong("retry_at") - System.currentTimeMillis()));
                        } catch (Exception unused3) {
                        }
                        handler.postDelayed(pollTask, j);
                    }
                }
                return;
        }
    }
}
