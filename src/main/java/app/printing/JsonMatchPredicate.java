/*
 * Predicate over printer capabilities that holds when the expected JSON matches the capabilities'
 * JSON form according to KeyVerifier.matches. Both mode branches run the same comparison, so mode
 * does not change the outcome. An argument that is not a PrinterCapabilities fails the cast with a
 * ClassCastException.
 */
package app.printing;

import java.util.function.Predicate;

import org.json.JSONObject;

public final class JsonMatchPredicate implements Predicate {
    public final int mode;
    public final JSONObject expected;

    public JsonMatchPredicate(int mode, JSONObject expected) {
        this.mode = mode;
        this.expected = expected;
    }

    @Override
    public final boolean test(Object capabilities) {
        int mode = this.mode;
        PrinterCapabilities caps = (PrinterCapabilities) capabilities;
        switch (mode) {
            case 0:
                if (!KeyVerifier.matches(expected, caps.toJson())) break;
                return true;
            default:
                if (!KeyVerifier.matches(expected, caps.toJson())) break;
                return true;
        }
        return false;
    }
}
