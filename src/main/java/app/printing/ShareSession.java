package app.printing;

/** A share being handled; while one is set, handleIntent refuses new shares. */
public final class ShareSession {
}
