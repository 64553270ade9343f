package app.printing;

/** The demo's motion flags; the activity sets them when the system asks for reduced motion. */
public final class MotionSettings {
    public boolean reduceMotion;
    public boolean pauseAnimation;
}
