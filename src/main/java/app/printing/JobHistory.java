package app.printing;

import org.json.JSONArray;

/**
 * The activity's history: the local queue entries of one scope, as the last queue snapshot of
 * that scope gave them. Until a snapshot of the scope arrives, the history counts as loading.
 */
public final class JobHistory {
    public String scope = "";
    public JSONArray items = new JSONArray();
    public String cursor = "";
    public String error = "";
    public long updatedAt;
    public boolean loaded;

    /** Takes a snapshot's entries as the history of its scope. */
    public final void update(String scope, JSONArray entries, long updatedAt) {
        this.scope = scope;
        this.items = entries == null ? new JSONArray() : entries;
        this.updatedAt = Math.max(this.updatedAt, updatedAt);
        this.loaded = !scope.isEmpty();
    }

    public final boolean isLoaded(String scope) {
        return loaded && this.scope.equals(scope);
    }

    public final boolean isReady(String scope) {
        return isLoaded(scope);
    }

    /** The entries of the scope, or null while they are not loaded. */
    public final JSONArray load(String scope) {
        return isLoaded(scope) ? items : null;
    }

    public final JSONArray loadHistory(String scope) {
        return jobsFor(scope);
    }

    /** The entries of the scope; empty while they are not loaded. */
    public final JSONArray jobsFor(String scope) {
        return isLoaded(scope) ? items : new JSONArray();
    }
}
