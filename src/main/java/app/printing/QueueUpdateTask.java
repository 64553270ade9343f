/*
 * Applies the outcome of queuing documents to MainActivity, using values captured at construction.
 * It discards the result unless it belongs to the stored session's account and origin. Otherwise
 * it applies the queue snapshot, composes the status message and re-renders. When documents were
 * kept while the activity is resumed, it also submits to QueueForegroundService. For input whose
 * source is "share", it shows a full-window "added to queue" overlay driven by a BannerController.
 * Finally it reschedules the activity's fileCache runnable 1800 ms later. It creates and attaches
 * views, so it has to run on the main thread.
 */
package app.printing;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.QueueForegroundService;

public final class QueueUpdateTask implements Runnable {
    public final MainActivity activity;
    public final JSONObject account;
    public final JSONObject result;
    public final int documentCount, unsentCount;
    public final String pendingNote;
    public final JSONObject targetDevice, printerInfo, intentPayload;
    public QueueUpdateTask(MainActivity activity, JSONObject account, JSONObject result, int documentCount, int unsentCount, String pendingNote, JSONObject targetDevice, JSONObject printerInfo, JSONObject intentPayload) {
        this.activity = activity;
        this.account = account;
        this.result = result;
        this.documentCount = documentCount;
        this.unsentCount = unsentCount;
        this.pendingNote = pendingNote;
        this.targetDevice = targetDevice;
        this.printerInfo = printerInfo;
        this.intentPayload = intentPayload;
    }

    @Override public void run() {
        // Prefers the activity currently held in activityRef, which may have been recreated since
        // this task was built, and falls back to the captured one only when that one is gone.
        MainActivity activity = (MainActivity) MainActivity.activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) activity = this.activity;
        Runnable refresh = activity.fileCache;
        Handler handler = activity.mainHandler;
        // Returns without effect if even the fallback activity is finishing or destroyed, or if
        // preferences are not loaded.
        if (activity.isFinishing() || activity.isDestroyed() || activity.prefs == null) return;

        JSONObject currentSession = activity.prefs.getSessionInfo();
        // Ignore results that belong to a session other than the current one
        if (!currentSession.optString("account_id").equals(account.optString("account_id")) || !currentSession.optString("origin").equals(account.optString("origin")))
            return;
        activity.applyQueueSnapshot(result);
        // With 3 documents and 2 unsent, the message is the plural "păstrate" sentence, then " 2
        // netrimise. ", then pendingNote. With none unsent, the hint depends on whether a target
        // device exists. Exactly one document uses the singular sentence.
        activity.statusMessage = (documentCount == 1 ? L10n.f("Document păstrat pe telefon.") : new StringBuilder().append(documentCount).append(L10n.f(" documente păstrate pe telefon.")).toString()) + (unsentCount > 0 ? " " + unsentCount + L10n.f(" netrimise. ") + pendingNote : L10n.f(targetDevice == null ? " Conectează un calculator și alege imprimanta din Activitate." : " Transferul pornește când conexiunea și calculatorul sunt disponibile."));
        if (printerInfo != null && documentCount > 0)
            activity.accountId = printerInfo.optString("id");
        // The cancelled flag mirrors whether any document is still unsent.
        activity.cancelled = unsentCount > 0;
        activity.renderScreen();
        if (documentCount > 0 && activity.resumed) {
            QueueForegroundService.submitFromActivity(activity);
            // intentPayload must be non-null on this path, since optString is called on it
            // directly.
            if ("share".equals(intentPayload.optString("source"))) {
                if (activity.banner != null)
                    activity.banner.dismiss();
                BannerController controller;
                if (documentCount <= 0 || activity.isFinishing() || activity.isDestroyed()) {
                    // An empty controller still replaces activity.banner, so later dismiss calls
                    // have an object to act on.
                    controller = new BannerController(null, null, null, null);
                } else {
                    View decorView = activity.getWindow().getDecorView();
                    if (!(decorView instanceof ViewGroup)) {
                        controller = new BannerController(null, null, null, null);
                    } else {
                        ViewGroup container = (ViewGroup) decorView;
                        float density = activity.getResources().getDisplayMetrics().density;
                        FrameLayout popupLayer = new FrameLayout(activity);
                        // A nearly opaque, clickable and focusable layer keeps taps from reaching
                        // the screen beneath. As a polite live region, it announces its content
                        // description.
                        popupLayer.setBackgroundColor(0xEAF3F9FB);
                        popupLayer.setClickable(true);
                        popupLayer.setFocusable(true);
                        popupLayer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                        popupLayer.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
                        String announcement = L10n.f(documentCount == 1 ? "Document adăugat în coadă" : "Documente adăugate în coadă");
                        popupLayer.setContentDescription(announcement);

                        LinearLayout page = new LinearLayout(activity);
                        page.setOrientation(LinearLayout.VERTICAL);
                        page.setPadding(PairingCodes.scaleRound(density, 18), PairingCodes.scaleRound(density, 20), PairingCodes.scaleRound(density, 18), PairingCodes.scaleRound(density, 16));
                        GradientDrawable pageBackground = new GradientDrawable();
                        pageBackground.setColor(0xffffffff);
                        pageBackground.setCornerRadius(PairingCodes.scaleRound(density, 8));
                        pageBackground.setStroke(PairingCodes.scaleRound(density, 2), 0xff0499a4);
                        page.setBackground(pageBackground);
                        page.setElevation(PairingCodes.scaleRound(density, 10));
                        // The illustration and, below, the message text are hidden from
                        // accessibility, so only the layer's description is announced, once.
                        page.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

                        TextView pageIcon = new TextView(activity);
                        pageIcon.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable("pdf", 0xff0499a4, PairingCodes.scaleRound(density, 44)), null, null, null);
                        page.addView(pageIcon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PairingCodes.scaleRound(density, 56)));

                        // Placeholder text lines on the page illustration; the last one is short
                        for (int index = 0; index < 4; index++) {
                            View line = new View(activity);
                            GradientDrawable lineBackground = new GradientDrawable();
                            lineBackground.setColor(index == 3 ? 0xffb4dfe3 : 0xffdce9ee);
                            lineBackground.setCornerRadius(PairingCodes.scaleRound(density, 2));
                            line.setBackground(lineBackground);
                            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(index == 3 ? PairingCodes.scaleRound(density, 44) : ViewGroup.LayoutParams.MATCH_PARENT, PairingCodes.scaleRound(density, 5));
                            lineParams.topMargin = PairingCodes.scaleRound(density, 10);
                            page.addView(line, lineParams);
                        }

                        // The 126 x 172 dp page sits centred but lifted by its 68 dp bottom
                        // margin, and the message's 170 dp top margin puts it below the page.
                        FrameLayout.LayoutParams pageParams = new FrameLayout.LayoutParams(PairingCodes.scaleRound(density, 126), PairingCodes.scaleRound(density, 172), Gravity.CENTER);
                        pageParams.bottomMargin = PairingCodes.scaleRound(density, 68);
                        popupLayer.addView(page, pageParams);

                        TextView message = new TextView(activity);
                        message.setText(announcement);
                        message.setTextSize(19);
                        message.setTextColor(0xff163743);
                        message.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                        message.setGravity(Gravity.CENTER);
                        message.setPadding(PairingCodes.scaleRound(density, 24), 0, PairingCodes.scaleRound(density, 24), 0);
                        message.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                        messageParams.topMargin = PairingCodes.scaleRound(density, 170);
                        popupLayer.addView(message, messageParams);

                        // The overlay fills the whole decor view, covering the activity's content
                        // and system bar areas.
                        container.addView(popupLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        controller = new BannerController(container, popupLayer, page, message);
                        // The controller handles a tap on the overlay and also observes its attach
                        // state, so it can react when the layer is removed.
                        popupLayer.setOnClickListener(new ActionClickListener(4, controller));
                        popupLayer.addOnAttachStateChangeListener(controller);
                        // When the system allows animators, the slide animation is posted after
                        // layout and page layout changes are reported to the controller. Otherwise
                        // the overlay is hidden through hideTask after 1600 ms.
                        if (ValueAnimator.areAnimatorsEnabled()) {
                            ViewCleaner.prepare(message);
                            controller.slideAnimation = new SlideOutTask(controller, popupLayer, page, density);
                            page.addOnLayoutChangeListener(controller);
                            popupLayer.post(controller.slideAnimation);
                        } else {
                            popupLayer.postDelayed(controller.hideTask, 1600L);
                        }
                    }
                }
                // Stored so the next result, or other screen code, can dismiss this overlay.
                activity.banner = controller;
            }
            // Removing pending callbacks first leaves at most one delayed refresh, even when
            // several results arrive close together.
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, 1800L);
        }
    }
}
