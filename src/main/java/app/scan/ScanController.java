/*
 * Holds the capture activity, barcode view and helpers for one scan session, and ends that
 * session. The constructor registers a state callback on the barcode view, arms an inactivity
 * timer that finishes the activity, and turns beeping on. stopCapture pauses the view, cancels the
 * timer, and either finishes the activity or sets finishing. showErrorDialog shows an error whose
 * button or cancel finishes the activity, unless the session is already paused or ending.
 */
package app.scan;

import android.app.AlertDialog;
import android.os.Handler;

import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.InactivityTimer;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;

public final class ScanController {
    public static final int DEFAULT_STATE = 0;
    public final CaptureActivity activity;
    public final DecoratedBarcodeView barcodeView;
    public final BeepManager beepHelper;
    public final ScanCallback dispatchTask;
    public boolean finishing;
    public final Handler handler;
    public final InactivityTimer inactivityTimer;
    public boolean inactive;
    public boolean paused;
    public String resultText;
    public boolean saveImage;
    public boolean scanEnabled;
    public int savedOrientation;

    public ScanController(CaptureActivity captureActivity, DecoratedBarcodeView decoratedBarcodeView) {
        // ScanCallback mode 1 is only registered as a state listener and is not kept; mode 3 is
        // stored as dispatchTask.
        ScanCallback scanCallback = new ScanCallback(1, this);
        this.savedOrientation = -1;
        this.saveImage = false;
        this.scanEnabled = true;
        this.resultText = "";
        this.inactive = false;
        this.paused = false;
        this.finishing = false;
        this.dispatchTask = new ScanCallback(3, this);
        this.activity = captureActivity;
        this.barcodeView = decoratedBarcodeView;
        decoratedBarcodeView.getBarcodeView().addStateListener(scanCallback);
        this.handler = new Handler();
        // On inactivity, ScanTimeoutTask mode 0 logs a message and finishes the activity.
        this.inactivityTimer = new InactivityTimer(captureActivity, new ScanTimeoutTask(this, 0));
        BeepManager beepHelper = new BeepManager(captureActivity);
        beepHelper.setBeepEnabled(true);
        captureActivity.setVolumeControlStream(3);
        this.beepHelper = beepHelper;
    }

    public final void stopCapture() {
        DecoratedBarcodeView decoratedBarcodeView = this.barcodeView;
        CameraInstance cameraInstance = decoratedBarcodeView.getBarcodeView().getCameraInstance();
        // With no camera instance, or when its camera is closed, the activity finishes at once. Otherwise
        // only finishing is set, which also suppresses showErrorDialog.
        if (cameraInstance == null || cameraInstance.isCameraClosed()) {
            this.activity.finish();
        } else {
            this.finishing = true;
        }
        // Pausing the view and cancelling the timer happen on both branches, so no inactivity
        // finish fires after a stop.
        decoratedBarcodeView.pause();
        this.inactivityTimer.cancel();
    }

    public final void showErrorDialog(String message) {
        CaptureActivity captureActivity = this.activity;
        // Returns without a dialog once paused, finishing, or the activity is finishing, so a stop
        // already under way is not interrupted by an error dialog.
        if (captureActivity.isFinishing() || this.paused || this.finishing) {
            return;
        }
        // An empty message falls back to a string resource; a null message throws
        // NullPointerException.
        if (message.isEmpty()) {
            message = captureActivity.getString(2131559607);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(captureActivity);
        builder.setTitle(captureActivity.getString(2131559605));
        builder.setMessage(message);
        // The positive button and cancelling both finish the activity, through mode 0 of the
        // dialog actions.
        builder.setPositiveButton(2131559606, new DialogClickAction(0, this));
        builder.setOnCancelListener(new DialogCancelAction(0, this));
        builder.show();
    }
}
