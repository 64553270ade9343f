/*
 * Runs one of two jobs picked by constructor, reusing the same generic fields for different
 * values. Mode 0 renders PDF bytes for given printer capabilities into a pipe. It checks that the
 * byte count matches the expected length and reports any failure through the converter's error
 * holder. Mode 1 loads a prepared document for reprinting and checks that it is still reusable and
 * has the same owner. It then always posts a DocumentImportTask to the activity's main handler,
 * carrying either the route and source or the error.
 */
package app.printing;

import android.net.Uri;
import android.os.SystemClock;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

public final class PdfConversionTask implements Runnable {
    public final int mode;
    public final Object context;
    public final Object output;
    public final Serializable data;
    public final Object uri;
    public final JSONObject options;
    public final long expectedLength;

    /**
     * Mode 0: context holds the converter, output the pipe, data the PDF bytes and uri the printer
     * capabilities.
     */
    public PdfConversionTask(final LocalRasterConverter converter, final PipedOutputStream output, final byte[] pdfBytes, final PrinterCapabilities2 capabilities, final JSONObject options, final long expectedLength) {
        this.mode = 0;
        this.context = converter;
        this.output = output;
        this.data = pdfBytes;
        this.uri = capabilities;
        this.options = options;
        this.expectedLength = expectedLength;
    }

    /**
     * Mode 1: context holds the activity, output the prepared document id, options the route, data
     * the capture id and uri the content Uri.
     */
    public PdfConversionTask(final MainActivity activity, final String originalDocumentId, final JSONObject route, final String captureId, final Uri uri, final long expectedLength) {
        this.mode = 1;
        this.context = activity;
        this.output = originalDocumentId;
        this.options = route;
        this.data = captureId;
        this.uri = uri;
        this.expectedLength = expectedLength;
    }

    @Override
    public final void run() {
        final int mode = this.mode;
        final Object context = this.context;
        final Object payload = this.output;
        final JSONObject commandOptions = this.options;
        switch (mode) {
            case 0: {
                // Convert the PDF into the pipe; failures are handed to the converter
                final LocalRasterConverter converter = (LocalRasterConverter) context;
                final PipedOutputStream destination = (PipedOutputStream) payload;
                final byte[] pdfBytes = (byte[]) this.data;
                final PrinterCapabilities2 capabilities = (PrinterCapabilities2) this.uri;
                // try-with-resources closes the pipe on success and on failure, so the reading
                // side sees end of stream instead of blocking. Both deadlines are set 300000 ms,
                // that is five minutes, after now.
                try (PipedOutputStream destination2 = destination) {
                    final SizeLimitedOutputStream limitedOutput = new SizeLimitedOutputStream(destination2, SystemClock.elapsedRealtime() + 300000L);
                    final ApiClient settings = converter.settings;
                    final long deadline = SystemClock.elapsedRealtime() + 300000L;
                    try (final var pdfRenderer = new PdfStripRenderer(deadline, settings, capabilities, commandOptions, pdfBytes)) {
                        Checks.writeDocument(pdfRenderer, capabilities, commandOptions, limitedOutput);
                    }
                    final long expectedLength = this.expectedLength;
                    // The rendered output must match the length computed beforehand exactly. A
                    // longer or shorter stream is turned into an error, even though it has already
                    // gone into the pipe.
                    if (limitedOutput.written != expectedLength) {
                        throw new IOException("lan_conversion_length_changed");
                    }
                    break;
                } catch (Exception error) {
                    // IOExceptions are stored as they are; any other exception is wrapped with a
                    // generic conversion code.
                    converter.error.set(error instanceof IOException failure ? failure : new IOException("lan_conversion_failed", error));
                } finally {
                    // The finally block runs after success too, but the bytes are zeroed only when
                    // the converter reports it is closed.
                    if (converter.closed) {
                        Arrays.fill(pdfBytes, (byte) 0); // Clear the document buffer
                    }
                }
                break;
            }
            default: {
                // Load the prepared document for a reprint and report back on the main thread
                final MainActivity activity = (MainActivity) context;
                final String preparedViewId = (String) payload;
                final String captureId = (String) this.data;
                final Uri uri = (Uri) this.uri;
                JSONObject target = null;
                JSONObject documentSource;
                Exception dispatchError = null;
                try {
                    JSONObject preparedView = KeyVerifier.getInstance(activity.getApplicationContext()).getDocument(preparedViewId);
                    JSONObject input = preparedView.optJSONObject("input");
                    // A document that is not reusable, has no input, or belongs to another owner
                    // than the route is rejected with a localized message, which reaches the
                    // callback as dispatchError.
                    if (!JobStore.isReusable(preparedView) || input == null || !OwnerUtils.sameOwner(input.optJSONObject("owner"), commandOptions)) {
                        throw new IOException(L10n.translate("Documentul nu mai este disponibil pentru reimprimare în această identitate."));
                    }
                    target = JobStore.routeKey(preparedView.getJSONObject("target"));
                    documentSource = OwnerUtils.buildDocumentSource("picker", commandOptions, input.getJSONObject("options"));
                } catch (Exception error) {
                    // Defer the error callback to the main thread.
                    dispatchError = error;
                    documentSource = null;
                }
                final long expectedLength = this.expectedLength;
                // The task is posted in every case. If building the source fails after routeKey,
                // target is set while documentSource is null and an error is present.
                activity.mainHandler.post(new DocumentImportTask(activity, captureId, dispatchError, uri, commandOptions, target, documentSource, expectedLength));
            }
        }
    }
}
