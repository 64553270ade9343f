package app.printing;

import java.io.IOException;

public final class PrintException extends IOException {
    public final String detail;
    public final boolean uncertain;
    public final int code;

    /**
     * uncertain is true when the job may have reached the printer, so its outcome is unknown;
     * detail repeats the exception message.
     */
    public PrintException(int code, String description, boolean uncertain) {
        super(description);
        detail = description;
        this.uncertain = uncertain;
        this.code = code;
    }

    /** A bare reason code: 1 for a refused permission, 2 for any other failure. */
    public PrintException(int reason) {
        this(reason, null, false);
    }
}
