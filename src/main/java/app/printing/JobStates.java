package app.printing;

/** The queue entry states that the phone decides itself, ahead of the computer's remote status. */
public final class JobStates {
    private JobStates() {
    }

    /** Every state but remote_pending, the one in which the server's status is the job's state. */
    public static boolean isLocalState(String state) {
        return !state.isEmpty() && !"remote_pending".equals(state);
    }
}
