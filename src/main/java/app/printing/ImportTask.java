/*
 * Runnable that, when run, passes the picked document's URI, display name, MIME type and byte size
 * to the activity's importLocalPdf, so the import can be handed to whatever thread or queue runs
 * it.
 */
package app.printing;

import android.net.Uri;

import ro.solvador.print.MainActivity;

public final class ImportTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final String name;
    public final String mime;
    public final long size;

    public ImportTask(MainActivity activity, Uri uri, String name, String mime, long size) {
        this.activity = activity;
        this.uri = uri;
        this.name = name;
        this.mime = mime;
        this.size = size;
    }

    @Override
    public final void run() {
        int imported = MainActivity.ACCENT_RED;
        this.activity.importLocalPdf(uri, name, mime, size);
    }
}
