/*
 * Mutable flags and a position in milliseconds that record where the demo playback stands.
 */
package app.printing;

public final class PlaybackState {
    public boolean wanted;
    public boolean paused;
    public boolean requested;
    public boolean ended;
    public int positionMs;

    /**
     * Active means playback is wanted and has not reached its end.
     */
    public final boolean isActive() {
        return wanted && !ended;
    }
}
