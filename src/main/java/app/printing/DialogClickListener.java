/*
 * Handles a button press in a per-page dialog of the print studio. Button 1 previews the page at
 * the captured index. Any other button runs a PageChoiceTask through runBusy, passing the pressed
 * button and the page index, with StudioAction code 12 as its companion.
 */
package app.printing;

import android.content.DialogInterface;

import ro.solvador.print.PrintStudioActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final PrintStudioActivity activity;
    public final int index;

    public DialogClickListener(PrintStudioActivity printStudioActivity, int index) {
        this.activity = printStudioActivity;
        this.index = index;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int state = PrintStudioActivity.initialState;
        PrintStudioActivity printStudioActivity = this.activity;
        int index = this.index;
        // `which` is the dialog's own button value, not a page number.
        if (which == 1) {
            printStudioActivity.previewPage(index);
        } else {
            printStudioActivity.runBusy(new PageChoiceTask(printStudioActivity, which, index), new StudioAction(printStudioActivity, 12));
        }
    }
}
