/*
 * Handles one of two taps depending on a flag fixed at construction: the welcome-offer variant
 * starts the test-page action for the job's "operation" through showActionDialog, pairing
 * TestPageTask mode 0 with PairingStep mode 5, and the other variant switches to the "printers"
 * section.
 */
package app.printing;

import android.view.View;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class WelcomeClickListener
        implements View.OnClickListener {
    public final MainActivity activity;
    public final boolean welcomeOffer;
    public final JSONObject job;

    public WelcomeClickListener(MainActivity activity, boolean welcomeOffer, JSONObject job) {
        this.activity = activity;
        this.welcomeOffer = welcomeOffer;
        this.job = job;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        if (this.welcomeOffer) {
            String string = this.job.optString("operation");
            // The action starts only when the activity is not busy and cameraGranted is false;
            // otherwise the tap does nothing.
            if (!mainActivity.busy && !MainActivity.cameraGranted.get()) {
                mainActivity.showActionDialog(L10n.translate("Pregătesc pagina de bun venit…"), new TestPageTask(mainActivity, string, 0), new PairingStep(mainActivity, 5));
            }
            return;
        }
        mainActivity.showSection("printers");
    }
}
