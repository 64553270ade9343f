package app.printing;

import java.io.IOException;

public final class PrintException extends IOException {
    public final String detail;
    public final boolean retryable;
    public final int code;

    /**
     * resumable is kept as retryable, and detail repeats the exception message.
     */
    public PrintException(int code, String description, boolean resumable) {
        super(description);
        detail = description;
        retryable = resumable;
        this.code = code;
    }

    /** A bare reason code: 1 for a refused permission, 2 for any other failure. */
    public PrintException(int reason) {
        this(reason, null, false);
    }
}
