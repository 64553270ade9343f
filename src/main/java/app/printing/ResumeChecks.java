package app.printing;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Starts the background check whether a local printer should print what waits for it
 * (PrintOperationTask mode 0). At most one check runs at a time: AutoPrintGate.running is set
 * here and cleared by the check.
 */
public final class ResumeChecks {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /** A null request checks the last used printer; otherwise its printer_id and device_id. */
    public static void check(Context context, JSONObject request, boolean force) {
        if (!AutoPrintGate.running.compareAndSet(false, true)) return;
        String printerId = request == null ? null : request.optString("printer_id");
        String deviceId = request == null ? null : request.optString("device_id");
        EXECUTOR.execute(new PrintOperationTask(context.getApplicationContext(), request, printerId, deviceId, force));
    }
}
