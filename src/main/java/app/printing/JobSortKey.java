package app.printing;

import java.util.function.ToLongFunction;

import org.json.JSONObject;

/**
 * Sort keys for queue entries, chosen by kind. Kind 0 orders retained copies oldest first (eviction
 * in JobStore.ensureSpace); kind 1 orders sendable entries least recently checked first, so a pass
 * limited to a few jobs does not keep picking the same ones (Checks.getRetryableJobs).
 */
public final class JobSortKey implements ToLongFunction<JSONObject> {
    public final int kind;

    public JobSortKey(int kind) {
        this.kind = kind;
    }

    @Override
    public long applyAsLong(JSONObject entry) {
        return kind == 0 ? entry.optLong("copy_retained_at") : entry.optLong("last_checked_at");
    }
}
