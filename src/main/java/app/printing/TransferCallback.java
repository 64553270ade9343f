/*
 * Callback pair that reports either a resulting JSON document or a failure.
 */
package app.printing;

import org.json.JSONObject;

public interface TransferCallback {
        void onResult(JSONObject document);
        void onFailure();
    }
