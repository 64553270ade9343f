package app.printing;

import org.json.JSONObject;

/**
 * The job the send pass is working on, for the queue notification (TransferNotifier.state): its
 * owner, local id and stage (1 none, 2 checking, 3 converting, 4 transferring, 5 awaiting the
 * computer's confirmation).
 */
public final class ActiveJob {
    public final JSONObject owner;
    public final String jobId;
    public final int stage;

    public ActiveJob(JSONObject owner, String jobId, int stage) {
        this.owner = owner;
        this.jobId = jobId;
        this.stage = stage;
    }
}
