/*
 * Applies a newly activated entitlement to the main activity. It drops the cached document list,
 * refreshes the premium UI, shows a status message that depends on whether the entitlement came
 * from Play or another source, and starts a queue sync unless the activity is busy.
 */
package app.printing;

import java.util.function.Consumer;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class LicenseResultConsumer implements Consumer {
    public final MainActivity activity;

    public LicenseResultConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(Object value) {
        EntitlementInfo entitlement = (EntitlementInfo) value;
        final MainActivity activity = this.activity;
        // Clearing the list forces the next load to rebuild it under the new entitlement.
        activity.documentList = null;
        activity.updatePremiumUi();
        String message = "play".equals(entitlement.source)
                ? L10n.translate("Codul a fost aplicat. Abonamentul Google Play rămâne activ; nu s-a făcut o plată nouă.")
                : L10n.translate("Premium oferit de ACME este activ pe acest telefon. Nu s-a făcut o plată.");
        activity.setStatusMessage(message, false);
        // If the activity is busy, the sync is skipped rather than queued.
        if (!activity.busy) activity.syncQueue(false);
    }
}
