package app.printing;

import android.os.OperationCanceledException;

import java.io.IOException;
import java.io.InterruptedIOException;

/** Turns a failure while reading a document from another app into the import error shown. */
public final class ErrorMapper {
    public static IOException wrap(Exception error) {
        if (error instanceof PdfImportException || error instanceof LocalImportException) return (IOException) error;
        if (error instanceof SecurityException) return new PdfImportException(1);
        if (error instanceof OperationCanceledException || error instanceof InterruptedIOException) return new PdfImportException(9);
        return new PdfImportException(2);
    }
}
