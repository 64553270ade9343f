package app.printing;

/**
 * Holds the document an import produced until the caller takes it. An import that times out or is
 * cancelled discards the slot, and a document offered after that is wiped at once, so a late
 * result never outlives its import.
 */
public final class ResultSlot {
    private SecretKeyHolder held;
    private boolean closed;

    public synchronized void offer(SecretKeyHolder result) {
        if (closed) {
            result.close();
            return;
        }
        held = result;
    }

    /** The caller now owns the result; the slot no longer wipes it. */
    public synchronized void claim(SecretKeyHolder result) {
        if (held == result) held = null;
        closed = true;
    }

    public synchronized void discard() {
        closed = true;
        if (held != null) {
            held.close();
            held = null;
        }
    }
}
