package app.scan;

import java.io.IOException;
import java.net.Socket;

import app.printing.LanSearchView;
import app.printing.PairingDialog;
import app.printing.PdfSheetBuilder;
import app.printing.PerspectiveCropView;
import app.printing.SessionRegistry;
import app.printing.SetupStepsView;
import app.printing.SharedPageWebViewClient;
import app.printing.TransferCallback;
import app.printing.UiUpdateRunnable;

/** Runs one of several small follow-up steps, selected by kind. */
public final class QueueCleanupTask implements Runnable {
    public final int kind;
    public final Object target;

    public QueueCleanupTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                // The access-code dialog's availability check, on its worker; the answer goes to
                // the UI thread unless the dialog was closed meanwhile.
                PairingDialog dialog = (PairingDialog) target;
                boolean available = false;
                Exception error = null;
                try {
                    available = dialog.request.checkAvailability();
                } catch (Exception e) {
                    error = e;
                }
                if (!dialog.cancelled) dialog.activity.runOnUiThread(new UiUpdateRunnable(dialog, error, available));
                return;
            }
            case 3:
                // Background work that must not kill its worker thread.
                try {
                    ((Runnable) target).run();
                } catch (RuntimeException ignored) {
                }
                return;
            case 5:
                // LAN transport watchdog: closing the outermost socket aborts a stuck exchange.
                try {
                    ((Socket[]) target)[0].close();
                } catch (IOException ignored) {
                }
                return;
            case 6:
                // A LAN discovery session ended.
                ((TransferCallback) target).onFailure();
                return;
            case 7:
                // Next animation frame of the printer search view.
                LanSearchView view = (LanSearchView) target;
                view.posted = false;
                view.invalidate();
                return;
            case 15:
                // The shared page finished loading: open the print dialog once.
                ((SharedPageWebViewClient) target).activity.startPrint();
                return;
            case 11:
                // The studio closed: its page sources are wiped after any queued work.
                ((PdfSheetBuilder) target).close();
                return;
            case 12:
                // Studio crop "reset": back to the whole page.
                PerspectiveCropView crop = (PerspectiveCropView) target;
                crop.corners = new float[]{0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f};
                crop.invalidate();
                return;
            case 8:
                // Next animation frame of the pairing help diagram.
                SetupStepsView diagram = (SetupStepsView) target;
                diagram.scheduled = false;
                diagram.invalidate();
                return;
            case 16:
                // A studio hand-off that nobody took within 10 minutes.
                SessionRegistry.closeSession((String) target);
                return;
            default:
                return;
        }
    }
}
