package ro.solvador.print;

import app.scan.DispatchTask;

import app.printing.SealedStore;
import app.printing.CandidateCache;
import app.printing.LanSearchView;
import app.printing.PrintDocument;
import app.printing.PrintDemoView;
import printing.BackgroundJob;
import app.printing.LocalPrinterCatalog;
import app.printing.ActivityCallbacks;
import printing.IconDrawable;
import app.printing.DirectShareClient;
import app.printing.PickerState;
import app.printing.JsonCanonicalizer;
import app.printing.ContextualTask;
import app.printing.ActionClickListener2;
import app.printing.JsonCallback;
import app.printing.MainActivityTask;
import app.printing.JsonSupplier;
import app.printing.LocalPrintQueue;
import app.printing.PrinterSyncTask;
import app.printing.LanPrinterUtils;
import app.printing.ClickGuard;
import app.printing.PrinterUtils;
import app.printing.BitMatrixParser;
import app.printing.LanIppTransport;
import app.printing.PairingStep;
import app.printing.PrintSupport;
import app.printing.DialogClickHandler;
import app.printing.PairingConfirmTask;
import app.printing.LanCompatibilityTask;
import app.printing.PairingHelpView;
import app.printing.PrintJobUtils;
import app.printing.DialogShowListener;
import app.printing.PrivateQueueStore;
import app.printing.PurchaseManager;
import app.printing.Base64Url;
import app.printing.JobSession;
import app.printing.PrinterPickerDialog;
import app.printing.JobResultRunnable;
import app.printing.PrintTask2;

import web.PageRequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Network;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Each single-thread executor runs its tasks one at a time in submission order. Work posted to
     * the same executor never overlaps.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);
    public static final AtomicBoolean actionRunning = new AtomicBoolean(false);
    public static final AtomicLong generationCounter = new AtomicLong();
    public static final AtomicBoolean cameraGranted = new AtomicBoolean(false);
    public Button actionButton2;
    public EditText codeField;
    public boolean busy;
    public boolean cancelled;
    public boolean resumed;
    public DispatchTask dispatchTask;
    public boolean cameraPermissionPending;
    public PairingHelpView billingHelper;
    public boolean scanActive;
    public CandidateCache lanDiscovery;
    public boolean connecting;
    public LanSearchView activeRequest;
    public long lastSyncMillis;
    public LinearLayout contentLayout;
    public DispatchTask pendingDispatchTask;
    public CandidateCache pendingRequest;
    public JSONObject lastResponse;
    public JSONObject deviceInfo;
    public long lastRefreshTime2;
    public JobSession jobSession;
    public SealedStore prefs;
    public PrinterPickerDialog dialogHolder;
    public LinearLayout contentLayout2;
    public PurchaseManager discoveryCallback;
    public PrintDemoView historyStore;
    public AlertDialog cameraDialog;
    public TextView messageView;
    public long lastRefreshTime;
    public Button restoreButton;
    public final AtomicBoolean loading = new AtomicBoolean();
    public final AtomicBoolean syncRunning = new AtomicBoolean();
    public String scanResult = "";
    public String lanMessage = "";
    public String importMessage = "";
    public final BitMatrixParser dispatcher = new BitMatrixParser(new ActivityCallbacks(this), new MainActivityTask(this, 5));
    public final MainActivityTask cancelListener = new MainActivityTask(this, 7);
    public String currentTab = "send";
    public String deviceKey;
    public final ArrayList pendingFiles;
    public String currentScreen;
    public String statusMessage;
    public String deviceInfoText;
    public String activeFilter;
    public final ArrayList openSessions;
    public final AtomicBoolean busy3;
    public final MainActivityTask onScanDone;
    public String currentDay;

    public final void showCodeDialog() {
        if (this.busy) {
            return;
        }
        EditText editText = new EditText(this);
        editText.setSingleLine(true);
        editText.setHint("ABCD EFGH 7284");
        editText.setTextSize(24.0f);
        editText.setTextColor(-15454656);
        editText.setGravity(17);
        // 4097 is TYPE_CLASS_TEXT (1) combined with TYPE_TEXT_FLAG_CAP_CHARACTERS (4096). Typed
        // text is also forced to upper case by the AllCaps filter.
        editText.setInputType(4097);
        // The 16-character limit leaves room for the 12 code characters plus separating spaces, as
        // in the 14-character hint.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(16)});
        editText.setPadding(dpToPx(24.0f), dpToPx(20.0f), dpToPx(24.0f), dpToPx(20.0f));
        AlertDialog create = new AlertDialog.Builder(this).setTitle(L10n.translate("Codul din aplicația Windows")).setMessage(L10n.translate("Introdu cele 12 caractere. Codul este valabil 5 minute.")).setView(editText).setNegativeButton(L10n.translate("Înapoi"), null).setPositiveButton(L10n.translate("Asociază"), null).create();
        // The positive button gets a null listener in the builder. Its handling is attached by
        // DialogShowListener once the dialog is shown.
        create.setOnShowListener(new DialogShowListener(1, create, editText, this));
        create.show();
    }

    @Override
    public final void attachBaseContext(Context context) {
        // The locale is applied to the base context before super, so every resource lookup made by
        // this activity uses it.
        super.attachBaseContext(L10n.createLocalizedContext(context));
    }

    public final void showPrintHelpGuide() {
        PairingHelpView pairingHelpView = new PairingHelpView(this, true);
        this.billingHelper = pairingHelpView;
        pairingHelpView.setTag("direct-print-help-guide");
        this.billingHelper.setBackground(createRoundedBackground(-1, 18));
        this.contentLayout2.addView(this.billingHelper);
        // The diagram animates only while the activity is resumed.
        this.billingHelper.setDiagramActive(this.resumed);
    }

    public final void addSectionText(String str) {
        this.contentLayout2.addView(makeTextView(str, 14, -10193781, false));
        addSpacer(this.contentLayout2, 20);
    }

    public final void checkConnection(boolean z) {
        if (this.busy || !hasPendingPairing()) {
            return;
        }
        try {
            // If the retry check throws, it is treated as "not due" and nothing is started.
            if (!new PrivateQueueStore(this.prefs).isRetryDue(z)) {
                return;
            }
        } catch (Exception unused) {
            return;
        }
        // With z true the submission runs with an empty message, so no progress text is shown.
        startSubmission(z ? "" : L10n.translate("Verificare conectare…"), new PairingConfirmTask(this, z), new PairingStep(this, 2), z, false);
    }

    public final JSONObject buildUiState() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The counter is static, so every activity instance shares it and each UI state gets a
        // higher generation than any state built before it in this process.
        long incrementAndGet = generationCounter.incrementAndGet();
        JSONObject optJSONObject = this.prefs.getSessionInfo();
        LocalPrintQueue queue = Base64Url.openQueue(this);
        JSONArray jSONArray = new JSONArray();
        JSONArray jSONArray2;
        int i;
        // Only entries not marked dismissed are kept. Each one is copied through toString before
        // "copy_available" is added, so the loaded manifest object is not changed.
        // "copy_available" is true only when the queue file name for the entry's id is among the
        // stored document ids.
        synchronized (LocalPrintQueue.lock) {
            jSONArray2 = new JSONArray();
            JSONArray jSONArray3 = queue.loadManifest().getJSONArray("entries");
            HashSet hashSet = new HashSet<>(((PrivateQueueStore) queue.payload).listDocumentIds());
            // i is reset here and reused by the owner filter below, which starts at the first
            // copied entry.
            i = 0;
            for (int i2 = 0; i2 < jSONArray3.length(); i2++) {
                JSONObject jSONObject = jSONArray3.getJSONObject(i2);
                if (!jSONObject.optBoolean("dismissed")) {
                    jSONArray2.put(new JSONObject(jSONObject.toString()).put("copy_available", hashSet.contains(LocalPrintQueue.queueFileName(jSONObject.getString("id")))));
                }
            }
        }
        // The usage bookkeeping is best effort. Any failure in it, including a failed manifest
        // save, is swallowed so the UI state is still returned.
        try {
            SealedStore sealedStore = this.prefs;
            JSONObject pendingRecords;
            synchronized (LocalPrintQueue.lock) {
                JSONObject loadManifest = queue.loadManifest();
                String jSONObject2 = loadManifest.toString();
                PrintSupport.pruneUsage(loadManifest, System.currentTimeMillis());
                // The manifest is written back only when pruning changed its serialized form,
                // which avoids a disk write on every refresh.
                if (!jSONObject2.equals(loadManifest.toString())) {
                    try {
                        queue.saveManifest(loadManifest);
                    } catch (Exception unused) {
                    }
                }
                pendingRecords = PrintSupport.buildPendingRecords(loadManifest, System.currentTimeMillis());
            }
            PrinterUtils.recordUsageSnapshot(sealedStore, optJSONObject, pendingRecords);
        } catch (Exception unused2) {
        }
        // Only entries without an owner or owned by the current account are shown.
        for (; i < jSONArray2.length(); i++) {
            JSONObject jSONObject3 = jSONArray2.getJSONObject(i);
            JSONObject optJSONObject2 = jSONObject3.optJSONObject("input");
            // Entries with no "input" object are dropped as well, not only entries owned by
            // another account.
            if (optJSONObject2 != null && (!optJSONObject2.has("owner") || PrintSupport.sameOwner(optJSONObject2.optJSONObject("owner"), optJSONObject))) {
                jSONArray.put(jSONObject3);
            }
        }
        JSONObject listPrinters = LocalPrinterCatalog.listPrinters(this.prefs, true);
        // The scope matches buildScope. With origin "o" and account_id "7" it is "phone-ui:o:7",
        // and it becomes "phone-ui::" when both are missing. "day" uses LocalDate's ISO yyyy-MM-dd
        // form.
        return new JSONObject().put("scope", "phone-ui:" + optJSONObject.optString("origin") + ":" + optJSONObject.optString("account_id")).put("generation", incrementAndGet).put("entries", jSONArray).put("queue_key", JsonCanonicalizer.toCanonicalString(jSONArray)).put("ui_printers", listPrinters).put("printers_key", JsonCanonicalizer.toCanonicalString(listPrinters)).put("day", LocalDate.now().toString());
    }

    public final DirectShareClient buildCredentials() {
        JSONObject optJSONObject = this.prefs.getSessionInfo();
        return new DirectShareClient(optJSONObject.optString("origin"), optJSONObject.optString("token"));
    }

    public final String buildScope() {
        JSONObject optJSONObject = this.prefs.getSessionInfo();
        return "phone-ui:" + optJSONObject.optString("origin") + ":" + optJSONObject.optString("account_id");
    }

    public final String currentScreenName() {
        if ("local_printers".equals(this.currentScreen)) {
            return isAccountReady() ? "printers" : "send";
        }
        // While a pairing is pending, no tab is reported for any screen other than local_printers.
        if (hasPendingPairing()) {
            return null;
        }
        // how_it_works maps to the remembered tab, printers and private_queue map to "send",
        // devices and plan map to "settings", and any other screen maps to null.
        return "how_it_works".equals(this.currentScreen) ? this.currentTab : ("printers".equals(this.currentScreen) || "private_queue".equals(this.currentScreen) || "how_it_works".equals(this.currentScreen)) ? "send" : ("devices".equals(this.currentScreen) || "plan".equals(this.currentScreen)) ? "settings" : null;
    }

    /**
     * This returns "" instead of throwing when the session info cannot be read.
     */
    public final String safeScope() {
        try {
            return buildScope();
        } catch (Exception unused) {
            return "";
        }
    }

    public final GradientDrawable createRoundedBackground(int i, int i2) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(i);
        gradientDrawable.setCornerRadius(dpToPx(i2));
        return gradientDrawable;
    }

    public final void printOnLocalNetwork(String str, String str2, JSONObject jSONObject, JSONObject jSONObject2) {
        if (this.busy) {
            setStatusMessage(L10n.translate("Așteaptă încheierea verificării curente."), false);
            return;
        }
        // The busy check comes first, so an active scan is left untouched when the request is
        // refused.
        if (this.scanActive) {
            resetScanState();
        }
        if (!isAccountReady()) {
            // All arguments are kept, so the same print runs again once onboarding completes.
            runAfterOnboarding(new JobResultRunnable(this, str, str2, jSONObject, jSONObject2, 0));
            return;
        }
        Network findUsableNetwork = LanIppTransport.findUsableNetwork(this);
        // The network state is refreshed even when no network was found, so the catalog also
        // records that no network is available.
        LocalPrinterCatalog.refreshNetworkState(this, findUsableNetwork);
        if (findUsableNetwork == null) {
            setStatusMessage(L10n.translate("Conectează telefonul la o rețea Wi-Fi sau Ethernet locală."), true);
            return;
        }
        JSONObject optJSONObject = this.prefs.getSessionInfo();
        showActionDialog(L10n.translate("Verific imprimanta locală…"), new PrintTask2(this, jSONObject, str, jSONObject2, findUsableNetwork, optJSONObject), new LanCompatibilityTask(findUsableNetwork, optJSONObject, jSONObject, this));
    }

    public final void verifyComputerKey(String str, String str2) {
        if (this.busy) {
            setStatusMessage(L10n.translate("Așteaptă încheierea operațiunii curente și scanează din nou."), true);
        } else {
            runInBackground(L10n.translate("Verific cheia calculatorului…"), new ContextualTask(this, str, str2, 2), new PairingStep(this, 11));
        }
    }

    public final Button createGuardedButton(String str, View.OnClickListener listener) {
        Button button = createButton(str, false, listener);
        button.setEnabled(!actionRunning.get());
        button.setAlpha(button.isEnabled() ? 1.0f : 0.45f);
        // This replaces the ClickGuard listener that createButton installed, because a View keeps
        // only one click listener. Enabled state then follows the static actionRunning flag at
        // creation time, not busy.
        button.setOnClickListener(new ActionClickListener2(2, listener));
        return button;
    }

    public final void openPrinterPicker(String shareKey, List list) {
        // Only one picker is allowed at a time. New shares are refused until the current choice is
        // finished.
        if (this.dialogHolder != null) {
            setStatusMessage(L10n.translate("Finalizează alegerea imprimantei pentru partajarea curentă, apoi distribuie documentele noi."), false);
            return;
        }
        try {
            LocalPrintQueue choices = LocalPrintQueue.loadPrinters(this.prefs);
            JSONObject details = (JSONObject) choices.payload;
            JSONArray printers = (JSONArray) choices.extra;
            // The documents are copied into an unmodifiable list, so later changes to the caller's
            // list cannot affect the pending import.
            List documents = Collections.unmodifiableList(new ArrayList<>(list));
            // With no printers saved, the documents are imported directly with no target.
            if (printers.length() == 0) {
                startImportDocuments(documents, shareKey, details, null, null);
                return;
            }
            String tag = choices.tag;
            SealedStore sealedStore = this.prefs;
            HashMap map = new HashMap<>();
            for (int i = 0; i < printers.length(); i++) {
                JSONObject printer = printers.getJSONObject(i);
                map.put(printer.getString("id"), PrintJobUtils.buildPrinterEntry(sealedStore, details, printer));
            }
            PickerState state = new PickerState();
            state.activity = this;
            state.queue = choices;
            state.documents = documents;
            state.shareKey = shareKey;
            this.dialogHolder = new PrinterPickerDialog(this, printers, tag, map, state);
            // A preselection happens only for a single document that already carries a target.
            if (documents.size() == 1 && ((PrintDocument) documents.get(0)).target != null) {
                this.dialogHolder.preselect();
            }
            this.dialogHolder.show();
            // A picker opened while the activity is not resumed starts paused with its animation
            // cancelled.
            if (!this.resumed) {
                PrinterPickerDialog picker = this.dialogHolder;
                picker.paused = true;
                picker.animator.cancel();
            }
        } catch (Exception unused) {
            setStatusMessage(L10n.translate("Nu pot deschide lista imprimantelor. Documentele existente în coadă sunt păstrate."), true);
        }
    }

    public final String describeTarget(JSONObject jSONObject) {
        JSONObject target = jSONObject.optJSONObject("target");
        if (target == null) {
            return L10n.translate("Destinație de ales");
        }
        JSONObject printers = cachedPrinters();
        JSONObject printer = LocalPrinterCatalog.findPrinter(target.optString("printer_id"), printers);
        // The printer's name is shown only when it is found and still belongs to the device
        // recorded in the target. Otherwise a generic label is used.
        if (printer != null && target.optString("device_id").equals(printer.optString("device_id"))) {
            return printer.optString("name", L10n.translate("Imprimantă")) + " · " + printer.optString("device_name", L10n.translate("Calculator"));
        }
        return L10n.translate("Destinația salvată");
    }

    public final PurchaseManager getPurchaseManager() {
        // The PurchaseManager is created lazily on first use and reused afterwards.
        if (this.discoveryCallback == null) {
            this.discoveryCallback = new PurchaseManager(this, this.prefs, new ActivityCallbacks(this));
        }
        return this.discoveryCallback;
    }

    public final Button createButton(String str, boolean primary, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(str);
        button.setTextSize(14.0f);
        button.setAllCaps(false);
        button.setTypeface(Typeface.create("sans-serif-medium", 0));
        button.setElevation(0.0f);
        String icon = null;
        button.setStateListAnimator(null);
        int accent = -16746622;
        button.setTextColor(primary ? -1 : -16746622);
        // The white rounded mask clips the ripple to the 14 dp corners of the visible background.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 905969663 : 621058468), createRoundedBackground(primary ? -16746622 : -1, 14), createRoundedBackground(-1, 14)));
        button.setMinHeight(dpToPx(48.0f));
        button.setMinimumHeight(dpToPx(48.0f));
        // The icon is chosen from the button's label.
        if (IconDrawable.matchesAny(str, "Scanează", "Scanează codul QR", "Scanează codul QR din Windows")) {
            icon = "qr";
        } else if (IconDrawable.matchesAny(str, "Introdu codul manual")) {
            icon = "keypad";
        } else if (IconDrawable.matchesAny(str, "Calculatoare conectate", "Conectează un calculator")) {
            icon = "computer";
        } else if (IconDrawable.matchesAny(str, "Activează imprimarea", "Activează imprimarea în Android", "Imprimare din alte aplicații")) {
            icon = "printer";
        } else if (IconDrawable.matchesAny(str, "Actualizează", "Actualizează pentru luna curentă", "Actualizează utilizarea", "Actualizează activitatea", "Actualizează starea", "Actualizează coada locală")) {
            icon = "refresh";
        }
        if (icon != null) {
            setButtonIcon(button, icon, primary ? -1 : accent, 22);
        }
        button.setPadding(dpToPx(12.0f), dpToPx(8.0f), dpToPx(12.0f), dpToPx(8.0f));
        button.setOnClickListener(new ClickGuard(this, listener, 0));
        // Buttons built while busy start disabled and dimmed to 45% opacity.
        button.setEnabled(!this.busy);
        button.setAlpha(this.busy ? 0.45f : 1.0f);
        return button;
    }

    public final void runTask(String str, JsonSupplier supplier, JsonCallback callback, boolean silent) {
        // Silent and visible tasks have separate flags and separate executors, so a background
        // sync never blocks a user-started task. compareAndSet lets at most one task per flag run
        // at a time, and a second call made meanwhile is dropped without notice.
        AtomicBoolean flag = silent ? this.syncRunning : this.loading;
        if (!this.busy && flag.compareAndSet(false, true)) {
            // The scope is captured at submit time so the job can tell whether the account changed
            // while it ran.
            String scope = safeScope();
            // Progress UI appears only for visible tasks with a non-empty message. An empty
            // message makes a visible task run quietly.
            if (!silent && !str.isEmpty()) {
                this.connecting = true;
                updateProgressUi();
            }
            (silent ? diskExecutor : backgroundExecutor).execute(new BackgroundJob(this, supplier, flag, silent, scope, callback, str));
        }
    }

    public final void showCameraDenied() {
        // Showing a dialog on a finishing or destroyed activity fails, so the notice is skipped in
        // that case.
        if (!isFinishing() && !isDestroyed()) {
            new AlertDialog.Builder(this).setTitle(L10n.translate("Camera nu este permisă"))
                    .setMessage(L10n.translate("Poți activa permisiunea Cameră în setările Android sau poți introduce codul manual. Nu este necesar să reinstalezi aplicația."))
                    .setNegativeButton(L10n.translate("Cod manual"), new DialogClickHandler(this, 0))
                    .setNeutralButton(L10n.translate("Înapoi"), null)
                    .setPositiveButton(L10n.translate("Setări Android"), new DialogClickHandler(this, 3)).show();
        }
    }

    public final void handleManualCode(String str) {
        try {
            // A parse failure or a missing "uri" or "name" field produces the same invalid-code
            // message.
            JSONObject parseLanQr = PrintSupport.parseLanQr(str);
            printOnLocalNetwork(parseLanQr.getString("uri"), parseLanQr.getString("name"), parseLanQr, null);
        } catch (Exception unused) {
            setStatusMessage(L10n.translate("Codul pentru imprimanta locală nu este valid."), true);
        }
    }

    public final void handleSharedText(String str) {
        // Shared text that is not an HTTPS URL always opens SharedPageActivity, even while busy.
        // Only HTTPS URLs are fetched here.
        if (!LanPrinterUtils.isHttpsUrl(str)) {
            startActivity(new Intent(this, SharedPageActivity.class).putExtra("android.intent.extra.TEXT", str));
        } else if (this.busy) {
            setStatusMessage(L10n.translate("Finalizează partajarea curentă înainte de a trimite alte documente."), false);
        } else {
            JSONObject optJSONObject = this.prefs.getSessionInfo();
            runInBackground(L10n.translate("Pregătim pagina pentru imprimare…"), new PageRequest(2, str), new ContextualTask((Object) this, (Object) optJSONObject, (Object) str, 3));
        }
    }

    public final void cancelJob() {
        // The id stays empty when prefs is null or the share state cannot be loaded, and cancel
        // and finish are still attempted with it.
        String optString = "";
        try {
            if (this.prefs != null) {
                optString = createPrintStore().loadShareState().optString("id");
            }
        } catch (Exception unused) {
        }
        try {
            createPrintStore().cancelShare(optString);
            createPrintStore().finishShare(optString);
            statusMessage = L10n.translate("Trimitere anulată. Nu a fost creat un job.");
            // The cancelled flag is cleared only when both the cancel and the finish succeed.
            cancelled = false;
            renderScreen();
        } catch (Exception unused2) {
            setStatusMessage(L10n.translate("Cererea poate fi deja în coadă. Verifică Activitate pentru anulare."), true);
        }
    }

    public final void syncQueue(boolean z) {
        // The status refresh is scheduled before the busy and account checks, so it happens on
        // every call.
        scheduleStatusRefresh();
        if (this.busy || !isAccountReady()) {
            return;
        }
        // On the private queue and history screens a pairing request replaces the sync.
        if (!"private_queue".equals(this.currentScreen) && !"history".equals(this.currentScreen)) {
            DirectShareClient credentials = buildCredentials();
            JSONObject optJSONObject = this.prefs.getSessionInfo();
            runTask(z ? "" : L10n.translate("Sincronizare…"), new ContextualTask(this, credentials, optJSONObject, 4), new PrinterSyncTask(this, optJSONObject, 0), false);
            return;
        }
        requestPairing();
    }

    public final LinearLayout createCardLayout() {
        LinearLayout x = createVerticalLayout();
        x.setPadding(dpToPx(18.0f), dpToPx(18.0f), dpToPx(18.0f), dpToPx(18.0f));
        GradientDrawable gradientDrawable = createRoundedBackground(-1, 20);
        gradientDrawable.setStroke(dpToPx(1.0f), -1773838);
        x.setBackground(gradientDrawable);
        return x;
    }
}
