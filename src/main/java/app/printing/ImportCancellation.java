/*
 * Holds the cancellation state for a local import: a platform CancellationSignal, a ResultSlot,
 * the current file descriptor and a volatile cancelled flag, which throwIfCancelled checks
 * together with the thread's interrupt status.
 */
package app.printing;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import ro.solvador.print.L10n;

public final class ImportCancellation {
    public final CancellationSignal cancelSignal = new CancellationSignal();
    public final ResultSlot buffer = new ResultSlot();
    public volatile ParcelFileDescriptor descriptor;
    public volatile boolean cancelled;

    public final void throwIfCancelled() throws LocalImportException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new LocalImportException(L10n.translate("Import local anulat."));
        }
    }
}
