/*
 * Turns scan results into background fetches. Each result with a non-empty "uri" is reserved in
 * the shared CandidateCache, and only a successful reservation queues a UriFetchTask for that
 * address on the executor. The task is given the context, network, timeout value and shared
 * activeRequests list. A failure only counts down the shared latch, so a caller waiting on it is
 * released by failures, not by results.
 */
package app.printing;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class FetchCallback implements TransferCallback {
    public final CandidateCache tracker;
    public final ExecutorService executor;
    public final Context context;
    public final Network network;
    public final long timeoutMs;
    public final ArrayList activeRequests;
    public final CountDownLatch latch;

    public FetchCallback(CandidateCache tracker, ExecutorService executor, Context context, Network network,
            long timeoutMs, ArrayList activeRequests, CountDownLatch latch) {
        this.tracker = tracker;
        this.executor = executor;
        this.context = context;
        this.network = network;
        this.timeoutMs = timeoutMs;
        this.activeRequests = activeRequests;
        this.latch = latch;
    }

    @Override
    public void onResult(JSONObject scanResult) {
        String uri = scanResult.optString("uri");
        if (!uri.isEmpty()) {
            // elapsedRealtime is monotonic, so the reservation time is not affected by wall-clock
            // changes.
            long now = SystemClock.elapsedRealtime();
            // When tryReserve returns false, no task is scheduled for this uri.
            if (this.tracker.tryReserve(uri, now)) {
                try {
                    // A RejectedExecutionException (for example from a shut-down executor) is
                    // swallowed, so the result is dropped and the reservation taken above stays in
                    // place.
                    this.executor.execute(new UriFetchTask(this.context, this.network, this.timeoutMs, this.activeRequests, this.tracker, uri, scanResult));
                } catch (RejectedExecutionException ignored) {
                }
            }
        }
    }

    @Override
    public void onFailure() {
        // Only onFailure counts down; onResult never touches the latch.
        this.latch.countDown();
    }

}
