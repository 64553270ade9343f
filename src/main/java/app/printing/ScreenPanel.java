package app.printing;

/** A panel of the current screen; renderScreen drops it with the old view tree. */
public final class ScreenPanel {
}
