/*
 * Produces a JSON object and may fail with any exception.
 */
package app.printing;

import org.json.JSONObject;

public interface JsonSupplier {
    JSONObject get() throws Exception;
}
