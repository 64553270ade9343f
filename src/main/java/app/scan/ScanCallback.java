package app.scan;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;

/**
 * Callbacks of a ScanController: kind 1 listens to the camera preview's state, kind 3 takes the
 * decoded barcode.
 */
public final class ScanCallback implements CameraPreview.StateListener, BarcodeCallback {
    public final int kind;
    public final ScanController owner;

    public ScanCallback(int kind, ScanController owner) {
        this.kind = kind;
        this.owner = owner;
    }

    // The preview stops, then the result goes back on the main thread (DispatchTask case 0).
    @Override
    public void barcodeResult(BarcodeResult result) {
        owner.barcodeView.pause();
        owner.beepHelper.playBeepSoundAndVibrate();
        owner.handler.post(new DispatchTask(0, this, result));
    }

    @Override public void previewSized() {}
    @Override public void previewStarted() {}
    @Override public void previewStopped() {}

    // An empty message shows the default camera error text.
    @Override
    public void cameraError(Exception error) {
        owner.showErrorDialog("");
    }

    // stopCapture waits for the camera to close before finishing.
    @Override
    public void cameraClosed() {
        if (owner.finishing) owner.activity.finish();
    }
}
