package app.printing;

import java.util.ArrayList;
import java.util.Collections;

import ro.solvador.print.PrintStudioActivity;

/**
 * The page options dialog's choice for one studio page: 0 rotates it by a quarter turn, 2 moves it
 * before the previous page, 3 after the next one, 4 removes it. Item 1 (crop) is handled by the
 * dialog itself.
 */
public final class PageChoiceTask implements ThrowingRunnable {
    public final PrintStudioActivity activity;
    public final int choice;
    public final int index;

    public PageChoiceTask(PrintStudioActivity activity, int choice, int index) {
        this.activity = activity;
        this.choice = choice;
        this.index = index;
    }

    @Override public void run() {
        PdfSheetBuilder builder = activity.documentQueue;
        synchronized (builder) {
            ArrayList<DocumentEntry> pages = builder.pages;
            if (index < 0 || index >= pages.size()) return;
            switch (choice) {
                case 0:
                    pages.get(index).rotation = (pages.get(index).rotation + 90) % 360;
                    break;
                case 2:
                    if (index > 0) Collections.swap(pages, index, index - 1);
                    break;
                case 3:
                    if (index + 1 < pages.size()) Collections.swap(pages, index, index + 1);
                    break;
                case 4:
                    pages.remove(index);
                    builder.removeUnusedSources();
                    break;
                default:
                    break;
            }
        }
    }
}
