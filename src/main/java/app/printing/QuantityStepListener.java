/*
 * A plus or minus button handler that changes the dialog's copy count, keeping it within 1 to 99,
 * and shows the new value in its text view.
 */
package app.printing;

import android.view.View;
import android.widget.TextView;

public final class QuantityStepListener implements View.OnClickListener {
    public final PrinterPickerDialog owner;
    public final TextView countView;
    public final int direction;

    public QuantityStepListener(PrinterPickerDialog owner, TextView countView, int direction) {
        this.owner = owner;
        this.countView = countView;
        this.direction = direction;
    }

    @Override
    public void onClick(View view) {
        // Mode 0 decrements, any other mode increments.
        if (direction == 0) {
            // The count never drops below 1: at 1 a decrement keeps 1.
            owner.copies = Math.max(1, owner.copies - 1);
        } else {
            // The count is capped at 99: at 99 an increment keeps 99.
            owner.copies = Math.min(99, owner.copies + 1);
        }
        countView.setText(Integer.toString(owner.copies));
    }
}
