package ro.solvador.print;

import app.scan.DispatchTask;

import app.printing.ActionClickListener;
import app.printing.AdsConsent;
import app.printing.AndroidCompat;
import app.printing.BackPressCallback;
import app.printing.CandidateCache;
import app.printing.EntitlementInfo;
import app.printing.InsetsListener2;
import app.printing.JobActionClickListener;
import app.printing.JobSession;
import app.printing.LanIppTransport;
import app.printing.LanSearchView;
import app.printing.LocalPrinterCatalog;
import app.printing.MainActivityTask;
import app.printing.MainMenuClickListener;
import app.printing.MotionSettings;
import app.printing.PrefsStore;
import app.printing.PrintDemoView;
import app.printing.PrintSupport;
import app.printing.PrinterDiagnostics;
import app.printing.PrinterPickerDialog;
import app.printing.PrivateQueueStore;
import app.printing.PromoCodeDialog;
import app.printing.PurchaseManager;
import app.printing.ScreenPanel;
import app.printing.ViewCleaner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    public static final int WARNING_COLOR = Color.rgb(176, 45, 48);
    /**
     * Each executor has a single thread, so tasks on it run one at a time in submit order. Being
     * static, they are shared by every instance of this activity.
     */
    public static final ExecutorService NETWORK_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService PRINT_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService LAN_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * These flags are static, so they are seen by every instance of this activity, not just the
     * current one.
     */
    public static final AtomicBoolean SYNC_RUNNING = new AtomicBoolean(false);
    public static final AtomicBoolean SEND_RUNNING = new AtomicBoolean();
    public Button primaryButton;
    public EditText emailInput;
    public EditText passwordInput;
    public boolean busy;
    public boolean statusIsWarning;
    public boolean demoShown;
    public boolean loginMode;
    public DispatchTask backCallbackHandle;
    public boolean inForeground;
    public boolean refreshQueued;
    public ScreenPanel screenPanel;
    public boolean lanSearching;
    public CandidateCache candidateCache;
    public boolean syncing;
    public LanSearchView lanSearchView;
    public LinearLayout lanResults;
    public DispatchTask pendingTask;
    public JSONObject accountState;
    public PrefsStore prefs;
    public PurchaseManager purchaseManager;
    public LinearLayout root;
    public LinearLayout content;
    public PrinterPickerDialog printerPicker;
    public LinearLayout navBar;
    public PromoCodeDialog promoCodeDialog;
    public ScrollView scrollView;
    public AlertDialog activeDialog;
    public PrintDemoView demoView;
    public AlertDialog languageDialog;
    public boolean reducedMotion;
    public AlertDialog confirmDialog;
    public long lastSyncAt;
    public final AtomicBoolean refreshing = new AtomicBoolean();
    public String scope = "";
    public final MainActivityTask refreshTask = new MainActivityTask(this, 6);
    public String returnScreen = "send";
    public String lastRenderKey = "";
    public JSONArray devices = new JSONArray();
    public String pendingAction;
    public String pendingCode;
    public String pendingMessage;
    public final ArrayList historyItems;
    public String screen;
    public String statusMessage;
    public String busyMessage;
    public String lanMessage;
    public String lanFilter;
    public final MainActivityTask syncTask;
    public final MainActivityTask pollTask;
    public final MainActivityTask lanTask;
    public String emailDraft;
    public String passwordDraft;

    /**
     * Rebuilds the whole screen from current state on every call. It does nothing once the
     * activity is finishing or destroyed, or before prefs is set, because every branch below reads
     * prefs.
     */
    public final void renderScreen() {
        if (this.isFinishing() || this.isDestroyed() || this.prefs == null) return;
        // Network state is refreshed before the key and the screen are built, so the screen
        // reflects the network as it is now.
        LocalPrinterCatalog.refreshNetworkState(this, LanIppTransport.findUsableNetwork(this));
        // The same key means the same screen is rebuilt, so its scroll position is kept.
        final String key = this.safeScope() + "|" + (("private_queue".equals(this.screen) || "local_printers".equals(this.screen)) ? this.screen : this.hasPendingPairing() ? "pairing" : !this.hasAccount() ? this.loginMode ? "auth" : "welcome" : this.screen);
        // Scroll is kept only when the key matches the last render. Rendering "scope|send" twice
        // keeps the offset, but moving to "scope|history" starts at 0.
        final int scrollY = key.equals(this.lastRenderKey) && this.scrollView != null ? this.scrollView.getScrollY() : 0;
        this.lastRenderKey = key;
        if (this.content != null) {
            // The old content is cleaned and released before the tree is replaced. Only the demo
            // view below is carried over to the new tree.
            ViewCleaner.clean(this.content);
            this.releaseViews(this.content);
        }
        // These fields point into the old tree. They are cleared so nothing writes to detached
        // views, and only the local printers branch sets them again.
        this.lanSearchView = null;
        this.lanResults = null;
        this.lanFilter = "";
        this.screenPanel = null;
        // The preview shows on the how-it-works screen, or on send for a first-time visitor: no
        // account, not in login mode, and no saved account_id. It never shows during pairing.
        boolean showPreview = !this.hasPendingPairing() && ("how_it_works".equals(this.screen) || "send".equals(this.screen) && !this.hasAccount() && !this.loginMode && this.prefs.getSecret("account_id", "").isEmpty());
        // The demo view is reused across renders. It must leave its old parent before it is added
        // to the new content, because Android rejects adding a view that already has a parent.
        if (this.demoView != null) {
            if (!showPreview) this.demoView.setShown(false);
            if (this.demoView.getParent() instanceof ViewGroup) ((ViewGroup) this.demoView.getParent()).removeView(this.demoView);
        }
        // A new root is built on every render and installed by setContentView near the end.
        this.root = this.createPageLayout();
        this.root.setBackgroundColor(-853766);
        this.root.setOnApplyWindowInsetsListener(new InsetsListener2(0));
        LinearLayout linearLayout = this.createRowLayout();
        linearLayout.setGravity(16);
        linearLayout.setPadding(this.dpToPx(16), this.dpToPx(10), this.dpToPx(16), this.dpToPx(10));
        ImageView brand = new ImageView(this);
        brand.setImageResource(2131099675);
        brand.setContentDescription("Remote print - QR inteligente");
        linearLayout.addView((View) brand, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(this.dpToPx(30), this.dpToPx(30)));
        LinearLayout brandText = this.createPageLayout();
        brandText.setPadding(this.dpToPx(9), 0, 0, 0);
        brandText.addView((View) this.makeTextView("Remote print", 17, -15454656, true));
        // Header text priority: status message, then busy message (only while busy), then the sync
        // label, then the tagline.
        String headerStatus = !this.statusMessage.isEmpty() ? this.statusMessage : this.busy && !this.busyMessage.isEmpty() ? this.busyMessage : this.syncing ? L10n.tr("Sincronizare\u2026") : "QR INTELIGENTE";
        // Warning colour is used only when a status message is shown and flagged as a warning.
        TextView status = this.makeTextView(headerStatus, 12, !this.statusMessage.isEmpty() && this.statusIsWarning ? WARNING_COLOR : -10193781, false);
        status.setTag((Object) "header-status");
        status.setSingleLine(true);
        status.setMinHeight(this.dpToPx(20));
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setAccessibilityLiveRegion(1);
        // Only a status message gets the icon, the spoken hint and the tap handler. Busy and sync
        // text stay plain.
        if (!this.statusMessage.isEmpty()) {
            this.setIconDrawable(status, this.statusIsWarning ? "warning" : "help", this.statusIsWarning ? WARNING_COLOR : -16746622, 14);
            status.setContentDescription((CharSequence) (this.statusMessage + L10n.tr(" Atinge pentru mesajul complet.")));
            status.setOnClickListener((View.OnClickListener) new ActionClickListener(this, 24));
            status.setFocusable(true);
        }
        brandText.addView((View) status, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, -2));
        linearLayout.addView((View) brandText, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(0, -2, 1.0f));
        JSONObject prefilledReport;
        // lastReport is read while holding the PrinterDiagnostics class monitor, so a writer using
        // the same lock cannot interleave with this read.
        synchronized (PrinterDiagnostics.class) {
            prefilledReport = PrinterDiagnostics.copyReport(PrinterDiagnostics.lastReport);
        }
        TextView apkVersion = this.makeTextView("1.1.1", 10, -16746622, true);
        apkVersion.setTag((Object) "header-badge");
        apkVersion.setPadding(this.dpToPx(10), this.dpToPx(6), this.dpToPx(10), this.dpToPx(6));
        apkVersion.setBackground(this.createRoundedBackground(-1, 30));
        FrameLayout apkFrame = new FrameLayout(this);
        apkFrame.addView((View) apkVersion, (ViewGroup.LayoutParams) new FrameLayout.LayoutParams(-2, -2, 17));
        ProgressBar syncSpinner = new ProgressBar(this);
        syncSpinner.setIndeterminateTintList(ColorStateList.valueOf(-16746622));
        syncSpinner.setTag((Object) "header-spinner");
        apkFrame.addView((View) syncSpinner, (ViewGroup.LayoutParams) new FrameLayout.LayoutParams(this.dpToPx(22), this.dpToPx(22), 17));
        // Uses the same condition that puts the busy or sync text in the header, so spinner and
        // text always agree.
        boolean isSyncingHeader = this.busy && !this.busyMessage.isEmpty() || this.syncing;
        // The spinner and the version badge take opposite visibilities, so exactly one shows
        // inside the fixed 54x32 dp frame and the header does not shift.
        syncSpinner.setVisibility(isSyncingHeader ? 0 : 4);
        syncSpinner.setImportantForAccessibility(2);
        apkVersion.setVisibility(isSyncingHeader ? 4 : 0);
        linearLayout.addView((View) apkFrame, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(this.dpToPx(54), this.dpToPx(32)));
        this.root.addView((View) linearLayout);
        ScrollView scroll = new ScrollView(this);
        // Fill the viewport so short screens still stretch to the bottom of the scroll area.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        this.scrollView = scroll;
        this.content = this.createPageLayout();
        this.content.setPadding(this.dpToPx(16), this.dpToPx(8), this.dpToPx(16), this.dpToPx(24));
        scroll.addView((View) this.content);
        this.root.addView((View) scroll, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // Shortcut to the technical report when a printer connection failed.
        if (prefilledReport != null && this.statusIsWarning && !this.busy) {
            LinearLayout helpCard = this.createCardLayout();
            helpCard.setTag((Object) "printer-connection-help");
            helpCard.setBackground(this.createRoundedBackground(-3605, 18));
            TextView helpTitle = this.makeTextView(L10n.tr("Ai nevoie de ajutor la conectare?"), 17, WARNING_COLOR, true);
            this.setIconDrawable(helpTitle, "help", WARNING_COLOR, 24);
            helpCard.addView((View) helpTitle);
            this.addSpacer(helpCard, 8);
            helpCard.addView((View) this.makeTextView(L10n.tr("Trimite raportul tehnic \u0219i ne aju\u021bi s\u0103 corect\u0103m conectarea la imprimant\u0103."), 13, -10193781, false));
            this.addSpacer(helpCard, 10);
            helpCard.addView((View) this.createHelpButton(prefilledReport));
            this.content.addView((View) helpCard);
            this.addSpacer(this.content, 14);
        }
        // Each branch breaks out of this block after building its content, so only one screen is
        // drawn. The nav bar and back handling below run for all of them.
        block88: {
            if ("local_printers".equals(this.screen)) {
                LocalPrinterCatalog.refreshNetworkState(this, LanIppTransport.findUsableNetwork(this));
                // Back goes to send while onboarding is pending ("1") or without an account.
                // Otherwise it goes to printers.
                this.addHeaderRow(L10n.tr("Direct la imprimant\u0103"), "1".equals(this.prefs.getSecret("onboarding_pending_v2", "")) || !this.hasAccount() ? "send" : "printers", "more", (View.OnClickListener) new MainMenuClickListener(this, 14));
                TextView networkStatus = this.makeTextView(L10n.tr("Re\u021beaua curent\u0103"), 13, -10193781, false);
                this.setIconDrawable(networkStatus, "wifi", -16746622, 22);
                this.content.addView((View) networkStatus);
                this.addSpacer(this.content, 14);
                // The live discovery card needs both a running search and a candidate cache.
                // Without the cache, the screen falls back to the stored list.
                if (lanSearching && candidateCache != null) {
                    LinearLayout discovery = this.createCardLayout();
                    discovery.setPadding(this.dpToPx(12), this.dpToPx(4), this.dpToPx(12), this.dpToPx(14));
                    lanSearchView = new LanSearchView(this, candidateCache);
                    discovery.addView((View) lanSearchView, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, this.dpToPx(200)));
                    TextView window = this.makeTextView(L10n.tr("C\u0103utarea se opre\u0219te automat dup\u0103 20 secunde."), 11, -10193781, false);
                    window.setGravity(17);
                    discovery.addView((View) window);
                    this.content.addView((View) discovery);
                    this.addSpacer(this.content, 12);
                }
                // The LAN message is shown only after a search has ended, never while it runs.
                if (!lanSearching && !lanMessage.isEmpty()) {
                    this.content.addView((View) this.makeTextView(lanMessage, 13, -10193781, false));
                    this.addSpacer(this.content, 12);
                }
                lanResults = this.createPageLayout();
                lanResults.setTag((Object) "lan-discovery-results");
                this.content.addView((View) lanResults);
                // During a search the list is a snapshot of the live cache. Otherwise it comes
                // from dtJson.
                JSONArray discoveredPrinters = lanSearching && candidateCache != null ? this.snapshotCandidates(candidateCache) : this.dtJson();
                this.renderDiscoveredPrinters(discoveredPrinters);
                if (lanSearching) {
                    // The search view count matches exactly the rows just rendered.
                    if (lanSearchView != null) lanSearchView.setCount(discoveredPrinters.length());
                    this.showPrintHelpGuide();
                } else {
                    // The "nothing found" hint appears only when the list is empty and no other
                    // LAN message already explains why.
                    if (discoveredPrinters.length() == 0 && lanMessage.isEmpty()) {
                        this.addSectionText(L10n.tr("Nu am g\u0103sit \u00eenc\u0103 o imprimant\u0103. Verific\u0103 re\u021beaua \u0219i porne\u0219te imprimanta."));
                    }
                    this.addSpacer(this.content, 8);
                    Button scan = this.createStyledButton(L10n.tr("Caut\u0103 din nou"), false, (View.OnClickListener) new MainMenuClickListener(this, 15));
                    this.setIconDrawable(scan, "search", -16746622, 23);
                    this.content.addView((View) scan);
                    this.addSpacer(this.content, 10);
                    this.content.addView((View) this.makeTextView(L10n.tr("Imprimantele deja asociate r\u0103m\u00e2n doar \u00een lista ta de imprimante."), 11, -10193781, false));
                    this.addSpacer(this.content, 14);
                    this.showPrintHelpGuide();
                    this.content.addView((View) this.createStyledButton(L10n.tr("Preferi prin calculator?"), false, (View.OnClickListener) new MainMenuClickListener(this, 16)));
                }
                break block88;
            }
            if ("private_queue".equals(this.screen)) {
                this.renderHistory();
                break block88;
            }
            // A pending pairing outranks every account screen, matching the "pairing" key chosen
            // above.
            if (this.hasPendingPairing()) {
                this.addSectionTitle(L10n.tr("Conectare la calculator"));
                try {
                    // An empty saved request leaves po null. That, like a malformed one, ends in
                    // the catch below, which shows the unreadable-request text.
                    final String ps = this.prefs.getSecret("pending_pairing", "");
                    JSONObject po = ps.isEmpty() ? null : new JSONObject(ps);
                    JSONObject poResponse = po.optJSONObject("response");
                    // No server response yet means the request is still being sent, shown as
                    // "requesting".
                    final String pState = poResponse == null ? "requesting" : poResponse.optString("status");
                    LinearLayout pc = this.createCardLayout();
                    // Checks run in this order: expired or rejected, then auto-paused, then a
                    // retry_at still in the future, then no response yet, and only then the
                    // connecting state.
                    if ("expired".equals(pState) || "rejected".equals(pState)) {
                        pc.addView((View) this.makeTextView("rejected".equals(pState) ? L10n.tr("Conectarea a fost refuzat\u0103") : L10n.tr("Codul a expirat"), 20, -15454656, true));
                        this.addSpacer(pc, 12);
                        pc.addView((View) this.makeTextView(L10n.tr("Genereaz\u0103 un cod nou \u00een Windows pentru a \u00eencerca din nou."), 14, -10193781, false));
                    } else if (po.optBoolean("auto_paused")) {
                        pc.addView((View) this.makeTextView(L10n.tr("Verificarea automat\u0103 este oprit\u0103"), 18, -15454656, true));
                        this.addSpacer(pc, 10);
                        pc.addView((View) this.makeTextView(L10n.tr("Serverul a refuzat cererea. Dup\u0103 rezolvarea problemei, po\u021bi verifica manual aceea\u0219i solicitare sau o po\u021bi \u00eenchide local. Identitatea nu este schimbat\u0103 automat."), 14, -10193781, false));
                    } else if (po.optLong("retry_at") > System.currentTimeMillis()) {
                        pc.addView((View) this.makeTextView(L10n.tr("A\u0219tept\u0103m \u00eenainte de o nou\u0103 verificare"), 18, -15454656, true));
                        this.addSpacer(pc, 10);
                        pc.addView((View) this.makeTextView(L10n.tr("Serverul sau conexiunea cere o pauz\u0103. Cererea securizat\u0103 este p\u0103strat\u0103; aplica\u021bia nu trimite solicit\u0103ri repetate \u00een acest interval."), 14, -10193781, false));
                    } else if (poResponse == null) {
                        pc.addView((View) this.makeTextView(L10n.tr("Preg\u0103tim solicitarea de conectare"), 18, -15454656, true));
                        this.addSpacer(pc, 10);
                        pc.addView((View) this.makeTextView(L10n.tr("Dac\u0103 internetul se \u00eentrerupe, re\u00eencercarea folose\u0219te aceea\u0219i solicitare securizat\u0103."), 14, -10193781, false));
                    } else {
                        pc.addView((View) this.makeTextView(poResponse.optString("device_name", L10n.tr("Calculator")), 18, -15454656, true));
                        this.addSpacer(pc, 18);
                        pc.addView((View) this.makeTextView(L10n.tr("Se conecteaz\u0103\u2026 P\u0103streaz\u0103 aplica\u021bia Windows deschis\u0103."), 15, -15454656, false));
                        // The older-Windows help appears once more than 10000 ms (10 s) have
                        // passed since started_at. With started_at missing it defaults to 0, so
                        // the button shows at once.
                        if (System.currentTimeMillis() - po.optLong("started_at", 0L) > 10000L) {
                            this.addSpacer(pc, 12);
                            pc.addView((View) this.createStyledButton(L10n.tr("Ajutor pentru Windows mai vechi"), false, new JobActionClickListener(this, poResponse, 4)));
                        }
                    }
                    this.content.addView((View) pc);
                    this.addSpacer(this.content, 16);
                    // Expired and rejected are final states, so no retry is offered; a new code
                    // must be generated.
                    if (!"expired".equals(pState) && !"rejected".equals(pState)) {
                        Button retry = this.createStyledButton(L10n.tr("Verific\u0103 din nou"), false, (View.OnClickListener) new MainMenuClickListener(this, 12));
                        // Retry stays disabled while busy and until the queue store says a retry
                        // is due.
                        retry.setEnabled(!this.busy && new PrivateQueueStore(this.prefs).isRetryDue(false));
                        this.content.addView((View) retry);
                    }
                    // Closing the pairing is offered in every state, including expired and
                    // rejected.
                    this.content.addView((View) this.createStyledButton(L10n.tr("\u00cenchide asocierea"), false, (View.OnClickListener) new MainMenuClickListener(this, 13)));
                }
                catch (Exception pairingUiError) {
                    this.addSectionText(L10n.tr("Solicitarea salvat\u0103 nu poate fi citit\u0103. \u00cenchide aplica\u021bia \u0219i \u00eencearc\u0103 din nou."));
                }
                break block88;
            }
            // The screen switch runs only with an account that cannot send documents yet. Without
            // an account, login mode shows the recovery form. Every other case gets the connection
            // panel.
            if (this.hasAccount() && !this.canSendDocuments()) {
                switch (this.screen) {
                    case "printers": {
                        this.renderPrinterList();
                        break;
                    }
                    case "plan": {
                        this.addHeaderRow(L10n.tr("Planul meu"), "settings", "refresh", null);
                        this.renderPlanSection(true);
                        break;
                    }
                    case "history": {
                        this.renderHistory();
                        break;
                    }
                    case "settings": {
                        this.addSectionTitle(L10n.tr("Set\u0103ri"));
                        this.addSectionHeader(L10n.tr("Conectare"));
                        this.content.addView((View) this.createIconRow(L10n.tr("Calculatoare"), L10n.tr("Asociaz\u0103 sau gestioneaz\u0103 calculatoarele"), "computer", (View.OnClickListener) new ActionClickListener(this, 7)));
                        this.content.addView((View) this.createIconRow(L10n.tr("Imprimante \u00een re\u021beaua local\u0103"), L10n.tr("Caut\u0103, verific\u0103 sau adaug\u0103 o adres\u0103 IP"), "printer", (View.OnClickListener) new ActionClickListener(this, 8)));
                        this.addSpacer(this.content, 12);
                        this.addSectionHeader(L10n.tr("Preferin\u021be"));
                        String appLanguage = L10n.currentLanguage(this);
                        // An empty language code means the app follows the phone's language.
                        String languageSummary = appLanguage.isEmpty() ? L10n.tr("Limba telefonului") : L10n.LANGUAGE_NAMES[Arrays.asList(L10n.LANGUAGE_CODES).indexOf(appLanguage)];
                        this.content.addView((View) this.createIconRow(L10n.tr("Limba aplica\u021biei"), languageSummary, "settings", (View.OnClickListener) new ActionClickListener(this, 9)));
                        this.content.addView((View) this.createIconRow(L10n.tr("Imprimare din alte aplica\u021bii"), L10n.tr("Adaug\u0103 Remote print \u00een meniul Imprimare"), "printer", (View.OnClickListener) new ActionClickListener(this, 10)));
                        this.content.addView((View) this.createIconRow(L10n.tr("Notific\u0103ri despre documente"), L10n.tr("Urm\u0103re\u0219te coada \u0219i pa\u0219ii necesari"), "notification", (View.OnClickListener) new ActionClickListener(this, 11)));
                        EntitlementInfo settingsPlan = PrintSupport.loadPlanSnapshot(this.prefs);
                        // With no stored plan snapshot, the row asks the user to check pages
                        // instead of naming a plan.
                        this.content.addView((View) this.createIconRow(L10n.tr("Planul meu"), L10n.tr(settingsPlan == null ? "Verific\u0103 paginile disponibile" : settingsPlan.isPremium() ? "Premium \u00b7 f\u0103r\u0103 limit\u0103 lunar\u0103 pe acest telefon" : "Free \u00b7 10 pagini pe lun\u0103 pe acest telefon"), "plan", (View.OnClickListener) new ActionClickListener(this, 12)));
                        this.content.addView((View) this.createIconRow(L10n.tr("Cum func\u021bioneaz\u0103"), L10n.tr("De la telefon la imprimanta ta"), "help", (View.OnClickListener) new ActionClickListener(this, 13)));
                        if (AdsConsent.hasGoogleAppId(this)) {
                            this.content.addView((View) this.createIconRow(L10n.tr("M\u0103surarea reclamelor"), L10n.tr(AdsConsent.isConsentEnabled(this) ? "Activat\u0103 cu acordul t\u0103u" : "Dezactivat\u0103"), "settings", (View.OnClickListener) new ActionClickListener(this, 14)));
                        }
                        this.addSpacer(this.content, 16);
                        this.addSectionHeader(L10n.tr("Despre aplica\u021bie"));
                        this.content.addView((View) this.makeTextView("Remote print - QR inteligente \u00b7 1.1.1", 13, -10193781, false));
                        this.content.addView((View) this.makeTextView(L10n.tr("Editor: GOIC SRL \u00b7 qri.ro"), 13, -10193781, false));
                        // The support ID comes from the plan snapshot when there is one. Otherwise
                        // the first-open ID is used, and the row is hidden when that is empty.
                        String supportId = settingsPlan == null ? this.prefs.getSecret("first_open_public_id", "") : settingsPlan.installationId;
                        if (!supportId.isEmpty()) {
                            TextView supportView = this.makeTextView(L10n.tr("ID pentru suport: ") + supportId, 11, -10193781, false);
                            supportView.setTextIsSelectable(true);
                            this.content.addView((View) supportView);
                        }
                        this.addSpacer(this.content, 8);
                        this.content.addView((View) this.createIconRow(L10n.tr("Licen\u021be componente"), "", "pdf", (View.OnClickListener) new ActionClickListener(this, 15)));
                        this.content.addView((View) this.createIconRow(L10n.tr("Termeni \u0219i confiden\u021bialitate"), L10n.tr("Documentele GOIC SRL de pe qri.ro"), "pdf", (View.OnClickListener) new ActionClickListener(this, 16)));
                        this.addSpacer(this.content, 16);
                        this.content.addView((View) this.makeTextView(L10n.tr("Conexiune securizat\u0103 \u2022 qri.ro"), 12, -10193781, false));
                        this.addSpacer(this.content, 8);
                        this.content.addView((View) this.makeTextView(L10n.tr("Info: evit\u0103 documentele confiden\u021biale. Transferul folose\u0219te temporar serverul QRI."), 11, -10193781, false));
                        break;
                    }
                    case "devices": {
                        this.addHeaderRow(L10n.tr("Calculatoare"), "settings", "refresh", (View.OnClickListener) new MainMenuClickListener(this, 5));
                        this.addSectionText(L10n.tr("Pentru un calculator nou, instaleaz\u0103 aplica\u021bia de pe qri.ro/print \u0219i scaneaz\u0103 codul QR afi\u0219at \u00een Windows."));
                        this.content.addView((View) this.createStyledButton(L10n.tr("Scaneaz\u0103 codul QR"), true, (View.OnClickListener) new MainMenuClickListener(this, 6)));
                        this.content.addView((View) this.createStyledButton(L10n.tr("Introdu codul manual"), false, (View.OnClickListener) new MainMenuClickListener(this, 7)));
                        this.addSpacer(this.content, 8);
                        // Two spacers give a 22 dp gap (8 + 14) before the device list.
                        this.addSpacer(this.content, 14);
                        // With no devices, only the info row is shown and the loop below adds
                        // nothing.
                        if (this.devices.length() == 0) {
                            this.addInfoRow(L10n.tr("\u00cenc\u0103 nu ai un calculator asociat."), L10n.tr("Instaleaz\u0103 aplica\u021bia pe Windows \u0219i scaneaz\u0103 codul afi\u0219at."));
                        }
                        for (int deviceIndex = 0; deviceIndex < this.devices.length(); ++deviceIndex) {
                            JSONObject device = this.devices.optJSONObject(deviceIndex);
                            // Entries that are not JSON objects are skipped rather than drawn as
                            // empty cards.
                            if (device == null) continue;
                            LinearLayout card = this.createCardLayout();
                            TextView name = this.makeTextView(device.optString("name", L10n.tr("Calculator")), 21, -15454656, true);
                            this.setIconDrawable(name, "computer", -16746622, 25);
                            card.addView((View) name);
                            this.addSpacer(card, 6);
                            boolean online = device.optBoolean("online");
                            // Offline devices also show when they were last seen. Online ones show
                            // only the dot.
                            card.addView((View) this.makeTextView(online ? L10n.tr("\u25cf  Online") : L10n.tr("\u25cb  Offline \u2022 ") + this.formatTimestamp(device.optString("last_seen_at")), 13, online ? -16746622 : -10193781, false));
                            JSONArray printers = device.optJSONArray("printers");
                            this.addSpacer(card, 12);
                            // A missing printers array is treated the same as an empty one.
                            if (printers == null || printers.length() == 0) {
                                card.addView((View) this.makeTextView(L10n.tr("Activeaz\u0103 partajarea imprimantelor din aplica\u021bia Windows."), 14, -10193781, false));
                            } else {
                                for (int printerIndex = 0; printerIndex < printers.length(); ++printerIndex) {
                                    JSONObject printer = printers.optJSONObject(printerIndex);
                                    if (printer == null) continue;
                                    TextView printerName = this.makeTextView(printer.optString("name") + (printer.optBoolean("is_qri_default") ? L10n.tr(" \u2022 aleas\u0103 pe telefon") : "") + (printer.optBoolean("is_virtual") ? L10n.tr(" \u2022 virtual\u0103") : ""), 14, -15454656, false);
                                    this.setIconDrawable(printerName, "printer", -16746622, 21);
                                    card.addView((View) printerName);
                                    this.addSpacer(card, 6);
                                }
                            }
                            this.addSpacer(card, 8);
                            card.addView((View) this.createStyledButton(L10n.tr("Deconecteaz\u0103 calculatorul\u2026"), false, new JobActionClickListener(this, device, 2)));
                            this.content.addView((View) card);
                            this.addSpacer(this.content, 14);
                        }
                        break;
                    }
                    case "how_it_works": {
                        this.addHeaderRow(L10n.tr("Cum func\u021bioneaz\u0103"), this.returnScreen, "refresh", null);
                        // The demo view is created once and then reused. Reduced motion is OR-ed
                        // into its settings, so a render never clears a flag that is already set.
                        if (this.demoView == null) {
                            PrintDemoView demo = this.demoView = new PrintDemoView(this);
                            boolean reduced = this.reducedMotion;
                            MotionSettings motion = demo.motion;
                            motion.reduceMotion |= reduced;
                            motion.pauseAnimation = reduced | motion.pauseAnimation;
                        }
                        this.content.addView((View) this.demoView, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, -2));
                        this.addSpacer(this.content, 12);
                        // Visibility is applied after the view is attached, since it may have been
                        // hidden during cleanup above.
                        this.demoView.setShown(this.demoShown);
                        this.addSectionText(L10n.tr("Documentul pleac\u0103 de pe telefon, ajunge la calculatorul asociat \u0219i este predat imprimantei alese."));
                        this.content.addView((View) this.createIconRow(L10n.tr("1. Conecteaz\u0103 calculatorul"), L10n.tr("Instaleaz\u0103 Remote print de pe qri.ro/print \u0219i scaneaz\u0103 codul QR"), "qr", (View.OnClickListener) new MainMenuClickListener(this, 2)));
                        this.content.addView((View) this.createIconRow(L10n.tr("2. Alege imprimanta"), L10n.tr("O po\u021bi schimba ap\u0103s\u00e2nd cardul din Printeaz\u0103"), "printer", (View.OnClickListener) new MainMenuClickListener(this, 3)));
                        this.content.addView((View) this.createIconRow(L10n.tr("3. Trimite documentul"), L10n.tr("Printeaz\u0103 din aplica\u021bie sau Distribuie c\u0103tre Remote print"), "pdf", (View.OnClickListener) new MainMenuClickListener(this, 4)));
                        this.addSpacer(this.content, 12);
                        this.addSectionText(L10n.tr("Dac\u0103 destina\u021bia nu este disponibil\u0103, documentul a\u0219teapt\u0103 \u00een coad\u0103. Urm\u0103re\u0219te starea lui \u00een Activitate."));
                        this.content.addView((View) this.makeTextView(L10n.tr("Info: evit\u0103 documentele confiden\u021biale. Transferul folose\u0219te temporar serverul QRI."), 11, -10193781, false));
                        break;
                    }
                    default: {
                        this.renderFallback();
                        break;
                    }
                }
            } else if (this.loginMode) {
                this.content.addView((View) this.createStyledButton(L10n.tr("\u00cenapoi la conectare QR"), false, (View.OnClickListener) new MainMenuClickListener(this, 8)));
                this.addSectionTitle(L10n.tr("Recupereaz\u0103 contul existent"));
                this.addSectionText(L10n.tr("Folose\u0219te datele contului t\u0103u anterior pentru a p\u0103stra asocierea \u0219i documentele."));
                LinearLayout auth = this.createCardLayout();
                // A typed draft wins over the saved e-mail, so re-rendering does not wipe what the
                // user entered.
                this.emailInput = this.addTextInput(auth, L10n.tr("E-mail"), this.emailDraft.isEmpty() ? this.prefs.getSecret("email", "") : this.emailDraft, 33);
                // The password field refills only from the in-memory draft, never from prefs.
                this.passwordInput = this.addTextInput(auth, L10n.tr("Parol\u0103"), this.passwordDraft, 129);
                this.addSpacer(auth, 10);
                auth.addView((View) this.createStyledButton(L10n.tr("Autentificare"), true, (View.OnClickListener) new MainMenuClickListener(this, 9)));
                this.content.addView((View) auth);
                this.addSpacer(this.content, 12);
                this.addSpacer(this.content, 22);
                TextView secure = this.makeTextView(L10n.tr("Conexiune securizat\u0103 \u2022 qri.ro"), 12, -10193781, false);
                secure.setGravity(17);
                this.content.addView((View) secure);
                this.addSpacer(this.content, 14);
                this.addSectionText(L10n.tr("Beta \u2022 PDF p\u00e2n\u0103 la 20 MiB\nImprimanta se asociaz\u0103 din aplica\u021bia Windows."));
                // A PDF already chosen before login is mentioned, so the user knows it will still
                // be there after signing in.
                if (new File(this.getFilesDir(), "selected.pdf").isFile()) {
                    this.addSectionText(L10n.tr("PDF preg\u0103tit: ") + this.prefs.getSecret("pdf_name", "Document.pdf") + L10n.tr(". \u00cel po\u021bi trimite dup\u0103 autentificare."));
                }
            } else {
                this.refreshConnectionPanel();
            }
        }
        boolean isLoggedIn = this.hasAccount();
        boolean isPairingRequest = this.hasPendingPairing();
        // The bottom nav bar appears only when logged in, not pairing, and not in pending
        // onboarding.
        if (isLoggedIn && !isPairingRequest && !"1".equals(this.prefs.getSecret("onboarding_pending_v2", ""))) {
            View separator = new View(this);
            separator.setBackgroundColor(-1773838);
            this.root.addView(separator, (ViewGroup.LayoutParams)new LinearLayout.LayoutParams(-1, this.dpToPx(1)));
            this.navBar = this.createRowLayout();
            this.navBar.setPadding(this.dpToPx(10), this.dpToPx(6), this.dpToPx(10), this.dpToPx(6));
            this.navBar.setBackgroundColor(-1);
            this.addNavButton("send", L10n.tr("Printeaz\u0103"));
            this.addNavButton("history", L10n.tr("Activitate"));
            this.addNavButton("settings", L10n.tr("Set\u0103ri"));
            this.root.addView((View)this.navBar);
        } else if ("private_queue".equals(this.screen)) {
            this.content.addView((View) this.createStyledButton(L10n.tr("\u00cenapoi la conectare"), false, new ActionClickListener(this, 25)));
        }
        this.setContentView(this.root);
        // Insets are requested again because the root is new, so InsetsListener2 gets the current
        // insets.
        this.root.requestApplyInsets();
        // On API 33 and later, the handle from the previous render is run and dropped before a new
        // one is made, so each render leaves at most one handle.
        if (Build.VERSION.SDK_INT >= 33) {
            if (this.backCallbackHandle != null) {
                this.backCallbackHandle.run();
                this.backCallbackHandle = null;
            }
            // A back callback is added only when currentScreenName returns a screen.
            if (this.currentScreenName() != null) {
                BackPressCallback callback = new BackPressCallback(this, 0);
                AndroidCompat.registerBackCallback(this.getOnBackInvokedDispatcher(), callback);
                this.backCallbackHandle = new DispatchTask(10, this, callback);
            }
        }
        final LinearLayout post = this.content;
        // Posted so it runs after the new tree is attached. scrollY is 0 unless the key matched
        // the previous render.
        scroll.post(new JobSession(this, scroll, scrollY, key, post));
    }
}
