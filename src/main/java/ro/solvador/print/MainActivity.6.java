package ro.solvador.print;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.printing.ActionClickListener;
import app.printing.ActivityCallbacks;
import app.printing.AdPromptState;
import app.printing.AdsConsent;
import app.printing.BannerController;
import app.printing.BitMatrixParser;
import app.printing.CodePatterns;
import app.printing.DiagramController;
import app.printing.DispatchTask;
import app.printing.LanIppTransport;
import app.printing.LocalIntakeUtils;
import app.printing.LocalPrinterCatalog;
import app.printing.MainActivityTask;
import app.printing.PairingDialog;
import app.printing.PdfConversionTask;
import app.printing.PendingShare;
import app.printing.PlaybackState;
import app.printing.PrintDemoView;
import app.printing.PrintDocument;
import app.printing.PrintPollTask;
import app.printing.PrintQueue;
import app.printing.PrintSupport;
import app.printing.PrinterPickerDialog;
import app.printing.PurchaseManager;
import app.printing.ResumeChecks;
import app.printing.SealedStore;
import app.printing.ViewCleaner;
import billing.BillingConnection;
import compat.ShortcutCompat;
import integration.ScanIntegrator;
import scan.ScanResult;
import tasks.DeferredAction;
import tasks.PollTick;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Single screen of the app. Most state lives in public fields so helper tasks built with `this`
 * can read and write it. Lifecycle methods pair up: what onResume posts or registers, onPause and
 * onDestroy remove.
 */
public final class MainActivity extends Activity {

    /**
     * Both executors are single-threaded and static, so work submitted to each runs one item at a
     * time across activity instances.
     */
    public static final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean actionRunning = new AtomicBoolean(false);
    public static final AtomicBoolean importPending = new AtomicBoolean(false);
    public static final AtomicBoolean cameraGranted = new AtomicBoolean(false);
    public static volatile String lastPrinterId = "";
    /**
     * At most 20 imports may hold a permit at once. Each path below that takes a permit and then
     * fails before handing off work releases it again.
     */
    public static final Semaphore importPermits = new Semaphore(20);
    /**
     * Updated on every resume so code outside the activity can reach the current instance without
     * keeping it alive.
     */
    public static WeakReference activityRef = new WeakReference<>(null);
    public EditText codeField;
    public boolean busy;
    public boolean cancelled;
    public boolean resumed;
    public DeferredAction pendingTask;
    public boolean cameraPermissionPending;
    public boolean qrScanStarting;
    public boolean firstDiscoveryPending;
    public DiagramController billingHelper;
    public volatile int connectionId;
    public boolean connecting;
    public long lastRefreshTime;
    public DeferredAction pendingCleanup;
    public JSONObject statusJson;
    public PendingShare shareState;
    public SealedStore prefs;
    public PrinterPickerDialog dialogHolder;
    public LinearLayout headerLayout;
    public BannerController banner;
    public LinearLayout contentLayout2;
    public PurchaseManager discoveryCallback;
    public LinearLayout bottomNav;
    public PairingDialog documentList;
    public AlertDialog alertDialog;
    public PrintDemoView historyStore;
    public AlertDialog confirmDialog;
    public boolean activitySummaryExpanded;
    public AlertDialog confirmDialog2;
    public boolean finishing;
    public AlertDialog cameraDialog;
    public AdPromptState consentState;
    public long lastSyncMillis;
    public final AtomicBoolean busy3 = new AtomicBoolean();
    public final AtomicBoolean loading = new AtomicBoolean();
    public String scanResult = "";
    public String currentDay = "";
    public String privateQueueId = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final BitMatrixParser dispatcher = new BitMatrixParser(new ActivityCallbacks(this), new MainActivityTask(this, 5));
    public final MainActivityTask onCancel = new MainActivityTask(this, 6);
    public final MainActivityTask cancelListener = new MainActivityTask(this, 7);
    public String currentTab = "send";
    public String privateImportId;
    public String pendingHost;
    public String activeFilter;
    public String reprintSourceScope;
    public final ArrayList pendingDocs;
    public String currentScreen;
    public String statusMessage;
    public String detailText;
    public String printerId;
    public final ArrayList openSessions;
    public final AtomicBoolean syncRunning;
    public final MainActivityTask notificationTask;
    public final MainActivityTask scanRunnable;
    public final MainActivityTask fileCache;
    public final MainActivityTask onScanDone;
    public String deviceInfo;
    public final PrintPollTask importListener;

    /**
     * Locks the list so sessions cannot be added while they are being closed. Every session is
     * closed before the list is emptied.
     */
    public final void closeOpenSessions() {
        synchronized (openSessions) {
            ArrayList sessions = openSessions;
            int size = sessions.size();
            int index = 0;
            while (index < size) {
                Object item = sessions.get(index);
                index++;
                ((LanIppTransport) item).close();
            }
            openSessions.clear();
        }
    }

    public final void showMeasurementChoice() {
        // Without a Google app id there is nothing to measure, so no card is shown.
        if (!AdsConsent.hasGoogleAppId(this)) return;
        boolean chosen;
        // The stored choice is only read in the main process. Elsewhere, or if reading throws, the
        // choice counts as not made and the card is shown.
        if (AdsConsent.isMainProcess(this)) {
            try {
                chosen = getSharedPreferences("qri_ads_measurement_v1", MODE_PRIVATE).getBoolean("choice", false);
            } catch (RuntimeException ignored) {
                chosen = false;
            }
        } else {
            chosen = false;
        }
        if (chosen) return;
        LinearLayout measureCard = createCardLayout();
        measureCard.addView(makeTextView(L10n.translate("Măsurare opțională"), 16, 0xFF142E40, true));
        addSpacer(measureCard, 8);
        measureCard.addView(makeTextView(L10n.translate("Ne ajuți să aflăm dacă reclamele aduc utilizatori care imprimă? Alegerea nu afectează printarea."), 13, 0xFF64748B, false));
        measureCard.addView(createStyledButton(L10n.translate("Detalii și alegere"), false, new ActionClickListener(this, 23)));
        contentLayout2.addView(measureCard);
        addSpacer(contentLayout2, 12);
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2461) {
            if (resultCode == RESULT_OK && data != null && data.getStringExtra("studio_token") != null) {
                String rawValue = data.getStringExtra("studio_token");
                PrintDocument document = new PrintDocument(null, "application/pdf", null);
                document.label = rawValue;
                openPrinterList("picker", Collections.singletonList(document));
            }
        } else if (requestCode >= 30000 && requestCode < 40000) {
            try {
                if (resultCode != RESULT_OK || data == null || data.getData() == null) {
                    LocalIntakeUtils.clearPickerByRequestCode(prefs, requestCode);
                    return;
                }
                // Picking several items is refused. The IOException lands in the outer catch,
                // which shows the "cannot confirm" status.
                if (data.getClipData() != null && data.getClipData().getItemCount() > 1) throw new IOException();
                // Only one picker import may be in flight. Every exit after this point, up to the
                // hand-off to the executor, clears the flag again.
                if (!importPending.compareAndSet(false, true)) return;
                JSONObject confirmed;
                try {
                    SealedStore store = prefs;
                    confirmed = LocalIntakeUtils.confirmPickerRequest(store, requestCode, store.getSessionInfo(), System.currentTimeMillis());
                } catch (Exception error) {
                    importPending.set(false);
                    throw error;
                }
                if (confirmed == null) {
                    importPending.set(false);
                    return;
                }
                // No permit left: the confirmed picker request is dropped, so the user has to
                // share the files again.
                if (!importPermits.tryAcquire(1)) {
                    importPending.set(false);
                    LocalIntakeUtils.clearPickerByOperation(prefs, confirmed.getString("operation"));
                    setStatusMessage(L10n.translate("Sunt deja documente în curs de import. Așteaptă încheierea lor, apoi distribuie din nou fișierele."), false);
                    return;
                }
                Uri source = data.getData();
                statusMessage = L10n.translate("Pregătesc documentul…"); cancelled = false; renderScreen();
                try {
                    // If the executor refuses the task, the flag, the permit and the picker record
                    // are all undone. The error is then rethrown so the outer catch reports it.
                    importExecutor.execute(new DispatchTask(this, source, confirmed, 2));
                } catch (RuntimeException error) {
                    importPending.set(false);
                    importPermits.release(1);
                    LocalIntakeUtils.clearPickerByOperation(prefs, confirmed.getString("operation"));
                    throw error;
                }
            } catch (Exception unavailable) {
                setStatusMessage(L10n.translate("Nu pot confirma importul. Verifică Activitate înainte de a încerca din nou."), true);
            }
        } else if (requestCode == 44) {
            // The reprint fields are consumed before any check, so a later result cannot reuse a
            // stale request.
            String sourceId = activeFilter, sourceScope = reprintSourceScope; activeFilter = ""; reprintSourceScope = "";
            if (resultCode != RESULT_OK || data == null || data.getData() == null || sourceId.isEmpty()) return;
            Uri source = data.getData();
            // The scope saved when the picker opened must still match the current one. Otherwise
            // the document is chosen again from Activity.
            if (sourceScope.isEmpty() || !sourceScope.equals(safeScope())) {
                setStatusMessage(L10n.translate("Identitatea s-a schimbat. Alege documentul din nou din Activitate."), true); return;
            }
            // Nothing has been taken yet at this point, so a refused permit needs no undo.
            if (!importPermits.tryAcquire()) { setStatusMessage(L10n.translate("Un import este în curs. Așteaptă încheierea lui și alege din nou fișierul."), false); return; }
            JSONObject credential = prefs.getSessionInfo();
            // The deadline is on the monotonic clock, so wall-clock changes do not affect it. For
            // example, elapsed 1,000,000 ms gives a deadline of 1,060,000 ms.
            long expiresAt = 60_000L + SystemClock.elapsedRealtime();
            PdfConversionTask importTask = new PdfConversionTask(this, sourceId, credential, sourceScope, source, expiresAt);
            UI_EXECUTOR.execute(importTask);
        } else if (requestCode == 42) {
            // The private import id is cleared whether or not a file came back, so each request is
            // used at most once.
            if (resultCode == RESULT_OK && data != null && data.getData() != null && !privateImportId.isEmpty()) {
                String id = privateImportId, host = pendingHost; privateImportId = ""; pendingHost = "";
                importLocalPdf(data.getData(), id, host, SystemClock.elapsedRealtime() + 60_000L);
            } else privateImportId = "";
        } else if (requestCode == 49374 && resultCode == RESULT_OK && data != null && data.hasExtra("qri_manual_pairing_code")) {
            qrScanStarting = false; verifyComputerKey(null, data.getStringExtra("qri_manual_pairing_code"));
        } else {
            int scanRequestCode = ScanIntegrator.requestCode;
            ScanResult scan;
            if (requestCode == 49374) {
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
                    byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");
                    int orientationExtra = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                    // Integer.MIN_VALUE marks a missing orientation extra and becomes null.
                    Integer orientation = orientationExtra == Integer.MIN_VALUE ? null : Integer.valueOf(orientationExtra);
                    String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
                    String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
                    scan = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, imagePath, data);
                } else {
                    // A cancelled scan still produces a result with null contents, so the
                    // camera-permission check below can run.
                    scan = new ScanResult(null, null, null, null, null, null, data);
                }
            } else {
                scan = null;
            }
            if (scan != null) {
                String code = (String) scan.contents;
                qrScanStarting = false;
                if (code != null) {
                    // LAN URIs go to manual-code handling. Any other scanned text is treated as a
                    // computer key.
                    if (PrintSupport.isLanUri(code)) handleManualCode(code);
                    else verifyComputerKey(code, null);
                } else if (data != null && data.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
                    showCameraDeniedDialog();
                }
            } else if (requestCode == 40 && resultCode == RESULT_OK && data != null && data.getData() != null) {
                Uri documentUri = data.getData();
                openPrinterList("picker", Collections.singletonList(new PrintDocument(documentUri, "", null)));
            }
        }
    }

    @Override public final void onBackPressed() {
        // A null target means there is no in-app screen to go back to, so the activity itself
        // handles back.
        String backTarget = currentScreenName();
        if (backTarget == null) super.onBackPressed();
        else showSection(backTarget);
    }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If the sealed store cannot be created, only its error text is shown and setup stops.
            // prefs stays null, which is why later lifecycle code checks prefs before using it.
            prefs = new SealedStore(this);
        } catch (IllegalStateException secure) {
            TextView message = new TextView(this); message.setText(secure.getMessage()); message.setTextColor(0xFF142E40);
            message.setBackgroundColor(0xFFF2F8FA); message.setPadding(dpToPx(28), dpToPx(60), dpToPx(28), dpToPx(28));
            setContentView(message); return;
        }
        boolean autoDiscover = false;
        if (savedInstanceState != null) {
            currentScreen = savedInstanceState.getString("screen", "send");
            currentTab = "settings".equals(savedInstanceState.getString("help_return")) ? "settings" : "send";
            finishing = savedInstanceState.getBoolean("activity_summary_expanded", false);
            activitySummaryExpanded = savedInstanceState.getBoolean("print_journey_started", false);
            cameraPermissionPending = savedInstanceState.getBoolean("camera_permission_pending", false);
            qrScanStarting = savedInstanceState.getBoolean("scanner_opening", false);
            privateImportId = savedInstanceState.getString("private_import_id", "");
            pendingHost = savedInstanceState.getString("private_import_scope", "");
            activeFilter = savedInstanceState.getString("reprint_source_id", "");
            reprintSourceScope = savedInstanceState.getString("reprint_source_scope", "");
        }
        // Captures the shared flag at creation. onResume clears busy once the flag has dropped.
        busy = cameraGranted.get();
        detailText = lastPrinterId;
        printerId = prefs.getSecret("printer_id", "");
        try {
            SharedPreferences shortcut = getSharedPreferences("qri_share_shortcut", MODE_PRIVATE);
            // The key combines a fixed version with the UI language, so the share shortcut is
            // republished when either changes.
            String key = "1.1.1|".concat(L10n.resolveLanguage(this));
            if (!key.equals(shortcut.getString("version", ""))) {
                ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
                if (shortcuts != null && !shortcuts.isRateLimitingActive()) {
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, "qri-print-share").setShortLabel(L10n.translate("Printează")).setLongLabel("Remote print - QR inteligente").setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_print_share)).setCategories(Collections.singleton("ro.solvador.print.SHARE_PRINT")).setIntent(new Intent(Intent.ACTION_MAIN).setClass(this, MainActivity.class)).setRank(0);
                    if (Build.VERSION.SDK_INT >= 29) ShortcutCompat.applyApi29(builder);
                    // The key is stored only after the shortcut was accepted, so a failed or
                    // rate-limited attempt is retried on a later launch. Any exception is ignored
                    // so that shortcut trouble never blocks startup.
                    if (shortcuts.addDynamicShortcuts(Collections.singletonList(builder.build()))) shortcut.edit().putString("version", key).apply();
                }
            }
        } catch (Exception ignored) {}
        consentState = parseLaunchState(getIntent(), savedInstanceState);
        Intent startIntent = getIntent();
        if (startIntent != null && startIntent.getBooleanExtra("qri_open_queue", false)) {
            // The extra is removed so that a recreation or redelivery of the same intent does not
            // reopen the queue.
            startIntent.removeExtra("qri_open_queue");
            currentScreen = "private_queue";
            statusMessage = "";
        }
        renderScreen();
        PrivateQueueService.ensureRunning(this);
        Intent launch = getIntent();
        // Incoming shares are handled only on a fresh start that did not come from recents.
        // Otherwise an old share would be replayed.
        if (launch != null && savedInstanceState == null && (launch.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) handleIncomingIntent(getIntent());
        if (isPaired()) {
            syncQueue(false);
        }
        Intent bootIntent = getIntent();
        // Auto-discovery survives recreation through saved state. On a fresh start it is enabled
        // only for a launcher open with no pairing, no account and no pairing in progress.
        if (savedInstanceState != null) {
            autoDiscover = savedInstanceState.getBoolean("first_discovery_pending", false);
        } else if (bootIntent != null) {
            String action = bootIntent.getAction();
            boolean fromLauncher = bootIntent.hasCategory(Intent.CATEGORY_LAUNCHER);
            boolean paired = isPaired();
            boolean noAccount = prefs.getSecret("account_id", "").isEmpty();
            boolean pairingPending = hasPendingPairing();
            Pattern pattern = CodePatterns.pattern;
            if (Intent.ACTION_MAIN.equals(action) && fromLauncher && !paired && noAccount && !pairingPending) {
                autoDiscover = true;
            }
        }
        firstDiscoveryPending = autoDiscover;
    }

    @Override public final void onDestroy() {
        mainHandler.removeCallbacks(notificationTask); mainHandler.removeCallbacks(scanRunnable);
        if (cameraDialog != null) { cameraDialog.dismiss(); cameraDialog = null; }
        if (documentList != null) { documentList.cancel(); documentList = null; }
        if (confirmDialog2 != null) { confirmDialog2.dismiss(); confirmDialog2 = null; }
        if (confirmDialog != null) { confirmDialog.dismiss(); confirmDialog = null; }
        if (alertDialog != null) { alertDialog.dismiss(); alertDialog = null; }
        if (discoveryCallback != null) { discoveryCallback.close(); discoveryCallback = null; }
        // The pending task is run, not just dropped, before being cleared.
        if (pendingTask != null) { pendingTask.run(); pendingTask = null; }
        // Stops the poll loop. Clearing active also lets onResume start the loop again if this
        // instance is reused.
        dispatcher.active = false;
        ActivityCallbacks callbacks = (ActivityCallbacks) dispatcher.callbacks;
        PollTick tick = (PollTick) dispatcher.tick;
        callbacks.activity.mainHandler.removeCallbacks(tick);
        PrivateQueueService.removeListener(cancelListener);
        mainHandler.removeCallbacks(onCancel); mainHandler.removeCallbacks(importListener);
        mainHandler.removeCallbacks(fileCache);
        if (dialogHolder != null) {
            Dialog dialog = dialogHolder.dialog;
            // The detached flag makes this teardown happen once. Listeners are removed before
            // dismiss so dismissing does not call back into a destroyed activity.
            if (!dialogHolder.detached) {
                dialogHolder.detached = true;
                dialogHolder.autoCloseTimer.cancel();
                ViewCleaner.clear(dialogHolder.contentView);
                dialog.setOnCancelListener(null);
                dialog.setOnDismissListener(null);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            dialogHolder = null;
        }
        if (banner != null) { banner.destroy(); banner = null; }
        // The released flag guards against releasing the player twice. Playback state is reset
        // before the player is released.
        if (historyStore != null && !historyStore.released) {
            historyStore.released = true;
            PlaybackState playback = historyStore.playback;
            playback.playing = false;
            playback.position = 0;
            playback.stopRequested = true;
            historyStore.removeCallbacks(historyStore.startTask);
            historyStore.unregisterListeners(); historyStore.releasePlayer(false); }
        super.onDestroy();
    }

    @Override public final void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this intent.
        super.onNewIntent(intent); setIntent(intent); mainHandler.removeCallbacks(notificationTask);
        consentState = parseLaunchState(intent, null);
        if (!consentState.pending && cameraDialog != null) cameraDialog.dismiss();
        // The notification task is posted here only while resumed. Otherwise onResume posts it.
        if (resumed) mainHandler.post(notificationTask);
        if (intent != null && intent.getBooleanExtra("qri_open_queue", false)) {
            intent.removeExtra("qri_open_queue");
            currentScreen = "private_queue";
            statusMessage = "";
            renderScreen();
            requestPairing();
        } else if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        else handleIncomingIntent(intent);
    }

    /**
     * Undoes what onResume starts: polling ticks, the queue listener, delayed tasks and the dialog
     * timer.
     */
    @Override public final void onPause() {
        mainHandler.removeCallbacks(notificationTask);
        mainHandler.removeCallbacks(scanRunnable);
        mainHandler.removeCallbacks(onScanDone);
        resetScanState();
        if (billingHelper != null) {
            billingHelper.setDiagramActive(false);
        }
        resumed = false;
        dispatcher.active = false;
        ActivityCallbacks callbacks = (ActivityCallbacks) dispatcher.callbacks;
        PollTick tick = (PollTick) dispatcher.tick;
        callbacks.activity.mainHandler.removeCallbacks(tick);
        PrivateQueueService.removeListener(cancelListener);
        mainHandler.removeCallbacks(onCancel); mainHandler.removeCallbacks(importListener);
        mainHandler.removeCallbacks(fileCache);
        if (dialogHolder != null) { dialogHolder.paused = true; dialogHolder.autoCloseTimer.pause(); }
        if (banner != null) { banner.destroy(); banner = null; }
        if (contentLayout2 != null) { ViewCleaner.clear(contentLayout2); releaseViews(contentLayout2); }
        if (historyStore != null) historyStore.setShown(false);
        super.onPause();
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 43) {
            PrintQueue.startWorker(getApplicationContext());
            // An empty result array means the request was interrupted. In either case printing
            // continues through the worker started above; only the notice is shown.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setStatusMessage(L10n.translate("Printarea continuă. Pentru a vedea coada în notificări, permite notificările QRI din setările Android."), false);
            }
        } else if (requestCode == 41) {
            cameraPermissionPending = false;
            // The live permission is checked again besides the result array. The "requested"
            // marker is cleared only on a real grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                getSharedPreferences("iqr_camera", MODE_PRIVATE).edit().remove("requested").apply();
                startQrScan();
            } else showCameraDeniedDialog();
        }
    }

    @Override public final void onResume() {
        super.onResume(); activityRef = new WeakReference<>(this); resumed = true;
        scheduleStatusRefresh();
        LocalPrinterCatalog.refreshNetworkState(this, LanIppTransport.findUsableNetwork(this));
        // The shared flag dropped while this activity was away, so busy state is cleared, the
        // screen redrawn and the queue synced.
        if (busy && !cameraGranted.get()) { busy = false; detailText = ""; renderScreen(); if (isPaired()) syncQueue(false); }
        else if (prefs != null && !busy && createPrintStore().hasChanges()) renderScreen();
        if (historyStore != null && historyStore.getParent() != null) {
            historyStore.setShown(true);
        }
        mainHandler.removeCallbacks(importListener);
        // The default recheck is 15 s. With a pending pairing it is 60 s when auto-retry is
        // paused. Otherwise it is the time until retry_at, clamped to 2.5 s–1 h: 10 s ahead gives
        // 10,000, a past time gives 2,500, and 2 h ahead gives 3,600,000. A parse failure falls
        // back to 60 s.
        long nextMs = 15_000L;
        if (hasPendingPairing()) {
            SealedStore store = prefs;
            try {
                String pending = store.getSecret("pending_pairing", "");
                JSONObject pairing = pending.isEmpty() ? null : new JSONObject(pending);
                if (pairing != null) {
                    nextMs = pairing.optBoolean("auto_paused") ? 60_000L : Math.min(3_600_000L, Math.max(2_500L, pairing.optLong("retry_at") - System.currentTimeMillis()));
                }
            } catch (Exception ignored) {
                nextMs = 60_000L;
            }
        }
        mainHandler.postDelayed(importListener, nextMs);
        // Breaking out of this block skips the subscription check when a billing connection was
        // just resumed.
        subscriptionCheck: {
            if (prefs != null) {
                PrivateQueueService.listeners.add(cancelListener);
                // The active flag prevents posting a second poll tick when resume runs again.
                if (!dispatcher.active) {
                    dispatcher.active = true;
                    ActivityCallbacks callbacks = (ActivityCallbacks) dispatcher.callbacks;
                    PollTick tick = (PollTick) dispatcher.tick;
                    callbacks.activity.mainHandler.postDelayed(tick, 0L);
                }
                QueueForegroundService.submitFromActivity(this);
                if (isPaired()) {
                    PurchaseManager helper = getPrinterHelper();
                    if (helper.connecting && !helper.closed) {
                        BillingConnection client = helper.billingClient;
                        if (client.connected || client.checkConnected()) {
                            helper.connecting = false;
                            helper.resumeConnection(true, false);
                            break subscriptionCheck;
                        }
                    }
                    long elapsed = SystemClock.elapsedRealtime();
                    long lastCheck = helper.lastCheckTime;
                    // Checks at most once every 30 s of elapsed time. Zero means no check has run
                    // yet.
                    if (elapsed - lastCheck >= 30000L || lastCheck == 0L) {
                        helper.lastCheckTime = elapsed;
                        helper.verifySubscription(false, false);
                    }
                }
            }
        }
        if (dialogHolder != null) {
            dialogHolder.scheduleTimeout();
        }
        if (prefs != null) ResumeChecks.check(this, null, false);
        // Removing first keeps at most one copy queued, since onNewIntent may already have posted
        // it.
        mainHandler.removeCallbacks(notificationTask);
        mainHandler.post(notificationTask);
        mainHandler.postDelayed(fileCache, 1800L);
        if (firstDiscoveryPending) {
            mainHandler.removeCallbacks(scanRunnable);
            mainHandler.post(scanRunnable);
        }
        if (billingHelper != null) {
            billingHelper.setDiagramActive(true);
        }
    }
}
