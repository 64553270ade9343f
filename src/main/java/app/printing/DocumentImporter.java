package app.printing;

/** Document import state held by the activity. */
public final class DocumentImporter {
}
