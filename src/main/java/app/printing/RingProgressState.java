package app.printing;

/** The fraction the plan's usage ring showed last, and the snapshot it belonged to. */
public final class RingProgressState {
    public String key;
    public float fraction;
}
