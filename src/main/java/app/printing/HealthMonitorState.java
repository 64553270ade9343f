package app.printing;

import android.content.SharedPreferences;

import com.google.android.gms.internal.measurement.A4;
import com.google.android.gms.internal.measurement.s4;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Which constructor ran decides what owner, the three key fields and elapsed hold.
 */
public final class HealthMonitorState {
    public Object startKey;
    public Serializable countKey;
    public Serializable valueKey;
    public final Object owner;
    public long elapsed;
    public HealthMonitorState(measurement.PreferencesStore prefs, long cacheInterval) {
        owner = prefs;
        validation.Checks.checkNotEmpty("health_monitor");
        validation.Checks.checkArgument(cacheInterval > 0);
        startKey = "health_monitor:start";
        countKey = "health_monitor:count";
        valueKey = "health_monitor:value";
        elapsed = cacheInterval;
    }

    public HealthMonitorState(measurement.MeasurementContext provider) {
        owner = provider;
    }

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

    /**
     * Adds the report only if it falls in the current hour bucket and fits the byte budget.
     * Returns true only while more events can still be added.
     */
    public boolean addIfDue(long count, s4 report) {
        // Lists are created lazily. valueKey and countKey must hold lists or null here.
        if ((ArrayList)valueKey == null)
            valueKey = new ArrayList();
        if ((ArrayList)countKey == null)
            countKey = new ArrayList();
        // Only events from the same hour are collected together.
        if (!((ArrayList) valueKey).isEmpty() && ((s4) ((ArrayList) valueKey).get(0)).A() / 1000L / 60L / 60L != report.A() / 1000L / 60L / 60L)
            return false;

        // Ensures the new event does not exceed the size limit.
        long msToBuffer = elapsed + report.m();
        measurement.MeasurementContext va = (measurement.MeasurementContext) owner;
        // When the flag allows, an oversized first event is still taken. Otherwise the running
        // total must stay below maxBatchBytes, where a negative limit counts as 0.
        if ((va.getConfig().getBoolean(null, measurement.ConfigFlags.allowOversizedFirstEvent) && ((ArrayList) valueKey).isEmpty())
                || msToBuffer < Math.max(0, ((Integer) measurement.ConfigFlags.maxBatchBytes.get(null)).intValue())) {
            elapsed = msToBuffer;

            // Adds the event to the buffer.
            ((ArrayList)valueKey).add(report);
            ((ArrayList)countKey).add(count);

            // True while the buffer is still below its event limit.
            String cid = (startKey != null) ? ((A4)startKey).t() : null;
            // With a cap of 3, the third add returns false. A cap below 1 counts as 1.
            if (((ArrayList) valueKey).size() < Math.max(1, va.getConfig().getInt(cid, measurement.ConfigFlags.maxBatchEvents))) {
                return true;
            }
        }

        // Also reached when the event was added but filled the batch.
        return false;
    }

    /**
     * Clears count and value and stamps start with the current time. apply() writes
     * asynchronously.
     */
    public void resetState() {
            measurement.PreferencesStore prefs = (measurement.PreferencesStore) owner;
            prefs.checkReady();
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.getPreferences().edit();
        editor.remove((String) countKey);
        editor.remove((String) valueKey);
        editor.putLong((String) startKey, now);
        editor.apply();
    }
}
