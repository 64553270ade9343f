/*
 * Swaps help and camera on focus changes: gaining focus hides the help scroll and pauses the
 * scanner, and losing focus shows the help and lets updateCameraState decide the camera.
 */
package app.printing;

import android.view.View;

import ro.solvador.print.QrCaptureActivity;

public final class QrFocusListener implements View.OnFocusChangeListener {
    public final QrCaptureActivity activity;

    public QrFocusListener(QrCaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        QrCaptureActivity activity = this.activity;
        activity.helpScroll.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
        if (hasFocus) activity.scanner.pause();
        else activity.updateCameraState();
    }
}
