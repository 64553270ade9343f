/*
 * Runs printer discovery steps on the service handler, with kind selecting the step. Kind 0
 * reposts its follow-up as kind 3, and kind 2 reposts as kind 4, so the list work always runs on
 * the handler. Kind 1 starts discovery. Kind 3 clears started, refreshes the printer list from the
 * local catalog and reschedules the owner's stop runnable 30 seconds later while discovery is
 * running or printers are tracked. Kind 4 refreshes the list under the same condition.
 */
package app.printing;

import android.os.Handler;

import org.json.JSONObject;

import ro.solvador.print.QriPrintService;

/**
 * Printer discovery steps run on the service handler; kind selects the step.
 * Kind 0 refreshes the default printer from the server when a token is stored.
 */
public final class PrinterPollTask implements Runnable {
    public final PrinterDiscovery owner;
    public final int kind;

    public PrinterPollTask(PrinterDiscovery owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                PrinterDiscovery owner = this.owner;
                QriPrintService qriPrintService = owner.service;
                try {
                    // The server is contacted only when a token is stored; otherwise the step goes
                    // straight to posting the follow-up.
                    if (!qriPrintService.store.getSecret("token", "").isEmpty()) {
                        JSONObject sessionInfo = qriPrintService.store.getSessionInfo();
                        DirectShareClient directShareClient = new DirectShareClient(sessionInfo.optString("origin"), sessionInfo.optString("token"));
                        JSONObject json = directShareClient.getJson("/v1/printers/default");
                        LocalPrinterCatalog.saveSnapshot(qriPrintService.store, sessionInfo, json, System.currentTimeMillis());
                    }
                } catch (Exception e) {
                }
                // Posted even after a failed request, so the printer list is still refreshed from
                // the stored snapshot.
                qriPrintService.handler.post(new PrinterPollTask(owner, 3));
                return;
            case 1:
                this.owner.startDiscovery();
                return;
            case 2:
                PrinterDiscovery owner2 = this.owner;
                owner2.service.handler.post(new PrinterPollTask(owner2, 4));
                return;
            case 3:
                PrinterDiscovery owner3 = this.owner;
                PrinterPollTask stopRunnable = owner3.stopRunnable;
                QriPrintService qriPrintService2 = owner3.service;
                owner3.started = false;
                // A destroyed owner gets no list updates and no rescheduled stop.
                if (!owner3.isDestroyed()) {
                    SealedStore printerStore = qriPrintService2.store;
                    Handler serviceHandler = qriPrintService2.handler;
                    owner3.updatePrinters(LocalPrinterCatalog.listPrinters(printerStore, true));
                    // Any pending stop is removed before posting a new one, so at most one delayed
                    // stop is queued.
                    serviceHandler.removeCallbacks(stopRunnable);
                    if (owner3.isPrinterDiscoveryStarted() || !owner3.getTrackedPrinters().isEmpty()) {
                        serviceHandler.postDelayed(stopRunnable, 30000L);
                    }
                }
                return;
            default:
                PrinterDiscovery owner4 = this.owner;
                if (!owner4.isDestroyed() && (owner4.isPrinterDiscoveryStarted() || !owner4.getTrackedPrinters().isEmpty())) {
                    owner4.updatePrinters(LocalPrinterCatalog.listPrinters(owner4.service.store, true));
                }
                return;
        }
    }
}
