package app.printing;

/** Print job state held by the activity. */
public final class PrintJobRunner {
}
