package app.printing;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A pairing QR's values: startKey = id, countKey = secret, valueKey = rk, owner = ek and
 * elapsed = exp (unix seconds).
 */
public final class HealthMonitorState {
    public Object startKey;
    public Serializable countKey;
    public Serializable valueKey;
    public final Object owner;
    public long elapsed;
    /**
     * Missing map entries leave null, and a value that is not a String throws ClassCastException.
     */
    public HealthMonitorState(HashMap map, long intervalMillis) {
        startKey = (String) map.get("id");
        countKey = (String) map.get("secret");
        valueKey = (String) map.get("rk");
        owner = (String) map.get("ek");
        elapsed = intervalMillis;
    }
}
