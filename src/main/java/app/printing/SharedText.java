package app.printing;

/** Text shared to the app (EXTRA_TEXT), made ready for handleSharedText. */
public final class SharedText {
    /** Trimmed text; null, empty, blank, over 65,536 characters or holding NUL throws IllegalArgumentException. */
    public static String normalize(CharSequence text) {
        return PairingCodes.trimNonEmpty(text);
    }
}
