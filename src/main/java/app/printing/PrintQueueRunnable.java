/*
 * Background runnable for the print queue notification worker, chosen by mode. Mode 0 keeps
 * recomputing and posting the queue status notification until no refresh request arrived during a
 * pass. It then releases the started flag and relaunches itself if a request slipped in. The
 * pending, started and notified flags live in TransferNotifier and are shared with whoever requests
 * refreshes.
 */
package app.printing;

import ro.solvador.print.L10n;

public final class PrintQueueRunnable implements Runnable {
    public final int mode;

    public PrintQueueRunnable(int n) {
        this.mode = n;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                try {
                    // Repeat while another refresh was requested during this pass.
                    do {
                        ForegroundNotification status;
                        // The pending flag is cleared before the status is read. A request
                        // arriving mid-pass sets it again and triggers another loop.
                        TransferNotifier.pending.set(false);
                        try {
                            status = TransferNotifier.computeQueueStatus(TransferNotifier.appContext);
                            TransferNotifier.postNotification(TransferNotifier.appContext, status);
                        } catch (Exception exception) {
                            // On failure, a generic "check needed" notification replaces the
                            // status only if a notification is already showing. Otherwise nothing
                            // is posted.
                            if (TransferNotifier.notified) {
                                status = new ForegroundNotification(1, false, false, -1L, L10n.translate("Remote print · verificare necesară"), L10n.translate("Deschide aplicația pentru verificarea cozii păstrate."));
                                TransferNotifier.postNotification(TransferNotifier.appContext, status);
                            }
                        }
                    } while (TransferNotifier.pending.get());
                    return;
                } finally {
                    TransferNotifier.started.set(false);
                    // This covers a request that arrives after the loop's last check but before
                    // started is cleared. Without this restart, that request would find the worker
                    // still marked started and be lost.
                    if (TransferNotifier.pending.get()) TransferNotifier.startWorker(TransferNotifier.appContext);
                }
            }
        }
    }
}
