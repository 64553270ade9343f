/*
 * Maps an input value to one field, picking the rule by the kind given at construction. Kind 0
 * reads a PrintJob2's time, kinds 1 and 2 ignore the input and return a new empty list, kind 3
 * reads a JSON object's "name", and any other kind reads its "id".
 */
package app.printing;

import java.util.ArrayList;
import java.util.function.Function;

import org.json.JSONObject;

public final class FieldExtractor implements Function {
    public final int kind;
    public FieldExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object val) {
        switch (kind) {
            case 0:
                PrintJob2 printJob2 = (PrintJob2) val;
                return printJob2.time;
            case 1:
                return new ArrayList();
            case 2:
                return new ArrayList();
            case 3:
                JSONObject jsonObject3 = (JSONObject) val;
                return jsonObject3.optString("name");
            case 4:
            default:
                JSONObject jsonObject4 = (JSONObject) val;
                return jsonObject4.optString("id");
        }
    }
}
