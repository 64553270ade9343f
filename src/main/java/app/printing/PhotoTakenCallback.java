/*
 * Handles a captured camera picture. It first releases the camera and clears the activity's
 * scanning and cameraActive flags. It then either zeroes the image bytes, when the activity is
 * destroyed or finishing, or hands them to a PrintTask with code 5, whose follow-up previews the
 * resulting page.
 */
package app.printing;

import android.hardware.Camera;

import java.util.Arrays;

import ro.solvador.print.PrintStudioActivity;

public final class PhotoTakenCallback implements Camera.PictureCallback {
    public final PrintStudioActivity activity;

    public PhotoTakenCallback(PrintStudioActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] imageData, Camera camera) {
        this.activity.releaseCamera();
        this.activity.scanning = false;
        this.activity.cameraActive = false;
        // The page count is read before the task runs and becomes the preview index: with 3 pages,
        // the follow-up previews index 3.
        int resultPage = this.activity.documentQueue.pages.size();
        if (this.activity.destroyed || this.activity.isFinishing()) {
            Arrays.fill(imageData, (byte) 0);
        } else {
            this.activity.runBusy(new PrintTask(5, this.activity, imageData), new PageMenuAction(this.activity, resultPage, 0));
        }
    }

}
