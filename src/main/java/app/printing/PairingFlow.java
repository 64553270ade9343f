package app.printing;

/** Pairing flow state held by the activity. */
public final class PairingFlow {
}
