/*
 * A periodic poll that reposts itself on the activity's main handler while the activity is
 * resumed. Each run may re-run resume checks, request pairing, check the connection or sync the
 * queue, depending on the current screen, the busy flag and any pending pairing. It then picks the
 * next delay: 15 s by default, always 15 s on the private queue screen, and a delay based on the
 * stored retry time while a pairing is pending.
 */
package app.printing;

import android.os.SystemClock;

import org.json.JSONObject;

import ro.solvador.print.MainActivity;

public final class PrintPollTask implements Runnable {
    public final MainActivity activity;

    public PrintPollTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Returning without posting ends the loop; it continues only if something posts this task
        // again.
        if (!this.activity.resumed) {
            return;
        }
        // This check stands apart from the if-chain below, so on the send or printers screens both
        // the resume checks and a later branch can run in one tick.
        if (!this.activity.busy && ("send".equals(this.activity.currentScreen) || "printers".equals(this.activity.currentScreen))) {
            ResumeChecks.check(this.activity, null, false);
        }
        long nextCheck = 15000L;
        if ("private_queue".equals(this.activity.currentScreen)) {
            if (!this.activity.busy) {
                this.activity.requestPairing();
            }
            // The private queue screen always uses the fixed 15 s interval and skips the
            // pairing-based delay below.
            this.activity.mainHandler.postDelayed(this, 15000L);
            return;
        } else if (!this.activity.busy && this.activity.hasPendingPairing()) {
            this.activity.checkConnection(true);
        } else if (!this.activity.busy && (this.activity.currentScreen.equals("send") || this.activity.currentScreen.equals("printers"))) {
            this.activity.requestPairing();
            // A lastRefreshTime of 0 counts as due, so the sync runs at once; otherwise it waits
            // for 60 s of monotonic time since the last refresh.
            if (this.activity.canSync() && (this.activity.lastRefreshTime == 0 || SystemClock.elapsedRealtime() - this.activity.lastRefreshTime >= 60000L)) {
                this.activity.syncQueue(true);
            }
        } else if (!this.activity.busy && this.activity.canSync()) {
            if (this.activity.currentScreen.equals("history") || this.activity.currentScreen.equals("devices")) {
                this.activity.syncQueue(true);
            } else if (this.activity.currentScreen.equals("send")) {
                boolean jobPending = false;
                try {
                    JSONObject status = this.activity.createPrintStore().readState();
                    // A job counts as pending only when phase is "queued" and job_status is
                    // queued, claimed or spooling; a missing job_status defaults to "queued".
                    String jobStatus = status.optString("job_status", "queued");
                    String phase = status.optString("phase");
                    jobPending = "queued".equals(phase) && (jobStatus.equals("queued") || jobStatus.equals("claimed") || jobStatus.equals("spooling"));
                } catch (Exception ignored) {
                }
                if (jobPending) {
                    this.activity.syncQueue(true);
                }
            }
        }
        if (this.activity.hasPendingPairing()) {
            SealedStore prefsStore = this.activity.prefs;
            try {
                String rawPairing = prefsStore.getSecret("pending_pairing", "");
                JSONObject pairingState = null;
                // An empty stored value leaves pairingState null, so the default 15 s delay stays.
                if (!rawPairing.isEmpty()) {
                    pairingState = new JSONObject(rawPairing);
                }
                if (pairingState != null) {
                    if (pairingState.optBoolean("auto_paused")) {
                        // While pairing is auto-paused, the poll slows to once a minute.
                        nextCheck = 60000L;
                    } else {
                        // The wait until retry_at is clamped to between 2.5 s and 1 h. With
                        // retry_at 10 s ahead it waits 10000 ms. A time already passed, or a
                        // missing retry_at (read as 0), gives 2500 ms.
                        nextCheck = Math.min(3600000L, Math.max(2500L, pairingState.optLong("retry_at") - System.currentTimeMillis()));
                    }
                }
            } catch (Exception ignored) {
                // A stored pairing value that cannot be read or parsed falls back to a 60 s delay.
                nextCheck = 60000L;
            }
        }
        this.activity.mainHandler.postDelayed(this, nextCheck);
    }

}
