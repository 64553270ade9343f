package app.printing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an order-independent form of JSON values. Object keys are sorted, IGNORED_KEYS are
 * dropped at every depth, and every member or element gets a trailing comma. Example:
 * {"b":1,"a":"x","last_seen":5} becomes {"a":"x","b":1,}.
 */
public abstract class JsonCanonicalizer {
    // Volatile keys left out of the canonical form
    public static final HashSet IGNORED_KEYS = new HashSet(Arrays.asList("generation", "captured_at", "observed_at", "last_seen", "last_seen_at", "last_observed", "last_checked_at", "retry_at", "_ui_key"));

    public static void appendCanonical(StringBuilder sb, Object obj) throws JSONException {
        if (obj instanceof JSONObject) {
            JSONObject jSONObject = (JSONObject) obj;
            ArrayList keysOf = OwnerUtils.keysOf(jSONObject);
            Collections.sort(keysOf);
            sb.append('{');
            Iterator it = keysOf.iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                if (!IGNORED_KEYS.contains(str)) {
                    sb.append(JSONObject.quote(str));
                    sb.append(':');
                    appendCanonical(sb, jSONObject.get(str));
                    sb.append(',');
                }
            }
            sb.append('}');
            return;
        }
        if (obj instanceof JSONArray) {
            sb.append('[');
            JSONArray jSONArray = (JSONArray) obj;
            for (int i = 0; i < jSONArray.length(); i++) {
                appendCanonical(sb, jSONArray.get(i));
                sb.append(',');
            }
            sb.append(']');
            return;
        }
        // Strings are quoted. Numbers, booleans and JSONObject.NULL use their String.valueOf text.
        sb.append(obj instanceof String ? JSONObject.quote((String) obj) : String.valueOf(obj));
    }

    /**
     * Returns the LocalPrinterCatalog.sha256Hex of the canonical text. On any exception it returns
     * String.valueOf(obj) instead, which is not a digest.
     */
    public static String toCanonicalString(Object obj) {
        try {
            StringBuilder sb = new StringBuilder();
            appendCanonical(sb, obj);
            return LocalPrinterCatalog.sha256Hex(sb.toString());
        } catch (Exception unused) {
            return String.valueOf(obj);
        }
    }
}
