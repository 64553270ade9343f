package app.common;

/** Launch state held by the activity. */
public final class ActivityLauncher {
}
