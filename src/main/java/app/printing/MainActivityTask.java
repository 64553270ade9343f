/*
 * Holds the deferred main-screen jobs, each picked by an action code and run on the activity it
 * holds, mostly by posting it to the activity's handler. Most codes first check that the activity
 * is resumed, not finishing or destroyed, and often not busy, because a posted job may run after
 * the screen has changed. Some codes queue another MainActivityTask (3 or 13 through
 * runAfterOnboarding), or re-post a task on a 500 ms retry while a condition still blocks them.
 */
package app.printing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.print.PrintManager;
import android.widget.Toast;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;
import ro.solvador.print.QriPrintService;
import ro.solvador.print.QueueForegroundService;

public final class MainActivityTask implements Runnable {
    public final int action;

    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        final int ic = this.action;
        MainActivity mainActivity = this.activity;
        switch (ic) {
            // Codes 0 and 1 only defer to codes 3 and 13, so the local-printer or QR route waits
            // until onboarding ends.
            case 0 :
                mainActivity.runAfterOnboarding(new MainActivityTask(mainActivity, 3));
                return;
            case 1 :
                mainActivity.runAfterOnboarding(new MainActivityTask(mainActivity, 13));
                return;
            // The screen is switched and drawn before pairing is requested, so the pairing flow
            // starts over the private queue view.
            case 2 :
                mainActivity.resetScanState();
                mainActivity.currentScreen = "private_queue";
                mainActivity.renderScreen();
                mainActivity.requestPairing();
                return;
            case 3 :
                mainActivity.resetScanState();
                mainActivity.showSection("local_printers");
                return;
            // The print_setup_seen preference is empty until the hint is shown, which makes this a
            // one-time check.
            case 4 :
                // One-time hint to enable the system print service.
                if (mainActivity.resumed && mainActivity.dialogHolder == null
                        && !mainActivity.busy && mainActivity.isSignedIn()
                        && !mainActivity.createPrintStore().hasPendingShare() && mainActivity.prefs.getSecret("print_setup_seen", "")
                        .isEmpty() && Build.VERSION.SDK_INT >= 33) {
                  try {
                     PrintManager printManager = (PrintManager)
                                 mainActivity.getSystemService(android.content.Context.PRINT_SERVICE);
                        // The hint is shown only if a PrintManager exists, the device reports the
                        // android.software.print feature, and the app's print service is still
                        // disabled.
                        if ( printManager != null
                                 && mainActivity.getPackageManager().hasSystemFeature("android.software.print")
                                && !printManager.isPrintServiceEnabled(new ComponentName(mainActivity, QriPrintService.class))) {
                         // The preference is written only together with the toast, so a device
                         // where the service is already enabled will be checked again on later
                         // runs.
                         mainActivity.prefs.put2("print_setup_seen",
                                    "true");
                            Toast.makeText(mainActivity, L10n.translate
                            ("Pentru meniul Android Imprimare, activează serviciul din Setări. Distribuirea PDF " +
                             "funcționează deja."), 1).show();
                        }
                    } catch (RuntimeException unused2) {
                    }
                }
                return;
            // Starts the queue foreground service and asks for notification permission. The
            // private queue is refreshed only for a signed-in user, and with the application
            // context so the work does not hold the activity.
            case 5 :
                if (mainActivity.resumed && mainActivity.prefs != null
                        && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    QueueForegroundService.submitFromActivity(mainActivity);
                    mainActivity.requestNotificationPermissionIfNeeded();
                    if (mainActivity.isSignedIn()) {
                        PrivateQueueService.submitRefresh(mainActivity.getApplicationContext());
                    }
                }
                return;
            case 6 :
                if (mainActivity.resumed && mainActivity.prefs != null
                        && !mainActivity.busy && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    // Pairing is requested only from these four screens, so other screens such as
                    // onboarding are never interrupted.
                    if ("send".equals(mainActivity.currentScreen)
                            || "printers".equals(mainActivity.currentScreen)
                            || "private_queue".equals(mainActivity.currentScreen)
                            || "history".equals(mainActivity.currentScreen)) {
                        mainActivity.requestPairing();
                    }
                }
                return;
            // Debounces onCancel: each call drops the pending one and posts it again after 150 ms,
            // so calls at 0 and 100 ms produce a single run at 250 ms.
            case 7 :
                mainActivity.mainHandler.removeCallbacks(mainActivity.onCancel);
                mainActivity.mainHandler.postDelayed(mainActivity.onCancel, 150);
                return;
            case 8 :
                // Show the measurement consent prompt only when nothing else is on screen.
                if (mainActivity.consentState != null && mainActivity.prefs != null && mainActivity.resumed) {
                    if (!mainActivity.isFinishing()) {
                        if (!mainActivity.isDestroyed()) {
                            // Any open dialog, a QR scan or camera permission in progress, an
                            // attached banner that is not dismissed, or one of three showing
                            // dialogs blocks the prompt.
                            final boolean blocked = mainActivity.dialogHolder != null ||
                                    mainActivity.qrScanStarting || mainActivity.cameraPermissionPending
                                    || ((mainActivity.banner != null
                                    && !mainActivity.banner.dismissed
                                    && mainActivity.banner.container != null
                                    && mainActivity.banner.container.isAttachedToWindow())
                                    || ((mainActivity.confirmDialog2 != null && mainActivity.confirmDialog2.isShowing())
                                    || ((mainActivity.alertDialog != null
                                    && mainActivity.alertDialog.isShowing())
                                    || ((mainActivity.confirmDialog != null && mainActivity.confirmDialog.isShowing())))));
                            final AdPromptState consentState = mainActivity.consentState;
                            final boolean hasAppId = AdsConsent.hasGoogleAppId(mainActivity);
                            boolean measurementChoice;
                            // The stored choice is read only in the main process and counts as
                            // false otherwise or when the read throws, which keeps the prompt
                            // possible.
                            if (AdsConsent.isMainProcess(mainActivity)) {
                                try {
                                    measurementChoice = mainActivity.getSharedPreferences
                                            ("qri_ads_measurement_v1", android.content.Context.MODE_PRIVATE).getBoolean("choice", false);
                                } catch (RuntimeException unused) {
                                    measurementChoice = false;
                                }
                            } else {
                                measurementChoice = false;
                            }
                            final boolean busy = mainActivity.busy;
                            // With no app id, or with a choice already stored, the prompt is
                            // dropped for good: pending is cleared and no retry is scheduled.
                            if (!hasAppId || measurementChoice) {
                                consentState.pending = false;
                            } else if (consentState.pending && !busy && !blocked) {
                                consentState.pending = false;
                                consentState.shown = true;
                                mainActivity.showMeasurementConsent();
                                return;
                            }

                            // Reached only when the prompt is still due but busy or blocked, so
                            // notificationTask is tried again after 500 ms.
                            if (mainActivity.consentState.pending) {
                                mainActivity.mainHandler.postDelayed(mainActivity.notificationTask, 500);
                            }
                            return;
                        }
                    }
                }
                return;
            case 9 :
                if (mainActivity.firstDiscoveryPending
                        && mainActivity.resumed && mainActivity.prefs != null
                        && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    Intent intent = mainActivity.getIntent();
                    // The first scan is tied to a launcher start; any other start intent cancels
                    // it for good.
                    if (intent == null || !"android.intent.action.MAIN".equals(intent.getAction())
                            || !intent.hasCategory("android.intent.category.LAUNCHER")) {
                        mainActivity.firstDiscoveryPending = false;
                    } else {
                        // With a camera dialog open or consent still pending, nothing happens and
                        // the flag stays set for a later run.
                        if (mainActivity.cameraDialog == null) {
                            if (mainActivity.consentState == null
                                    || !mainActivity.consentState.pending) {
                                // While busy, the scan is retried in 500 ms with the flag kept;
                                // otherwise the flag is cleared first, so the scan starts at most
                                // once, and only if documents can be sent and no pairing is
                                // pending.
                                if (mainActivity.busy) {
                                    mainActivity.mainHandler.postDelayed(mainActivity.scanRunnable, 500);
                                } else {
                                    mainActivity.firstDiscoveryPending = false;
                                    if (mainActivity.canSendDocuments()) {
                                        if (!mainActivity.hasPendingPairing()) {
                                            mainActivity.startNetworkScan();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            case 10 :
                mainActivity.requestNotificationPermissionIfNeeded();
                return;
            case 11 :
                mainActivity.scheduleStatusRefresh();
                return;
            case 12 :
                // The fallback delay is 24 h, 86,400,000 ms, and is kept if reading the session or
                // observeFirstOpen throws.
                long directOpenDelay = 24 * 60 * 60 * 1000L;
                try {
                    JSONObject sessionInfo = mainActivity.prefs.getSessionInfo();
                    DirectShareClient client = new DirectShareClient(
                            sessionInfo.optString("origin"), sessionInfo.optString("token"));
                    String model = Build.MODEL;
                    directOpenDelay = PairingCodes.observeFirstOpen(mainActivity.prefs, client,
                            System.currentTimeMillis());
                } catch (Exception ignored) {
                }
                // The delay, whether computed or the fallback, goes to a DelayedActionRunnable
                // posted on the main thread.
                mainActivity.mainHandler.post(new DelayedActionRunnable
                        (mainActivity, directOpenDelay, 0));
                return;
            default :
                // 13: the computer route of the welcome screen, after onboarding.
                mainActivity.requestQrScan();
        }
    }
}
