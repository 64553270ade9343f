/*
 * Reduces a JSON value to a fixed text form and then to a digest, so two values that differ only
 * in key order or in the volatile keys listed below give the same result. appendCanonical walks
 * the value recursively, and toCanonicalString hashes the text it produced.
 */
package app.printing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCanonicalizer {
    // Volatile keys left out of the canonical form
    public static final HashSet IGNORED_KEYS = new HashSet(Arrays.asList("generation", "captured_at", "observed_at", "last_seen", "last_seen_at", "last_observed", "last_checked_at", "retry_at", "_ui_key"));

    /**
     * Object keys are sorted, and keys found in IGNORED_KEYS are skipped at any depth; array
     * elements keep their order. A comma follows every entry, the last one included, so
     * {"b":1,"a":"x","last_seen":5} becomes {"a":"x","b":1,}.
     */
    public static void appendCanonical(StringBuilder sb, Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList keys = OwnerUtils.keysOf(object);
            Collections.sort(keys);
            sb.append('{');
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (!IGNORED_KEYS.contains(key)) {
                    sb.append(JSONObject.quote(key));
                    sb.append(':');
                    appendCanonical(sb, object.get(key));
                    sb.append(',');
                }
            }
            sb.append('}');
            return;
        }
        if (value instanceof JSONArray) {
            sb.append('[');
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                appendCanonical(sb, array.get(i));
                sb.append(',');
            }
            sb.append(']');
            return;
        }
        // Strings are quoted and escaped; numbers, booleans and any other value go through
        // String.valueOf.
        sb.append(value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
    }

    /**
     * Returns the LocalPrinterCatalog.sha256Hex of the canonical text. On any exception it returns
     * String.valueOf(value) instead, which is not a digest.
     */
    public static String toCanonicalString(Object value) {
        try {
            StringBuilder sb = new StringBuilder();
            appendCanonical(sb, value);
            return LocalPrinterCatalog.sha256Hex(sb.toString());
        } catch (Exception unused) {
            return String.valueOf(value);
        }
    }
}
