/*
 * Keeps the scanner's barcode view bottom inset equal to the observed view's height plus 24 dp,
 * rerunning layout only when the inset actually changes, which stops repeated layout passes from
 * looping.
 */
package app.printing;

import android.view.View;

import ro.solvador.print.PairingBarcodeView;
import ro.solvador.print.QrCaptureActivity;

public final class QrLayoutListener
        implements View.OnLayoutChangeListener {
    public final QrCaptureActivity activity;

    public QrLayoutListener(QrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        QrCaptureActivity activity = this.activity;
        PairingBarcodeView barcodeView = (PairingBarcodeView)activity.scanner.getBarcodeView();
        int n = activity.dp(24) + (bottom - top);
        if (barcodeView.bottomInset != n) {
            barcodeView.bottomInset = n;
            barcodeView.requestLayout();
        }
    }
}
