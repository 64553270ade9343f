package app.printing;

import android.graphics.Bitmap;
import android.widget.ImageView;

import ro.solvador.print.PrintStudioActivity;

/**
 * Runs the job chosen by kind. Kind 0 hands a finished preview bitmap to PrintStudioActivity. The
 * untyped fields are cast per kind, so callers must pass matching types.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final int scanGeneration;
    public final Object target;
    public final Object view;

    /**
     * Argument order is target, payload, generation, view, kind.
     */
    public TaskRunnable(Object target, Object payload, int scanGeneration, Object view, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.scanGeneration = scanGeneration;
        this.view = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PrintStudioActivity printStudioActivity = (PrintStudioActivity) this.target;
                Bitmap bitmap = (Bitmap) this.payload;
                ImageView imageView = (ImageView) this.view;
                // A null bitmap is ignored and nothing changes.
                if (bitmap == null) {
                    return;
                }
                // A result from an outdated request is dropped
                if (printStudioActivity.destroyed || printStudioActivity.refreshCount != this.scanGeneration) {
                    // The stale bitmap is recycled here because it is never attached to a view.
                    bitmap.recycle();
                    return;
                } else {
                    // The old preview is cleared before the new bitmap takes its place.
                    printStudioActivity.clearPreview();
                    printStudioActivity.previewBitmap = bitmap;
                    imageView.setImageBitmap(bitmap);
                    return;
                }
        }
    }
}
