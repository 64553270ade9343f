package app.printing;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The printers one 20 s LAN search has found so far, and the printer URIs it has already asked.
 */
public final class CandidateCache {
    public static final long TTL_MS = 20_000L;
    public final long startTime;
    public final HashSet<String> reserved = new HashSet<>();
    public final ArrayList<JSONObject> found = new ArrayList<>();
    public boolean finished;

    public CandidateCache(long startTime) {
        this.startTime = startTime;
    }

    public boolean isAlive(long now) {
        return now >= startTime && now - startTime < TTL_MS;
    }

    public long remainingTtl(long now) {
        return Math.max(0L, Math.min(TTL_MS, startTime + TTL_MS - now));
    }

    /** Each URI is asked once a search, and at most 32 URIs in all. */
    public synchronized boolean tryReserve(String uri, long now) {
        return isAlive(now) && reserved.size() < 32 && reserved.add(uri);
    }

    /**
     * Keeps a found printer while the search runs; a repeat for the same endpoint or discovery id
     * replaces the earlier one. Returns whether the list changed.
     */
    public synchronized boolean offer(JSONObject info, long now) {
        if (!isAlive(now) || info == null) return false;
        String key = keyOf(info);
        for (int index = 0; index < found.size(); index++) {
            if (key.equals(keyOf(found.get(index)))) {
                if (found.get(index).toString().equals(info.toString())) return false;
                found.set(index, info);
                return true;
            }
        }
        if (found.size() >= 96) return false;
        return found.add(info);
    }

    /** True for the first finish of this search only, so its results are stored once. */
    public synchronized boolean isCurrent() {
        boolean current = !finished;
        finished = true;
        return current;
    }

    public JSONArray candidates() {
        return snapshot();
    }

    public synchronized JSONArray snapshot() {
        JSONArray copy = new JSONArray();
        for (JSONObject candidate : found) {
            try {
                copy.put(new JSONObject(candidate.toString()));
            } catch (JSONException ignored) {
            }
        }
        return copy;
    }

    public static String keyOf(JSONObject info) {
        JSONObject endpoint = info.optJSONObject("endpoint");
        String uri = endpoint != null ? endpoint.optString("uri") : info.optString("uri");
        return uri.isEmpty() ? "candidate:" + info.optString("candidate_id") : "uri:" + uri;
    }

    /**
     * A copy of primary with the keys it lacks taken from secondary; a verified mDNS sighting also
     * records the printer's hardware host.
     */
    public static JSONObject mergeCandidate(JSONObject primary, JSONObject secondary) throws JSONException {
        JSONObject merged = new JSONObject(primary.toString());
        if (secondary == null) return merged;
        for (Iterator<String> keys = secondary.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!merged.has(key)) merged.put(key, secondary.get(key));
        }
        PrinterUtils.addHardwareHost(merged, secondary);
        return merged;
    }
}
