/*
 * A click handler that passes its stored printer item to the dialog's printWith; every mode value
 * takes this same path.
 */
package app.printing;

import android.view.View;

import org.json.JSONObject;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final PrinterPickerDialog owner;
    public final JSONObject item;

    public ItemClickListener(PrinterPickerDialog owner, JSONObject item, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onClick(View ignored) {
        switch (mode) {
            case 0:
                owner.printWith(item);
                return;
            default:
                owner.printWith(item);
                return;
        }
    }
}
