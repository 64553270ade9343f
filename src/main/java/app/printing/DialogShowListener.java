/*
 * Replaces the positive button's click handler after the dialog is shown, because AlertDialog
 * buttons exist only once shown and the default handler always dismisses. The new
 * DialogClickListener3 gets the dialog, the input field and the activity, so it can decide whether
 * to close. Mode 0 installs listener mode 1, and any other mode installs listener mode 0.
 */
package app.printing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import ro.solvador.print.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
  public final int mode;
  public final MainActivity activity;
  public final AlertDialog dialog;
  public final EditText input;

  public DialogShowListener(int mode, AlertDialog dialog, EditText input, MainActivity activity) {
    this.mode = mode;
    this.activity = activity;
    this.dialog = dialog;
    this.input = input;
  }

  @Override public final void onShow(DialogInterface dialog) {
    MainActivity activity = this.activity;
    EditText input = this.input;
    AlertDialog alert = this.dialog;
    switch (mode) {
      case 0:
        {
          int accent = MainActivity.ACCENT_RED;
          alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
              new DialogClickListener3(1, alert, input, activity));
          break;
        }
      default:
        {
          int accent = MainActivity.ACCENT_RED;
          alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
              new DialogClickListener3(0, alert, input, activity));
          break;
        }
    }
  }
}
