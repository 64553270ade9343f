package app.printing;

import java.time.Instant;

/** One confirmed print job counted by the weekly activity: its operation, job key, time, pages and copies. */
public final class PrintJob2 {
    public final String operationId;
    public final String key;
    public final Instant time;
    public final int pages;
    public final int copies;

    public PrintJob2(String operationId, String key, Instant time, int pages, int copies) {
        this.operationId = operationId;
        this.key = key;
        this.time = time;
        this.pages = pages;
        this.copies = copies;
    }
}
