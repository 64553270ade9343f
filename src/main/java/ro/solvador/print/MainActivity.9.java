package ro.solvador.print;

import app.printing.AliasMatcher;
import app.printing.ActionClickListener;
import app.printing.ClickGuard;
import app.printing.CrossfadeLayout;
import app.printing.DailyBarsView;
import app.printing.DispatchHandler;
import app.printing.Entitlement;
import app.printing.HistoryRepository;
import app.printing.IconDrawable;
import app.printing.JobStore;
import app.printing.MainActivityTask;
import app.printing.OwnerUtils;
import app.printing.PrefsStore;
import app.printing.PrintDemoView;
import app.printing.PrinterActionListener;
import app.printing.PrinterClickListener;
import app.printing.PrinterEntry;
import app.printing.QuotaStatus;
import app.printing.RingProgressState;
import app.printing.RouteChipView;
import app.printing.ScreenClickListener;
import app.printing.TaskDispatcher;
import app.printing.TextPatterns;
import app.printing.TimedSequence;
import app.printing.UsageRingView;
import app.scan.JobList;
import app.text.Strings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);
    public static final AtomicBoolean actionRunning = new AtomicBoolean();
    public boolean busy;
    public boolean busy2;
    public boolean connecting;
    public boolean cameraPermissionPending;
    public JobList jobList;
    public JSONObject deviceInfo;
    public PrefsStore prefs;
    public LinearLayout contentLayout2;
    public AlertDialog confirmDialog;
    public PrintDemoView historyStore;
    public AlertDialog alertDialog;
    public long lastSyncMillis;
    public final AtomicBoolean pairingInProgress = new AtomicBoolean();
    public final TaskDispatcher dispatcher = new TaskDispatcher(new DispatchHandler(this), new MainActivityTask(this, 5));
    public String currentTab = "send";
    public String activeFilter = "";
    public final RingProgressState ringState = new RingProgressState();
    public String lastSignature;
    public final HistoryRepository historyRepository;
    public String lastRenderKey;
    public String currentScreen;
    public String accountId;
    public final AtomicBoolean busy3;
    public final MainActivityTask scanRunnable;

    /**
     * Builds the plan card. focusPurchase chooses the detailed purchase view, which has renewal,
     * device ID and plan buttons. Otherwise it builds the compact dashboard, which has weekly bars
     * and is clickable as a whole. A null entitlement shows only a note that usage can't be
     * checked yet, plus the buttons.
     */
    public final void renderPlanSection(boolean focusPurchase) {
        Entitlement e = OwnerUtils.loadPlanSnapshot(prefs);

        LinearLayout root = createCardLayout();
        if (!focusPurchase) {
            root.setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        }
        LinearLayout top = createRowLayout();
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The title depends on both the mode and the entitlement. Dashboard mode shows "your
        // activity" for premium and "this month" otherwise. Purchase mode shows the plan name, or
        // a neutral title when the entitlement is null.
        String title = !focusPurchase
                ? e != null && e.isPremium()
                    ? L10n.translate("Activitatea ta")
                    : L10n.translate("Luna aceasta")
                : e != null
                    ? e.isPremium() ? "Premium" : L10n.translate("Plan Free")
                    : L10n.translate("Planul tău");
        TextView txt = makeTextView(title, 17, 0xFF142E40, true);
        top.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView premiumBadge = makeTextView(e != null && e.isPremium() ? "PREMIUM" : L10n.translate(focusPurchase ? "PAGINI" : "Plan Free"), 10, 0xFF007782, true);
        premiumBadge.setPadding(dpToPx(9), dpToPx(5), dpToPx(9), dpToPx(5));
        premiumBadge.setBackground(createRoundedBackground(0xFFF2F7FA, 20));
        // In the dashboard the badge acts as a link to the plan. Its 48dp minimum height keeps it
        // a usable touch target.
        if (!focusPurchase) {
            premiumBadge.append(" ›");
            premiumBadge.setMinHeight(dpToPx(48));
            premiumBadge.setGravity(Gravity.CENTER);
            premiumBadge.setTag("subscription-link");
            premiumBadge.setFocusable(true);
            premiumBadge.setContentDescription(L10n.translate("Planul meu"));
            premiumBadge.setOnClickListener(new ScreenClickListener(this, 22));
        }
        top.addView(premiumBadge);
        root.addView(top);

        addSpacer(root, focusPurchase ? 12 : 8);
        if (e == null) {
            root.addView(makeTextView(L10n.translate("Utilizarea nu poate fi verificată încă."), 14, 0xFF64748B, false));
        } else {
            QuotaStatus limit = AliasMatcher.evaluateQuota(e, System.currentTimeMillis());
            boolean limitKnown = limit.known;
            TimedSequence stats = buildWeeklyStats(e);
            int unknown = stats.span;
            int month = stats.offset;
            boolean historyLoaded = historyRepository.isLoaded(getAccountKey());
            LinearLayout usageRow = createRowLayout();
            usageRow.setGravity(Gravity.CENTER_VERTICAL);
            // An em dash is shown until the number is known. Premium shows the document total only
            // after local history has loaded. Free shows remaining pages only when the limit is
            // known.
            String value = "—";
            if (e.isPremium()) {
                if (historyLoaded) {
                    value = String.valueOf(stats.total);
                }
            } else if (limitKnown) {
                value = String.valueOf(limit.remaining);
            }
            String label;
            if (e.isPremium()) {
                label = L10n.translate("Documente");
            } else if (limitKnown) {
                // The singular form is chosen only when the monthly limit is exactly 1.
                label = L10n.translate("din ") + L10n.getPlural(limit.monthlyLimit == 1 ? " pagină" : " pagini", 2131427328, limit.monthlyLimit);
            } else {
                label = L10n.translate("Neverificat");
            }
            float ratio;
            if (e.isPremium()) {
                // This divides the month count by the weekly total only when the total is above
                // zero, because float division by zero gives NaN or Infinity. For example, month 3
                // and total 4 give 0.75. While history is still loading the ratio is 0.
                ratio = historyLoaded && stats.total > 0 ? month / (float) stats.total : 0f;
            } else {
                ratio = limit.fraction;
            }
            // This key ties the saved ring position to the account, plan, status and whether the
            // data is known. A change to any of these resets the animation start.
            String fingerprint = getAccountKey() + "|" + e.plan + "|" + e.status + "|"
                    + (e.isPremium() ? historyLoaded : limitKnown);
            // The ring starts from the value last shown for the same snapshot.
            RingProgressState ring = this.ringState;
            float startRatio;
            // A non-finite ratio clears the saved key and starts at 0. The next finite value then
            // counts as a new snapshot. The view still gets the raw ratio, while only the start
            // value is clamped to 0..1.
            if (!Float.isFinite(ratio)) {
                ring.key = null;
                startRatio = 0f;
            } else {
                float clamped = Math.max(0f, Math.min(1f, ratio));
                if (fingerprint != null && !fingerprint.isEmpty()) {
                    // Under the same fingerprint the ring starts from the fraction it last showed,
                    // so a refresh animates from there. For example, a stored 0.4 and a new 0.6
                    // animate from 0.4 to 0.6. Under a new fingerprint it starts at the target,
                    // with no animation.
                    startRatio = fingerprint.equals(ring.key) ? ring.fraction : clamped;
                    ring.key = fingerprint;
                    ring.fraction = clamped;
                } else {
                    ring.key = null;
                    startRatio = clamped;
                }
            }
            String description;
            if (e.isPremium()) {
                description = !historyLoaded
                        ? L10n.translate("Istoricul local se încarcă; numărul documentelor nu este încă disponibil.")
                        : L10n.translate("Activitate") + ": " + month + L10n.translate(" PDF, ") + unknown + L10n.translate(" necunoscute");
            } else {
                description = limitKnown
                        ? L10n.translate("Pagini rămase") + ": " + limit.remaining + " / " + limit.monthlyLimit
                        : L10n.translate("Utilizare neverificată pentru luna curentă");
            }
            UsageRingView usageRing = new UsageRingView(this, startRatio, ratio, value, label, description);
            long now = System.currentTimeMillis();
            Pattern pattern = TextPatterns.PATTERN;
            QuotaStatus current;
            // The quota is evaluated a second time against now. The upgrade button replaces the
            // ring only on a free plan whose quota is known and has 0 pages left.
            boolean exhaustedUpgradeButton = !e.isPremium()
                    && (current = AliasMatcher.evaluateQuota(e, now)).known && current.remaining == 0;
            View primaryUsage;
            if (exhaustedUpgradeButton) {
                Button upgrade = createStyledButton(L10n.translate("Fă upgrade\nacum"), true, new ScreenClickListener(this, 23));
                upgrade.setTextSize(14);
                upgrade.setMinHeight(0);
                upgrade.setMinimumHeight(0);
                upgrade.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(0xFF007782);
                upgrade.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), circle, null));
                upgrade.setContentDescription(L10n.translate("Fă upgrade acum. Paginile Free pentru luna curentă sunt epuizate. Deschide informațiile Premium."));
                // The last argument is true only when the ring starts above zero.
                primaryUsage = new CrossfadeLayout(this, usageRing, upgrade, startRatio > 0f);
            } else {
                primaryUsage = usageRing;
            }
            // The ring is 130dp square in the purchase view and 112dp in the dashboard.
            usageRow.addView(primaryUsage, new LinearLayout.LayoutParams(dpToPx(focusPurchase ? 130 : 112), dpToPx(focusPurchase ? 130 : 112)));

            LinearLayout summary = createColumnLayout();
            summary.setPadding(dpToPx(14), 0, 0, 0);
            summary.addView(makeTextView(e.isPremium() ? L10n.translate("Documente") : L10n.translate(exhaustedUpgradeButton ? "Continuă cu Premium" : "Pagini gratuite rămase"), focusPurchase ? 17 : 14, 0xFF142E40, true));
            addSpacer(summary, 6);
            if (focusPurchase) {
                summary.addView(makeTextView(L10n.translate(e.isPremium()
                        ? "Fără limită lunară"
                        : exhaustedUpgradeButton
                            ? "Ai folosit sau rezervat paginile Free ale lunii."
                            : limitKnown ? "Disponibile luna aceasta" : "Actualizează pentru luna curentă"), 12, 0xFF64748B, false));
            }
            if (e.isPremium()) {
                addSpacer(summary, focusPurchase ? 8 : 2);
                summary.addView(makeTextView(historyLoaded ? L10n.translate("PDF  ·  ") + month : L10n.translate("Istoricul se încarcă…"), 12, 0xFF007782, true));
                if (historyLoaded && unknown > 0) {
                    summary.addView(makeTextView(L10n.translate("Necunoscut  ·  ") + unknown, 12, 0xFF64748B, false));
                }
            }
            if (!focusPurchase) {
                // The weights are cloned so the bars view never shares the array held by stats.
                int[] values = stats.weights.clone();
                String[] labels = new String[7];
                // The labels cover the seven days ending today, starting six days back. If today
                // is Sunday, they run from Monday to Sunday. Each name is cut to at most two
                // characters.
                java.time.LocalDate first = java.time.LocalDate.now().minusDays(6);
                java.util.Locale locale = getResources().getConfiguration().getLocales().get(0);
                for (int i = 0; i < labels.length; i++) {
                    String day = first.plusDays(i).getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, locale);
                    labels[i] = day.substring(0, Math.min(2, day.length()));
                }
                String activityDescription = historyLoaded ? describeActivity(stats) : L10n.translate("Istoricul local se încarcă; activitatea nu este încă disponibilă.");
                DailyBarsView bars = new DailyBarsView(this, values, labels, activityDescription);
                summary.addView(bars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(76)));
                summary.addView(makeTextView((historyLoaded ? L10n.translate("Activitate") + " · " + L10n.translate("7 ZILE") : L10n.translate("Istoricul se încarcă…")), 10, 0xFF64748B, false));
            }
            usageRow.addView(summary, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            root.addView(usageRow);

            addSpacer(root, 10);
            if (focusPurchase && e.isPremium()) root.addView(makeTextView(L10n.translate("Istoric local · 7 zile. Inclusiv PDF generat de Android; format original necunoscut."), 11, 0xFF64748B, false));
            // Read as focusPurchase, or a free plan whose limit is unknown. The dashboard adds
            // this line only to flag unconfirmed usage.
            if (focusPurchase || !e.isPremium() && !limitKnown) root.addView(makeTextView(e.isPremium()
                    ? ("admin_grant".equals(e.source) ? L10n.translate("Premium oferit de administrator") : L10n.translate("Plan Premium activ"))
                    : !limitKnown
                        ? L10n.translate("Datele salvate nu confirmă utilizarea lunii curente.")
                        : L10n.translate("Pagini utilizate") + ": " + e.usedPages + " · " + L10n.translate("Rezervate") + ": " + e.reservedPages, 12, 0xFF64748B, false));
            // This device zone is used only for the Play expiry time.
            ZoneId zone = ZoneId.systemDefault();
            Context context = L10n.appContext;
            Locale dateLocale;
            // Without an app context the date locale falls back to the JVM default.
            if (context == null) {
                dateLocale = Locale.getDefault();
            } else {
                dateLocale = Locale.forLanguageTag(L10n.languageTag(context));
            }
            String renewal;
            if (!e.isPremium()) {
                renewal = L10n.translate("Paginile gratuite se reînnoiesc: ");
                // resetAt must be an ISO-8601 instant and timezone a valid zone ID. Otherwise
                // parsing throws here, because nothing in this method catches it. The free reset
                // date uses the plan's own zone, not the device zone.
                renewal += DateTimeFormatter.ofPattern(
                        "d MMM yyyy", dateLocale)
                        .withZone(ZoneId.of(e.timezone)).format(Instant.parse(e.resetAt));
            } else if ("play".equals(e.source) && e.expiresAt != null && e.autoRenewing != null) {
                String prefix = L10n.translate(e.autoRenewing ? "Următoarea reînnoire: " : "Valabil până la: ");
                renewal = prefix + DateTimeFormatter.ofPattern(
                        "d MMM yyyy, HH:mm", dateLocale)
                        .withZone(zone).format(e.expiresAt);
            } else if ("play".equals(e.source)) {
                renewal = L10n.translate("Premium activ în Google Play");
            } else {
                renewal = null;
            }
            if (focusPurchase && renewal != null) { addSpacer(root, 6); root.addView(makeTextView(renewal, 11, 0xFF64748B, false)); }
            // The raw snapshot pref is read only for observed_at. A parse failure, or a value of 0
            // or missing, just omits the "last updated" line.
            try {
                JSONObject diagnostics = new JSONObject(prefs.getString("plan_snapshot", "{}"));
                long observedAt = diagnostics.optLong("observed_at");
                if (focusPurchase && observedAt > 0) root.addView(makeTextView(L10n.translate("Ultima actualizare: ") + formatTimestamp(Instant.ofEpochMilli(observedAt).toString()), 10, 0xFF64748B, false));
            } catch (Exception ignored) {
            }
            if (focusPurchase) {
                addSpacer(root, 14);
                root.addView(makeTextView(L10n.translate("ID dispozitiv"), 11, 0xFF007782, true));
                TextView installationId = makeTextView(e.installationId, 12, 0xFF64748B, false);
                installationId.setTextIsSelectable(true);
                root.addView(installationId);

                addSpacer(root, 10);
                root.addView(makeTextView(L10n.translate("Limita este verificată de server. Paginile PDF × exemplare; față-verso nu înjumătățește numărul. Premium elimină plafonul lunar; limitele tehnice ale fișierelor rămân aplicabile."), 12, 0xFF64748B, false));
            }
        }
        addSpacer(root, 9);
        if (focusPurchase) {
            root.addView(createStyledButton(L10n.translate(e != null && e.isPremium() ? "Gestionează Premium" : "Vezi abonamentul Premium"),
                    true, new ScreenClickListener(this, 24)));
            Button usageRefresh = createStyledButton(L10n.translate("Actualizează utilizarea"), false, new ActionClickListener(this, 0));
            root.addView(usageRefresh);
        } else {
            root.setClickable(true);
            root.setFocusable(true);
            root.setTag("activity-dashboard");
            root.setContentDescription(L10n.translate("Activitate"));
            root.setOnClickListener(new ActionClickListener(this, 1));
            // The card's existing background is the ripple content, and a white rounded shape is
            // its mask.
            root.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007782), root.getBackground(), createRoundedBackground(Color.WHITE, 20)));
            TextView activity = makeTextView(L10n.translate("Activitate") + " ›", 13, 0xFF007782, true);
            setIconDrawable(activity, "history", 0xFF007782, 18);
            root.addView(activity);
        }
        contentLayout2.addView(root);
        addSpacer(contentLayout2, 18);
    }

    /**
     * Builds the full-width help button for one printer, tagged so it can be found in the view
     * tree.
     */
    public final Button createHelpButton(JSONObject printer) {
        Button report = createStyledButton(L10n.translate("Cere ajutor la conectare"), true,
                new PrinterClickListener(this, printer, 5));
        report.setTag("printer-help-report-button");
        report.setMinHeight(dpToPx(56));
        setIconDrawable(report, "help", Color.WHITE, 24);
        return report;
    }

    /**
     * Rebuilds the printer chooser into contentLayout2. It shows one card per eligible printer,
     * then the connect, scan and cleanup actions.
     */
    public final void renderPrinterList() {
        addHeaderRow(L10n.translate("Alege imprimanta"), "send", "refresh",
                new ActionClickListener(this, 27));
        TextView choosePrinter = makeTextView(L10n.translate("Imprimantele tale"), 14, 0xFF142E40, true);
        contentLayout2.addView(choosePrinter);
        addSpacer(contentLayout2, 10);

        // The highlighted printer is the last used one. When there is none, accountId is compared
        // against printer ids instead.
        JSONObject lastPrinter = JobStore.findLastPrinter(prefs, getDeviceInfo());
        String randomChoice;
        if (lastPrinter == null) {
            randomChoice = accountId;
        } else {
            randomChoice = lastPrinter.optString("id");
        }

        JSONObject info = getDeviceInfo();
        JSONArray printers = info == null ? null : info.optJSONArray("printers");
        int rendered = 0;
        if (printers != null) {
            for (int i = 0; i < printers.length(); i++) {
                JSONObject printer = printers.optJSONObject(i);
                // Virtual printers and printers without capabilities are skipped and not counted.
                // If every entry is skipped, the empty-state row is shown.
                if (printer == null || printer.optBoolean("is_virtual") || printer.optJSONObject("capabilities") == null) continue;
                final String printerAccountId = printer.optString("id");
                String printerName = printer.optString("name");
                String deviceName = printer.optString("device_name");
                final boolean online = printer.optBoolean("online");
                final boolean isDefault = printer.optBoolean("is_qri_default");
                final PrinterEntry caps = new PrinterEntry(printerAccountId, printer.optJSONObject("capabilities"));
                rendered++;
                final boolean randomRecommended = printerAccountId.equals(randomChoice);
                PrinterActionListener status = new PrinterActionListener(this, printer, caps, 2);
                int source = AliasMatcher.getPrinterSource(printer);
                LinearLayout card = createRowLayout();
                card.setTag("saved-printer-card");
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setPadding(dpToPx(14), dpToPx(14), dpToPx(12), dpToPx(14));
                card.setMinimumHeight(dpToPx(98));
                GradientDrawable cardBackground = createRoundedBackground(
                        randomRecommended ? 0xFFF0FAFA : Color.WHITE, 18);
                cardBackground.setStroke(dpToPx(1), randomRecommended ? 0xFF55B5BC : 0xFFE4EEF2);
                card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22007782),
                        cardBackground, createRoundedBackground(Color.WHITE, 18)));

                ImageView printerIcon = new ImageView(this);
                printerIcon.setImageDrawable(new IconDrawable("printer", 0xFF007782, dpToPx(32)));
                printerIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                card.addView(printerIcon, new LinearLayout.LayoutParams(dpToPx(36), dpToPx(40)));

                LinearLayout details = createColumnLayout();
                details.setPadding(dpToPx(12), 0, dpToPx(8), 0);
                TextView name = makeTextView(printerName, 16, 0xFF142E40, true);
                name.setMaxLines(2);
                name.setEllipsize(TextUtils.TruncateAt.END);
                details.addView(name);
                addSpacer(details, 5);
                RouteChipView routeChip = new RouteChipView(this, source);
                details.addView(routeChip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                addSpacer(details, 4);
                String telemetry;
                if (source == 2) {
                    telemetry = canUseLocalRoute(printer)
                            ? L10n.translate("În aceeași rețea")
                            : L10n.translate("Va aștepta reconectarea");
                } else if (source == 3 && canUseLocalRoute(printer)) {
                    telemetry = L10n.translate("Wi-Fi + PC");
                } else {
                    telemetry = deviceName + " · "
                            + (online ? L10n.translate("Disponibilă")
                                : L10n.translate("Va aștepta reconectarea"));
                }
                // A missing usage_30_days field shows as 0.
                String detailText = telemetry + "\n" + L10n.translate("Tipăriri · 30 zile:")
                        + " " + printer.optInt("usage_30_days");
                TextView detail = makeTextView(detailText, 12, 0xFF64748B, false);
                detail.setMaxLines(3);
                detail.setEllipsize(TextUtils.TruncateAt.END);
                details.addView(detail);
                card.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                ImageView affordance = new ImageView(this);
                affordance.setImageDrawable(new IconDrawable(randomRecommended ? "check" : "back",
                        randomRecommended ? 0xFF007782 : 0xFF64748B, dpToPx(22)));
                // The back icon is turned 180 degrees so it points forward on cards that are not
                // selected.
                if (!randomRecommended) affordance.setRotation(180f);
                affordance.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                card.addView(affordance, new LinearLayout.LayoutParams(dpToPx(24), dpToPx(24)));
                Button menu = createActionButton(L10n.translate("Mai multe opțiuni"), "more",
                        new PrinterClickListener(this, printer, 0));
                card.addView(menu, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
                card.setSelected(randomRecommended);
                card.setClickable(true);
                card.setFocusable(true);
                // Cards stay disabled while an operation is busy.
                card.setEnabled(!busy);
                card.setContentDescription(L10n.translate(randomRecommended
                        ? "Imprimanta aleasă. " : "Alege imprimanta. ") + printerName + ". "
                        + L10n.translate(Strings.routeLabel(source)) + ". " + telemetry);
                // The status listener is reached only through ClickGuard.
                card.setOnClickListener(new ClickGuard(this, status, 2));
                contentLayout2.addView(card);
                addSpacer(contentLayout2, 8);
            }
        }
        if (rendered == 0) {
            addInfoRow(L10n.translate("Nicio imprimantă disponibilă încă."),
                    L10n.translate("Conectează un calculator și activează partajarea imprimantei în aplicația Windows."));
        }
        addSpacer(contentLayout2, 14);
        Button connectPc = createStyledButton(L10n.translate("Conectează PC"), true,
                new ActionClickListener(this, 28));
        setIconDrawable(connectPc, "computer", Color.WHITE, 24);
        connectPc.setMinHeight(dpToPx(54));
        connectPc.setTag("connect-pc-direct");
        contentLayout2.addView(connectPc);
        addSpacer(contentLayout2, 8);
        Button scanButton = createStyledButton(L10n.translate("Caută imprimante"), true,
                new ActionClickListener(this, 29));
        setIconDrawable(scanButton, "search", Color.WHITE, 24);
        scanButton.setMinHeight(dpToPx(54));
        contentLayout2.addView(scanButton);
        addSpacer(contentLayout2, 8);
        // This counts every entry flagged unused_30_days, including virtual and capability-less
        // printers that the list above hides.
        int unused = 0;
        for (int i = 0; printers != null && i < printers.length(); i++)
            if (printers.optJSONObject(i) != null && printers.optJSONObject(i).optBoolean("unused_30_days")) unused++;
        addSpacer(contentLayout2, 10);
        Button removeUnused = createStyledButton(L10n.translate("Elimină neutilizate (30 zile)") + " (" + unused + ")", false,
                new ScreenClickListener(this, 0));
        // The remove button is disabled while busy or when the count is 0.
        removeUnused.setEnabled(!busy && unused > 0);
        setIconDrawable(removeUnused, "history", 0xFF007782, 20);
        contentLayout2.addView(removeUnused);
        boolean hasHiddenAliases;
        // The list state is read while holding the AliasMatcher class lock. Any failure, such as a
        // missing "hidden" object, counts as no hidden aliases.
        synchronized (AliasMatcher.class) {
            try {
                hasHiddenAliases = AliasMatcher.getPrinterListState(prefs).getJSONObject("hidden").length() > 0;
            } catch (Exception ignored) {
                hasHiddenAliases = false;
            }
        }
        if (hasHiddenAliases) {
            addSpacer(contentLayout2, 6);
            contentLayout2.addView(createStyledButton(L10n.translate("Restabilește imprimantele eliminate"),
                    false, new ScreenClickListener(this, 1)));
        }
        addSpacer(contentLayout2, 10);
        contentLayout2.addView(makeTextView(L10n.translate("Alegerea se aplică documentelor noi. Documentele deja în coadă își păstrează imprimanta."), 11, 0xFF64748B, false));
    }
}
