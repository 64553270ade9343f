/*
 * Runs one system print job against the private queue. If the job is not queued yet, it looks up
 * the printer in the local catalog and checks the settings against its stored capabilities. It
 * then imports the document and confirms the session owner did not change during the import. After
 * that it enqueues the job and records the operation id under prefsKey. Pending retry and cancel
 * requests, kept as non-empty strings under prefsKey plus "_retry" or "_cancel", are then applied
 * and cleared. The queue service is then notified or rescheduled. Last, the outcome is posted to
 * the service handler for PrintJobStatusReporter.
 */
package app.printing;

import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;

import java.io.IOException;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.PrivateQueueService;
import ro.solvador.print.QriPrintService;

public final class PrintJobTask implements Runnable {
    public final QriPrintService service;
    public final String jobId;
    public final String printerId;
    public final JSONObject settings;
    public final ParcelFileDescriptor document;
    public final String fileName;
    public final JSONObject session;
    public final String prefsKey;
    public final PrintJob printJob;

    public PrintJobTask(QriPrintService service, String jobId, String printerId, JSONObject settings, ParcelFileDescriptor document, String fileName, JSONObject session, String prefsKey, PrintJob printJob) {
        this.service = service;
        this.jobId = jobId;
        this.printerId = printerId;
        this.settings = settings;
        this.document = document;
        this.fileName = fileName;
        this.session = session;
        this.prefsKey = prefsKey;
        this.printJob = printJob;
    }

    @Override
    public final void run() {
        Exception status = null;
        JSONObject statusEntry;
        try {
            JobStore queue = Base64Url.openQueue(service);
            JSONObject entry = null;
            boolean queueChanged = false;

            try {
                entry = queue.getEntry(jobId);
            } catch(IOException ignored) {
                // an unreadable entry is treated as missing and queued again below
            }

            if(entry == null) {
                JSONObject printer = LocalPrinterCatalog.findPrinterByIdOrAlias(printerId,
                        LocalPrinterCatalog.listPrinters(service.store, true));
                if(printer == null)
                    throw new IllegalStateException(L10n.translate("Capabilit\u0103\u021bile acestei imprimante nu sunt p\u0103strate. Deschide aplica\u021bia \u0219i sincronizeaz\u0103 lista."));
                LocalIntakeUtils.validatePrintSelection(printer.getJSONObject("capabilities"), settings);

                // try-with-resources closes the imported holder right after enqueue or after a
                // failure between import and enqueue.
                try(SecretKeyHolder pdfResult = PdfImporter.importDescriptor(service, document, fileName)) {
                    // Compares the session captured when the task was built with the one stored
                    // now; a switch during the import aborts before anything is enqueued.
                    if(!OwnerUtils.sameOwner(session, service.store.getSessionInfo()))
                        throw new IllegalStateException(L10n.translate("Sesiunea s-a schimbat. Documentul nu va fi mutat \u00een alt spa\u021biu."));
                    queue.enqueue(jobId, pdfResult.key, pdfResult.label, pdfResult.pageCount,
                            LocalPrinterCatalog.buildBinding(printer),
                            OwnerUtils.buildDocumentSource("system", session, settings), null);
                }
                service.store.putString(prefsKey, (new JSONObject()).put("private_operation", jobId).toString());
                queueChanged = true;
            }

            if(!service.store.getString(prefsKey.concat("_retry"), "").isEmpty()) {
                // A retry only resumes the job when its current entry is ready for submit under
                // this session, but the retry flag is cleared either way.
                if(Checks.isReadyForSubmit(queue.getEntry(jobId), session)) {
                    queue.resume(jobId, session);
                    queueChanged = true;
                }
                service.store.putString(prefsKey.concat("_retry"), "");
            }
            if(!service.store.getString(prefsKey.concat("_cancel"), "").isEmpty()) {
                queue.cancel(jobId, session);
                queueChanged = true;
                service.store.putString(prefsKey.concat("_cancel"), "");
            }
            // Read after any resume or cancel, so the reporter sees the entry's latest state.
            statusEntry = queue.getEntry(jobId);
            try {
                if(queueChanged) {
                    PrivateQueueService.onQueueChanged(service);
                }
                else {
                    PrivateQueueService.ensureScheduled(service);
                }
            }
            catch(Exception error) {
                // A scheduling failure is still reported, but statusEntry keeps the queued entry,
                // unlike the outer catch, which sends null.
                status = error;
            }
        }
        catch(Exception error) {
            status = error;
            statusEntry = null;
        }
        finally {
            if(document != null) {
                try {
                    document.close();
                }
                catch(Exception ignored) {
                }
            }
            // Removed on every path so a later request for the same key can start a new task.
            QriPrintService.activeJobIds.remove(prefsKey);
        }
        // Posted after cleanup so the status update runs on the handler's thread with the final
        // error and entry.
        service.handler.post(new PrintJobStatusReporter(service, status, printJob, statusEntry, prefsKey));
    }
}
