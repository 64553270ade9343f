/*
 * One dialog click listener whose mode picks the action, with first and second cast per mode. Mode
 * 0 runs document operation 2 on a URI string in MainActivity. Modes 1 and 2 set a shared boolean
 * flag and then run a callback. Mode 3 checks typed page ranges before starting a busy print task.
 * Other modes open a document URI through an app chooser.
 */
package app.printing;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;
import ro.solvador.print.PrintStudioActivity;

public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
  public final int mode;
  public final Object first;
  public final Object second;

  public DialogClickHandler2(int mode, Object first, Object second) {
    this.mode = mode;
    this.first = first;
    this.second = second;
  }

  @Override public final void onClick(DialogInterface dialog, int which) {
    Object first = this.first;
    Object second = this.second;
    switch (mode) {
      case 0:
        {
          MainActivity activity = (MainActivity) first;
          String uri = (String) second;
          int accent = MainActivity.ACCENT_RED;
          activity.runDocumentOperation(uri, 2);
          break;
        }
      case 1:
        {
          boolean[] consumed = (boolean[]) first;
          Runnable onToken = (Runnable) second;
          // The flag is set before the callback runs, so code holding the same array already sees
          // it as true.
          consumed[0] = true;
          onToken.run();
          break;
        }
      case 2:
        {
          // Same as mode 1, but with its own flag array and callback.
          boolean[] done = (boolean[]) first;
          Runnable onSkip = (Runnable) second;
          done[0] = true;
          onSkip.run();
          break;
        }
      case 3:
        {
          PrintStudioActivity studio = (PrintStudioActivity) first;
          EditText field = (EditText) second;
          int accent = PrintStudioActivity.initialState;
          String selection = field.getText().toString();
          try {
            // The parse only validates the text against the page count and its result is unused;
            // PrintTask 6 receives the raw selection text.
            LocalIntakeUtils.parsePageRanges(selection, studio.documentQueue.pages.size());
            studio.runBusy(new PrintTask(6, studio, selection), new StudioAction(studio, 9));
          } catch (RuntimeException ignored) {
            studio.showMessageDialog(L10n.translate("Introdu pagini valide, fără dubluri."));
          }
          break;
        }
      default:
        {
          PrintStudioActivity studio = (PrintStudioActivity) first;
          Uri uri = (Uri) second;
          int accent = PrintStudioActivity.initialState;
          try {
            // The MIME type comes from the content resolver, and the read-grant flag lets the
            // chosen app open the content URI.
            Intent intent = Intent.createChooser(
                new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, studio.getContentResolver().getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                L10n.translate("Deschide documentul"));
            studio.startActivity(intent);
          } catch (ActivityNotFoundException ex) {
            studio.showMessageDialog(L10n.translate("Instalează o aplicație care poate deschide acest document."));
          }
          break;
        }
    }
  }
}
