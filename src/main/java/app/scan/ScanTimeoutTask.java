/*
 * Runnable for a ScanController. Mode 0 logs and finishes the activity after inactivity. Any other
 * mode returns a SCAN intent flagged TIMEOUT with result code 0 (RESULT_CANCELED), then stops
 * capture, which finishes now or once the camera closes.
 */
package app.scan;

import android.content.Intent;
import android.util.Log;

public final class ScanTimeoutTask implements Runnable {
    public final int mode;
    public final ScanController owner;

    public ScanTimeoutTask(ScanController scanController, int mode) {
        this.mode = mode;
        this.owner = scanController;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Intent intent;
        switch (this.mode) {
            case 0:
                ScanController scanController = this.owner;
                Log.d("m", "Finishing due to inactivity");
                scanController.activity.finish();
                return;
            default:
                ScanController scanController2 = this.owner;
                intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("TIMEOUT", true);
                scanController2.activity.setResult(0, intent);
                scanController2.stopCapture();
                return;
        }
    }
}
