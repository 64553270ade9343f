/*
 * Builds a pairing dialog with a masked code field and a status line, and runs its network work on
 * a single background thread. submit normalizes the typed code and queues a DispatchTask carrying
 * it, and startVerification queues a QueueCleanupTask. Both run only while canInteract holds and
 * no submission is in flight. The ready and submitting flags decide, through updateButtons, which
 * controls are enabled. cancel marks the dialog cancelled, stops the worker and dismisses it.
 */
package app.printing;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.scan.DispatchTask;
import app.scan.QueueCleanupTask;
import ro.solvador.print.R;

public final class PairingDialog {
    public final Activity activity;
    public final LicenseResultConsumer listener;
    public final AccessCodeState request;
    /**
     * One thread, so queued tasks run one at a time in submission order; cancel's shutdownNow
     * interrupts the running task and drops any queued ones.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final EditText codeInput;
    public final TextView statusView;
    public final AlertDialog dialog;
    public boolean ready;
    public boolean submitting;
    /**
     * Volatile so a write on one thread is visible to reads on another; once set it makes
     * canInteract false for good.
     */
    public volatile boolean cancelled;

    public PairingDialog(Activity activity, SealedStore prefs, LicenseResultConsumer listener) {
        this.activity = activity;
        this.listener = listener;
        org.json.JSONObject session = prefs.getSessionInfo();
        // Uses the stored session's origin when present, otherwise ServerConfig.origin(), along
        // with the stored token.
        ApiClient apiClient = new ApiClient(session.optString("origin", ServerConfig.origin()), session.optString("token"));
        String capabilities = "Android \u2022 " + Build.MODEL;
        AccessCodeState state = new AccessCodeState();
        state.store = prefs;
        state.client = apiClient;
        state.deviceName = capabilities;
        state.session = prefs.getSessionInfo();
        request = state;

        // 20 dp converted to pixels, for example 40 px at density 2.0, giving 40 px side padding
        // and 20 px top and bottom padding.
        int pad = (int) (activity.getResources().getDisplayMetrics().density * 20.0F);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, pad / 2);

        TextView hint = new TextView(activity);
        hint.setText(R.string.pairing_code_hint);
        hint.setTextColor(Color.rgb(100, 116, 139));
        layout.addView(hint);

        codeInput = new EditText(activity);
        codeInput.setHint(R.string.pairing_code_field);
        // Password variation masks the typed code, and the no-suggestions flag keeps it out of
        // keyboard suggestions.
        codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        codeInput.setSingleLine(true);
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        // The code is kept out of saved instance state and autofill, and the keyboard is asked not
        // to learn from it.
        codeInput.setSaveEnabled(false);
        codeInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        layout.addView(codeInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        statusView = new TextView(activity);
        statusView.setTextColor(Color.rgb(20, 46, 64));
        statusView.setText(R.string.pairing_loading);
        layout.addView(statusView);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.pairing_title)
                .setView(layout)
                .setPositiveButton(R.string.pairing_button_code, null)
                .setNeutralButton(R.string.pairing_button_help, null)
                .setNegativeButton(R.string.pairing_button_cancel, null)
                .create();
        dialog.setOnDismissListener(new DismissListener(0, this));
    }

    public final void submit() {
        final TextView status = statusView;
        final EditText input = codeInput;
        // getButton in updateButtons needs a shown dialog, and canInteract checks isShowing, so
        // this guard also keeps that call valid.
        if (!canInteract() || submitting || !ready) return;
        String normalized;
        try {
            normalized = AccessCodeState.normalizeAccessCode(input.getText().toString());
        } catch(IllegalArgumentException invalid) {
            status.setText(R.string.error_link);
            return;
        }
        // The field is cleared before dispatch, so only the normalized copy handed to the task
        // holds the code.
        input.getText().clear();
        submitting = true;
        status.setText(R.string.pairing_connecting);
        updateButtons();
        DispatchTask task = new DispatchTask(5, this, normalized);
        worker.execute(task);
    }

    public final void startVerification() {
        if (!canInteract() || submitting) return;
        submitting = true;
        // Clearing ready keeps the code field and positive button disabled until some later step
        // sets ready again.
        ready = false;
        statusView.setText(R.string.pairing_loading);
        updateButtons();
        worker.execute(new QueueCleanupTask(2, this));
    }

    public final void updateButtons() {
        // The field and positive button need an idle and ready dialog, the neutral button only
        // needs no submission in flight, and the negative button is never disabled.
        boolean enabled = !submitting && ready;
        codeInput.setEnabled(enabled);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(!submitting);
    }

    public final void cancel() {
        cancelled = true;
        codeInput.getText().clear();
        // shutdownNow interrupts rather than waits, so a task already running may still finish its
        // current step; it should check cancelled or canInteract before touching the UI.
        worker.shutdownNow();
        dialog.dismiss();
    }

    public final boolean canInteract() {
        return !cancelled && !activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing();
    }

}
