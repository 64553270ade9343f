/*
 * Handles a click on one of two controls tied to a color/mono switch. The first click moves the
 * switch toward the clicked side, and a click when the switch is already there selects the printer
 * for that mode with the stored option.
 */
package app.printing;

import android.view.View;
import android.widget.Switch;

import org.json.JSONObject;

public final class ColorSwitchListener implements View.OnClickListener {
    public final int action;
    public final PrinterPickerDialog adapter;
    public final Switch toggle;
    public final JSONObject option;

    public ColorSwitchListener(
            PrinterPickerDialog adapter,
            Switch toggle,
            JSONObject option,
            int action
    ) { this.action = action; this.adapter = adapter; this.toggle = toggle; this.option = option; }

    @Override
    public void onClick(View view) {
        // Action 0 stands for the mono side and any other value for the color side.
        switch (action) {
            case 0 -> {
                PrinterPickerDialog adapter = this.adapter;

                Switch toggle = this.toggle;
                if (toggle.isChecked()) toggle.setChecked(false);
                else adapter.selectPrinter("mono", option);
            }
            default -> {
                PrinterPickerDialog adapter = this.adapter;

                Switch toggle = this.toggle;
                if (!toggle.isChecked()) toggle.setChecked(true);
                else adapter.selectPrinter("color", option);
            }
        }
    }
}
