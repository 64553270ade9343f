/*
 * Drives the print-preparation screen. Every screen is rebuilt from scratch out of the activity's
 * fields: showHeader replaces the content view, and refreshScreen picks the empty, busy or preview
 * layout. Slow work goes through runBusy, which sets busy and a deadline, shows a spinner and
 * queues the work plus a completion action on a single-thread executor. Picker results, camera
 * permission and back presses feed back into these same fields. refreshScreen then redraws once
 * the completion action runs.
 */
package ro.solvador.print;

import app.scan.DialogClickAction;
import app.scan.DispatchTask;
import app.scan.QueueCleanupTask;

import app.printing.AndroidCompat;
import app.printing.BackPressCallback;
import app.printing.CameraPreviewListener;
import app.printing.ContextualTask;
import app.printing.DialogClickHandler2;
import app.printing.DocumentEntry;
import app.printing.InsetsListener;
import app.printing.LocalIntakeUtils;
import app.printing.PageMenuAction;
import app.printing.PdfSheetBuilder;
import app.printing.PrintTask;
import app.printing.StudioAction;
import app.printing.ThrowingRunnable;
import app.printing.ThumbnailLoader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Print preparation screen with a page-menu action on every selected page. */
public final class PrintStudioActivity extends Activity {
    public static final int STATE_HOME = 0;
    public static final int initialState = STATE_HOME;
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult.
     */
    private static final int PICK_PDFS = 2462;
    private static final int PICK_OFFICE = 2463;
    private static final int CAMERA_PERMISSION = 2464;
    /**
     * Added to elapsedRealtime in runBusy to form deadline.
     */
    private static final long SOURCE_RENDER_TIMEOUT_MS = 120_000L;

    /**
     * handleBack checks its sources list to decide between finishing and confirming; refreshScreen
     * lists and previews its pages.
     */
    public final PdfSheetBuilder documentQueue = new PdfSheetBuilder();
    /**
     * One thread runs tasks in submission order, so the cleanup queued in onDestroy runs after any
     * work already queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Zero-based index of the A4 sheet being previewed; the pager label shows it plus one.
     */
    public int currentPage;
    /**
     * While set, refreshScreen shows only a spinner, new buttons are created disabled, back is
     * ignored and runBusy refuses new work.
     */
    public boolean busy;
    public boolean destroyed;
    public boolean printPending;
    public long deadline;
    /**
     * Incremented by every showHeader call and by onDestroy; ThumbnailLoader receives the value
     * current when it is queued.
     */
    public int refreshCount;
    public LinearLayout contentLayout;
    public ImageView previewView;
    public Bitmap previewBitmap;
    public TextureView textureView;
    public Camera camera;
    public boolean cameraActive;
    public boolean scanning;
    /**
     * Present only on API 33+; run in onDestroy.
     */
    public DispatchTask backCallback;

    @Override public final void attachBaseContext(Context newBase) {
        // Wraps the base so this activity's resources use the effective UI language from L10n.
        super.attachBaseContext(L10n.createLocalizedContext(newBase));
    }

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On API 33+ back gestures go through a registered callback rather than onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackPressCallback callback = new BackPressCallback(this, 1);
            AndroidCompat.registerBackCallbackCompat(getOnBackInvokedDispatcher(), callback);
            backCallback = new DispatchTask(13, this, callback);
        }
        getWindow().setStatusBarColor(0xFFF2F8FA);
        getWindow().setNavigationBarColor(0xFFFFFFFF);
        // contentLayout exists only after showHeader, which every screen-building method calls
        // first.
        refreshScreen();
    }

    @Override public final void onDestroy() {
        // Set first so refreshScreen and showMessage calls arriving from late callbacks return
        // early.
        destroyed = true;
        refreshCount++;
        if (backCallback != null) backCallback.run();
        releaseCamera();
        clearPreview();
        // Queued before shutdown; shutdown lets already queued tasks finish but rejects new ones.
        executor.execute(new QueueCleanupTask(11, documentQueue));
        executor.shutdown();
        super.onDestroy();
    }

    @Override public final void onPause() {
        super.onPause();
        // The camera is released on pause; the activity does not reopen the scanner on its own
        // afterwards.
        if (scanning) {
            releaseCamera();
            scanning = false;
            refreshScreen();
        }
    }

    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked; a denial leaves the current screen unchanged.
        if (requestCode == CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) showScanner();
    }

    @Override public final void onBackPressed() { handleBack(); }

    /**
     * Back is ignored while busy; otherwise it closes the scanner, then clears a pending print
     * step, then finishes when no sources are queued, and otherwise asks for confirmation.
     */
    public final void handleBack() {
        if (busy) return;
        if (scanning) {
            releaseCamera();
            scanning = false;
            refreshScreen();
        } else if (printPending) {
            printPending = false;
            refreshScreen();
        } else if (documentQueue.sources.isEmpty()) {
            finish();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(L10n.t("Renunți la pregătire? Documentele din coadă rămân păstrate."))
                    .setNegativeButton(L10n.t("Continuă"), null)
                    .setPositiveButton(L10n.t("Renunță"), new DialogClickAction(1, this))
                    .show();
        }
    }

    public final void showScanner() {
        showHeader("Scanează document");
        // Set before the camera views are added so onPause and back know to release the camera.
        scanning = true;
        contentLayout.addView(LocalIntakeUtils.createTextView(this,
                L10n.t("Fotografiază foaia, apoi reglează colțurile."), 15, 0xFF142E40, false));
        TextureView view = textureView = new TextureView(this);
        contentLayout.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LocalIntakeUtils.dpToPx(this, 400)));
        addSpacer(contentLayout, 12);
        contentLayout.addView(createActionButton("Fotografiază", "camera", new StudioAction(this, 1)));
        // The preview listener is attached last, after the texture view is in the layout.
        textureView.setSurfaceTextureListener(new CameraPreviewListener(this));
    }

    /**
     * Multi-select picker; results always return under PICK_PDFS, where onActivityResult limits
     * the count to 20.
     */
    public final void openPicker(String mimeType) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").setType(mimeType)
                .addCategory("android.intent.category.OPENABLE")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        startActivityForResult(intent, PICK_PDFS);
    }

    public final void openDocumentPicker(String mimeType) { openPicker(mimeType); }

    public final void releaseCamera() {
        Camera current = camera;
        if (current != null) {
            // stopPreview may throw; catching it lets the release below still run.
            try {
                current.stopPreview();
            } catch (RuntimeException e) {
                // The preview may already be stopped; the camera is released regardless.
            }
            camera.release();
            camera = null;
        }
        // Cleared even when no camera was held.
        cameraActive = false;
    }

    public final void refreshScreen() {
        // Avoids replacing the content view of a finishing or destroyed activity.
        if (destroyed || isFinishing()) return;
        // Any redraw drops a pending print step.
        printPending = false;

        showHeader("Pregătește documentul");
        // The busy screen has no buttons, so nothing can start a second operation.
        if (busy) {
            ProgressBar spinner = new ProgressBar(this);
            contentLayout.addView(spinner);
            contentLayout.addView(LocalIntakeUtils.createTextView(this,
                    L10n.t("Pregătim paginile pe telefon…"), 16, 0xFF142E40, false));
            return;
        }

        PdfSheetBuilder builder = documentQueue;
        ArrayList<DocumentEntry> sources = builder.pages;
        // An empty queue shows the source choices instead of a preview.
        if (sources.isEmpty()) {
            contentLayout.addView(LocalIntakeUtils.createTextView(this,
                    L10n.t("Alege ce vrei să printezi"), 22, 0xFF142E40, true));
            addSpacer(contentLayout, 8);
            contentLayout.addView(LocalIntakeUtils.createTextView(this,
                    L10n.t("Vezi foaia A4 înainte de trimitere. Originalele rămân neschimbate."), 15,
                    0xFF142E40, false));
            addSpacer(contentLayout, 18);
            addSourceButtons();
            addSpacer(contentLayout, 18);
            contentLayout.addView(createActionButton("Documente Office", "pdf", new StudioAction(this, 0)));
            addSpacer(contentLayout, 12);
            TextView office = LocalIntakeUtils.createTextView(this,
                    L10n.t("Pentru Word și Excel folosim Imprimare din aplicația documentului."), 14,
                    0xFF142E40, false);
            contentLayout.addView(office);
            return;
        }

        contentLayout.addView(LocalIntakeUtils.createTextView(this, L10n.t("Previzualizare A4"), 21,
                0xFF142E40, true));
        // Shows the number of source pages next to the sheet count that the builder computes for
        // the current pages-per-sheet setting.
        contentLayout.addView(LocalIntakeUtils.createTextView(this,
                sources.size() + " " + L10n.t("pagini sursă") + " → "
                        + builder.pageCount() + " " + L10n.t("foi A4"), 15, 0xFF142E40, false));

        previewView = new ImageView(this);
        previewView.setContentDescription(L10n.t("Previzualizare A4"));
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewView.setBackgroundColor(0xFFE2E9ED);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, LocalIntakeUtils.dpToPx(this, 300));
        previewParams.topMargin = LocalIntakeUtils.dpToPx(this, 12);
        contentLayout.addView(previewView, previewParams);

        LinearLayout pager = new LinearLayout(this);
        pager.setGravity(Gravity.CENTER_VERTICAL);
        Button back = createActionButton("", "back", new StudioAction(this, 3));
        back.setContentDescription(L10n.t("Înapoi"));
        // For example, with 3 sheets and currentPage 2, back is enabled and next is disabled and
        // dimmed to 0.4.
        back.setEnabled(currentPage > 0);
        back.setAlpha(currentPage > 0 ? 1f : 0.4f);
        Button next = createActionButton("", "next", new StudioAction(this, 8));
        next.setContentDescription(L10n.t("Continuă"));
        next.setEnabled(currentPage + 1 < builder.pageCount());
        next.setAlpha(currentPage + 1 < builder.pageCount() ? 1f : 0.4f);
        pager.addView(back, new LinearLayout.LayoutParams(LocalIntakeUtils.dpToPx(this, 64),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView pageLabel = LocalIntakeUtils.createTextView(this,
                (currentPage + 1) + " / " + builder.pageCount(), 16, 0xFF142E40, true);
        pageLabel.setGravity(Gravity.CENTER);
        pager.addView(pageLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pager.addView(next, new LinearLayout.LayoutParams(LocalIntakeUtils.dpToPx(this, 64),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(pager);

        addSpacer(contentLayout, 10);
        contentLayout.addView(LocalIntakeUtils.createTextView(this,
                L10n.t("Pe o foaie A4"), 15, 0xFF142E40, true));
        LinearLayout choices = new LinearLayout(this);
        // Pages-per-sheet choices; the active one keeps the default button style, and the others
        // are drawn white with teal text.
        int[] options = {1, 2, 4, 9};
        for (int option : options) {
            Button button = createActionButton(Integer.toString(option), "pdf", new PageMenuAction(this, option, 1));
            if (option != builder.pagesPerSheet) {
                button.setBackground(LocalIntakeUtils.createRoundedBackground(this, 0xFFFFFFFF, 14, true));
                button.setTextColor(0xFF007782);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(LocalIntakeUtils.dpToPx(this, 2), LocalIntakeUtils.dpToPx(this, 4),
                    LocalIntakeUtils.dpToPx(this, 2), LocalIntakeUtils.dpToPx(this, 4));
            choices.addView(button, params);
        }
        contentLayout.addView(choices);

        addSpacer(contentLayout, 12);
        contentLayout.addView(createActionButton("Continuă la imprimantă", "printer", new StudioAction(this, 10)));
        contentLayout.addView(LocalIntakeUtils.createTextView(this,
                L10n.t("Alegi imprimanta, culoarea și numărul de exemplare la pasul următor."), 13,
                0xFF142E40, false));
        addSpacer(contentLayout, 14);
        contentLayout.addView(createActionButton("Selectează / ordonează paginile", "pdf", new StudioAction(this, 11)));

        addSpacer(contentLayout, 8);
        // One button per source entry, numbered from 1, carrying its index in the list.
        for (int i = 0; i < sources.size(); i++) {
            DocumentEntry entry = sources.get(i);
            Button button = createActionButton((i + 1) + " · " + entry.source.label, "pdf", new PageMenuAction(this, i, 2));
            button.setAllCaps(false);
            button.setMaxLines(2);
            contentLayout.addView(button);
            addSpacer(contentLayout, 5);
        }

        addSpacer(contentLayout, 10);
        addSourceButtons();
        // The thumbnail is rendered off the main thread for currentPage, using this rebuild's
        // previewView and refreshCount value.
        executor.execute(new ThumbnailLoader(
                this, currentPage, refreshCount, previewView));
    }

    public final void showHeader(String title) {
        // The counter is bumped and the old bitmap recycled before the previous view tree is
        // replaced.
        refreshCount++;
        clearPreview();
        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(0xFFF2F8FA);
        outer.setOnApplyWindowInsetsListener(new InsetsListener(this));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(LocalIntakeUtils.dpToPx(this, 18), LocalIntakeUtils.dpToPx(this, 16),
                LocalIntakeUtils.dpToPx(this, 18), LocalIntakeUtils.dpToPx(this, 20));
        scroll.addView(contentLayout);
        outer.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(outer);
        // Requested after setContentView so the insets listener runs for the new tree.
        outer.requestApplyInsets();
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        Button back = createActionButton("Înapoi", "back", new StudioAction(this, 4));
        header.addView(back, new LinearLayout.LayoutParams(LocalIntakeUtils.dpToPx(this, 100),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView titleView = LocalIntakeUtils.createTextView(this, L10n.t(title), 23, 0xFF142E40, true);
        titleView.setPadding(LocalIntakeUtils.dpToPx(this, 14), 0, 0, 0);
        header.addView(titleView, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        contentLayout.addView(header);
        addSpacer(contentLayout, 16);
    }

    public final Button createActionButton(String label, String icon, Runnable action) {
        // Labels are translated here, so callers pass source text.
        Button button = LocalIntakeUtils.createActionButton(this, L10n.t(label), icon, action);
        button.setEnabled(!busy);
        return button;
    }

    public final void addSourceButtons() {
        contentLayout.addView(createActionButton("Adaugă PDF", "pdf", new StudioAction(this, 5)));
        addSpacer(contentLayout, 9);
        contentLayout.addView(createActionButton("Adaugă fotografii", "photo", new StudioAction(this, 6)));
        addSpacer(contentLayout, 9);
        contentLayout.addView(createActionButton("Scanează document", "camera", new StudioAction(this, 7)));
    }

    public final void addSpacer(LinearLayout layout, int heightDp) {
        layout.addView(new Space(this), new LinearLayout.LayoutParams(1,
                LocalIntakeUtils.dpToPx(this, heightDp)));
    }

    /**
     * The message is shown as given; callers translate it themselves.
     */
    public final void showMessage(String message) {
        if (destroyed || isFinishing()) return;
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(L10n.t("Am înțeles"), null).show();
    }

    public final void showMessageDialog(String message) { showMessage(message); }

    public final void clearPreview() {
        // The image is detached before recycling so the view never draws a recycled bitmap.
        if (previewView != null) previewView.setImageDrawable(null);
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
    }

    public final void previewPage(int pageIndex) {
        DocumentEntry entry = (DocumentEntry) documentQueue.pages.get(pageIndex);
        // A one-element array that passes the rendered bitmap from the background task to the
        // completion task.
        Bitmap[] result = new Bitmap[1];
        runBusy(new ContextualTask(this, result, entry, 5),
                new app.printing.DispatchTask(this, result, entry, 13));
    }

    public final void runBusy(ThrowingRunnable work, Runnable done) {
        // Only one busy operation at a time; requests during one, or after destroy, are dropped.
        if (busy || destroyed) return;
        busy = true;
        deadline = SystemClock.elapsedRealtime() + SOURCE_RENDER_TIMEOUT_MS;
        // Redraws into the spinner screen before the work is queued.
        refreshScreen();
        executor.execute(new app.printing.DispatchTask(this, work, done, 11));
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a missing result intent is ignored.
        if (resultCode != RESULT_OK || data == null) return;
        // An Office pick offers to open the document in its own app instead of importing it.
        if (requestCode == PICK_OFFICE && data.getData() != null) {
            Uri uri = data.getData();
            new AlertDialog.Builder(this)
                    .setTitle(L10n.t("Documente Office"))
                    .setMessage(L10n.t("Deschide documentul, apoi alege Imprimare → QRI. Opțiunile de pagină rămân în aplicația documentului."))
                    .setNegativeButton(L10n.t("Înapoi"), null)
                    .setPositiveButton(L10n.t("Deschide documentul"), new DialogClickHandler2(4, this, uri))
                    .show();
            return;
        }
        if (requestCode != PICK_PDFS) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // Multi-select results arrive in ClipData; a single pick may arrive only in getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Between 1 and 20 files are accepted; for example, 21 files show the limit message and
        // nothing is queued.
        if (uris.isEmpty() || uris.size() > 20) {
            showMessage(L10n.t("Alege cel mult 20 de fișiere odată."));
            return;
        }
        // Imports the picked files in busy mode, with a StudioAction as the completion step.
        runBusy(new PrintTask(7, this, uris), new StudioAction(this, 12));
    }
}
