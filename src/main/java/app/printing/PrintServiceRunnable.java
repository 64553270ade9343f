/*
 * Runnable with two behaviours chosen by id. Id 0 only posts an id-1 instance to the service's
 * handler, so the job scan runs on that handler's thread. Any other id passes each active print
 * job to handleJob, but only when the service's ready flag is set.
 */
package app.printing;

import android.printservice.PrintJob;

import ro.solvador.print.QriPrintService;

public final class PrintServiceRunnable implements Runnable {
  public final int id;
  public final QriPrintService service;

  public PrintServiceRunnable(QriPrintService service, int i) {
    this.id = i;
    this.service = service;
  }

  @Override // java.lang.Runnable
  public final void run() {
    switch (this.id) {
      case 0: {
        QriPrintService qriPrintService = this.service;
        qriPrintService.handler.post(new PrintServiceRunnable(qriPrintService, 1));
        return;
      }
      default: {
        QriPrintService qriPrintService = this.service;
        // When ready is false this run does nothing, and this code does not retry it later.
        if (qriPrintService.ready) {
          for (PrintJob job : qriPrintService.getActivePrintJobs()) {
            qriPrintService.handleJob(job);
          }
        }
        return;
      }
    }
  }
}
