/*
 * Runs one of three actions for a page index in PrintStudioActivity, picked by the action code
 * given at construction. Code 0 previews the page. Code 1 passes a SetCopiesTask and a
 * StudioAction with code 2 to runBusy. Any other code opens a dialog of page operations titled
 * with the page number, and the chosen item goes to DialogClickListener with the same index.
 */
package app.printing;

import android.app.AlertDialog;

import ro.solvador.print.L10n;
import ro.solvador.print.PrintStudioActivity;

public final class PageMenuAction implements Runnable {
    public final int action;
    public final PrintStudioActivity activity;
    public final int pageIndex;

    public PageMenuAction(PrintStudioActivity activity, int pageIndex, int action) {
        this.action = action;
        this.activity = activity;
        this.pageIndex = pageIndex;
    }

    @Override
    public void run() {
        final PrintStudioActivity studio;
        final int pixels;
        // Any code other than 0 or 1, including negatives, takes the default branch and opens the
        // menu.
        switch (this.action) {
            case 0:
                final int page = this.pageIndex;
                studio = this.activity;
                studio.previewPage(page);
                return;
            case 1:
                final int pageIndex = this.pageIndex;
                studio = this.activity;
                pixels = pageIndex;
                // The page index is passed into SetCopiesTask as its second argument.
                studio.runBusy(new SetCopiesTask(studio, pixels), new StudioAction(studio, 2));
                return;
            default:
                final int pageIx = this.pageIndex;
                studio = this.activity;
                // AlertDialog reports the clicked item by position, so reordering this array
                // changes which index each option sends to DialogClickListener.
                String[] options = {L10n.translate("Rote\u0219te"), L10n.translate("Decupeaz\u0103 / \u00eendreapt\u0103"),
                        L10n.translate("Mut\u0103 \u00eenainte"), L10n.translate("Mut\u0103 dup\u0103"),
                        L10n.translate("Elimin\u0103 pagina")};
                // The title is one-based: index 0 shows the translated word followed by " 1".
                new AlertDialog.Builder(studio).setTitle(L10n.translate("Pagina") + " " + (pageIx + 1))
                        .setItems(options, new DialogClickListener(studio, pageIx))
                        .show();
                return;
        }
    }

}
