package ro.solvador.print;

import common.Handle;

import app.printing.ActionClickListener;
import app.printing.AdPromptState;
import app.printing.BannerController;
import app.printing.CandidateCache;
import printing.DispatchTask;
import printing.Entitlement;
import app.printing.FieldExtractor;
import app.printing.HistoryRepository;
import app.printing.JsonCallback;
import app.printing.JsonSupplier;
import app.printing.LanIppTransport;
import app.printing.LocalPrintQueue;
import app.printing.LocalPrinterCatalog;
import app.printing.MainActivityTask;
import app.printing.PairingTask;
import app.printing.PrintChoiceLayout;
import app.printing.PrintDemoView;
import app.printing.PrintJob2;
import app.printing.PrintSupport;
import app.printing.PrinterPickerDialog;
import app.printing.PrinterSearchView;
import app.printing.PrinterUtils;
import app.printing.SealedStore;
import printing.SubmitTask;
import app.printing.TimedSequence;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each executor has one thread, so tasks of one kind run in submission order; being static, they
 * and the running flags are shared by every instance of this activity.
 */
public final class MainActivity extends Activity {
    public static final ExecutorService loginExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService documentExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService dispatchExecutor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean documentActionRunning = new AtomicBoolean(false);
    public static final AtomicBoolean loginRunning = new AtomicBoolean(false);
    public static volatile String activeOperation = "";
    public static final ExecutorService statusExecutor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean statusRefreshRunning = new AtomicBoolean();
    public EditText inputField;
    public boolean loginInProgress;
    public boolean resultShown;
    public boolean resumed;
    public boolean pdfPending;
    public Handle authHandle;
    public PrinterSearchView searchView;
    public boolean showingCandidates;
    public CandidateCache candidateCache;
    public boolean initialized;
    public LinearLayout choiceContainer;
    public Handle syncHandle;
    public JSONObject lastState;
    public SealedStore store;
    public PrinterPickerDialog printerPicker;
    public LinearLayout rootLayout;
    public BannerController banner;
    public LinearLayout content;
    public PrintDemoView demoView;
    public boolean refreshQueued;
    public AlertDialog infoDialog;
    public boolean uploadActive;
    public AlertDialog activeDialog;
    public AdPromptState adPrompt;
    public TextView statusText;
    public long lastUpdate;
    public Button actionButton;
    public final AtomicBoolean busy = new AtomicBoolean();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MainActivityTask refreshTask = new MainActivityTask(this, 7);
    public String message = "";
    public JSONArray candidates = new JSONArray();
    public final HistoryRepository history;
    public String title;
    public String statusMessage;
    public String currentOperation;
    public final AtomicBoolean dispatchRunning;
    public final MainActivityTask retryTask;
    public final MainActivityTask timeoutTask;
    public final MainActivityTask permissionCheckTask;
    public final MainActivityTask statusRefreshTask;

    /**
     * A call made while another document action is running is dropped, not queued.
     */
    public final void cancelDocument(String s, int mode) {
        if (!documentActionRunning.compareAndSet(false, true)) {
            return;
        }
        JSONObject identity = store.identity();
        String key = accountKey();
        boolean deleteFromPhone;
        // Mode 2 deletes the copy on the phone, mode 3 prepares a new copy, and any other mode
        // cancels.
        if (mode == 2) {
            deleteFromPhone = true;
        } else {
            deleteFromPhone = false;
        }
        statusMessage = L10n.tr(deleteFromPhone ? "\u0218terg documentul de pe telefon\u2026"
                : mode == 3 ? "Preg\u0103tesc un exemplar nou\u2026" : "Anulez documentul\u2026");
        resultShown = false;
        // Render before handing off so the new status is shown while the task runs.
        render();
        PairingTask task = new PairingTask(this, key, deleteFromPhone, s, identity, mode);
        documentExecutor.execute(task);
    }

    public final void renderHome() {
        boolean signedIn = isSignedIn();
        boolean transportReady = true;
        // Reached only when a stored account exists without a session; with no stored account the
        // normal home screen is shown.
        if (!signedIn && !store.getString("account_id", "").isEmpty()) {
            // The account exists but its session was lost: offer recovery only.
            showTitle(L10n.tr("Conectarea trebuie recuperat\u0103"));
            addNote(L10n.tr("Identitatea \u0219i planul telefonului sunt p\u0103strate. Nu crea o asociere anonim\u0103 nou\u0103 \u0219i nu \u0219terge datele aplica\u021biei. Contacteaz\u0103 administratorul pentru recuperarea sesiunii."));
            if (!store.getString("email", "").isEmpty()) {
                content.addView(createButton(L10n.tr("Autentific\u0103 din nou acela\u0219i cont"), true, new ActionClickListener(this, 3)));
            }
            if (pendingDocument().exists()) {
                boolean queued = false;
                try {
                    // An unreadable state counts as not queued, so the cancel button is still
                    // offered.
                    queued = "queued".equals(pendingDocument().state().optString("phase"));
                } catch (Exception e) {}
                if (!queued) {
                    addNote(L10n.tr("PDF-ul netrimis este p\u0103strat privat."));
                    content.addView(createButton(L10n.tr("Anuleaz\u0103 documentul partajat"), false, new ActionClickListener(this, 4)));
                    return;
                }
            }
        } else {
            PrintChoiceLayout choices = new PrintChoiceLayout(this, new MainActivityTask(this, 0), new MainActivityTask(this, 1), new MainActivityTask(this, 2));
            searchView = choices.searchView;
            choiceContainer = choices.container;
            CandidateCache cache;
            JSONArray array;
            // Cached candidates are used only while they are being shown and the cache exists;
            // otherwise they are reloaded.
            if (showingCandidates && (cache = this.candidateCache) != null) {
                array = candidatesFor(cache);
            } else {
                array = loadCandidates();
            }
            // The transport flag reduces to whether a LAN transport currently exists.
            searchView.bind(showingCandidates, LanIppTransport.current(this) == null ? false : transportReady, array.length());
            showCandidates(array);
            content.addView(choices);
            addSpacer(content, 8);
            View view = createText(L10n.tr("La deschidere, QRI \u00eenregistreaz\u0103 un identificator aleator, modelul, versiunea \u0219i etapele utiliz\u0103rii. Confiden\u021bialitate"),
                    11, -10193781, false);
            view.setOnClickListener(new ActionClickListener(this, 5));
            content.addView(view);
            renderFooter();
            if (new File(getFilesDir(), "selected.pdf").isFile()) {
                addNote(L10n.tr("PDF preg\u0103tit: ") + store.getString("pdf_name", "Document.pdf")
                        + L10n.tr(". \u00cel po\u021bi trimite dup\u0103 conectare."));
            }
            if (pendingDocument().exists()) {
                boolean queued = false;
                try {
                    queued = "queued".equals(pendingDocument().state().optString("phase"));
                } catch (Exception e) {}
                if (!queued) {
                    addNote(L10n.tr("PDF-ul este p\u0103strat privat. Conecteaz\u0103 telefonul pentru a-l trimite la imprimanta implicit\u0103."));
                    content.addView(createButton(L10n.tr("Anuleaz\u0103 documentul partajat"), false, new ActionClickListener(this, 6)));
                }
            }
        }
    }

    /**
     * A catalog entry counts only if its id, device_id and printer_key all match the candidate;
     * otherwise null is returned.
     */
    public final JSONObject matchingRoute(JSONObject candidate) {
        JSONObject catalog = LocalPrinterCatalog.load(store);
        JSONObject route = LocalPrinterCatalog.find(candidate.optString("id"), catalog);
        if (route != null && candidate.optString("device_id").equals(route.optString("device_id"))
                && candidate.optString("printer_key").equals(route.optString("printer_key"))) {
            return route;
        }
        return null;
    }

    public final void refreshStatus() {
        if (store != null && resumed && !isFinishing() && !isDestroyed()) {
            Handler handler = this.handler;
            MainActivityTask task = statusRefreshTask;
            // Dropping any pending retry first keeps at most one delayed refresh queued.
            handler.removeCallbacks(task);
            // Another refresh is running: try again later.
            if (!statusRefreshRunning.compareAndSet(false, true)) {
                // Retry in 15 seconds instead of running two refreshes at once.
                handler.postDelayed(task, 15000L);
                return;
            }
            MainActivityTask refresh = new MainActivityTask(this, 12);
            statusExecutor.execute(refresh);
        }
    }

    public final void dispatchJobs(JSONObject session, JSONArray jobs) {
        // Without a non-empty token, or while a dispatch is running, the call does nothing.
        if (session != null && !session.optString("token").isEmpty() && dispatchRunning.compareAndSet(false, true)) {
            DispatchTask task = new DispatchTask(this, session, jobs, 5);
            dispatchExecutor.execute(task);
        }
    }

    // Counts the documents printed on each of the last seven days.
    public final TimedSequence weeklyStats(Entitlement entitlement) {
        JSONArray array = history.load(accountKey());
        JSONObject identity = store.identity();
        String installationId;
        if (entitlement == null) {
            installationId = "";
        } else {
            installationId = entitlement.installationId;
        }
        long currentTimeMillis = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        Instant now = Instant.ofEpochMilli(currentTimeMillis);
        // The window is today and the six days before it, e.g. today 10.06 gives labels 04.06 to
        // 10.06.
        LocalDate firstDay = now.atZone(zone).toLocalDate().minusDays(6L);
        int[] counts = new int[7];
        String[] labels = new String[7];
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM", Locale.ROOT);
        for (int i = 0; i < 7; i++) {
            labels[i] = firstDay.plusDays(i).format(formatter);
        }
        HashMap<String, Boolean> shared = new HashMap<>();
        ArrayList<PrintJob2> jobs = new ArrayList<>();
        if (array != null && identity != null && !identity.optString("account_id").isEmpty()) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry != null) {
                    JSONObject input = entry.optJSONObject("input");
                    if (input != null && PrintSupport.isOwner(input.optJSONObject("owner"), identity)) {
                        String operationId = entry.optString("id");
                        if (operationId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
                            // A share counts only for sources share, picker or system with a
                            // positive page count (capped at 200).
                            int fromShare = input.optString("source").matches("share|picker|system")
                                    && PrinterUtils.clampInt(200, entry.opt("pages")) > 0 ? 1 : 0;
                            // Several entries with the same id are OR-ed, so one shared entry
                            // marks the whole operation.
                            shared.put(operationId, shared.getOrDefault(operationId, Boolean.FALSE) || fromShare != 0);
                            JSONObject lan = entry.optJSONObject("lan");
                            JSONObject lanJob;
                            if (lan == null) {
                                lanJob = null;
                            } else {
                                lanJob = lan.optJSONObject("job");
                            }
                            JSONObject lanResult;
                            if (lan == null) {
                                lanResult = null;
                            } else {
                                lanResult = lan.optJSONObject("result");
                            }
                            // A LAN job counts only when delivered, submitted, tied to this
                            // operation and given a positive printer job id.
                            if ("delivered".equals(entry.optString("state")) && lan != null && ("submitted"
                                    .equals(lan.optString("phase")) && lanJob != null
                                    && operationId.equals(lanJob.optString("operation_id")) && lanResult != null
                                    && PrinterUtils.clampInt(Integer.MAX_VALUE, lanResult.opt("job_id")) > 0)) {
                                // Falls back to copy_retained_at; a missing, zero or future time
                                // drops the job.
                                long acceptedAt = entry.optLong("accepted_at", entry.optLong("copy_retained_at", 0L));
                                if (acceptedAt > 0L && acceptedAt <= currentTimeMillis) {
                                    int pages = PrinterUtils.clampInt(200, lanJob.opt("pages"));
                                    int copies = PrinterUtils.clampInt(99, lanJob.opt("copies"));
                                    // Pages are trusted only when the LAN job and the entry agree;
                                    // otherwise the job counts with zero pages.
                                    int verifiedPages = pages != PrinterUtils.clampInt(200, entry.opt("pages")) ? 0 : pages;
                                    String key = "lan:".concat(operationId);
                                    Instant time = Instant.ofEpochMilli(acceptedAt);
                                    jobs.add(new PrintJob2(operationId, key, time, verifiedPages, copies));
                                }
                                // A delivered LAN entry never reaches the remote check, even when
                                // its time was rejected.
                                continue;
                            }
                            JSONObject remote = entry.optJSONObject("remote");
                            // A remote job counts only for this installation's 32-hex id and when
                            // its idempotency key is this operation.
                            if (remote != null && "submitted".equals(remote.optString("status")) && installationId != null
                                    && installationId.matches("[a-f0-9]{32}") && installationId.equals(remote.optString("installation_id"))
                                    && operationId.equals(remote.optString("idempotency_key"))) {
                                String remoteId = remote.optString("id");
                                if (remoteId.matches("[a-f0-9]{32}")) {
                                    try {
                                        // A missing or unparsable updated_at skips the job.
                                        Instant time = Instant.parse(remote.getString("updated_at"));
                                        if (!time.isAfter(now)) {
                                            String key = "remote:" + remoteId;
                                            int pages = PrinterUtils.clampInt(200, remote.opt("verified_pages"));
                                            int copies = PrinterUtils.clampInt(99, remote.opt("copies"));
                                            jobs.add(new PrintJob2(operationId, key, time, pages, copies));
                                        }
                                    } catch (Exception e) {}
                                }
                            }
                        }
                    }
                }
            }
        }
        // After sorting, the first job in this order wins for its operation and key.
        jobs.sort(Comparator.comparing(new FieldExtractor(0)));
        HashSet<String> seenOperations = new HashSet<>();
        HashSet<String> seenKeys = new HashSet<>();
        int size = jobs.size();
        int i = 0;
        int sharedCount = 0;
        while (i < size) {
            PrintJob2 job = jobs.get(i);
            i++;
            String operationId = job.operationId;
            String key = job.key;
            // Each operation and each printer job is counted once.
            if (!seenOperations.contains(operationId) && !seenKeys.contains(key)) {
                seenOperations.add(operationId);
                seenKeys.add(key);
                // The seen sets are filled before the window check, so a job outside the seven
                // days still hides later jobs of the same operation.
                long between = ChronoUnit.DAYS.between(firstDay, job.time.atZone(zone).toLocalDate());
                // Index 0 is the oldest day and 6 is today.
                if (between >= 0L && between < 7L) {
                    counts[(int) between]++;
                    if (shared.getOrDefault(operationId, Boolean.FALSE)) {
                        sharedCount++;
                    }
                    if (job.pages > 0) {
                        int copies = job.copies;
                    }
                }
            }
        }
        shared.size();
        return new TimedSequence(sharedCount, labels, counts);
    }

    public final void maybeRequestNotificationPermission() {
        if (resumed && store != null && hasWindowFocus() && printerPicker == null && activeDialog == null) {
            AdPromptState adPrompt = this.adPrompt;
            if ((adPrompt == null || !adPrompt.showing) && !isFinishing() && !isDestroyed() && Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                BannerController banner = this.banner;
                if (banner != null && !banner.dismissed) {
                    View bannerView = banner.view;
                    // Wait until the visible banner is gone before asking.
                    if (bannerView != null && bannerView.isAttachedToWindow()) {
                        Handler handler = this.handler;
                        MainActivityTask task = permissionCheckTask;
                        handler.removeCallbacks(task);
                        handler.postDelayed(task, 400L);
                        return;
                    }
                }
                int i = 0;
                SharedPreferences sharedPreferences = getSharedPreferences("iqr_notifications", 0);
                // The permission is asked at most once, and only while the history holds a job
                // that is not in a final state.
                if (!sharedPreferences.getBoolean("permission_requested", false)) {
                    JSONArray array = history.load(accountKey());
                    int hasOpenJob = 0;
                    for (; i < array.length(); i++) {
                        JSONObject job = array.optJSONObject(i);
                        if (job != null && !LocalPrintQueue.isFinal(job.optString("state"))) {
                            hasOpenJob = 1;
                        }
                    }
                    if (hasOpenJob != 0) {
                        // The flag is stored before asking, so a denial is never asked again.
                        sharedPreferences.edit().putBoolean("permission_requested", true).apply();
                        requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 43);
                    }
                }
            }
        }
    }

    public final LinearLayout createRow() {
        LinearLayout layout = new LinearLayout(this);
        // 0 is horizontal orientation.
        layout.setOrientation(0);
        return layout;
    }

    public final boolean canPrintLocally(JSONObject job) {
        try {
            JSONObject route;
            if (job == null) {
                route = null;
            } else {
                route = job.optJSONObject("local_route");
            }
            if (isSignedIn() && route != null && route.optBoolean("added") && LocalPrinterCatalog.isValid(route)
                    && route.optJSONArray("bindings") != null && route.getJSONArray("bindings").length() > 0
                    && LocalPrinterCatalog.supports(route, LocalPrinterCatalog.settingsOf(job).put("paper", "auto").put("copies", 1))) {
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    public final void login(String operation, JsonSupplier supplier, JsonCallback callback) {
        startLogin(operation, supplier, callback, false, false);
    }

    public final int dp(float value) {
        // Converts dp to pixels and rounds, e.g. 8 dp at density 2.75 gives 22 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void startLogin(String operation, JsonSupplier supplier, JsonCallback callback, boolean quiet, boolean flag) {
        // Both the per-activity flag and the shared flag must be clear; otherwise the login is
        // dropped.
        if (!loginInProgress && loginRunning.compareAndSet(false, true)) {
            loginInProgress = true;
            currentOperation = operation;
            activeOperation = operation;
            // Quiet logins start without redrawing the screen.
            if (!quiet) {
                render();
            }
            loginExecutor.execute(new SubmitTask(1, this, supplier, callback, flag));
        }
    }
}
