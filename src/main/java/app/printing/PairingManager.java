package app.printing;

/** Pairing state held by the activity. */
public final class PairingManager {
}
