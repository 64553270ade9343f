package app.tasks;

/** A scheduled check held by the activity. */
public final class ScheduledCheck {
}
