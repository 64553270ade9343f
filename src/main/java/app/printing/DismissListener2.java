/*
 * Handles the dismissal of two kinds of confirmation dialogs, with kind choosing how owner,
 * payload and callback are cast. Kind 0 stops a background executor and clears the activity's
 * matching dialog reference. Any other kind clears the activity's confirmDialog and runs a
 * follow-up callback unless a boolean flag was set.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

import ro.solvador.print.MainActivity;

/** Dismiss listener for dialogs; kind selects the action. */
public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final int kind;
    /**
     * Activity or dialog state, depending on kind.
     */
    public final Object owner;
    /**
     * Secondary capture for this listener shape; its Java type is fixed by kind.
     */
    public final Object payload;
    /**
     * Dialog or follow-up callback, depending on kind.
     */
    public final Object callback;

    public DismissListener2(Object owner, Object payload, Object callback, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        int kind = this.kind;
        Object callback = this.callback;
        Object payload = this.payload;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) owner;
                ExecutorService executor = (ExecutorService) payload;
                AlertDialog dialog2 = (AlertDialog) callback;
                int i = MainActivity.ACCENT_RED;
                // shutdownNow interrupts running work and discards queued work once the dialog
                // goes away.
                executor.shutdownNow();
                // The reference is cleared only if it still points at this dialog, so a newer
                // dialog that replaced it is left alone.
                if (mainActivity.confirmDialog2 == dialog2) {
                    mainActivity.confirmDialog2 = null;
                }
                break;
            default:
                ActivityCallbacks dialogState = (ActivityCallbacks) owner;
                boolean[] zArr = (boolean[]) payload;
                Runnable onDismiss = (Runnable) callback;
                dialogState.activity.confirmDialog = null;
                // The callback runs only while the first element of the shared array is false.
                if (!zArr[0]) {
                    onDismiss.run();
                    break;
                }
                break;
        }
    }
}
