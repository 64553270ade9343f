package app.scan;

import ro.solvador.print.SharedPageActivity;

/** A posted step selected by kind; kind 14 is the shared page's 30 s load timeout. */
public final class PromoCodeDialog implements Runnable {
    public final int kind;
    public final Object target;

    public PromoCodeDialog(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 14: {
                // A page that has not finished loading by now is shown as failed.
                SharedPageActivity activity = (SharedPageActivity) target;
                if (!activity.pageReady) activity.showError();
                return;
            }
            default:
                return;
        }
    }
}
