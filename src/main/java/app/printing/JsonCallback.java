/*
 * Receives a parsed JSON result; reading it may throw JSONException.
 */
package app.printing;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCallback {
    void onResult(JSONObject result) throws JSONException;
}
