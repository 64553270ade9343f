package app.printing;

/** A network bound for a LAN search; the activity closes it when the search ends. */
public final class NetworkBinding implements AutoCloseable {
    @Override
    public void close() {
    }
}
