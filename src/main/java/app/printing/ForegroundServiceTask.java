/*
 * Runs one of four queue-service actions picked by mode. Mode 1 posts a mode-0 task to the service
 * handler, which then runs scheduleWork on that handler's thread. Mode 2 shuts the service down.
 * Any other mode computes the queue status and hands it to a DispatchTask on the handler.
 */
package app.printing;

import java.util.concurrent.ExecutorService;

import app.scan.DispatchTask;
import ro.solvador.print.L10n;
import ro.solvador.print.QueueForegroundService;

public final class ForegroundServiceTask implements Runnable {
	public final QueueForegroundService service;
	public final int mode;

	public ForegroundServiceTask(final QueueForegroundService service, final int mode) {
		this.mode = mode;
		this.service = service;
	}

	@Override
	public final void run() {
		final QueueForegroundService service = this.service;
		switch (this.mode) {
			case 0: {
				final ExecutorService executor = QueueForegroundService.executor;
				service.scheduleWork();
				break;
			}
			case 1: {
				// The work is not called directly here; a new mode-0 instance is posted to the
				// handler.
				service.handler.post(new ForegroundServiceTask(service, 0));
				break;
			}
			case 2: {
				final ExecutorService executor = QueueForegroundService.executor;
				service.shutdown();
				break;
			}
			default: {
				final ExecutorService executor = QueueForegroundService.executor;
				ForegroundNotification status;
				try {
					status = TransferNotifier.computeQueueStatus(service.getApplicationContext());
				} catch (Exception t) {
					// If the status cannot be computed, a fixed notification with localized text
					// is used instead, so a DispatchTask is still posted.
					status = new ForegroundNotification(
							1,
							false,
							false,
							-1L,
							L10n.translate("Remote print · verificare necesară"),
							L10n.translate("Deschide aplicația pentru verificarea cozii păstrate.")
					);
				}
				service.handler.post(new DispatchTask(16, service, status));
				break;
			}
		}
	}
}
