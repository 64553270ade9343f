/*
 * Loads a document for printing as a background task, in one of two ways chosen by the
 * constructor. The Uri path resolves the MIME type when none is given and sends PDF-like content
 * to PdfImporter. It copies images into memory under a size limit, checking for cancellation
 * between slow steps, and hands the result to the cancellation object's buffer. The stream path
 * reads a PDF from an open InputStream under a sanitized file name.
 */
package app.printing;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import ro.solvador.print.L10n;

public final class DocumentLoader implements Callable {
    /**
     * Set to 0 by the Uri constructor and 1 by the stream constructor; the casts in call() rely on
     * this pairing, and any value other than 0 takes the stream branch.
     */
    public final int kind;
    public final Object source;
    public final String name;
    public final Context context;
    public final Object input;

    public DocumentLoader(ImportCancellation cancellation, String mime, Context context, Uri uri) {
        this.kind = 0;
        this.source = cancellation;
        this.name = mime;
        this.context = context;
        this.input = uri;
    }

    public DocumentLoader(Context context, String name, CancelState state, InputStream input) {
        this.kind = 1;
        this.context = context;
        this.name = name;
        this.source = state;
        this.input = input;
    }

    @Override
    public final Object call() throws Exception {
        switch (kind) {
            case 0: {
                ImportCancellation cancellation = (ImportCancellation) source;
                String mime = name;
                Context appContext = context;
                Uri imageUri = (Uri) input;
                cancellation.throwIfCancelled();
                // An empty MIME type means the caller gave none, so the content resolver is asked;
                // resolver failures are converted by ErrorMapper.
                if (mime.isEmpty()) {
                    try {
                        mime = appContext.getContentResolver().getType(imageUri);
                    } catch (Exception exception) {
                        throw ErrorMapper.wrap(exception);
                    }
                }
                int category = MimeTypes.category(mime);
                if (category == 3)
                    throw new IOException(L10n.translate("Pentru documente Office, alege Imprimare \u2192 QRI \u00een aplica\u021bia care le deschide."));
                // Tests the original name field, not the resolved type, so category 4 goes to
                // PdfImporter only when the caller supplied no MIME type.
                if (category == 1 || (name.isEmpty() && category == 4)) {
                    var sink = cancellation.buffer;
                    SecretKeyHolder document = PdfImporter.importUri(appContext, imageUri);
                    sink.offer(document);
                    return document;
                }
                if (category != 2)
                    throw new IOException(L10n.translate("Formatul nu poate fi convertit direct. Folose\u0219te Imprimare \u2192 QRI \u00een aplica\u021bia surs\u0103."));
                SecureOutputBuffer output = new SecureOutputBuffer(0);
                String displayName = L10n.translate("Fotografie");
                byte[] bytes = null;
                try {
                    try {
                        try (Cursor cursor = appContext.getContentResolver().query(imageUri,
                                new String[]{"_display_name", "_size"}, null, null, null, cancellation.cancelSignal)) {
                            if (cursor != null && cursor.moveToFirst()) {
                                int nameColumn = cursor.getColumnIndex("_display_name");
                                int sizeColumn = cursor.getColumnIndex("_size");
                                if (nameColumn >= 0 && !cursor.isNull(nameColumn)) {
                                    displayName = cursor.getString(nameColumn);
                                }
                                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                                    // The reported size is checked before any bytes are read; if
                                    // the provider gives no size, only the running check in the
                                    // copy loop applies.
                                    SizeLimiter.checkLimit(cursor.getLong(sizeColumn));
                                }
                            }
                        }
                        cancellation.throwIfCancelled();
                        // Kept on the cancellation object so the finally block below can close it
                        // whatever path leaves this method.
                        cancellation.descriptor = appContext.getContentResolver()
                                .openFileDescriptor(imageUri, "r", cancellation.cancelSignal);
                        if (cancellation.descriptor == null)
                            throw new IOException(L10n.translate("Imaginea nu este disponibil\u0103 local."));
                        cancellation.throwIfCancelled();
                        try (InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(cancellation.descriptor)) {
                            byte[] buffer = new byte[32768];
                            try {
                                int read;
                                while ((read = stream.read(buffer)) != -1) {
                                    cancellation.throwIfCancelled();
                                    // Checks the total including this chunk before writing it;
                                    // with 40000 bytes already held and a full 32768-byte read,
                                    // the limit is checked against 72768.
                                    SizeLimiter.checkLimit((long) output.size() + read);
                                    output.write(buffer, 0, read);
                                }
                            } finally {
                                // Clear the copy buffer so image data does not linger in memory.
                                Arrays.fill(buffer, (byte) 0);
                            }
                        }
                    } catch (LocalImportException exception) {
                        // Rethrown as is, so the generic handler below does not wrap it a second
                        // time.
                        throw exception;
                    } catch (Exception exception) {
                        throw ErrorMapper.wrap(exception);
                    }
                    bytes = output.toByteArray();
                    // The buffer is wiped as soon as its contents are copied out; the copied array
                    // is zeroed in the finally block after wrap returns.
                    output.wipeAndReset();
                    cancellation.throwIfCancelled();
                    SecretKeyHolder document = SizeLimiter.wrap(bytes, displayName, cancellation, false);
                    cancellation.buffer.offer(document);
                    return document;
                } catch (SecurityException exception) {
                    // Exceptions raised while reading are already converted by the generic handler
                    // above, so this handles only those that reach the outer try.
                    throw new PdfImportException(1);
                } finally {
                    // Runs on success, failure and cancellation; errors while closing the
                    // descriptor are ignored so they cannot replace the original outcome.
                    output.wipeAndReset();
                    if (bytes != null) Arrays.fill(bytes, (byte) 0);
                    try {
                        if (cancellation.descriptor != null) cancellation.descriptor.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            default:
                // The file name is sanitized before use, and the cancel state is passed along so
                // the PDF reader can stop early.
                return PdfImporter.readPdf(context, PdfImporter.sanitizeFileName(name),
                        (CancelState) source, (InputStream) input);
        }
    }
}
