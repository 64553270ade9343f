/*
 * Runs one studio screen action, chosen by the number given at construction. The actions open
 * pickers for PDFs, images or office documents, start the scanner once camera permission is held,
 * or take a photo. Others run a background print step followed by a dispatch step, move between
 * sheets, go back, or ask for a page order. Any other number only refreshes the screen.
 */
package app.printing;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.widget.EditText;

import app.scan.DispatchTask;
import ro.solvador.print.L10n;
import ro.solvador.print.PrintStudioActivity;

public final class StudioAction implements Runnable {
    public final PrintStudioActivity activity;
    public final int action;
    public StudioAction(PrintStudioActivity activityValue, int actionValue) {
        action = actionValue;
        activity = activityValue;
    }
    @Override public void run() {
        PrintStudioActivity activity = this.activity;
        switch (action) {
            case 5:
                activity.openDocumentPicker("application/pdf");
                break;
            case 6:
                activity.openDocumentPicker("image/*");
                break;
            case 7:
                // Without permission, only the request is made, with code 2464, and the scanner is
                // not opened by this call.
                if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 2464);
                else activity.showScanner();
                break;
            case 1:
                // cameraActive keeps a second capture from starting while one is in flight. It is
                // reset if takePicture throws, so a later tap can retry.
                if (activity.camera != null && !activity.cameraActive) {
                    activity.cameraActive = true;
                    try {
                        activity.camera.takePicture(null, null, new PhotoTakenCallback(activity));
                    } catch (RuntimeException error) {
                        activity.cameraActive = false;
                    activity.showMessageDialog(L10n.f("Camera nu este disponibilă. Poți adăuga o fotografie din galerie."));
                    }
                }
                break;
            case 0:
                // Restricts the picker to Word, Excel and PowerPoint formats; the chosen document
                // comes back under request code 2463.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"});
                activity.startActivityForResult(intent, 2463);
                break;
            case 10:
                // Shared holder the background step fills and the follow-up step reads
                String[] result = {null};
                // PrintTask fills result[0] in the background step, and DispatchTask reads it in
                // the follow-up step that runBusy runs next.
                activity.runBusy(new PrintTask(4, activity, result), new DispatchTask(12, activity, result));
                break;
            case 2:
                // Actions 2 and 9 both go back to the first sheet.
                activity.currentPage = 0;
                activity.refreshScreen();
                break;
            case 3:
                // Moves back one sheet but never below 0.
                activity.currentPage = Math.max(0, activity.currentPage - 1);
                activity.refreshScreen();
                break;
            case 4:
                activity.handleBack();
                break;
            case 8:
                // Moves forward one sheet, capped at pageCount() - 1; with 5 sheets, currentPage 4
                // stays 4.
                activity.currentPage = Math.min(activity.documentQueue.pageCount() - 1, activity.currentPage + 1);
                activity.refreshScreen();
                break;
            case 9:
                activity.currentPage = 0;
                activity.refreshScreen();
                break;
            case 11:
                // Page order dialog. Nothing changes unless the positive button runs
                // DialogClickHandler2 with this input.
                final EditText input = new EditText(activity);
                input.setSingleLine(true);
                input.setHint("1, 3-5, 2");
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                new AlertDialog.Builder(activity).setTitle(L10n.f("Pagini și ordine"))
                        .setMessage(L10n.f("Exemplu: 1, 3-5, 2. Paginile omise nu vor fi printate."))
                        .setView(input).setNegativeButton(L10n.f("Înapoi"), null)
                        .setPositiveButton(L10n.f("Aplică"), new DialogClickHandler2(3, activity, input))
                        .show();
                break;
            default:
                activity.refreshScreen();
                break;
        }
    }
}
