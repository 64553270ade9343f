package app.printing;

/** Gives the printer picker's auto-queue countdown (CountdownTimer) its dialog. */
public final class DialogHolder {
    public final PrinterPickerDialog picker;

    public DialogHolder(PrinterPickerDialog picker) {
        this.picker = picker;
    }
}
