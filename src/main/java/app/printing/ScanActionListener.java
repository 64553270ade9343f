/*
 * Handles clicks on the QR capture screen: kind 0 closes the activity with finish(), and any other
 * kind submits the manual code, as the Go key does in EditorActionHandler.
 */
package app.printing;

import android.view.View;

import ro.solvador.print.QrCaptureActivity;

public final class ScanActionListener implements View.OnClickListener {
    public final int kind;
    public final QrCaptureActivity activity;

    public ScanActionListener(QrCaptureActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                int routing = QrCaptureActivity.defaultOrientation;
                activity.finish();
                break;
            }
            default: {
                int routing = QrCaptureActivity.defaultOrientation;
                activity.submitManualCode();
                break;
            }
        }
    }
}
