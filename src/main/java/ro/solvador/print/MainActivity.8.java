package ro.solvador.print;

import app.scan.DispatchTask;

import app.printing.SealedStore;
import app.printing.WeekChart;
import app.printing.CandidateCache;
import printing.IconDrawable;
import app.printing.PrintDemoView;
import app.printing.TimedSequence;
import app.printing.MainActivityTask;
import app.printing.MainMenuClickListener;
import app.printing.JobActionClickListener;
import app.printing.MainMenuListener;
import app.printing.PrintSupport;
import app.printing.AdsConsent;
import app.printing.EntitlementInfo;
import app.printing.HistoryRepository;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Each executor has a single thread, so tasks submitted to it run one at a time in submission
     * order.
     */
    public static final ExecutorService diskExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService UI_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final int ACCENT_RED = Color.rgb(176, 45, 48);

    public boolean busy;
    public boolean cameraPermissionPending;
    public boolean refreshPending;
    public CandidateCache candidateCache;
    public DispatchTask dispatchTask;
    public JSONObject lastResponse;
    public JSONObject currentJob;
    public long lastSyncMillis;
    public SealedStore prefs;
    public LinearLayout contentLayout2;
    public AdsConsent adsConsent;
    public ScrollView scrollView;
    public PrintDemoView printDemoView;
    public boolean finishing;
    public long lastRefreshMillis;
    public final AtomicBoolean loading = new AtomicBoolean();
    public String activeSection = "send";
    public String lastRenderKey = "";
    public final HistoryRepository defaultState;
    public String pendingAction;
    public final MainActivityTask scanRunnable;
    public final MainActivityTask fileCache;

    public final void renderActivity() {
        addHeaderRow(L10n.translate("Activitate"), null, "refresh", new MainMenuClickListener(this, 10));
        this.contentLayout2.addView(this.makeTextView(L10n.translate("Documentele tale și starea trimiterii."), 13, -10193781, false));
        this.addSpacer(this.contentLayout2, 10);
        // When finishing is true the chart card below is rendered and this row's subtitle offers
        // to hide it; otherwise it offers to show daily activity.
        View summaryRow = this.createIconRow(L10n.translate("Rezumat pe 7 zile"), L10n.translate(this.finishing ? "Ascunde graficul" : "Vezi activitatea zilnică"), "history", new MainMenuClickListener(this, 11));
        summaryRow.setTag("activity-summary");
        this.contentLayout2.addView(summaryRow);
        this.addSpacer(this.contentLayout2, 12);
        if(this.finishing) {
            EntitlementInfo planSnapshot = PrintSupport.loadPlanSnapshot(this.prefs);
            TimedSequence weeklyStats = this.buildWeeklyStats(planSnapshot);
            int total = weeklyStats.total;
            // History counts are shown only when a plan snapshot exists and the history store is
            // ready; otherwise the card shows loading text instead of a total.
            boolean histReady = (planSnapshot == null || !defaultState.isReady(this.safeScope())) ? false : true;
            LinearLayout card = this.createCardLayout();
            LinearLayout row = this.createRowLayout();
            // 16 is Gravity.CENTER_VERTICAL, which lines up the title and badge on one axis.
            row.setGravity(16);
            // Width 0 with weight 1 lets the title take the space left beside the badge; -2 is
            // WRAP_CONTENT height.
            row.addView(this.makeTextView(L10n.translate("Activitatea ta"), 17, -15454656, true), new LinearLayout.LayoutParams(0, -2, 1f));
            row.addView(this.makeBadgeView(L10n.translate("7 ZILE"), -16746622, -1443848));
            card.addView(row);
            this.addSpacer(card, 5);
            card.addView(this.makeTextView(histReady ? (L10n.translate("Documente") + ": " + total) : L10n.translate("Istoricul local se încarcă…"), 13, -10193781, false));
            // The chart receives copies of the weight and label arrays, so it cannot change the
            // arrays held by weeklyStats.
            WeekChart chart = new WeekChart(this, ((int[]) weeklyStats.weights.clone()), ((String[]) weeklyStats.labels.clone()), histReady ? describeActivity(weeklyStats) : L10n.translate("Istoricul local se încarcă; activitatea nu este încă disponibilă."));
            card.addView(chart, new LinearLayout.LayoutParams(-1, this.dpToPx(145f)));
            card.addView(this.makeTextView(L10n.translate(!histReady ? "Datele încă nu sunt disponibile." : total == 0 ? "Nicio predare confirmată în aceste 7 zile." : "Istoric local disponibil · ultimele 7 zile"), 11, -10193781, false));
            this.addSpacer(card, 5);
            card.addView(this.makeTextView(L10n.translate("Trimiterea nu confirmă imprimarea pe hârtie."), 10, -10193781, false));
            this.contentLayout2.addView(card);
            this.addSpacer(this.contentLayout2, 18);
        }
        // A null history and an empty one both end in the same empty-state card; its heading
        // depends on whether the history store is ready.
        JSONArray history = this.defaultState.loadHistory(this.safeScope());
        if(history != null) {
            if(history.length() == 0) {
                LinearLayout card = this.createCardLayout();
                TextView heading = this.makeTextView(L10n.translate(!this.defaultState.isReady(safeScope()) ? "Verificăm istoricul local" : "Prima trimitere începe aici"), 18, -15454656, true);
                this.setIconDrawable(heading, "pdf", -16746622, 28);
                card.addView(heading);
                this.addSpacer(card, 10);
                card.addView(this.makeTextView(L10n.translate("Alege Printează din bara de jos sau folosește Distribuie din aplicația în care lucrezi."), 13, -10193781, false));
                this.contentLayout2.addView(card);
            }
            else {
                // Newest entries are shown first
                for(int index = history.length() - 1; index >= 0; --index) {
                    // Each entry is built inside its own try, so one malformed entry shows a short
                    // notice instead of stopping the rest of the list.
                    try {
                        JSONObject entry = history.getJSONObject(index);
                        LinearLayout card = this.createCardLayout();
                        LinearLayout row = this.createRowLayout();
                        row.setGravity(16);
                        card.setPadding(this.dpToPx(12f), this.dpToPx(11f), this.dpToPx(12f), this.dpToPx(11f));
                        ImageView pdfIcon = new ImageView(this);
                        pdfIcon.setImageDrawable(new IconDrawable("pdf", -16746622, this.dpToPx(25f)));
                        pdfIcon.setPadding(this.dpToPx(8f), this.dpToPx(8f), this.dpToPx(8f), this.dpToPx(8f));
                        pdfIcon.setBackground(this.createRoundedBackground(-1378312, 12));
                        // A 43 dp box with 8 dp padding on each side leaves 27 dp, enough room for
                        // the 25 dp icon.
                        row.addView(pdfIcon, new LinearLayout.LayoutParams(this.dpToPx(43f), this.dpToPx(43f)));
                        LinearLayout label = this.createColumnLayout();
                        label.setPadding(this.dpToPx(12f), 0, this.dpToPx(8f), 0);
                        TextView nameView = this.makeTextView(entry.optString("name", L10n.translate("Document PDF")), 14, -15454656, true);
                        nameView.setMaxLines(1);
                        nameView.setEllipsize(TextUtils.TruncateAt.END);
                        label.addView(nameView);
                        this.addSpacer(label, 5);
                        String target = this.describeTarget(entry);
                        String status = PrintSupport.shortStatus(entry);
                        StringBuilder pagesLabel = new StringBuilder();
                        // A non-empty short status takes the place of the page count; the page
                        // count is used only when no status text exists.
                        if(!status.isEmpty()) {
                            pagesLabel.append(status);
                        }
                        else {
                            int pages = entry.optInt("pages");
                            // Page count text comes from a plurals resource
                            pagesLabel.append(L10n.getPlural(pages == 1 ? " pagină" : " pagini", 2131427328, pages));
                        }
                        TextView targetView = this.makeTextView((pagesLabel.append(" · ").append(target).toString()), 11, -10193781, false);
                        targetView.setMaxLines(1);
                        targetView.setEllipsize(TextUtils.TruncateAt.END);
                        label.addView(targetView);
                        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
                        String status2 = describeJobStatus(entry);
                        // Badge states come from comparing translated labels, so describeJobStatus
                        // must return exactly these translated strings or every entry falls
                        // through to the default colours.
                        int delivered = L10n.translate("Predat").equals(status2) ? 1 : 0;
                        int warning = L10n.translate("Atenție").equals(status2) || L10n.translate("Limită").equals(status2) ? 1 : 0;
                        int failed = L10n.translate("Eșuat").equals(status2) ? 1 : 0;
                        int queued = L10n.translate("Anulat").equals(status2) || L10n.translate("Oprit pe telefon").equals(status2) ? 1 : 0;
                        // Colour precedence is delivered, then failed, then queued, then warning,
                        // then the default, so a label matching two groups takes the earlier one.
                        TextView statusBadge = this.makeBadgeView(status2, delivered != 0 ? -15172763 : failed != 0 ? ACCENT_RED : queued != 0 ? -10193781 : warning != 0 ? -6594542 : -16746622, delivered != 0 ? -1575185 : failed != 0 ? -201750 : queued != 0 ? -986123 : warning != 0 ? -3365 : -1378824);
                        statusBadge.setMaxWidth(this.dpToPx(92f));
                        row.addView(statusBadge);
                        card.addView(row);
                        // The spoken description joins name, target line, badge label and the full
                        // status so a screen reader gets everything the card shows.
                        card.setContentDescription(entry.optString("name", L10n.translate("Document PDF")) + ", " + targetView.getText() + ", " + status2 + ". " + PrintSupport.describeStatus(entry) + L10n.translate(" Atinge pentru detalii și acțiuni."));
                        card.setFocusable(true);
                        card.setOnClickListener(new JobActionClickListener(this, entry, 3));
                        this.contentLayout2.addView(card);
                        this.addSpacer(this.contentLayout2, 8);
                    }
                    catch(Exception ignoredException) {
                        this.addSectionText(L10n.translate("O intrare nu poate fi afișată; rămâne păstrată local."));
                    }
                }
            }
        }
        else {
            LinearLayout card = this.createCardLayout();
            TextView heading = this.makeTextView(L10n.translate(!this.defaultState.isReady(this.safeScope()) ? "Verificăm istoricul local" : "Prima trimitere începe aici"), 18, -15454656, true);
            this.setIconDrawable(heading, "pdf", -16746622, 28);
            card.addView(heading);
            this.addSpacer(card, 10);
            card.addView(this.makeTextView(L10n.translate("Alege Printează din bara de jos sau folosește Distribuie din aplicația în care lucrezi."), 13, -10193781, false));
            this.contentLayout2.addView(card);
        }
        this.addSpacer(this.contentLayout2, 14);
        this.contentLayout2.addView(this.makeTextView(L10n.translate("Istoric local disponibil. Atinge un document pentru detalii."), 11, -10193781, false));
        this.addSpacer(this.contentLayout2, 10);
        this.contentLayout2.addView(this.makeTextView(L10n.translate("Info: evită documentele confidențiale. Transferul folosește temporar serverul QRI."), 11, -10193781, false));
    }

    /**
     * Nothing is shown when the response is null, the activity is busy, or the response has no
     * diagnostic object.
     */
    public final void showDiagnosticDialog(final JSONObject response) {
        if(response == null || this.busy) {
            return;
        }
        JSONObject diagnostic = response.optJSONObject("diagnostic");
        if(diagnostic == null) {
            return;
        }
        // Missing diagnostic keys print as empty text and a missing os_api prints as 0, because
        // optString and optInt fall back instead of throwing.
        String message = L10n.translate("Trimiți către GOIC SRL pe qri.ro versiunea aplicației și Android, modelul imprimantei, protocolul și codurile tehnice ale erorii. Nu trimitem documente, numele lor, adrese IP, parole sau logul integral al telefonului. Raportul este șters când marcăm cazul rezolvat, sau după cel mult 30 de zile.") + "\n\n" + diagnostic.optString("vendor") + " " + diagnostic.optString("model") + " · " + diagnostic.optString("route") + "\n" + diagnostic.optString("failure") + " · Android API " + diagnostic.optInt("os_api") + " · " + diagnostic.optString("app_version");
        JSONArray formats = diagnostic.optJSONArray("document_formats");
        // Accepted formats are appended only when the array is present, and they print in JSON
        // array form.
        if(formats != null) {
            message = message + "\n" + L10n.translate("Formate acceptate") + ": " + formats;
        }
        // Only the positive button passes the response on to MainMenuListener; the negative button
        // just closes the dialog.
        new AlertDialog.Builder(this).setTitle(L10n.translate("Ajutor la conectarea imprimantei")).setMessage(message).setNegativeButton(L10n.translate("Nu acum"), null).setPositiveButton(L10n.translate("Sunt de acord. Trimite"), new MainMenuListener(this, response, 1)).show();
    }
}
