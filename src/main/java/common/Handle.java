package common;

/** A handle held by the activity. */
public final class Handle {
}
