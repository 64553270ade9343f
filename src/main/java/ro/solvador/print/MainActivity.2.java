package ro.solvador.print;

import app.scan.DispatchTask;

import app.printing.DocumentImportTask;
import app.printing.SealedStore;
import app.printing.CandidateCache;
import app.printing.LanSearchView;
import app.printing.LocalIntakeUtils;
import app.printing.LocalPrinterCatalog;
import printing.IconDrawable;
import app.printing.PrintPollTask;
import printing.DiscoveryListener;
import printing.ActionClickListener;
import app.printing.JsonCanonicalizer;
import app.printing.DialogDismissListener;
import app.printing.DialogClickListener2;
import app.printing.ActionClickListener2;
import app.printing.MainActivityTask;
import app.printing.AdPromptState;
import app.printing.PairingStep;
import app.printing.LanIppTransport;
import app.printing.PrintSupport;
import app.printing.DialogClickHandler;
import app.printing.DismissListener;
import app.printing.LanDiscovery;
import app.printing.ImportTask;
import app.printing.PrivateQueueTask;
import printing.OpenDocumentListener;
import app.printing.AdsConsent;
import app.printing.PrintJobUtils;
import app.printing.JobSession;
import app.printing.PrinterPickerDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public static final int ACCENT_RED = Color.rgb(176, 45, 48);
    /**
     * Each single-thread executor runs its tasks one at a time, in order. They are static, so they
     * are shared by every instance of this activity.
     */
    public static final ExecutorService NETWORK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);
    public static final AtomicLong generationCounter = new AtomicLong();
    public static final AtomicBoolean cameraGranted = new AtomicBoolean(false);
    /**
     * The 20 permits are shared by all pending imports. startImportDocuments caps a single batch
     * at the same number.
     */
    public static final Semaphore importPermits = new Semaphore(20);
    public Button restoreButton;
    public Button termsButton;
    public Button actionButton;
    public boolean busy;
    public boolean cancelled;
    public boolean cameraPermissionPending;
    public boolean resumed;
    public DispatchTask dispatchTask;
    public boolean active;
    public boolean qrScanStarting;
    public LanDiscovery licenseStore;
    public volatile int connectionId;
    public boolean busy2;
    public CandidateCache lanDiscovery;
    public LanSearchView activeRequest;
    public LinearLayout contentLayout;
    public DispatchTask jobList;
    public CandidateCache pendingRequest;
    public JSONObject lastResponse;
    public JSONObject deviceInfo;
    public long lastRefreshMillis;
    public long lastRefreshTime2;
    public JobSession jobSession;
    public SealedStore prefs;
    public PrinterPickerDialog dialogHolder;
    public LinearLayout headerLayout;
    public LinearLayout contentLayout2;
    public AlertDialog alertDialog;
    public AlertDialog cameraDialog;
    public AdPromptState consentState;
    public TextView messageView;
    public long lastSyncMillis;
    public Button actionButton2;
    public String currentScope = "";
    public String deviceInfoText = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String pendingHost;
    public String emailDraft;
    public final ArrayList pendingFiles;
    public String currentScreen;
    public String statusMessage;
    public String activeFilter;
    public String detailText;
    public String lanMessage;
    public String deviceKey;
    public final MainActivityTask scanRunnable;
    public String accountId;
    public String importMessage;
    public final PrintPollTask importListener;

    public final void showMeasurementConsent() {
        if (!AdsConsent.canShowPrompt(this) || isFinishing() || isDestroyed()) {
            return;
        }
        // Returns early if the consent dialog is already showing, so repeated calls cannot stack
        // dialogs.
        Dialog dialog = this.cameraDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AdPromptState ef = this.consentState;
        // The state is marked as shown before the dialog appears, whichever button is later
        // pressed.
        if (ef != null) {
            ef.pending = false;
            ef.shown = true;
        }
        LinearLayout makeCardLayout = createCardLayout();
        makeCardLayout.setPadding(dpToPx(20.0f), dpToPx(8.0f), dpToPx(20.0f), dpToPx(16.0f));
        makeCardLayout.setTag("measurement-consent-body");
        makeCardLayout.addView(makeTextView(L10n.translate("Cu acordul tău, Google Analytics și Google Ads primesc identificatori tehnici și date despre dispozitiv, utilizare și abonamente, pentru măsurarea reclamelor. Google poate deduce zona din IP. Documentele și numele lor nu ajung la Google. Poți printa fără acord și îl poți retrage din Setări."), 14, -10193781, false));
        addSpacer(makeCardLayout, 14);
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(L10n.translate("Măsurare opțională")).create();
        this.cameraDialog = alertDialog;
        alertDialog.setOnDismissListener(new DialogDismissListener(this, alertDialog));
        // Accept and decline share one listener class and differ only in the index, 0 or 1.
        Button createStyledButton = createStyledButton(L10n.translate("Am 18+ și accept"), true, new DialogClickListener2(this, alertDialog, 0));
        createStyledButton.setTag("measurement-consent-accept");
        createStyledButton.setMinHeight(dpToPx(50.0f));
        createStyledButton.setMinimumHeight(dpToPx(50.0f));
        makeCardLayout.addView(createStyledButton, new LinearLayout.LayoutParams(-1, -2));
        addSpacer(makeCardLayout, 8);
        Button createStyledButton2 = createStyledButton(L10n.translate("Continui fără măsurare"), false, new DialogClickListener2(this, alertDialog, 1));
        createStyledButton2.setTag("measurement-consent-decline");
        createStyledButton2.setMinHeight(dpToPx(50.0f));
        createStyledButton2.setMinimumHeight(dpToPx(50.0f));
        makeCardLayout.addView(createStyledButton2, new LinearLayout.LayoutParams(-1, -2));
        addSpacer(makeCardLayout, 6);
        // Full explanation, hidden until "details" is tapped
        View makeTextView = makeTextView(L10n.translate("Cu acordul tău, Google Analytics și Google Ads măsoară utilizarea aplicației, prima conectare confirmată la o imprimantă sau un calculator și prima predare confirmată la imprimare, pentru evaluarea reclamelor. Google primește identificatori tehnici, informații despre aplicație și dispozitiv, evenimente de utilizare și, dacă apar, evenimente despre abonamente. Google poate deduce localizarea aproximativă din adresa IP publică; nu transmitem coordonate GPS pentru această măsurare. Nu trimitem conținutul sau numele documentelor și nu activăm personalizarea reclamelor.\n\nOpțiunea este pentru adulți. Refuzul nu afectează printarea. Poți retrage acordul oricând din Setări; retragerea oprește colectarea viitoare, fără să șteargă automat datele deja primite de Google."), 13, -10193781, false);
        // 8 is View.GONE, so the detailed text takes no space until the details button toggles it.
        makeTextView.setVisibility(8);
        View createStyledButton3 = createStyledButton(L10n.translate("Detalii și alegere"), false, new ActionClickListener2(0, makeTextView));
        createStyledButton3.setTag("measurement-consent-details");
        LinearLayout createRowLayout = createRowLayout();
        createRowLayout.setBaselineAligned(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        createRowLayout.addView(createStyledButton3, layoutParams);
        createRowLayout.addView(createStyledButton(L10n.translate("Confidențialitate"), false, new ActionClickListener(this, 2)), new LinearLayout.LayoutParams(0, -2, 1.0f));
        makeCardLayout.addView(createRowLayout, new LinearLayout.LayoutParams(-1, -2));
        makeCardLayout.addView(makeTextView, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(makeCardLayout);
        alertDialog.setView(scrollView);
        alertDialog.show();
    }

    public final void startImportDocuments(List<Uri> uris, String printerName, JSONObject session, JSONObject printer, JSONObject customOptions) {
        // A batch of 1 to 20 documents must take one permit per document from the shared pool of
        // 20. The size checks run first, so a rejected batch never acquires permits, and a batch
        // over 20 could never get them anyway. An empty list is refused because tryAcquire(0)
        // would always succeed.
        if (uris.isEmpty() || uris.size() > 20 || !importPermits.tryAcquire(uris.size())) {
            setStatusMessage(L10n.translate("Sunt deja documente în curs de import. Așteaptă încheierea lor, apoi distribuie din nou fișierele."), true);
            return;
        }
        try {
            // Work on copies so later edits to the caller's objects do not affect this import
            JSONObject session2 = new JSONObject(session.toString());
            JSONObject identity = printer == null ? null : new JSONObject(printer.toString());
            JSONObject binding = identity == null ? null : new JSONObject(LocalPrinterCatalog.buildBinding(identity).toString());
            // This is null when there is no printer. Caller-supplied options take precedence over
            // the color mode resolved from prefs and the session.
            JSONObject communicationChannel = identity == null ? null : customOptions == null ? PrintJobUtils.applyColor(PrintJobUtils.resolveColorMode(prefs, session2, identity), identity) : PrintSupport.buildPrintOptions(customOptions);
            // An empty account_id means the job has no owner.
            JSONObject owner = session2.optString("account_id").isEmpty() ? null : PrintSupport.buildOwner(session2);
            JSONObject jobParams = new JSONObject(PrintSupport.buildDocumentSource(printerName, owner, communicationChannel).toString());
            JSONObject current = prefs.getSessionInfo();
            // The import goes ahead only if the stored session still has the same account_id and
            // origin as the copy taken above. Otherwise the thrown IOException lands in the catch,
            // which releases the permits.
            if (current.optString("account_id").equals(session2.optString("account_id")) && current.optString("origin").equals(session2.optString("origin"))) {
                ArrayList arrayList = new ArrayList();
                // Each document gets one random id, so ids.get(i) belongs to uris.get(i).
                for (int i = 0; i < uris.size(); i++) {
                    arrayList.add(UUID.randomUUID().toString());
                }
                // The receiver deadline is 60 s after now on the elapsedRealtime clock.
                // importLocalPdf compares against that same clock.
                queueSendJobs(uris, arrayList, session2, binding, jobParams, identity, SystemClock.elapsedRealtime() + 60000L);
            } else {
                throw new IOException(L10n.translate("Identitatea s-a schimbat; alege documentele din nou."));
            }
        } catch (Exception e2) {
            // The release count matches the count acquired above. Any failure after the acquire,
            // including a JSON copy error, ends up here.
            importPermits.release(uris.size());
            setStatusMessage(L10n.translate("Nu pot păstra destinația acestui import. Verifică imprimanta și distribuie documentele din nou."), true);
        }
    }

    public final void setStatusMessage(String newMsg, boolean isError) {
        this.statusMessage = newMsg;
        this.cancelled = isError;
        renderScreen();
    }

    public final void queueSendJobs(List<Uri> uris, List<String> ids, JSONObject session, JSONObject binding, JSONObject docSource, JSONObject printer, long receiverDeadline) {
        // The screen state is set and rendered before the task is queued. importExecutor is
        // single-threaded, so document imports run one at a time in submission order.
        this.currentScreen = "send";
        this.statusMessage = uris.size() == 1 ? L10n.translate("Păstrez documentul criptat pe telefon…") : L10n.translate("Pregătesc ") + uris.size() + L10n.translate(" documente pe telefon…");
        this.cancelled = false;
        renderScreen();
        DocumentImportTask importTask = new DocumentImportTask(this, receiverDeadline, uris, session, ids, binding, docSource, printer);
        importExecutor.execute(importTask);
    }

    public final void showOpenInAppDialog(ArrayList<Uri> list) {
        new AlertDialog.Builder(this)
                .setTitle(L10n.translate("Printează din aplicația documentului"))
                .setMessage(L10n.translate(
                        "Acest format trebuie pregătit de aplicația care îl deschide. Alege "
                        + "Imprimare → Remote print - QR inteligente.\n\n"
                        + "Documentul convertit rămâne în coada telefonului dacă PC-ul este oprit. "
                        + "Fișierul Office nu a fost trimis sau pus în coadă aici."))
                .setNegativeButton(L10n.translate("Înapoi"), null)
                .setNeutralButton(L10n.translate("Activează serviciul QRI"),
                        new DialogClickHandler(this, 5))
                .setPositiveButton(
                        L10n.translate(list.size() == 1 ? "Deschide documentul" : "Alege documentul"),
                        new OpenDocumentListener(this, list, 3))
                .show();
    }

    public final void importLocalPdf(Uri localCopyUri, String mimeType, String fileName, long backendReceiverDeadline) {
        // The deadline is checked before any retry, so the 150 ms retry loop below always ends
        // once elapsedRealtime passes the deadline.
        if (SystemClock.elapsedRealtime() > backendReceiverDeadline) {
            setStatusMessage(L10n.translate("Importul local a așteptat prea mult. Alege din nou PDF-ul."), true);
        } else if (cameraGranted.get()) {
            // Busy; retry shortly until the deadline passes
            ImportTask retryTask = new ImportTask(this, localCopyUri, mimeType, fileName, backendReceiverDeadline);
            mainHandler.postDelayed(retryTask, 150L);
        } else {
            // This path clears busy before the dialog is shown.
            busy = false;
            showActionDialog(L10n.translate("Păstrez PDF-ul criptat…"), new PrivateQueueTask(this, fileName, localCopyUri, mimeType), new PairingStep(this, 3));
        }
    }

    public final void showPremiumDialog() {
        // Returns early if the Premium dialog is already open.
        Dialog dialog = this.alertDialog;
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        LinearLayout makeCardLayout = createCardLayout();
        makeCardLayout.setPadding(dpToPx(20.0f), dpToPx(12.0f), dpToPx(20.0f), dpToPx(12.0f));
        makeCardLayout.addView(makeTextView(L10n.translate("Fără limită lunară de pagini"), 20, -15454656, true));
        addSpacer(makeCardLayout, 8);
        makeCardLayout.addView(makeTextView(L10n.translate("Premium se aplică acestui telefon pe toate calculatoarele asociate. Limitele tehnice de fișier rămân aplicabile."), 14, -10193781, false));
        addSpacer(makeCardLayout, 12);
        // The status view and the buttons kept in fields below are updated later by
        // updatePremiumUi. The purchase button starts with a "checking price" label.
        TextView makeTextView = makeTextView(getPrinterHelper().statusText, 14, -16746622, false);
        this.messageView = makeTextView;
        makeCardLayout.addView(makeTextView);
        addSpacer(makeCardLayout, 12);
        Button createStyledButton = createStyledButton(L10n.translate("Se verifică prețul…"), true, new ActionClickListener(this, 17));
        this.actionButton2 = createStyledButton;
        makeCardLayout.addView(createStyledButton);
        makeCardLayout.addView(makeTextView(L10n.translate("Abonament cu reînnoire automată în fiecare lună. Google Play afișează prețul local și solicită confirmarea plății. Poți anula oricând în Google Play; accesul continuă până la sfârșitul perioadei plătite."), 12, -10193781, false));
        addSpacer(makeCardLayout, 12);
        Button createStyledButton2 = createStyledButton(L10n.translate("Restabilește achiziția"), false, new ActionClickListener(this, 18));
        this.restoreButton = createStyledButton2;
        makeCardLayout.addView(createStyledButton2);
        makeCardLayout.addView(createStyledButton(L10n.translate("Gestionează în Google Play"), false, new ActionClickListener(this, 19)));
        makeCardLayout.addView(createStyledButton(L10n.translate("Cod de acces GOIC"), false, new ActionClickListener(this, 20)));
        Button createStyledButton3 = createStyledButton(L10n.translate("Termenii abonamentului"), false, new ActionClickListener(this, 21));
        this.termsButton = createStyledButton3;
        makeCardLayout.addView(createStyledButton3);
        Button createStyledButton4 = createStyledButton(L10n.translate("Confidențialitate"), false, new ActionClickListener(this, 22));
        this.actionButton = createStyledButton4;
        makeCardLayout.addView(createStyledButton4);
        addSpacer(makeCardLayout, 8);
        makeCardLayout.addView(makeTextView(L10n.translate("Pentru restabilire, folosește în Magazin Play contul care a cumpărat abonamentul. Dacă Premium este pe alt telefon, îți cerem confirmarea pentru a-l muta aici. Documentele și asocierile rămân pe fiecare telefon; nu dezinstala aplicația pentru a restabili abonamentul."), 11, -10193781, false));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(makeCardLayout);
        AlertDialog create = new AlertDialog.Builder(this).setTitle("Premium").setView(scrollView).setNegativeButton(L10n.translate("Înapoi"), null).create();
        this.alertDialog = create;
        create.setOnDismissListener(new DismissListener(1, this));
        this.alertDialog.show();
        // The UI is updated and a refresh is requested only after the dialog is shown, so the
        // stored views exist when they change.
        updatePremiumUi();
        getPrinterHelper().refresh(true, false);
    }

    public final boolean canSendDocuments() {
        // Sending is allowed only on the "send" screen with prefs loaded and no pairing pending.
        // If a token exists, onboarding_pending_v2 must also equal "1".
        return prefs != null && !hasPendingPairing() && "send".equals(currentScreen) && (!hasToken() || "1".equals(prefs.getSecret("onboarding_pending_v2", "")));
    }

    public final void startQrScan() {
        // The flag stays set once the scanner launches. It is cleared here only when launching
        // fails.
        qrScanStarting = true;
        try {
            j1.a_2 scanner = new j1.a_2(this);
            HashMap extras = scanner.b;
            scanner.d = QrCaptureActivity.class;
            scanner.c = Arrays.asList("QR_CODE");
            extras.put("PROMPT_MESSAGE", "");
            Boolean bool = Boolean.FALSE;
            extras.put("BEEP_ENABLED", bool);
            extras.put("SCAN_ORIENTATION_LOCKED", bool);
            // The scanner's own missing-permission dialog is turned off, and the prompt text is
            // empty.
            extras.put("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", bool);
            scanner.a();
        } catch (ActivityNotFoundException | SecurityException unused) {
            qrScanStarting = false;
            setStatusMessage(L10n.translate("Camera nu a putut fi deschisă. Poți folosi codul manual din Windows."), true);
        }
    }

    public final void startNetworkScan() {
        // A scan already in progress makes this a no-op. busy2 is cleared only by resetScanState.
        if (busy2) {
            return;
        }
        Network findUsableNetwork = LanIppTransport.findUsableNetwork(this);
        // The network state is refreshed even when no usable network exists, so null is passed
        // through as well.
        LocalPrinterCatalog.refreshNetworkState(this, findUsableNetwork);
        if (findUsableNetwork == null) {
            setStatusMessage(L10n.translate("Conectează telefonul la o rețea Wi-Fi sau Ethernet locală."), true);
            return;
        }
        // resetScanState already increments connectionId. The increment below gives this scan a
        // new id i, which JobSession and DiscoveryListener capture. Callbacks carrying an older id
        // no longer match connectionId.
        resetScanState();
        int i = connectionId + 1;
        connectionId = i;
        JSONObject sessionInfo = prefs.getSessionInfo();
        CandidateCache candidateCache = new CandidateCache(SystemClock.elapsedRealtime());
        try {
            // If this fails, the method returns before busy2 is set, and the old scan has already
            // been reset.
            LocalPrinterCatalog.clearRemovedIgnores(prefs);
        } catch (Exception unused) {
            setStatusMessage(L10n.translate("Lista locală nu poate fi actualizată."), true);
            return;
        }
        lanDiscovery = candidateCache;
        lastResponse = sessionInfo;
        // This field holds the network handle, not a time. buildDeviceList uses it to stamp scan
        // results and to match ignored entries.
        lastRefreshMillis = findUsableNetwork.getNetworkHandle();
        // This is the wall-clock start of the scan. collectRecentDevices keeps only entries
        // observed at or after this moment.
        lastRefreshTime2 = System.currentTimeMillis();
        busy2 = true;
        lanMessage = "";
        renderScreen();
        syncWithServer(sessionInfo, null);
        jobSession = new JobSession(this, i, candidateCache, sessionInfo, findUsableNetwork);
        // JobSession runs when the candidate cache's remaining TTL runs out, measured from now.
        mainHandler.postDelayed(jobSession, candidateCache.remainingTtl(SystemClock.elapsedRealtime()));
        licenseStore = new LanDiscovery(this);
        this.licenseStore.start(findUsableNetwork, new DiscoveryListener(this, i, candidateCache, sessionInfo, findUsableNetwork));
    }

    public final JSONArray buildDeviceList(CandidateCache candidateCache) {
        try {
            JSONArray jSONArray = new JSONArray();
            JSONArray loadPrinterList = LocalPrinterCatalog.loadPrinterList(prefs);
            JSONArray jSONArraySnapshot = candidateCache.snapshot();
            for (int i = 0; i < loadPrinterList.length(); i++) {
                JSONObject jSONObject = loadPrinterList.getJSONObject(i);
                // Stored entries that are added or known_windows pass through unchanged. Other
                // entries are dropped, unless they are ignored and match the current boot and
                // network handle. Those are re-added as a copy with ignored false and
                // known_windows true.
                if (!jSONObject.optBoolean("known_windows") && !jSONObject.optBoolean("added")) {
                    if (jSONObject.optBoolean("ignored") && LocalPrinterCatalog.matchesBootAndNetwork(jSONObject, lastRefreshMillis)) {
                        jSONArray.put(new JSONObject(jSONObject.toString()).put("ignored", false).put("known_windows", true));
                    }
                } else {
                    jSONArray.put(jSONObject);
                }
            }
            for (int i2 = 0; i2 < jSONArraySnapshot.length(); i2++) {
                // Scan ids come from the position in this snapshot (scan_0, scan_1, …), so an id
                // is stable only within one snapshot.
                jSONArray.put(new JSONObject().put("id", "scan_" + i2).put("network", lastRefreshMillis).put("boot_marker", LocalPrinterCatalog.bootCount).put("info", jSONArraySnapshot.getJSONObject(i2)));
            }
            return LocalIntakeUtils.mergeDiscoveredPrinters(jSONArray);
        } catch (Exception unused) {
            return new JSONArray();
        }
    }

    public final TextView makeBadgeView(String text, int textColor, int fillColor) {
        // Badges are a single line ellipsized at the end, on a fill with a corner radius of 20.
        TextView makeTextView = makeTextView(text, 10, textColor, true);
        makeTextView.setMaxLines(1);
        makeTextView.setEllipsize(TextUtils.TruncateAt.END);
        makeTextView.setPadding(dpToPx(9.0f), dpToPx(5.0f), dpToPx(9.0f), dpToPx(5.0f));
        makeTextView.setBackground(createRoundedBackground(fillColor, 20));
        return makeTextView;
    }

    public final void requestPairing() {
        // Ignored while another background action is busy.
        if (busy) {
            return;
        }
        runInBackground("", new PairingStep(this, 12), new PairingStep(this, 13), true);
    }

    public final void resetScanState() {
        DispatchTask pendingTask = this.jobList;
        if (pendingTask != null) {
            // The pending dispatch callback is removed before its field is cleared, so it cannot
            // fire after a reset.
            mainHandler.removeCallbacks(pendingTask);
        }
        this.jobList = null;
        this.pendingRequest = null;
        if (this.lanDiscovery != null) {
            // The previous cache is finished under the old connectionId. This must happen before
            // the increment below, otherwise it would be tagged with the new id.
            onNetworkAvailable(this.connectionId, this.lanDiscovery, this.lastResponse, this.lastRefreshMillis);
        }
        // Invalidate callbacks still tagged with the previous scan id
        this.connectionId++;
        JobSession session = this.jobSession;
        if (session != null) {
            mainHandler.removeCallbacks(session);
        }
        LanDiscovery discovery = this.licenseStore;
        if (discovery != null) {
            discovery.close();
            this.licenseStore = null;
        }
        closeOpenSessions();
        this.busy2 = false;
        this.activeRequest = null;
        this.contentLayout = null;
        this.deviceKey = "";
    }

    public final JSONArray collectRecentDevices() {
        JSONArray jSONArray = new JSONArray();
        Network findUsableNetwork = LanIppTransport.findUsableNetwork(this);
        if (findUsableNetwork == null) {
            return jSONArray;
        }
        JSONArray loadPrinterList = LocalPrinterCatalog.loadPrinterList(prefs);
        for (int i = 0; i < loadPrinterList.length(); i++) {
            JSONObject optJSONObject = loadPrinterList.optJSONObject(i);
            // An entry is kept if it matches the current boot and network and either was seen
            // since the last scan started or is added or known_windows. last_observed falls back
            // to last_seen, and then to 0.
            if (optJSONObject != null && LocalPrinterCatalog.matchesBootAndNetwork(optJSONObject, findUsableNetwork.getNetworkHandle())
                    && (optJSONObject.optLong("last_observed", optJSONObject.optLong("last_seen")) >= this.lastRefreshTime2
                    || optJSONObject.optBoolean("added") || optJSONObject.optBoolean("known_windows"))) {
                jSONArray.put(optJSONObject);
            }
        }
        return LocalIntakeUtils.mergeDiscoveredPrinters(jSONArray);
    }

    public final TextView makeTextView(String text, int textSizeSp, int textColor, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(textSizeSp);
        textView.setTextColor(textColor);
        textView.setLineSpacing(dpToPx(2.0f), 1.0f);
        if (bold) {
            // Style 0 is Typeface.NORMAL. The medium font family provides the bold look.
            textView.setTypeface(Typeface.create("sans-serif-medium", 0));
        }
        return textView;
    }

    public final void addSectionTitle(String title) {
        contentLayout2.addView(makeTextView(title, 24, -15454656, true));
        addSpacer(contentLayout2, 12);
    }

    public final boolean hasToken() {
        SealedStore machineCredentialStore = prefs;
        // A missing prefs or an empty token both count as having no token.
        return machineCredentialStore != null && !machineCredentialStore.getSecret("token", "").isEmpty();
    }

    public final JSONObject getDeviceInfo() {
        String safeScope = safeScope();
        // The cached list is rebuilt only when the scope changes or nothing is cached yet.
        // deviceInfoText is refreshed together with it.
        if (deviceInfo == null || !safeScope.equals(currentScope)) {
            JSONObject listPrinters = LocalPrinterCatalog.listPrinters(prefs, true);
            deviceInfo = listPrinters;
            currentScope = safeScope;
            deviceInfoText = JsonCanonicalizer.toCanonicalString(listPrinters);
        }
        return deviceInfo;
    }

    public final void setIconDrawable(TextView target, String iconName, int color, int sizeDp) {
        // The icon goes on the start side only, sized from sizeDp converted to pixels.
        target.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(iconName, color, dpToPx(sizeDp)), null, null, null);
        target.setCompoundDrawablePadding(dpToPx(10.0f));
    }
}
