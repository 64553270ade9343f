package app.printing;

/** Density-independent sizes in pixels. */
public final class Dimensions {
    private Dimensions() {
    }

    /** dp at the given display density, rounded to whole pixels. */
    public static int scaleRound(float density, int dp) {
        return Math.round(density * dp);
    }
}
