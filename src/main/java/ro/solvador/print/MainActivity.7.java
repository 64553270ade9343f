package ro.solvador.print;

import app.scan.DispatchTask;

import app.printing.SealedStore;
import app.printing.PrinterActionListener;
import app.printing.MainMenuClickListener;
import app.printing.PrintDemoView;
import app.printing.PrinterIconView;
import app.printing.LocalPrinterCatalog;
import app.printing.PairingValidator;
import app.printing.MainActivityTask;
import printing.JobStore;
import app.printing.AdPromptState;
import app.printing.PrinterUtils;
import app.printing.RouteChipView;
import app.printing.JobActionClickListener;
import app.printing.WelcomeClickListener;
import app.printing.PurchaseManager;
import app.printing.Base64Url;
import app.printing.BannerController;
import app.printing.HistoryRepository;
import app.printing.PrinterPickerDialog;
import printing.ConnectionStatus;
import ui.Strings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both executors are static, so every instance of this activity shares them. UI_EXECUTOR has a
 * single thread and runs its tasks one at a time in submission order. fixedThreadPool runs at most
 * two tasks at once.
 */
public final class MainActivity extends Activity {
    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final ExecutorService fixedThreadPool = Executors.newFixedThreadPool(2);
    public boolean cancelled;
    public boolean resumed;
    public boolean cameraPermissionPending;
    public boolean qrScanStarting;
    public boolean firstDiscoveryPending;
    public DispatchTask historyStore;
    public SealedStore prefs;
    public PrinterPickerDialog printerPickerDialog;
    public BannerController banner;
    public LinearLayout contentLayout;
    public PurchaseManager cancelClickListener;
    public LinearLayout contentLayout2;
    public AlertDialog alertDialog;
    public PrintDemoView bottomNav;
    public boolean finishing;
    public boolean activitySummaryExpanded;
    public AlertDialog cameraDialog;
    public AdPromptState consentState;
    public long lastSyncMillis;
    public String currentTab = "send";
    public JSONArray documentList2 = new JSONArray();
    public String devicesScope;
    public final HistoryRepository defaultState;
    public String privateImportId;
    public String pendingHost;
    public String reprintSourceId;
    public String reprintSourceScope;
    public String currentScreen;
    public String statusMessage;
    public String accountId;
    public final AtomicBoolean syncRunning;
    public final AtomicBoolean pairingInProgress;
    public final MainActivityTask fileCache;
    public final MainActivityTask scanRunnable;

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read on restore. Several key names differ from their
        // field names: help_return holds currentTab and private_import_scope holds pendingHost. A
        // rename on one side only silently loses that state.
        outState.putBoolean("measurement_prompt_presented",
                consentState != null && consentState.prompted);
        outState.putBoolean("measurement_prompt_open",
                cameraDialog != null && cameraDialog.isShowing());
        outState.putBoolean("first_discovery_pending", firstDiscoveryPending);
        outState.putString("screen", currentScreen);
        outState.putString("help_return", currentTab);
        outState.putBoolean("activity_summary_expanded", activitySummaryExpanded);
        // The journey counts as started if the activity is finishing, even when bottomNav is null
        // or its journey flag is still false.
        outState.putBoolean("print_journey_started", finishing || (bottomNav != null && bottomNav.journey.started));
        outState.putBoolean("camera_permission_pending", cameraPermissionPending);
        outState.putString("private_import_id", privateImportId);
        outState.putString("private_import_scope", pendingHost);
        outState.putString("reprint_source_id", reprintSourceId);
        outState.putString("reprint_source_scope", reprintSourceScope);
        outState.putBoolean("scanner_opening", qrScanStarting);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The foreground service is started only once the window has focus, the activity is
        // resumed and prefs has been loaded. A focus change before setup has finished does
        // nothing.
        if (hasFocus && resumed && prefs != null) {
            QueueForegroundService.start(this);
        }
    }

    public final LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public final void renderHome() {
        contentLayout.addView(label(L10n.translate("Printeaz\u0103 simplu"), 24, -15454656, true));
        addSpace(contentLayout, 8);
        JSONObject printer = JobStore.findSelectedPrinter(prefs, loadDeviceState());
        // The stored printer snapshot is trusted for 90 seconds after it was observed.
        boolean snapshotFresh;
        try {
            long observedAt = new JSONObject(prefs.getString("private_printer_snapshot_v1", "{}")).optLong("observed_at");
            long snapshotAge = System.currentTimeMillis() - observedAt;
            // A missing or zero observed_at, a negative age (device clock moved back) or an age
            // over 90000 ms all count as stale. For example, a snapshot observed 95 s ago is
            // rejected.
            snapshotFresh = observedAt > 0L && snapshotAge >= 0L && snapshotAge <= 90000L;
        } catch (Exception e) {
            snapshotFresh = false;
        }
        long syncAge = System.currentTimeMillis() - lastSyncMillis;
        Boolean deviceOnline = null;
        // Live online state is used only when both the snapshot and the last sync are within 90 s,
        // and the device list belongs to the current scope. Otherwise deviceOnline stays null and
        // the status falls back to "connection to check".
        if (snapshotFresh && lastSyncMillis > 0L && syncAge >= 0L && syncAge <= 90000L
                && devicesScope.equals(safeScope()) && printer != null && documentList2 != null) {
            // If several entries share the printer's device_id, the last one in the list decides
            // deviceOnline.
            for (int index = 0; index < documentList2.length(); index++) {
                JSONObject device = documentList2.optJSONObject(index);
                if (device != null && printer.optString("device_id").equals(device.optString("id"))) {
                    deviceOnline = device.optBoolean("online");
                }
            }
        }
        boolean hasPrinter = printer != null;
        boolean printerOnline = printer != null && printer.optBoolean("online");
        ConnectionStatus status;
        // The order of these checks sets which message wins: no printer, then unknown state, then
        // PC offline, then printer unconfirmed, then ready. Only the printer-unconfirmed case sets
        // the warning flag, which later picks the warning text colour.
        if (!hasPrinter) {
            status = new ConnectionStatus(L10n.translate("Conecteaz\u0103 un calculator"),
                    L10n.translate("Scaneaz\u0103 QR-ul din aplica\u021bia Windows."), false, false);
        } else if (deviceOnline == null) {
            status = new ConnectionStatus(L10n.translate("Conexiune de verificat"),
                    L10n.translate("Ultima destina\u021bie este p\u0103strat\u0103. Actualizeaz\u0103 conexiunea."), false,
                    false);
        } else if (!deviceOnline) {
            status = new ConnectionStatus(L10n.translate("Calculator indisponibil"),
                    L10n.translate("Porne\u0219te calculatorul \u0219i aplica\u021bia Windows asociat\u0103. Documentele r\u0103m\u00e2n \u00een coad\u0103."),
                    false, false);
        } else if (!printerOnline) {
            status = new ConnectionStatus(L10n.translate("Calculator conectat"),
                    L10n.translate("Windows nu confirm\u0103 momentan disponibilitatea imprimantei. Documentele r\u0103m\u00e2n \u00een coad\u0103."),
                    false, true);
        } else {
            status = new ConnectionStatus(L10n.translate("Calculator conectat"),
                    L10n.translate("Gata s\u0103 preia documentele tale."), true, false);
        }
        boolean ready = status.ready;
        JSONObject localRoute = printer == null ? null : printer.optJSONObject("local_route");
        boolean localReachable = isLocalReachable(printer);
        boolean localNetworkPrinter = printer != null && "local_network".equals(printer.optString("device_id"));
        String statusTitle;
        // A reachable local route replaces the computer-based status title. A local_network
        // printer that is not reachable gets its own title, so a PC status never describes a
        // printer that has no PC.
        if (localReachable) {
            statusTitle = L10n.translate("Imprimant\u0103 disponibil\u0103 \u00een re\u021beaua local\u0103");
        } else if (localNetworkPrinter) {
            statusTitle = L10n.translate("Imprimant\u0103 local\u0103 indisponibil\u0103");
        } else {
            statusTitle = (String) status.title;
        }
        LinearLayout card = card();
        LinearLayout selector = row();
        selector.setGravity(16);
        card.setPadding(dp(14.0F), dp(14.0F), dp(14.0F), dp(10.0F));
        selector.addView(new PrinterIconView(this), new LinearLayout.LayoutParams(dp(56.0F), dp(56.0F)));
        LinearLayout details = column();
        details.setPadding(dp(12.0F), 0, dp(6.0F), 0);
        TextView nameView = label(printer == null ? L10n.translate("Alege imprimanta") : printer.optString("name"), 18,
                -15454656, true);
        nameView.setMaxLines(2);
        TextUtils.TruncateAt end = TextUtils.TruncateAt.END;
        nameView.setEllipsize(end);
        details.addView(nameView);
        addSpace(details, 3);
        if (printer != null) {
            details.addView(new RouteChipView(this, PrinterUtils.routeType(printer)), new LinearLayout.LayoutParams(-2, -2));
            addSpace(details, 4);
            String routeText;
            if (PrinterUtils.routeType(printer) == 3) {
                routeText = L10n.translate("Wi-Fi + PC");
            } else if (!localNetworkPrinter) {
                routeText = printer.optString("device_name");
            } else {
                routeText = L10n.translate("Re\u021bea local\u0103");
            }
            TextView deviceView = label(routeText, 12, -10193781, false);
            deviceView.setMaxLines(1);
            deviceView.setEllipsize(end);
            details.addView(deviceView);
        } else {
            details.addView(label(L10n.translate("Po\u021bi p\u0103stra PDF-uri \u0219i \u00eenainte de conectare."), 12,
                    -10193781, false));
        }
        selector.addView(details, new LinearLayout.LayoutParams(0, -2, 1.0F));
        View chevron = label("\u203a", 26, -16746622, false);
        // The chevron is hidden from accessibility because the selector's content description
        // already states the action.
        chevron.setImportantForAccessibility(2);
        selector.addView(chevron);
        selector.setTag("printer-destination");
        selector.setMinimumHeight(dp(64.0F));
        selector.setPadding(0, dp(4.0F), 0, dp(4.0F));
        selector.setBackground(new RippleDrawable(ColorStateList.valueOf(570455938), rounded(-1, 12), rounded(-1, 12)));
        selector.setFocusable(true);
        selector.setTag("home-printer-selector");
        // The spoken description joins printer name, route label and device name. Empty optString
        // values still leave their ". " separators in place.
        selector.setContentDescription(printer == null ? L10n.translate("Alege imprimanta")
                : L10n.translate("Schimb\u0103 imprimanta. ") + printer.optString("name") + ". "
                + L10n.translate(Strings.routeLabel(PrinterUtils.routeType(printer)))
                + ". " + printer.optString("device_name"));
        selector.setOnClickListener(new MainMenuClickListener(this, 17));
        card.addView(selector);
        addSpace(card, 6);
        LinearLayout statusRow = row();
        statusRow.setGravity(16);
        String statusLine;
        if (localReachable) {
            statusLine = L10n.translate("\u00cen aceea\u0219i re\u021bea");
        } else {
            statusLine = statusTitle;
        }
        TextView connectionView = label(statusLine, 12,
                !localReachable && !ready ? status.warning ? -7710192 : -10193781 : -15172763, true);
        connectionView.setMinLines(2);
        connectionView.setMaxLines(2);
        connectionView.setGravity(16);
        connectionView.setEllipsize(end);
        // The icon follows whether a local route exists at all, not whether it is reachable, so an
        // unreachable local printer still shows the wifi icon.
        setIcon(connectionView, localRoute == null ? "computer" : "wifi", !localReachable && !ready ? -16746622 : -15172763, 18);
        statusRow.addView(connectionView, new LinearLayout.LayoutParams(0, -2, 1.0F));
        statusRow.addView(iconButton(L10n.translate("Actualizeaz\u0103 starea"), "refresh", new MainMenuClickListener(this, 18)),
                new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        card.addView(statusRow);
        String localDirectText = "Trimitere direct\u0103 c\u0103tre imprimant\u0103, \u00een aceea\u0219i re\u021bea local\u0103.";
        String statusDetail;
        if (localReachable) {
            statusDetail = L10n.translate("Trimitere direct\u0103 c\u0103tre imprimant\u0103, \u00een aceea\u0219i re\u021bea local\u0103.");
        } else if (localNetworkPrinter) {
            statusDetail = L10n.translate("Porne\u0219te imprimanta \u0219i conecteaz\u0103 telefonul la aceea\u0219i re\u021bea. Documentele r\u0103m\u00e2n \u00een coad\u0103.");
        } else if (ready) {
            statusDetail = L10n.translate("Totul este preg\u0103tit pentru printare.");
        } else {
            statusDetail = (String) status.detail;
        }
        connectionView.setTag("connection-detail");
        connectionView.setContentDescription(statusLine + ". " + statusDetail);
        connectionView.setOnClickListener(new PrinterActionListener(this, statusTitle, statusDetail, 3));
        JSONObject routeInfo = localRoute == null ? null : localRoute.optJSONObject("info");
        View helpButton = iconButton(L10n.translate("Cere ajutor la conectare"), "help", new JobActionClickListener(this, routeInfo, 6));
        helpButton.setTag("printer-connection-report");
        // INVISIBLE rather than GONE keeps the 48 dp slot, so the refresh button does not shift
        // when help appears or disappears.
        helpButton.setVisibility(printer != null && !localReachable && !ready ? View.VISIBLE : View.INVISIBLE);
        statusRow.addView(helpButton, new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        contentLayout.addView(card);
        addSpace(contentLayout, 8);
        Button addPrinterButton = button(L10n.translate("Adaug\u0103 imprimant\u0103"), false, new MainMenuClickListener(this, 19));
        setIcon(addPrinterButton, "printer_add", -16746622, 24);
        addPrinterButton.setTag("home-add-printer");
        contentLayout.addView(addPrinterButton, new LinearLayout.LayoutParams(-1, -2));
        addSpace(contentLayout, 8);
        TextView printButton = button(L10n.translate("Printeaz\u0103 un document"), true, new MainMenuClickListener(this, 20));
        setIcon(printButton, "pdf", -1, 22);
        printButton.setMinHeight(dp(56.0F));
        contentLayout.addView(printButton);
        addSpace(contentLayout, 4);
        LinearLayout formatRow = row();
        formatRow.setGravity(16);
        TextView formatView = label(L10n.translate("PDF sau imagine"), 11, -10193781, false);
        formatView.setGravity(17);
        formatView.setContentDescription(L10n.translate("PDF sau imagine \u00b7 maximum 20 MiB / 200 de pagini"));
        formatRow.addView(formatView, new LinearLayout.LayoutParams(0, dp(44.0F), 1.0F));
        if (hasMoreOptions(printer)) {
            formatRow.addView(iconButton(L10n.translate("Mai multe op\u021biuni"), "more", new JobActionClickListener(this, printer, 7)),
                    new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        }
        contentLayout.addView(formatRow);
        addSpace(contentLayout, 2);
        JSONObject welcome = PairingValidator.pendingWelcome(prefs);
        HistoryRepository history = defaultState;
        // The welcome card appears only while a welcome is pending and no job in the current scope
        // marks it as handled. Once a matching job exists, the card stops showing without the
        // welcome needing to be cleared.
        if (welcome != null && !PairingValidator.isHandled(welcome, history.jobsFor(safeScope()))) {
            LinearLayout welcomeCard = card();
            welcomeCard.setBackground(rounded(-1575182, 18));
            TextView welcomeTitle = label(L10n.translate("E\u0219ti conectat. Hai s\u0103 s\u0103rb\u0103torim!"), 18, -15454656, true);
            setIcon(welcomeTitle, "printer", -16746622, 25);
            welcomeCard.addView(welcomeTitle);
            addSpace(welcomeCard, 8);
            boolean localWelcome = "local".equals(welcome.optString("route"));
            welcomeCard.setTag("welcome-test-offer");
            // A local-route welcome reuses the direct-send sentence shown in the status card, so
            // both places say the same thing.
            welcomeCard.addView(label(L10n.translate(!localWelcome
                    ? "De acum, printarea va fi mult mai u\u0219oar\u0103. Am preg\u0103tit o pagin\u0103 de bun venit pentru noul t\u0103u calculator."
                    : localDirectText), 14, -10193781, false));
            addSpace(welcomeCard, 12);
            boolean canPrintTest = PairingValidator.canPrintTest(welcome, printer);
            Button testButton = button(canPrintTest ? L10n.translate("Printeaz\u0103 pagina de test \u00b7 1 pagin\u0103")
                    : L10n.translate("Alege imprimanta pentru test"), true, new WelcomeClickListener(this, canPrintTest, welcome));
            setIcon(testButton, "pdf", -1, 20);
            welcomeCard.addView(testButton);
            welcomeCard.addView(label(canPrintTest
                    ? new StringBuilder().append(L10n.translate("C\u0103tre ")).append(printer.optString("name"))
                    .append(localWelcome ? ""
                    : L10n.translate(" \u00b7 documentul a\u0219teapt\u0103 pe telefon dac\u0103 PC-ul este oprit.")).toString()
                    : localWelcome ? L10n.translate("Alege imprimanta pentru test")
                    : L10n.translate("Selecteaz\u0103 imprimanta calculatorului pe care tocmai l-ai conectat."), 12, -10193781,
                    false));
            addSpace(welcomeCard, 6);
            welcomeCard.addView(label(L10n.translate("Pagina de test este gratuit\u0103 \u0219i nu consum\u0103 paginile lunare."), 11,
                    -10193781, false));
            welcomeCard.addView(label(L10n.translate("Op\u021bional. Pagina se trimite numai dac\u0103 ape\u0219i butonul."), 11,
                    -10193781, false));
            welcomeCard.addView(button(L10n.translate("Nu acum"), false, new JobActionClickListener(this, welcome, 1)));
            contentLayout.addView(welcomeCard);
            addSpace(contentLayout, 14);
        }
        addHomeNotices();
        JSONArray jobs = history.jobsFor(safeScope());
        int queuedCount = 0;
        // Null entries are skipped. Every job whose state JobStore does not report as finished
        // counts as queued.
        for (int index = 0; index < jobs.length(); index++) {
            JSONObject job = jobs.optJSONObject(index);
            if (job != null && !JobStore.isFinished(job.optString("state"))) {
                queuedCount++;
            }
        }
        if (queuedCount > 0) {
            TextView queueView = label(new StringBuilder()
                    .append(L10n.plural(queuedCount == 1 ? " document \u00een coad\u0103" : " documente \u00een coad\u0103",
                    2131427329, queuedCount)).append(" \u00b7 ").append(L10n.translate("Activitate")).toString(), 12,
                    -10193781, false);
            setIcon(queueView, "history", -16746622, 18);
            contentLayout.addView(queueView);
            addSpace(contentLayout, 6);
        }
        // The activity summary is always added, even when nothing is queued, so it appears below
        // the queue line only when that line exists.
        addActivitySummary(false);
        contentLayout.addView(menuRow(L10n.translate("Cum func\u021bioneaz\u0103"),
                L10n.translate("Vezi cum ajunge documentul la imprimant\u0103"), "help", new MainMenuClickListener(this, 21)));
        addSpace(contentLayout, 12);
        contentLayout.addView(label(L10n.translate("Info: evit\u0103 documentele confiden\u021biale. Transferul folose\u0219te temporar serverul QRI."),
                11, -10193781, false));
        addSpace(contentLayout, 12);
    }

    public final void onPrinterPaired(String printerId) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // The paired id must resolve against the local catalog, including aliases. If it does not,
        // IOException is thrown before any preference or field is changed, so a failed lookup
        // leaves the previous printer in place.
        JSONObject printer = LocalPrinterCatalog.findPrinterByIdOrAlias(printerId, LocalPrinterCatalog.listPrinters(prefs, true));
        if (printer == null) throw new IOException();
        // The last printer is stored under the current session before printer_id changes, so both
        // entries point to the same printer.
        JobStore.saveLastPrinter(prefs, prefs.getSessionInfo(), printer);
        accountId = printerId;
        prefs.put2("printer_id", printerId);
        // Clearing the onboarding flag here keeps onboarding from showing again after a successful
        // pairing.
        prefs.put2("onboarding_pending_v2", null);
        // The session info is passed on only after the new printer is stored, so the update sees
        // the new selection.
        Base64Url.get(this).update(prefs.getSessionInfo());
        currentScreen = "send";
        statusMessage = L10n.translate("Imprimanta este pregătită. Alege primul document.");
        cancelled = false;
        // The send screen and its status message are drawn first. The queue sync runs after, so
        // queued documents can go to the new printer.
        renderScreen();
        syncQueue(false);
    }
}
