/*
 * Opens and configures the camera for PrintStudioActivity once its TextureView surface exists, and
 * releases it when the surface goes away. Setup runs in a fixed order: open, display orientation,
 * parameters, preview texture, then startPreview. Any failure along that chain releases the
 * camera, clears scanning, redraws the screen and offers the gallery instead. The camera object is
 * held on the activity, and this listener frees it only through releaseCamera.
 */
package app.printing;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.util.Iterator;

import ro.solvador.print.L10n;
import ro.solvador.print.PrintStudioActivity;

public final class CameraPreviewListener implements TextureView.SurfaceTextureListener {
    public final PrintStudioActivity activity;

    public CameraPreviewListener(PrintStudioActivity printStudioActivity) {
        this.activity = printStudioActivity;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        boolean larger;
        PrintStudioActivity printStudioActivity = this.activity;
        try {
            printStudioActivity.camera = Camera.open();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, cameraInfo);
            // getRotation returns 0 to 3 quarter turns, so multiplying by 90 gives degrees. For
            // example, a sensor orientation of 90 with rotation 1 gives 90, a display orientation
            // of (90 - 90 + 360) % 360 = 0 and a JPEG rotation of (90 + 90) % 360 = 180.
            int rotation = printStudioActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Adding 360 before the modulo keeps the result between 0 and 359 when the display
            // rotation is larger than the sensor angle.
            int displayOrientation = ((cameraInfo.orientation - rotation) + 360) % 360;
            printStudioActivity.camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = printStudioActivity.camera.getParameters();
            // Largest picture size up to 12 megapixels
            Iterator<Camera.Size> it = parameters.getSupportedPictureSizes().iterator();
            Camera.Size best = null;
            while (it.hasNext()) {
                Camera.Size next = it.next();
                // The cap test multiplies as long so it cannot overflow; 4000x3000, exactly
                // 12,000,000 pixels, passes, while 4032x3024, 12,192,768 pixels, is skipped.
                if ((long) next.width * next.height <= 12000000L) {
                    if (best != null) {
                        larger = next.width * next.height > best.width * best.height;
                    } else {
                        larger = true;
                    }
                    if (larger) {
                        best = next;
                    }
                }
            }
            // If no size fits under the cap, the picture size is left as the camera had it.
            if (best != null) {
                parameters.setPictureSize(best.width, best.height);
            }
            parameters.setRotation((cameraInfo.orientation + rotation) % 360);
            parameters.setJpegQuality(92);
            // Continuous focus is set only when it is listed as supported, because setParameters
            // rejects unsupported values.
            if (parameters.getSupportedFocusModes().contains("continuous-picture")) {
                parameters.setFocusMode("continuous-picture");
            }
            printStudioActivity.camera.setParameters(parameters);
            printStudioActivity.camera.setPreviewTexture(surfaceTexture);
            printStudioActivity.camera.startPreview();
        } catch (Exception unused) {
            printStudioActivity.releaseCamera();
            printStudioActivity.scanning = false;
            printStudioActivity.refreshScreen();
            printStudioActivity.showMessageDialog(L10n.translate("Camera nu este disponibilă. Poți adăuga o fotografie din galerie."));
        }
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        this.activity.releaseCamera();
        // Returning true tells the TextureView to release the SurfaceTexture itself after this
        // returns.
        return true;
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override // android.view.TextureView.SurfaceTextureListener
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
