package app.printing;

import java.io.IOException;

/** Local import failure that carries a user-facing message. */
public final class LocalImportException extends IOException {
    /**
     * Callers such as ImportCancellation pass an already translated message.
     */
    public LocalImportException(String message) {
        super(message);
    }
}
