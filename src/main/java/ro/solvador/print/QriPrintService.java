package ro.solvador.print;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.printing.ApiClient;
import app.printing.DeferredAction;
import app.printing.DispatchTask;
import app.printing.JobStore;
import app.printing.PrintJobTask;
import app.printing.PrintServiceRunnable;
import app.printing.PrinterDiscovery;
import app.printing.SealedStore;

/**
 * The Android print service "QRI": lists the app's printers, takes each system print job into the
 * app's private queue (PrintJobTask) and reports the queue entry's state back to the job.
 * A job is tracked by its tag, the key of its record in the store: {private_operation} for a queued
 * document, or an older server attempt {job_id | terminal} that is only checked (DeferredAction 1).
 */
public class QriPrintService extends PrintService {
    public static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    /** Record keys with a PrintJobTask running. */
    public static final Set<String> activeJobIds = ConcurrentHashMap.newKeySet();
    /** Record keys with a server attempt check running. */
    public static final Set<String> pendingJobs = ConcurrentHashMap.newKeySet();
    /** Server jobs checked by this service, by job id. */
    public final Map<String, JSONObject> rememberedJobs = new ConcurrentHashMap<>();
    /** Delayed status checks (DispatchTask 16), by record key. */
    public final Map<String, Runnable> retryTasks = new ConcurrentHashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable queueListener = new PrintServiceRunnable(this, 0);
    public SealedStore store;
    public boolean connected;
    public boolean ready;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            store = new SealedStore(this);
        } catch (RuntimeException ignored) {
            // Without the store no job can be taken; ready stays false.
        }
    }

    @Override
    protected void onConnected() {
        connected = true;
        ready = store != null;
        PrivateQueueService.listeners.add(queueListener);
        handler.post(new PrintServiceRunnable(this, 1));
    }

    @Override
    protected void onDisconnected() {
        connected = false;
        ready = false;
        PrivateQueueService.removeListener(queueListener);
        for (Runnable task : retryTasks.values()) handler.removeCallbacks(task);
        retryTasks.clear();
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrinterDiscovery(this);
    }

    @Override
    protected void onPrintJobQueued(PrintJob job) {
        // A job queued again (restarted by the user) retries its queue entry.
        String key = job.getTag();
        if (key != null && ready) store.putString(key.concat("_retry"), "1");
        processJob(job);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob job) {
        String key = job.getTag();
        if (key == null || !ready || store.getString(key, "").isEmpty() && !activeJobIds.contains(key)) {
            job.cancel();
            return;
        }
        store.putString(key.concat("_cancel"), "1");
        processJob(job);
    }

    /** Refreshes a job that this service already took, or retries a blocked one; new jobs wait for onPrintJobQueued. */
    public void handleJob(PrintJob job) {
        String key = job.getTag();
        if (key != null && (job.isBlocked() || !store.getString(key, "").isEmpty())) processJob(job);
    }

    public void processJob(PrintJob job) {
        if (!ready) {
            job.fail(L10n.translate("Deschide aplicația QRI o dată, apoi reîncearcă."));
            return;
        }
        String key = job.getTag();
        if (key == null) {
            key = "system_print_" + UUID.randomUUID();
            if (!job.setTag(key)) return;
        }
        JSONObject record;
        try {
            String raw = store.getString(key, "");
            record = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (JSONException e) {
            job.fail(e.getMessage());
            return;
        }
        if (!record.has("private_operation") && (record.has("job_id") || record.has("terminal"))) {
            if (pendingJobs.add(key)) {
                networkExecutor.execute(new DeferredAction(this, record, store.getSessionInfo(), key, job));
            }
            return;
        }
        if (!activeJobIds.add(key)) return;
        PrintJobInfo info = job.getInfo();
        ParcelFileDescriptor document = null;
        String name = "Document.pdf";
        JSONObject settings = new JSONObject();
        try {
            if (!record.has("private_operation")) {
                document = job.getDocument().getData();
                if (document == null) throw new IOException(L10n.translate("Documentul nu mai este disponibil."));
                if (job.getDocument().getInfo() != null) name = job.getDocument().getInfo().getName();
            }
            PrintAttributes attributes = info.getAttributes();
            PrintAttributes.MediaSize media = attributes.getMediaSize();
            settings.put("paper", media == null ? "" : media.getId())
                    .put("color", attributes.getColorMode() == PrintAttributes.COLOR_MODE_COLOR ? "color" : "mono")
                    .put("duplex", attributes.getDuplexMode() == PrintAttributes.DUPLEX_MODE_LONG_EDGE ? "long_edge"
                            : attributes.getDuplexMode() == PrintAttributes.DUPLEX_MODE_SHORT_EDGE ? "short_edge" : "simplex")
                    .put("copies", Math.max(1, info.getCopies()));
        } catch (Exception e) {
            activeJobIds.remove(key);
            job.fail(e.getMessage());
            return;
        }
        if (job.isQueued()) job.start();
        networkExecutor.execute(new PrintJobTask(this, record.optString("private_operation", UUID.randomUUID().toString()),
                info.getPrinterId().getLocalId(), settings, document, name, store.getSessionInfo(), key, job));
    }

    /** Applies a queue state or a server job status to the Android job. */
    public void applyStatus(PrintJob job, String key, String status, String hold, boolean lan) {
        Runnable pending = retryTasks.remove(key);
        if (pending != null) handler.removeCallbacks(pending);
        if (job.isQueued() || job.isBlocked()) job.start();
        if (JobStore.isFinalState(status) || "submitted".equals(status)) {
            // A result that cannot be applied now is kept for the next check.
            boolean applied = "cancelled".equals(status) ? job.cancel() : job.complete();
            if (applied || job.isCancelled() || job.isCompleted()) forget(key);
            else keepTerminal(key, status);
        } else if (!hold.isEmpty() || "failed".equals(status) || "needs_attention".equals(status)) {
            // Restarting the job from Android retries the entry (onPrintJobQueued).
            job.fail(L10n.translate("Tipărirea s-a oprit. Reîncearcă din Android sau din aplicație."));
        } else {
            job.setStatus(lan ? L10n.translate("Direct LAN") : L10n.translate("În coada aplicației QRI"));
            Runnable check = new DispatchTask(this, key, job, 16);
            retryTasks.put(key, check);
            handler.postDelayed(check, 15000L);
        }
    }

    /** Notes a server job before its status is fetched. */
    public void rememberJob(JSONObject attempt) {
        rememberedJobs.put(attempt.optString("job_id"), attempt);
    }

    /** The status of a server job, from the account's job list. */
    public static JSONObject fetchJobStatus(ApiClient server, String jobId) throws Exception {
        JSONArray jobs = server.getJson("/v1/jobs").getJSONArray("jobs");
        for (int index = 0; index < jobs.length(); index++) {
            if (jobId.equals(jobs.getJSONObject(index).optString("id"))) return jobs.getJSONObject(index);
        }
        throw new IOException(L10n.translate("Jobul nu mai este pe server."));
    }

    /** A server attempt that ended keeps its result, so it is not fetched again. */
    private void keepTerminal(String key, String status) {
        try {
            JSONObject record = new JSONObject(store.getString(key, "{}"));
            JSONObject attempt = rememberedJobs.remove(record.optString("job_id"));
            if (attempt != null) store.putString(key, attempt.put("terminal", new JSONObject().put("status", status)).toString());
        } catch (JSONException ignored) {
        }
    }

    private void forget(String key) {
        store.putString(key, null);
        store.putString(key.concat("_retry"), null);
        store.putString(key.concat("_cancel"), null);
    }
}
