package measurement;

import android.content.Context;

import app.printing.AdsConsent;

/**
 * Applies the stored measurement consent to analytics off the UI thread. Kind 3 runs after
 * initialize and kind 4 after a consent choice; both reapply the stored state.
 */
public final class MeasurementTask implements Runnable {
    public final Context context;
    public final int kind;

    public MeasurementTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        AdsConsent.updateConsent(context);
    }
}
