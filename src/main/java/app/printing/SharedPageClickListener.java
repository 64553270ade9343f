/*
 * Click handler shared by buttons of the shared-page screen, with behaviour chosen by the action
 * code given at construction. Code 0 closes the activity, and any other value asks the activity to
 * start printing.
 */
package app.printing;

import android.view.View;

import ro.solvador.print.SharedPageActivity;

public final class SharedPageClickListener implements View.OnClickListener {
    public final SharedPageActivity activity;
    public final int action;

    public SharedPageClickListener(SharedPageActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        SharedPageActivity activity = this.activity;
        // Any action other than 0, not just 1, falls through to startPrint.
        switch (action) {
            case 0:
                {
                    boolean exemptionsApplied = SharedPageActivity.exemptionsApplied;
                    activity.finish();
                    return;
                }
            default:
                {
                    boolean exemptionsApplied = SharedPageActivity.exemptionsApplied;
                    activity.startPrint();
                    return;
                }
        }
    }
}
