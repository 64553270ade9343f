/*
 * Relays callbacks to a MainActivity and drops them once that activity is destroyed. refreshUi
 * redraws only the premium UI, and its two aliases do the same. onJobStateChanged schedules a
 * private-queue wake for premium entitlements. It then re-renders only when the activity is
 * resumed and not busy, and is showing the plan screen or an open dialog.
 */
package app.printing;

import ro.solvador.print.MainActivity;
import ro.solvador.print.PrivateQueueService;

public final class ActivityCallbacks {
    public final MainActivity activity;

    public ActivityCallbacks(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void refreshUi() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isDestroyed()) {
            return;
        }
        mainActivity.updatePremiumUi();
    }

    // Other names the callers use for refreshUi().
    public void refresh() { refreshUi(); }
    public void renderScreen() { refreshUi(); }

    public void onJobStateChanged(EntitlementInfo entitlement) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.isDestroyed()) {
            return;
        }
        if (entitlement.isPremium()) {
            // The wake is scheduled even when the checks below leave the screen unchanged.
            PrivateQueueService.scheduleWake(mainActivity);
        }
        if (!mainActivity.resumed || mainActivity.busy) {
            return;
        }
        if ("plan".equals(mainActivity.currentScreen) || mainActivity.alertDialog != null) {
            mainActivity.renderScreen();
        }
    }
}
