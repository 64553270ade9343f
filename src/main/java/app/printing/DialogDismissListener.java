/*
 * Runs when a camera dialog in MainActivity closes. It clears the activity's reference to that
 * dialog and, if the activity is still resumed, restarts scanning at once and schedules a refresh.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import ro.solvador.print.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        MainActivityTask mainActivityTask = activity.resumeRefreshRunnable;
        MainActivityTask mainActivityTask2 = activity.scanRunnable;
        Handler handler = activity.mainHandler;
        // cameraDialog is cleared only if it still points at this dialog, so a newer dialog opened
        // in the meantime keeps its reference.
        if (activity.cameraDialog == this.dialog) {
            activity.cameraDialog = null;
        }
        if (!activity.resumed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Each runnable is removed before it is posted, so repeated dismissals leave only one
        // pending copy of each; the scan runs on the next loop pass and the refresh 1800 ms (1.8
        // s) later.
        handler.removeCallbacks(mainActivityTask2);
        handler.post(mainActivityTask2);
        handler.removeCallbacks(mainActivityTask);
        handler.postDelayed(mainActivityTask, 1800L);
    }
}
