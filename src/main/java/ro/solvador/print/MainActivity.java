package ro.solvador.print;

import app.printing.ActionClickListener2;
import app.printing.ActivityCallbacks;
import app.printing.AdManager;
import app.printing.AdPromptState;
import app.printing.BackgroundTask;
import app.printing.BannerController;
import app.printing.BillingController;
import app.printing.CandidateCache;
import app.printing.ClickGuard;
import app.printing.ConnectivityListener;
import app.printing.CrossfadeLayout;
import app.printing.DeferredAction;
import app.printing.DiscoveryTimeout;
import app.printing.DismissListener2;
import app.printing.GuardedClickListener;
import app.printing.HistoryRepository;
import app.printing.IconDrawable;
import app.printing.KnownPrinters;
import app.printing.LanDiscovery;
import app.printing.LanSearchView;
import app.printing.LegalDocsCheckTask;
import app.printing.LocalPrinterCatalog;
import app.printing.MainActivityJob;
import app.printing.MainActivityTask;
import app.printing.MimeTypes;
import app.printing.NetworkBinding;
import app.printing.NetworkUtils;
import app.printing.OwnerUtils;
import app.printing.PageView;
import app.printing.PairingFlow;
import app.printing.PrefsStore;
import app.printing.PrintChoiceListener;
import app.printing.PrintDocument;
import app.printing.PrinterPickerDialog;
import app.printing.PurchaseManager;
import app.printing.ShareSession;
import app.printing.SharedFiles;
import app.printing.SharedText;
import app.printing.TaskCallback;
import app.printing.TimedSequence;
import app.printing.WeeklyActivity;
import app.tasks.ScheduledCheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
     * Each single-thread executor runs its tasks one at a time in submission order. The executors
     * are static, so they are shared across activity instances.
     */
    public static final ExecutorService NETWORK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);
    public static final AtomicBoolean actionRunning = new AtomicBoolean(false);
    public static final AtomicBoolean cacheRefreshing = new AtomicBoolean(false);
    public static final AtomicLong generationCounter = new AtomicLong();
    public static final AtomicBoolean cameraGranted = new AtomicBoolean(false);
    public static volatile String currentSignature = "";
    public static final Semaphore requestPermits = new Semaphore(20);
    /**
     * A weak reference lets a finished activity be garbage collected.
     */
    public static WeakReference currentInstance = new WeakReference<>(null);
    public static final ExecutorService statusExecutor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean finishedFlag = new AtomicBoolean();
    public Button actionButton;
    public Button actionButton2;
    public Button restoreButton;
    public EditText nameInput;
    public EditText valueInput;
    public boolean busy;
    public boolean active;
    public boolean resumed;
    public boolean connecting;
    public ScheduledCheck scheduledCheck;
    public boolean uiReady;
    public boolean finishing;
    public boolean uiReleased;
    public LanSearchView lanSearchView;
    public PairingFlow pairingFlow;
    public NetworkBinding networkBinding;
    public volatile int lanGeneration;
    public boolean discovering;
    public CandidateCache lanDiscovery;
    public boolean initialized;
    public LanDiscovery discoveryState;
    public long createdAt;
    public LinearLayout confirmLayout;
    public ScheduledCheck discoveryCheck;
    public CandidateCache pendingRequest;
    public JSONObject deviceInfo;
    public JSONObject lastStatus;
    public long lanResumeToken;
    public long pendingDiscoveryStartedAt;
    public DiscoveryTimeout discoveryTimeout;
    public PrefsStore prefs;
    public ShareSession shareSession;
    public LinearLayout bottomNav;
    public PrinterPickerDialog printerPicker;
    public LinearLayout contentLayout;
    public PurchaseManager purchaseManager;
    public LinearLayout headerLayout;
    public BannerController bannerController;
    public ScrollView scrollView;
    public AlertDialog cameraDialog;
    public BillingController billingController;
    public AlertDialog confirmDialog;
    public boolean scanInFlight;
    public AlertDialog confirmDialog2;
    public boolean isScanning;
    public AlertDialog alertDialog;
    public AdPromptState consentState;
    public TextView statusView;
    public long lastSyncMillis;
    public Button primaryButton;
    public final AtomicBoolean syncRunning = new AtomicBoolean();
    public final AtomicBoolean resultPending = new AtomicBoolean();
    public String scanError = "";
    public String recoveryMessage = "";
    public String emailDraft = "";
    public String scannedCode = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ClickGuard dispatcher =
            new ClickGuard(new ActivityCallbacks(this), new MainActivityTask(this, 5));
    public final MainActivityTask onCancel = new MainActivityTask(this, 6);
    public final MainActivityTask cancelListener = new MainActivityTask(this, 7);
    public String currentTab = "send";
    public String lastRenderKey = "";
    public final TimedSequence jsonCache = new TimedSequence();
    public JSONArray documentList = new JSONArray();
    public String lastSignature;
    public final HistoryRepository defaultState;
    public String currentDay;
    public String devicePassword;
    public String deviceInfoText;
    public String deviceKey;
    public final ArrayList openSessions;
    public String currentScreen;
    public String pendingProduct;
    public String pendingCurrency;
    public String consentStatus;
    public String displayMode;
    public final AtomicBoolean refreshRunning;
    public String lanMessage;
    public String lastError;
    public final ArrayList pendingFiles;
    public final AtomicBoolean pairingRunning;
    public final MainActivityTask closeSessionsTask;
    public final MainActivityTask syncTask;
    public final MainActivityTask pollTask;
    public final MainActivityTask legalTask;
    public String deviceName;
    public String shareTitle;
    public final ConnectivityListener connectivityListener;

    /**
     * Text fields start as empty strings rather than null, and the default history state has an
     * empty cursor, items and error.
     */
    public MainActivity() {
        new JSONArray();
        lastSignature = "";
        HistoryRepository history = new HistoryRepository();
        history.cursor = "";
        history.items = new JSONArray();
        history.error = "";
        defaultState = history;
        currentDay = "";
        devicePassword = "";
        deviceInfoText = "";
        deviceKey = "";
        openSessions = new ArrayList<>();
        currentScreen = "send";
        pendingProduct = "";
        pendingCurrency = "";
        consentStatus = "";
        displayMode = "auto";
        refreshRunning = new AtomicBoolean();
        lanMessage = "";
        lastError = "";
        pendingFiles = new ArrayList<>();
        pairingRunning = new AtomicBoolean();
        closeSessionsTask = new MainActivityTask(this, 8);
        syncTask = new MainActivityTask(this, 9);
        pollTask = new MainActivityTask(this, 10);
        legalTask = new MainActivityTask(this, 11);
        deviceName = "";
        shareTitle = "";
        connectivityListener = new ConnectivityListener(this);
    }

    // Builds a JSON object from alternating key/value arguments.
    public static JSONObject buildJsonObject(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // A null value removes the key rather than storing JSON null.
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
        return object;
    }

    public static boolean canUseLocalRoute(JSONObject job) {
        // A null job or a missing, offline route always means no local route.
        JSONObject route = job == null ? null : job.optJSONObject("local_route");
        if (route == null || !LocalPrinterCatalog.isOnline(route)) return false;
        try {
            // The route must accept the default settings derived from this job. Any exception
            // while checking counts as unsupported, not as an error.
            return LocalPrinterCatalog.supportsSettings(route,
                    LocalPrinterCatalog.buildDefaultSettings(job));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static AdPromptState parseLaunchState(Intent intent, Bundle savedState) {
        String action = intent == null ? null : intent.getAction();
        // A user launch must come from the launcher category and must not carry the queue-open
        // extra.
        boolean userLaunch = intent != null
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && !intent.getBooleanExtra("qri_open_queue", false);
        boolean pending = savedState != null && savedState.getBoolean("measurement_prompt_presented", false);
        boolean pendingPrompt = savedState != null && savedState.getBoolean("measurement_prompt_open", false);
        AdPromptState state = new AdPromptState();
        state.shown = pending;
        // && binds tighter than ||. The prompt stays pending if it was open before recreation, or
        // on a fresh MAIN user launch when it has not been presented yet.
        state.pending = pendingPrompt
                || Intent.ACTION_MAIN.equals(action) && userLaunch && !state.shown;
        return state;
    }

    public static String describeJobStatus(JSONObject row) {
        // Phone-side flags are checked first, so a dismissed or locally stopped job keeps that
        // label whatever the server state says.
        if (row.optBoolean("dismissed")) return L10n.translate("Eliminat de pe telefon");
        if (row.optBoolean("cancelled_locally")) return L10n.translate("Oprit pe telefon");
        if (OwnerUtils.isSubmitted(row)) return L10n.translate("Predat");
        if (OwnerUtils.isCancelled(row)) return L10n.translate("Anulat");
        String reason = OwnerUtils.holdReason(row);
        String state = OwnerUtils.effectiveState(row);
        // Order matters: quota, then failure, then the no-reason branch (spooling, missing target,
        // queued). Any other reason or needs_attention falls to the attention label.
        return "quota".equals(reason) ? L10n.translate("Limită")
                : "failed".equals(state) ? L10n.translate("Eșuat")
                : "local_failed".equals(reason) ? L10n.translate("Eșuat")
                : reason.isEmpty() && !"needs_attention".equals(state) ? "spooling".equals(state) ? L10n.translate("Pregătire")
                : !row.has("target") ? L10n.translate("Destinație")
                : L10n.translate("În coadă")
                : L10n.translate("Atenție");
    }

    /**
     * Walks the whole tree depth-first, so nested pages and crossfades stop too, not just the
     * root.
     */
    public static void releaseViews(View view) {
        if (view instanceof PageView) ((PageView) view).cancelRendering();
        if (view instanceof CrossfadeLayout) ((CrossfadeLayout) view).cancelAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) releaseViews(group.getChildAt(i));
        }
    }

    public static String describeActivity(WeeklyActivity week) {
        StringBuilder summary = new StringBuilder(L10n.translate("Activitate") + ". ");
        // Labels must be at least as long as weights, or indexing days[i] throws.
        int[] counts = week.weights.clone();
        String[] days = week.labels.clone();
        for (int i = 0; i < counts.length; i++) {
            summary.append(days[i]).append(": ").append(counts[i]).append(". ");
        }
        return summary.toString();
    }

    public static String formatTimestamp(String value) {
        try {
            Context context = L10n.context;
            DateTimeFormatter formatter = DateTimeFormatter
                    .ofPattern("dd MMM, HH:mm", context == null ? Locale.getDefault()
                            : Locale.forLanguageTag(L10n.resolveLanguage(context)))
                    .withZone(ZoneId.systemDefault());
            // A null or non-ISO-8601 value is caught and shown as the no-recent-activity text. The
            // time is shown in the device time zone.
            return formatter.format(Instant.parse(value));
        } catch (Exception ignored) {
            return L10n.translate("fără activitate recentă");
        }
    }

    public final void addTitleBlock(String title, String subtitle) {
        LinearLayout layout = createCard();
        layout.addView(makeTextView(title, 20, -15454656, true));
        addSpacer(layout, 9);
        layout.addView(makeTextView(subtitle, 14, -10193781, false));
        contentLayout.addView(layout);
    }

    public final void runSilently(String label, BackgroundTask task, TaskCallback callback) {
        runBackgroundTask(label, task, callback, false, true);
    }

    /**
     * While busy the action is dropped, not queued. It runs at once only when ready.
     */
    public final void ensureReady(Runnable action) {
        if (busy) {
            return;
        }
        if (isReady()) {
            action.run();
            return;
        }
        clearTransientState();
        // With an account already stored, the screen is refreshed and the action is not run.
        if (!prefs.getString("account_id", "").isEmpty()) {
            refreshScreen();
            return;
        }
        // The onboarding flag is written before the setup job starts, and the action is deferred
        // until that job finishes.
        prefs.putString("onboarding_pending_v2", "1");
        runWithProgress(L10n.translate("Preg\u0103tesc telefonul\u2026"), new MainActivityJob(this, 14),
                new DeferredAction(3, this, action));
    }

    public final boolean isCurrentAccount(JSONObject route) {
        if (route == null) {
            return false;
        }
        JSONObject account = prefs.accountInfo();
        // Origin and account id must both match. Missing keys read as "", so a route with neither
        // matches an account with neither.
        return route.optString("origin").equals(account.optString("origin"))
                && route.optString("account_id").equals(account.optString("account_id"));
    }

    public final EditText addInputField(LinearLayout layout, String label, String value, int inputType) {
        addSpacer(layout, 12);
        layout.addView(makeTextView(label, 12, -10193781, true));
        EditText text = new EditText(this);
        text.setTextColor(-15454656);
        text.setHintTextColor(-10193781);
        text.setTextSize(16.0F);
        text.setSingleLine(true);
        text.setInputType(inputType);
        text.setText(value);
        text.setEnabled(!busy);
        text.setMinHeight(dpToPx(48));
        layout.addView(text, new LinearLayout.LayoutParams(-1, -2));
        return text;
    }

    public final void refreshIfActive() {
        if (!busy && !finishing && !isFinishing() && !isDestroyed()) {
            clearTransientState();
            render();
        }
    }

    public final void onLanDiscoveryFinished(int generation, CandidateCache discovery, JSONObject route,
            long networkHandle) {
        // Results are ignored unless the generation, the discovery object and its current flag all
        // still match. This drops late callbacks from superseded searches.
        if (generation == lanGeneration && lanDiscovery == discovery && discovery.isCurrent()) {
            ScheduledCheck check = discoveryCheck;
            // Pending check and timeout callbacks are removed first, so they cannot fire against
            // the cleared state below.
            if (check != null) {
                mainHandler.removeCallbacks(check);
            }
            discoveryCheck = null;
            pendingRequest = null;
            DiscoveryTimeout timeout = discoveryTimeout;
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
            discovering = false;
            lanDiscovery = null;
            discoveryState = null;
            updateDiscoveryUi();
            NetworkBinding binding = networkBinding;
            if (binding != null) {
                // The field is cleared before close(), so nothing reads a closed binding through
                // it.
                networkBinding = null;
                binding.close();
            }
            Network network = NetworkUtils.currentWifiNetwork(this);
            boolean sameAccount = isCurrentAccount(route);
            boolean refreshed;
            // Candidates are stored only for the same account and only if Wi-Fi is still the
            // network the search ran on. Otherwise the catalog is left untouched.
            if (sameAccount && network != null && network.getNetworkHandle() == networkHandle) {
                try {
                    LocalPrinterCatalog.bindNetwork(this, network);
                    LocalPrinterCatalog.storeCandidates(this.prefs, discovery.candidates(), networkHandle, route);
                    PrefsStore store = this.prefs;
                    LocalPrinterCatalog.mergeKnownPrinters(store, KnownPrinters.load(store), networkHandle, route);
                    refreshed = true;
                } catch (Exception e) {
                    lanMessage = L10n.translate("Lista local\u0103 nu poate fi actualizat\u0103.");
                    refreshed = false;
                }
            } else {
                refreshed = false;
            }
            JSONArray printers = localPrinters();
            // The count message replaces lanMessage only after a successful store, so an error set
            // in the catch survives.
            if (refreshed) {
                lanMessage = printers.length() > 0 ? L10n.translate("Imprimante g\u0103site: ") + printers.length()
                        : L10n.translate("Nu am g\u0103sit imprimante noi. Po\u021bi c\u0103uta din nou sau introduce o adres\u0103 IP.");
            }
            LanSearchView searchView = lanSearchView;
            if (searchView != null) {
                searchView.showResult(false, network != null, printers.length());
                showLocalPrinters(printers);
            }
            // A full refresh happens only while resumed and on the local printers screen.
            if (resumed && "local_printers".equals(currentScreen) && !isFinishing() && !isDestroyed()) {
                refreshScreen();
            }
        }
    }

    /**
     * The subtitle must be non-null, since isEmpty is called on it.
     */
    public final LinearLayout createMenuRow(String title, String subtitle, String iconName,
            View.OnClickListener listener) {
        LinearLayout row = createRow();
        row.setGravity(16);
        row.setMinimumHeight(dpToPx(56));
        row.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(570455938),
                createRoundedBackground(-1, 12), createRoundedBackground(-1, 12)));
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(new IconDrawable(iconName, -16746622, dpToPx(22)));
        // The icon and arrow are hidden from accessibility. The row's content description carries
        // the title and subtitle instead.
        icon.setImportantForAccessibility(2);
        row.addView(icon, new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
        LinearLayout texts = createTextColumn();
        texts.setPadding(dpToPx(12), 0, dpToPx(8), 0);
        texts.addView(makeTextView(title, 14, -15454656, true));
        if (!subtitle.isEmpty()) {
            addSpacer(texts, 3);
            texts.addView(makeTextView(subtitle, 12, -10193781, false));
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0F));
        View arrow = makeTextView("\u203a", 24, -16746622, false);
        arrow.setImportantForAccessibility(2);
        row.addView(arrow);
        row.setContentDescription(title + (subtitle.isEmpty() ? "" : ". ".concat(subtitle)));
        // The tag is derived from the title, so two rows with the same title share a tag.
        row.setTag("row-" + title);
        row.setFocusable(true);
        row.setClickable(true);
        row.setOnClickListener(new GuardedClickListener(this, listener, 1));
        // Enabled state is fixed from busy at build time. A row built while busy stays disabled
        // until it is rebuilt. The same holds for input fields.
        row.setEnabled(!busy);
        return row;
    }

    public final void addSpacer(LinearLayout layout, int heightDp) {
        // The spacer is 1 px wide and the given dp tall.
        layout.addView(new View(this), new LinearLayout.LayoutParams(1, dpToPx(heightDp)));
    }

    public final void addSectionTitle(String title) {
        contentLayout.addView(makeTextView(title, 14, -15454656, true));
        addSpacer(contentLayout, 8);
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // Deep links on the qri-print scheme are checked before the generic VIEW share path,
            // so they never reach file handling.
            if ("android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null
                    && "qri-print".equals(intent.getData().getScheme())) {
                Uri data = intent.getData();
                // Clearing the action consumes the intent, so the same Intent object matches none
                // of these branches if handled again.
                intent.setAction(null);
                // Pair links longer than 4096 characters fall through to the cannot-open message.
                if ("pair".equals(data.getHost()) && data.toString().length() <= 4096) {
                    handlePairingLink(data.toString(), null);
                    return;
                }
                if ("lan".equals(data.getHost())) {
                    handleLanLink(data.toString());
                    return;
                }
                showMessage(L10n.translate("Codul de conectare nu poate fi deschis."), true);
                return;
            }
            if ("android.intent.action.SEND".equals(intent.getAction())
                    || "android.intent.action.SEND_MULTIPLE".equals(intent.getAction())
                    || "android.intent.action.VIEW".equals(intent.getAction())) {
                // Only one share session at a time. New shares are refused, and the intent is
                // still consumed.
                if (shareSession != null) {
                    intent.setAction(null);
                    showMessage(L10n.translate("Finalizeaz\u0103 partajarea curent\u0103 \u00eenainte de a trimite alte documente."),
                            false);
                    return;
                }
                // Text is treated as plain text only with no stream extra and no clip URI: either
                // no clip data, or a single clip item without a URI.
                if ("android.intent.action.SEND".equals(intent.getAction())
                        && intent.getCharSequenceExtra("android.intent.extra.TEXT") != null
                        && !intent.hasExtra("android.intent.extra.STREAM") && (intent.getClipData() == null
                        || intent.getClipData().getItemCount() == 1
                        && intent.getClipData().getItemAt(0).getUri() == null)) {
                    String text = SharedText.normalize(intent.getCharSequenceExtra("android.intent.extra.TEXT"));
                    intent.setAction(null);
                    handleSharedText(text);
                    return;
                }
                List documents = SharedFiles.fromIntent(intent);
                intent.setAction(null);
                ArrayList printable = new ArrayList<>();
                ArrayList office = new ArrayList<>();
                for (PrintDocument document : (List<PrintDocument>) documents) {
                    // Category 3 marks Office documents, which cannot be queued directly.
                    if (MimeTypes.category(document.mimeType) == 3) {
                        office.add(document);
                        continue;
                    }
                    printable.add(document);
                }
                // A mix of printable and Office files asks the user. Only one group goes on,
                // depending on the button.
                if (!printable.isEmpty() && !office.isEmpty()) {
                    new AlertDialog.Builder(this).setTitle(L10n.translate("PDF-uri, imagini \u0219i documente Office"))
                            .setMessage(L10n.translate("PDF-urile \u0219i imaginile se pot pune direct \u00een coad\u0103. Pentru documentele Office folose\u0219te Imprimare din aplica\u021bia care le deschide."))
                            .setPositiveButton(L10n.translate("Continu\u0103 cu PDF \u0219i imagini"),
                                    new PrintChoiceListener(this, printable, 1))
                            .setNeutralButton(L10n.translate("Ajutor Office"), new PrintChoiceListener(this, office, 2))
                            .setNegativeButton(L10n.translate("\u00cenapoi"), null).show();
                    return;
                }
                if (!printable.isEmpty()) {
                    queueDocuments("share", printable);
                    return;
                }
                if (!office.isEmpty()) {
                    showOfficeHelp(office);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure while reading the share also consumes the intent and shows the
            // file-limit message.
            intent.setAction(null);
            showMessage(L10n.translate("Alege p\u00e2n\u0103 la 20 de PDF-uri sau imagini ca fi\u0219iere. Pentru alte documente, folose\u0219te Imprimare din aplica\u021bia care le deschide."),
                    true);
        }
    }

    public final AdManager createPrintStore() {
        return new AdManager(prefs, getFilesDir());
    }

    public final boolean hasPendingPairing() {
        PrefsStore prefs = this.prefs;
        // Returns false while prefs is still unset.
        return prefs != null && !prefs.getString("pending_pairing", "").isEmpty();
    }

    public final void showTermsDialog() {
        if (isFinishing() || isDestroyed()) return;
        // Assigning confirmDialog2 before show() makes a second call a no-op while the dialog is
        // open.
        if (confirmDialog2 != null && confirmDialog2.isShowing()) return;
        LinearLayout body = createTextColumn();
        body.setPadding(dpToPx(20), dpToPx(12), dpToPx(20), dpToPx(12));
        body.addView(makeTextView(L10n.translate(
                "Editor: Example Print SRL · CUI 00000000 · J0000000000000\n" +
                "Str. Exemplului nr. 1, Oraș, România\ncontact@print.example"),
                12, -10193781, false));
        addSpacer(body, 12);
        final TextView statusText = makeTextView(L10n.translate("Se verifică documentele de pe docs.example…"),
                14, -15454656, false);
        body.addView(statusText);
        Button terms = createStyledButton(L10n.translate("Termeni și condiții"), true, null);
        Button privacy = createStyledButton(L10n.translate("Politica de confidențialitate"), false, null);
        Button retry = createStyledButton(L10n.translate("Încearcă din nou"), false, null);
        body.addView(terms);
        body.addView(privacy);
        body.addView(retry);
        // Terms and privacy start hidden. The check task holds these buttons and the status text.
        terms.setVisibility(View.GONE);
        privacy.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(L10n.translate("Termeni și confidențialitate"))
                .setView(scroll)
                .setPositiveButton(L10n.translate("Închide"), null)
                .create();
        // Each dialog gets its own executor, handed to the dismiss listener and the check task.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        dialog.setOnDismissListener(new DismissListener2(this, executor, dialog, 0));
        final LegalDocsCheckTask task = new LegalDocsCheckTask(this, dialog, executor,
                retry, terms, privacy, statusText);
        retry.setOnClickListener(new ActionClickListener2(1, task));
        confirmDialog2 = dialog;
        dialog.show();
        // The check starts immediately after show(). Retry reruns the same task.
        task.run();
    }

    public final Button createActionButton(String text, String iconName, View.OnClickListener clickListener) {
        // Icon-only button: the label goes into the tag and content description so it stays
        // identifiable and accessible.
        Button button = createStyledButton("", false, clickListener);
        button.setTag("action-" + text);
        button.setContentDescription(text);
        // Both minimum widths are zeroed so the button shrinks to the icon plus padding.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        button.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(iconName,
                -16746622, dpToPx(24)), null, null, null);
        button.setCompoundDrawablePadding(0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(570455938),
                createRoundedBackground(-853766, 12),
                createRoundedBackground(-1, 12)));
        return button;
    }
}
