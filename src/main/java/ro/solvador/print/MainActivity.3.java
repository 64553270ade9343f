package ro.solvador.print;

import app.common.ActivityLauncher;
import app.legal.LegalDocs;
import app.printing.ActionClickListener;
import app.printing.AppPrefs;
import app.printing.Base64Url;
import app.printing.BillingHelper;
import app.printing.CandidateCache;
import app.printing.DialogClickHandler;
import app.printing.DocumentImporter;
import app.printing.EndpointAddress;
import app.printing.EntitlementInfo;
import app.printing.EntitlementStore;
import app.printing.IconDrawable;
import app.printing.IgnoreClickListener;
import app.printing.LanIppTransport;
import app.printing.LanPrinterUtils;
import app.printing.LanSearchView;
import app.printing.LinkSet;
import app.printing.LocalIntakeUtils;
import app.printing.LocalPrinterCatalog;
import app.printing.MainActivityTask;
import app.printing.NavClickListener;
import app.printing.PairingManager;
import app.printing.PaywallState;
import app.printing.PrintJobRunner;
import app.printing.PrinterActionListener;
import app.printing.PrinterCapabilities2;
import app.printing.PrinterDiagnostics;
import app.printing.PrinterSearchView;
import app.printing.QueueKeys;
import app.printing.QueueSnapshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.net.Network;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the main screens: the send and queue sections, LAN printer discovery, the premium paywall
 * and the header status line.
 */
public final class MainActivity extends Activity {
    /**
     * Each executor has a single thread, so tasks submitted to the same one run one at a time in
     * submission order.
     */
    public static final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService importExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean actionRunning = new AtomicBoolean(false);
    public static final AtomicBoolean importPending = new AtomicBoolean(false);
    public static final AtomicLong generationCounter = new AtomicLong();
    public static final AtomicBoolean cameraGranted = new AtomicBoolean(false);
    public Button restoreButton;
    public Button primaryLinkButton;
    public Button secondaryLinkButton;
    public boolean busy;
    public boolean cancelled;
    public boolean resumed;
    public boolean initialized;
    public LanSearchView lanSearchView;
    public PairingManager pairingManager;
    public DocumentImporter documentImporter;
    public volatile int requestSerial;
    public boolean loading;
    public CandidateCache candidateCache;
    public boolean connecting;
    public PrinterSearchView printerSearchView;
    public long lastRefreshTime;
    public LinearLayout lanDiscoveryList;
    public ActivityLauncher activityLauncher;
    public JSONObject uiPrinters;
    public AppPrefs prefs;
    public BillingHelper billingHelper;
    public LinearLayout headerView;
    public LinearLayout contentView;
    public PaywallState paywall;
    public LinearLayout bottomNavView;
    public AlertDialog paywallDialog;
    public PrintJobRunner printJobRunner;
    public TextView messageView;
    public long lastPollTime;
    public Button subscribeButton;
    public final AtomicBoolean scanRunning = new AtomicBoolean();
    public String lastLocalDeviceKey = "";
    public String printersScope = "";
    public String printersKey = "";
    public String currentDay = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public String currentTab = "send";
    public final QueueSnapshot queueSnapshot;
    public String noticeText;
    public String currentScreen;
    public String statusMessage;
    public String detailText;
    public String lastDiscoveryKey;
    public final AtomicBoolean refreshInFlight;
    public final MainActivityTask scanRunnable;
    public final MainActivityTask fileCache;

    /**
     * Rebuilds the LAN discovery cards. The serialized device array is the change key, so an
     * identical list leaves the existing views untouched.
     */
    public final void renderDiscoveredPrinters(JSONArray devices) {
        if (lanDiscoveryList == null) return;
        String key = devices.toString();
        if (key.equals(lastDiscoveryKey)) return;
        lastDiscoveryKey = key;
        LinearLayout list = lanDiscoveryList;
        list.removeAllViews();
        // An empty list hides the container instead of leaving an empty gap.
        list.setVisibility(devices.length() == 0 ? View.GONE : View.VISIBLE);
        JSONObject localState = prefs.readState();
        Network activeNetwork = LanIppTransport.findUsableNetwork(this);
        for (int i = 0; i < devices.length(); i++) {
            JSONObject ch = devices.optJSONObject(i);
            JSONObject p = ch == null ? null : ch.optJSONObject("info");
            if (p == null) continue;
            LinearLayout card = createCardLayout();
            card.setTag("lan-discovery-card");
            card.setPadding(dpToPx(10), dpToPx(6), dpToPx(8), dpToPx(6));
            LinearLayout row = createRowLayout();
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(this);
            icon.setImageDrawable(new IconDrawable("printer", 0xFF007782, dpToPx(26)));
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(icon, new LinearLayout.LayoutParams(dpToPx(30), dpToPx(36)));
            LinearLayout body = createColumnLayout();
            body.setPadding(dpToPx(8), 0, dpToPx(4), 0);
            TextView title = makeTextView(LocalPrinterCatalog.printerDisplayName(p), 15, 0xFF142E40, true);
            body.addView(title);
            String raw = "";
            // An entry whose endpoint cannot be resolved keeps an empty raw URI and falls through
            // to the "Verifică" or "Conectează PC" actions below.
            try { raw = LocalIntakeUtils.endpointOf(p).uri; } catch (Exception ignored) {}
            row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(createActionButton(L10n.translate("Mai multe opțiuni"), "more", new IgnoreClickListener(activeNetwork, localState, ch, this)), new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
            card.addView(row);
            LinearLayout status = createRowLayout();
            status.setGravity(Gravity.CENTER_VERTICAL);
            String detailLabel = p.optBoolean("verified") && PrinterCapabilities2.isPrintable(p)
                ? L10n.translate(p.optBoolean("pdf_supported") ? "PDF compatibil" : "Conversie automată pe telefon") : L10n.translate("Neverificată");
            status.addView(makeTextView(detailLabel, 11, 0xFF64748B, false), new LinearLayout.LayoutParams(0, -2, 1));
            Button action;
            if (!raw.isEmpty()) {
                long now = System.currentTimeMillis();
                JSONObject candidate = ch == null ? null : ch.optJSONObject("info");
                if (candidate != null) {
                    // Uses last_observed, falling back to last_seen. A missing timestamp gives 0,
                    // which makes seen far larger than the window, so the alias swap is skipped. A
                    // negative value, a timestamp in the future, is also skipped.
                    long seen = now - ch.optLong("last_observed", ch.optLong("last_seen"));
                    // A recent, unverified secure mDNS entry is replaced by its single matching plain mDNS alias.
                    if (seen >= 0 && seen <= 120000L && !candidate.optBoolean("verified")) {
                        JSONArray aliases = ch.optJSONArray("aliases");
                        JSONObject sameService = null;
                        try {
                            EndpointAddress exact = LocalIntakeUtils.endpointOf(candidate);
                            if (exact.isSecure() && "mdns".equals(candidate.optString("source"))) {
                                JSONObject match = null;
                                boolean ambiguous = false;
                                // At most the first 96 aliases are examined.
                                for (int a = 0; aliases != null && a < Math.min(96, aliases.length()); a++) {
                                    JSONObject alias = aliases.optJSONObject(a);
                                    if (alias == null || !"mdns".equals(alias.optString("source"))) continue;
                                    EndpointAddress clear;
                                    try {
                                        clear = LocalIntakeUtils.endpointOf(alias);
                                    } catch (Exception ignored) {
                                        continue;
                                    }
                                    if (clear.isSecure()) continue;
                                    // A plain alias must share the exact address bytes and path
                                    // with the secure endpoint. Only the scheme and port may
                                    // differ.
                                    if (!Arrays.equals(exact.getAddress(), clear.getAddress())
                                            || !exact.path.equals(clear.path)) continue;
                                    String exactUuid = LocalIntakeUtils.normalizeUuid(candidate);
                                    String clearUuid = LocalIntakeUtils.normalizeUuid(alias);
                                    // Two non-empty UUIDs that differ rule the alias out. A
                                    // missing UUID on either side falls back to the name check
                                    // below.
                                    if (!exactUuid.isEmpty() && !clearUuid.isEmpty() && !exactUuid.equals(clearUuid)) continue;
                                    boolean sameUuid = !exactUuid.isEmpty() && exactUuid.equals(clearUuid);
                                    // Normalizes the service name, so "Office._ipps._tcp.local."
                                    // becomes "office". An alias named "Office._ipp._tcp"
                                    // normalizes to the same value.
                                    String exactName = candidate.optString("service_identity").trim().toLowerCase(Locale.ROOT)
                                            .replaceFirst("\\.$", "")
                                            .replaceFirst("\\._ipps?\\._tcp(?:\\.local)?$", "");
                                    if (!sameUuid) {
                                        if (exactName.isEmpty()) continue;
                                        String clearName = alias.optString("service_identity").trim().toLowerCase(Locale.ROOT)
                                                .replaceFirst("\\.$", "")
                                                .replaceFirst("\\._ipps?\\._tcp(?:\\.local)?$", "");
                                        if (!exactName.equals(clearName)) continue;
                                    }
                                    // A second matching alias with a different endpoint makes the
                                    // choice ambiguous, and no swap happens. A repeated alias with
                                    // the same endpoint does not count.
                                    if (match != null && !clear.equals(LocalIntakeUtils.endpointOf(match))) {
                                        ambiguous = true;
                                        break;
                                    }
                                    match = alias;
                                }
                                // Copied through its string form, so later changes to p do not
                                // write back into the cached alias.
                                if (!ambiguous && match != null) sameService = new JSONObject(match.toString());
                            }
                        } catch (Exception ignored) { sameService = null; }
                        if (sameService != null) candidate = sameService;
                    }
                }
                // From here p and the "Folosește" action use the swapped alias when one was
                // chosen.
                if (candidate != null) p = candidate;
                String endpoint = candidate == null ? raw : LocalIntakeUtils.endpointOf(candidate).uri;
                action = createStyledButton(L10n.translate("Folosește"), true, new PrinterActionListener(this, endpoint, p, 0));
                JSONArray aliases = ch.optJSONArray("aliases");
                JSONObject displayReport;
                // Lookup and copy run under the PrinterDiagnostics class lock. The card then
                // renders from the copy, outside the lock.
                synchronized (PrinterDiagnostics.class) {
                    JSONObject storedReport = null;
                    for (String stored : PrinterDiagnostics.reportsByRoute.keySet()) {
                        for (int a = 0; aliases != null && a < aliases.length(); a++) {
                            JSONObject alias = aliases.optJSONObject(a);
                            String aliasRoute = "windows";
                            try {
                                aliasRoute = LocalIntakeUtils.endpointOf(alias).uri;
                            } catch (Exception ignored) {}
                            // When several aliases have stored reports, the last match found wins.
                            if (stored.equals(aliasRoute)) storedReport = PrinterDiagnostics.reportsByRoute.get(stored);
                        }
                    }
                    displayReport = PrinterDiagnostics.copyReport(storedReport);
                }
                if (displayReport != null && !cancelled) card.addView(createHelpButton(displayReport));
            } else if (!LanPrinterUtils.discoverPrinterUris(ch).isEmpty()) {
                action = createStyledButton(L10n.translate("Verifică"), true, new PrinterActionListener(this, p, ch, 1));
            } else action = createStyledButton(L10n.translate("Conectează PC"), true, new ActionClickListener(this, 26));
            action.setTag("lan-discovery-primary-action");
            action.setTextSize(12); action.setSingleLine(false);
            action.setMinWidth(dpToPx(78)); action.setMinimumWidth(dpToPx(78));
            action.setMinHeight(dpToPx(48)); action.setMinimumHeight(dpToPx(48));
            action.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
            status.addView(action, new LinearLayout.LayoutParams(-2, -2));
            card.addView(status);
            list.addView(card);
            addSpacer(list, 10);
        }
    }

    /**
     * Updates come only from the cache this activity currently holds. A replaced cache, or a
     * screen with none of the three views attached, is ignored.
     */
    public final void onQueueChanged(CandidateCache cache) {
        boolean visible = printerSearchView != null || lanSearchView != null || lanDiscoveryList != null;
        if (!visible || candidateCache != cache) return;

        JSONArray devices = buildDeviceList(cache);
        PrinterSearchView searchView = printerSearchView;
        if (searchView != null) searchView.setCount(devices.length());
        LanSearchView lanView = lanSearchView;
        if (lanView != null) lanView.setState(true, true, devices.length());
        if (lanDiscoveryList != null) renderDiscoveredPrinters(devices);
    }

    public final void addNavButton(String section, String label) {
        Button button = new Button(this);
        // On the "how_it_works" screen the highlight stays on the tab it was opened from.
        boolean active = section.equals(LocalPrinterCatalog.resolveSection("how_it_works".equals(currentScreen) ? currentTab : currentScreen));
        int color = active ? 0xFF007782 : 0xFF64748B;
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setTextColor(color);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setTag("nav-" + section);
        button.setSelected(active);
        button.setContentDescription(label + L10n.translate(active ? ", onglet selectat" : ", deschide secțiunea"));
        // The ripple is drawn over the rounded fill. The active tab gets a tinted fill and
        // inactive tabs a white one.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x250499A4), createRoundedBackground(active ? 0xFFEAF7F8 : 0xFFFFFFFF, 14), createRoundedBackground(0xFFFFFFFF, 14)));
        button.setElevation(0);
        button.setStateListAnimator(null);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(dpToPx(56)); button.setMinimumHeight(dpToPx(56));
        button.setOnClickListener(new NavClickListener(this, section, 0));
        button.setCompoundDrawablesWithIntrinsicBounds(null, new IconDrawable(section.equals("send") ? "printer" : section, color, dpToPx(21)), null, null);
        button.setCompoundDrawablePadding(dpToPx(3));
        button.setPadding(0, dpToPx(5), 0, dpToPx(5));
        bottomNavView.addView(button, new LinearLayout.LayoutParams(0, dpToPx(58), 1));
    }

    /**
     * Does nothing unless the paywall dialog, its message view and the paywall state all exist.
     * The buttons are assumed to have been created with the dialog.
     */
    public final void updatePremiumUi() {
        if (paywallDialog == null || messageView == null || paywall == null) return;
        EntitlementInfo entitlement = EntitlementStore.load(prefs);
        messageView.setText(entitlement != null && entitlement.isActive() && "admin_grant".equals(entitlement.source)
                ? L10n.translate("Premium este acordat acestui telefon de Nordvale. Această activare nu este un abonament cu plată în Google Play.")
                : paywall.description);
        String label;
        if (entitlement != null && entitlement.isActive()) {
            label = L10n.translate("Premium este deja activ");
        } else if (!paywall.monthlyPrice.isEmpty()) {
            label = L10n.translate("Abonează-te · ") + paywall.monthlyPrice + L10n.translate(" / lună");
        } else {
            label = L10n.translate("Abonament indisponibil momentan");
        }
        subscribeButton.setText(label);
        subscribeButton.setEnabled(paywall.canSubscribe());
        restoreButton.setEnabled(!paywall.isBusy());
        LinkSet links = paywall.links;
        // Each link button is shown only when its URL passes Base64Url.isSafeUrl. A null link set
        // counts as an empty URL.
        primaryLinkButton.setVisibility(Base64Url.isSafeUrl(links == null ? "" : (String) links.primaryUrl) ? View.VISIBLE : View.GONE);
        LinkSet currentLinks = paywall.links;
        secondaryLinkButton.setVisibility(Base64Url.isSafeUrl(currentLinks != null ? (String) currentLinks.secondaryUrl : "") ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens only the fixed Play subscriptions page or a URL that passes isSafeUrl. When no app can
     * handle the intent, manual instructions are shown instead.
     */
    public final void openSubscriptionUrl(String url) {
        if (!"https://play.google.com/store/account/subscriptions?sku=qri_premium&package=ro.solvador.print".equals(url) && !Base64Url.isSafeUrl(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            new AlertDialog.Builder(this)
                    .setMessage(L10n.translate("Deschide Magazin Play → Plăți și abonamente → Abonamente, sau contactează office@nordvale.example."))
                    .setPositiveButton(L10n.translate("Închide"), null).show();
        }
    }

    public final void updateHeader() {
        if (headerView == null) return;
        // The spinner shows while a busy operation has detail text or while connecting. In every
        // other case the badge shows.
        boolean busyish = (busy && !detailText.isEmpty()) || connecting;
        View spinner = headerView.findViewWithTag("header-spinner");
        View icon = headerView.findViewWithTag("header-badge");
        if (spinner != null) spinner.setVisibility(busyish ? View.VISIBLE : View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the header layout from shifting when spinner and badge
        // swap.
        if (icon != null) icon.setVisibility(busyish ? View.INVISIBLE : View.VISIBLE);
        TextView status = headerView.findViewWithTag("header-status");
        // A non-empty statusMessage owns the status text and is not overwritten here.
        if (status != null && statusMessage.isEmpty()) status.setText(busy && !detailText.isEmpty() ? detailText : connecting ? L10n.translate("Sincronizare…") : "QR INTELIGENTE");
    }

    public final void openDocumentUrl(String url) {
        // Only URLs accepted by LegalDocs.isDocumentUrl are opened.
        if (!LegalDocs.isDocumentUrl(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            new AlertDialog.Builder(this)
                    .setMessage(L10n.translate("Nu există un browser disponibil. Pentru documentele QRI, contactează office@nordvale.example."))
                    .setPositiveButton(L10n.translate("Închide"), null).show();
        }
    }

    public final void showPrintFromOtherAppsHelp() {
        new AlertDialog.Builder(this)
                .setTitle(L10n.translate("Imprimare din alte aplicații"))
                .setMessage(L10n.translate("În setările Android, deschide „Remote print - QR inteligente” și activează serviciul. Apoi folosește meniul Imprimare din aplicațiile compatibile și alege imprimanta noastră. Android păstrează alegerea recentă; aplicația nu poate schimba imprimanta implicită a sistemului fără tine."))
                .setNegativeButton(L10n.translate("Înapoi"), null)
                .setPositiveButton(L10n.translate("Deschide setările"), new DialogClickHandler(this, 2))
                .show();
    }

    /**
     * Switches the visible section, then decides whether to scan or refresh.
     */
    public final void showSection(String name) {
        // The network scan starts only when entering local printers from another screen.
        // Re-selecting it does not restart a scan.
        boolean openingLocalPrinters = "local_printers".equals(name) && !name.equals(currentScreen);
        // Leaving local printers resets the scan state.
        if (!"local_printers".equals(name)) resetScanState();
        if ("how_it_works".equals(name)) {
            // Remembers the originating tab so navigation and highlighting can return to it.
            currentTab = !"settings".equals(LocalPrinterCatalog.resolveSection(currentScreen)) ? "send" : "settings";
        }
        currentScreen = name;
        // Cleared so the new screen does not show printers from the previous snapshot until the
        // next result arrives.
        uiPrinters = null;
        statusMessage = "";
        renderScreen();
        if (openingLocalPrinters) startNetworkScan();
        if ("history".equals(name) || "private_queue".equals(name)) {
            refreshSnapshot();
        } else if (!"how_it_works".equals(name) && !"local_printers".equals(name) && (lastRefreshTime == 0
                || SystemClock.elapsedRealtime() - lastRefreshTime >= 30_000)) {
            syncQueue(true);
        }
    }

    public final void addHeaderRow(String title, String previous, String actionName, View.OnClickListener onRefresh) {
        LinearLayout row = createRowLayout();
        row.setGravity(Gravity.CENTER_VERTICAL);
        if (previous != null) row.addView(createActionButton(L10n.translate("Înapoi"), "back", new NavClickListener(this, previous, 1)), new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        TextView heading = makeTextView(title, 23, 0xFF142E40, true);
        row.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        if (onRefresh != null) row.addView(createActionButton(L10n.translate("more".equals(actionName) ? "Mai multe opțiuni" : "Actualizează"), actionName, onRefresh), new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        contentView.addView(row);
        addSpacer(contentView, 10);
    }

    /**
     * Merges a queue result into queueSnapshot and returns whether anything visible changed.
     */
    public final boolean applyQueueSnapshot(JSONObject result) {
        String scope = safeScope();
        QueueSnapshot snapshot = queueSnapshot;
        boolean changed = false;
        // currentResult is true only for a result of the current scope that is not older than the
        // stored generation. It gates the printer and day fields below.
        final boolean currentResult = result != null && !scope.isEmpty()
                && scope.equals(result.optString("scope"))
                && (!((String) snapshot.scope).equals(scope) || snapshot.generation <= result.optLong("generation", 0L));
        if (result != null && !scope.isEmpty() && scope.equals(result.optString("scope"))) {
            long generation = result.optLong("generation", 0L);
            long known;
            // An older generation of the same scope is ignored.
            if (!((String) snapshot.scope).equals(scope) || (known = snapshot.generation) <= 0L || generation >= known) {
                if (!((String) snapshot.scope).equals(scope)) {
                    // A new scope restarts the generation count before the result's own value is
                    // stored.
                    snapshot.generation = 0L;
                }
                snapshot.scope = scope;
                snapshot.generation = generation;
                JSONArray entries = result.optJSONArray("entries");
                String queueKey = result.optString("queue_key");
                if (queueKey.isEmpty()) {
                    // Without a server-provided queue_key, one is derived from the entries so that
                    // change detection still works.
                    queueKey = QueueKeys.keyOf(entries);
                }
                changed = !((String) snapshot.queueKey).equals(queueKey);
                snapshot.queueKey = queueKey;
                snapshot.entries = entries == null ? new JSONArray() : entries;
            }
        } else {
            changed = !((String) snapshot.scope).isEmpty();
            snapshot.scope = "";
            snapshot.entries = new JSONArray();
            snapshot.generation = 0L;
            snapshot.queueKey = "";
        }
        if (currentResult && result.has("ui_printers")) {
            String observedKey = result.optString("printers_key");
            changed |= !observedKey.equals(printersKey);
            uiPrinters = result.optJSONObject("ui_printers");
            printersKey = observedKey;
            printersScope = scope;
        }
        if (currentResult && result.has("day")) {
            changed |= !currentDay.equals(result.optString("day"));
            currentDay = result.optString("day");
        }
        // Changes are pushed to the foreground service only while resumed. fileCache is
        // rescheduled, so bursts of changes run it once, 1800 ms after the last one.
        if (changed && resumed && prefs != null) {
            QueueForegroundService.submitFromActivity(this);
            mainHandler.removeCallbacks(fileCache);
            mainHandler.postDelayed(fileCache, 1800);
        }
        return changed;
    }

}
