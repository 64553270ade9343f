package app.printing;

import android.printservice.PrintJob;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.QriPrintService;

/** Applies a print-job status result on the print service. */
public final class PrintJobStatusReporter implements Runnable {
	/** The two mutually exclusive status-report variants. */
	public final int kind;
	/** Owning print service. */
	public final QriPrintService service;
	/** Status-send failure, or null after a successful response. */
	public final Exception error;
	/** Android job being reported. */
	public final PrintJob job;
	/** Printer identifier passed with the status update. */
	public final String printerId;
	/** Print-job status snapshot. */
	public final JSONObject status;

    /** Builds a report from a plain status response. */
	public PrintJobStatusReporter(
			final QriPrintService service,
			final Exception error,
			final PrintJob job,
			final String printerId,
			final JSONObject status) {
		this.kind = 0;
		this.service = service;
		this.error = error;
		this.job = job;
		this.printerId = printerId;
		this.status = status;
	}

    /** Builds a report from a queued job's state, hold reason and LAN flag. */
	public PrintJobStatusReporter(
			final QriPrintService service,
			final Exception error,
			final PrintJob job,
			final JSONObject status,
			final String printerId) {
		// The constructors differ only in the order of printerId and status, and that order
		// selects the variant.
		this.kind = 1;
		this.service = service;
		this.error = error;
		this.job = job;
		this.status = status;
		this.printerId = printerId;
	}

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
            // Results that arrive after the service has disconnected are ignored.
            if (!service.connected) return;
            if (error != null) job.block(error.getMessage());
            else {
                String remoteStatus = status.optString("status");
                service.applyStatus(job, printerId, remoteStatus, "", false);
            }
                break;
            }
            default: {
            if (!service.connected) return;
            if (error != null) job.block(L10n.translate("Document păstrat în Android. ") + error.getMessage());
            else {
                JSONObject remote = status.optJSONObject("remote");
                // Once the local state is final, or when there is no remote part, the local state
                // is reported instead of the remote status.
                String remoteStatus = JobStore.isFinalState(status.optString("state"))
                        || remote == null ? status.optString("state") : remote.optString("status");
                String reason = status.optString("hold");
                // Only the presence of the lan key counts, not its value.
                boolean lan = status.has("lan");
                service.applyStatus(job, printerId, remoteStatus, reason, lan);
            }
                break;
            }
        }
    }
}
