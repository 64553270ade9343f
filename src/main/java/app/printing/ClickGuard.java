/*
 * Forwards a click to the wrapped listener only while the activity's busy flag is false, so taps
 * during work are dropped.
 */
package app.printing;

import android.view.View;

import ro.solvador.print.MainActivity;

public final class ClickGuard implements android.view.View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final View.OnClickListener listener;

    public ClickGuard(MainActivity activity, View.OnClickListener listener, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                if (!activity.busy) listener.onClick(view);
                return;
            case 1:
                if (!activity.busy) listener.onClick(view);
                return;
            // The cast runs before the busy check, so a listener that is not a
            // PrinterActionListener throws ClassCastException even while busy.
            default: {
                PrinterActionListener action = (PrinterActionListener) listener;
                if (!activity.busy) action.onClick(view);
                return;
            }
        }
    }
}
