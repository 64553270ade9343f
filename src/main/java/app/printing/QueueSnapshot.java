package app.printing;

import org.json.JSONArray;

/** The last local queue state applied to the screen: its scope, generation, change key and entries. */
public final class QueueSnapshot {
    public String scope;
    public long generation;
    public String queueKey;
    public JSONArray entries;
}
