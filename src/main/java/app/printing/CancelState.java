/*
 * Holds the cancellation state for one cancellable job: a flag, a CancellationSignal, and the open
 * descriptor and stream that a cancel must close.
 */
package app.printing;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;

public final class CancelState {
        public final ResultSlot queue = new ResultSlot();
        public final CancellationSignal signal = new CancellationSignal();
        public volatile boolean cancelled;
        public volatile ParcelFileDescriptor descriptor;
        public volatile InputStream stream;
        /**
         * Throws PdfImportException(9) if cancelled is set or the calling thread is interrupted.
         */
        public final void checkCancelled() throws PdfImportException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new PdfImportException(9);
        }
    }
