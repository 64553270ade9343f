package app.printing;

/** A share kept for later; held by the activity. */
public final class PendingShare {
}
