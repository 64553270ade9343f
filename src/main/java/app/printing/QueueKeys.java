package app.printing;

import org.json.JSONArray;
import org.json.JSONObject;

/** A change key for queue entries that came without a queue_key. */
public final class QueueKeys {
    /** Each entry's id, state, phase and remote status; any change in them changes the key. */
    public static String keyOf(JSONArray entries) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            JSONObject lan = entry.optJSONObject("lan");
            JSONObject remote = entry.optJSONObject("remote");
            key.append(entry.optString("id")).append('|').append(entry.optString("state"))
                    .append('|').append(lan == null ? "" : lan.optString("phase"))
                    .append('|').append(remote == null ? "" : remote.optString("status"))
                    .append('|').append(entry.optBoolean("copy_available")).append(';');
        }
        return key.toString();
    }
}
