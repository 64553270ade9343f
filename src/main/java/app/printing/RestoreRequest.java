package app.printing;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play purchase that the server prepared for restoring onto this phone
 * (/v1/billing/play/restore/prepare), and the call that confirms it.
 */
public final class RestoreRequest {
    public final String token;
    /** The prepared restore can still be used for this purchase. */
    public final boolean active;
    /** Premium moves from another phone, so the user confirms first (ActivationTask). */
    public final boolean needsConfirmation;
    public boolean confirmed;

    public RestoreRequest(String token, JSONObject prepared) {
        this.token = token;
        this.active = prepared.optBoolean("active");
        this.needsConfirmation = prepared.optBoolean("requires_confirmation");
    }

    /** Confirms the restore; the server answers with the entitlement document. */
    public JSONObject execute(ApiClient client) throws IOException, JSONException {
        return client.postJson("/v1/billing/play/restore",
                new JSONObject().put("purchase_token", token).put("confirmed", confirmed));
    }
}
