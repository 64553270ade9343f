/*
 * Handles switch changes in the printer picker, with the constructor choosing the kind. Kind 0
 * runs its DispatchTask and then selects the printer in "color" or "mono" mode. Kind 1 records a
 * duplex choice per printer id in duplexModes.
 */
package app.printing;

import android.widget.CompoundButton;

import org.json.JSONObject;

public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
  public final int kind;
  public final PrinterPickerDialog view;
  public final Object value;
  public final JSONObject printer;

  public CheckedChangeHandler(PrinterPickerDialog view, DispatchTask task, JSONObject printer) {
    kind = 0;
    this.view = view;
    value = task;
    this.printer = printer;
  }

  public CheckedChangeHandler(PrinterPickerDialog view, JSONObject printer, String sides) {
    kind = 1;
    this.view = view;
    this.printer = printer;
    value = sides;
  }

  @Override public final void onCheckedChanged(CompoundButton check, boolean isChecked) {
    switch (kind) {
      case 0:
        {
          PrinterPickerDialog dialog = view;
          ((DispatchTask) value).run();
          String mode = isChecked ? "color" : "mono";
          dialog.selectPrinter(mode, printer);
          break;
        }
      default:
        {
          String sides = (String) value;
          // Checked stores the sides value given at construction and unchecked stores "simplex"; a
          // printer without "id" is keyed by the empty string, since optString returns "" for a
          // missing key.
          view.duplexModes.put(printer.optString("id"), isChecked ? sides : "simplex");
          break;
        }
    }
  }
}
