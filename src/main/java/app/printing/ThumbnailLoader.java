/*
 * Renders one page thumbnail and posts the result to the activity's main handler, with the list
 * position and the target view. Rendering goes through documentQueue.renderSheet. Exceptions and
 * OutOfMemoryError are swallowed, and in that case a null bitmap is posted anyway.
 */
package app.printing;

import android.graphics.Bitmap;
import android.widget.ImageView;

import ro.solvador.print.PrintStudioActivity;

public final class ThumbnailLoader implements Runnable {
    public final PrintStudioActivity activity;
    public final int pageIndex;
    public final int position;
    public final ImageView imageView;

    public ThumbnailLoader(PrintStudioActivity printStudioActivity, int pageIndex, int position, ImageView imageView) {
        this.activity = printStudioActivity;
        this.pageIndex = pageIndex;
        this.position = position;
        this.imageView = imageView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PrintStudioActivity printStudioActivity = this.activity;
        int pageIndex = this.pageIndex;
        int state = PrintStudioActivity.initialState;
        Bitmap bitmap = null;
        try {
            bitmap = printStudioActivity.documentQueue.renderSheet(printStudioActivity, pageIndex, 650);
        } catch (Exception | OutOfMemoryError unused) {
        }
        // Posting even on failure means the main-thread step always runs for this position and
        // view.
        printStudioActivity.mainHandler.post(new TaskRunnable(printStudioActivity, bitmap, this.position, this.imageView, 0));
    }
}
