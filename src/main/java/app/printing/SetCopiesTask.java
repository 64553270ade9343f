/*
 * When run, stores the given copies value as pagesPerSheet of the studio's document queue,
 * changing how PdfSheetBuilder groups pages onto sheets and how many sheets pageCount reports.
 */
package app.printing;

import ro.solvador.print.PrintStudioActivity;

public final class SetCopiesTask implements ThrowingRunnable {
    public final PrintStudioActivity activity;
    public final int copies;
    public SetCopiesTask(PrintStudioActivity activity, int copies) {
        this.activity = activity;
        this.copies = copies;
    }

    @Override public void run() {
        activity.documentQueue.pagesPerSheet = copies;
    }
}
