/*
 * Handles the system back gesture for two activities, with kind choosing which type the stored
 * Activity is cast to and which back action runs.
 */
package app.printing;

import android.app.Activity;
import android.window.OnBackInvokedCallback;

import ro.solvador.print.MainActivity;
import ro.solvador.print.PrintStudioActivity;

public final class BackPressCallback implements OnBackInvokedCallback {
    public final Activity activity;
    public final int kind;

    /**
     * Kind 0 needs a MainActivity and any other kind a PrintStudioActivity, because onBackInvoked
     * casts without checking.
     */
    public BackPressCallback(Activity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.activity;
                int i = MainActivity.ACCENT_RED;
                // currentScreenName supplies the section to show on back; when it returns null,
                // the callback does nothing.
                String currentScreenName = mainActivity.currentScreenName();
                if (currentScreenName != null) {
                    mainActivity.showSection(currentScreenName);
                    return;
                }
                return;
            default:
                // Every non-zero kind lands here and leaves the back handling to handleBack.
                PrintStudioActivity printStudioActivity = (PrintStudioActivity) this.activity;
                int i2 = PrintStudioActivity.initialState;
                printStudioActivity.handleBack();
                return;
        }
    }
}
