/*
 * A scroll view that stops the owning dialog's countdown at a key press or a first finger down
 * anywhere inside it, then lets the event scroll as usual.
 */
package app.printing;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ScrollView;

import ro.solvador.print.MainActivity;

public final class InteractionScrollView extends ScrollView {
    public final PrinterPickerDialog owner;

    public InteractionScrollView(PrinterPickerDialog owner, MainActivity activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Checks ACTION_DOWN only, so releasing a key never stops the countdown, while
        // auto-repeats, which also arrive as ACTION_DOWN, do.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            owner.stopCountdown();
        }
        return super.dispatchKeyEvent(event);
    }

    // Handles touch input.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The masked action separates the first finger from later ones, so only the first finger
        // down matches and extra pointers, moves and lifts pass straight through.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            owner.stopCountdown();
        }
        return super.dispatchTouchEvent(event);
    }
}
