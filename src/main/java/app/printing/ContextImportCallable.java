/*
 * Opens one PDF source for import: either an app asset, or a content Uri whose display name is
 * queried first. The stream and the sanitized name then go to PdfImporter.readPdf. Cancellation is
 * checked before and between the provider calls, and the CancelState's signal is passed to the
 * query and the open so they can be aborted. Failures while opening become import errors through
 * ErrorMapper.wrap.
 */
package app.printing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Reads one PDF into memory for PdfImporter.runImport: kind 0 from an app asset, otherwise from a
 * content Uri. The descriptor and stream are kept on the CancelState so a timeout can close them.
 */
public final class ContextImportCallable implements Callable<SecretKeyHolder> {
    public final int kind;
    public final Context context;
    public final Uri uri;
    public final CancelState cancel;
    public final String assetName;

    public ContextImportCallable(Context context, Uri uri, CancelState cancel, int kind) {
        this.kind = kind;
        this.context = context;
        this.uri = uri;
        this.cancel = cancel;
        this.assetName = null;
    }

    public ContextImportCallable(Context context, CancelState cancel, String assetName) {
        this.kind = 0;
        this.context = context;
        this.uri = null;
        this.cancel = cancel;
        this.assetName = assetName;
    }

    @Override
    public SecretKeyHolder call() throws Exception {
        // The asset name is the default; for a Uri it stays null unless the provider returns a
        // non-null display name.
        String name = assetName;
        InputStream stream;
        cancel.checkCancelled();
        try {
            if (kind == 0) {
                stream = context.getAssets().open(assetName);
            } else {
                try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null, cancel.signal)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
                }
                cancel.checkCancelled();
                cancel.descriptor = context.getContentResolver().openFileDescriptor(uri, "r", cancel.signal);
                // A provider that opens no descriptor gives import error 2, the same code
                // ErrorMapper gives unrecognised failures.
                if (cancel.descriptor == null) throw new PdfImportException(2);
                stream = new ParcelFileDescriptor.AutoCloseInputStream(cancel.descriptor);
            }
        } catch (Exception e) {
            throw ErrorMapper.wrap(e);
        }
        // The stream is stored only after opening succeeds, and errors from readPdf are not passed
        // through ErrorMapper, since they are thrown outside the try.
        cancel.stream = stream;
        return PdfImporter.readPdf(context, PdfImporter.sanitizeFileName(name), cancel, stream);
    }
}
