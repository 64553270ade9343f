package app.printing;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

/**
 * Buttons of the share dialogs. Kind 1 queues the PDFs and images of a mixed share, kind 2 shows
 * the Office help for the rest, and kind 3 opens an Office document in the app that can print it
 * (asking which one when there are several).
 */
public final class PrintChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final List documents;
    public final int kind;

    public PrintChoiceListener(MainActivity activity, List documents, int kind) {
        this.activity = activity;
        this.documents = documents;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1:
                activity.queueDocuments("share", documents);
                return;
            case 2:
                activity.showOfficeHelp(new java.util.ArrayList(documents));
                return;
            default:
                if (documents.size() == 1) {
                    open(documents.get(0));
                    return;
                }
                String[] names = new String[documents.size()];
                for (int i = 0; i < names.length; i++) {
                    Uri uri = uriOf(documents.get(i));
                    names[i] = uri == null || uri.getLastPathSegment() == null ? String.valueOf(i + 1) : uri.getLastPathSegment();
                }
                new AlertDialog.Builder(activity).setTitle(L10n.translate("Alege documentul"))
                        .setItems(names, (picker, index) -> open(documents.get(index))).show();
        }
    }

    public static Uri uriOf(Object document) {
        return document instanceof PrintDocument ? ((PrintDocument) document).uri : (Uri) document;
    }

    /** Opens the document for viewing, with read access for the app that takes it. */
    public final void open(Object document) {
        String type = document instanceof PrintDocument ? ((PrintDocument) document).mimeType : null;
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uriOf(document), type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(view, L10n.translate("Deschide documentul")));
        } catch (ActivityNotFoundException e) {
            activity.setStatusMessage(L10n.translate("Nu am găsit o aplicație care să deschidă documentul."), true);
        }
    }
}
