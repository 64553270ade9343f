/*
 * Reads one timestamp field from a JSON object as a long, with kind picking the field, wherever a
 * ToLongFunction is expected, such as a comparator key. optLong yields 0 when the field is missing
 * or not numeric.
 */
package app.printing;

import java.util.function.ToLongFunction;

import org.json.JSONObject;

public final class TimestampExtractor implements ToLongFunction {
    public final int kind;

    public TimestampExtractor(int i) {
        this.kind = i;
    }

    @Override // java.util.function.ToLongFunction
    public final long applyAsLong(Object entry) {
        switch (this.kind) {
            case 0:
                return ((JSONObject) entry).optLong("copy_retained_at");
            case 1:
                return ((JSONObject) entry).optLong("last_checked_at");
            // Any kind other than 0 or 1 reads last_used_at.
            default:
                return ((JSONObject) entry).optLong("last_used_at");
        }
    }
}
