package app.printing;

/** The listener that ApiClient's (Context, StatusListener) form keeps. */
public interface StatusListener {
}
