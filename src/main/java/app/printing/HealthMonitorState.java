package app.printing;

import java.util.HashMap;

/**
 * A pairing QR's values: id, secret, rk (the recipient key id), ek (the enrollment secret) and
 * exp (unix seconds).
 */
public final class HealthMonitorState {
    public String pairingId;
    public String secret;
    public String recipientKid;
    public final String enrollmentSecret;
    public long expiresAt;
    /**
     * Missing map entries leave null, and a value that is not a String throws ClassCastException.
     */
    public HealthMonitorState(HashMap map, long expiresAt) {
        pairingId = (String) map.get("id");
        secret = (String) map.get("secret");
        recipientKid = (String) map.get("rk");
        enrollmentSecret = (String) map.get("ek");
        this.expiresAt = expiresAt;
    }
}
