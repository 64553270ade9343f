/*
 * Fetches printer info for one uri over an IPP session on the given network and merges it with the
 * original scan result. The merged result is offered to the shared CandidateCache only when
 * PrinterCapabilities2.isPrintable accepts it. The session stays in the shared activeRequests list
 * for as long as the task runs.
 */
package app.printing;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import java.util.ArrayList;

import org.json.JSONObject;

public final class UriFetchTask implements Runnable {
    public final Context context;
    public final Network network;
    public final long startedAt;
    public final ArrayList activeRequests;
    public final CandidateCache tracker;
    public final String uri;
    public final JSONObject request;

    public UriFetchTask(Context context, Network network, long startedAt, ArrayList activeRequests,
            CandidateCache tracker, String uri, JSONObject request) {
        this.context = context;
        this.network = network;
        this.startedAt = startedAt;
        this.activeRequests = activeRequests;
        this.tracker = tracker;
        this.uri = uri;
        this.request = request;
    }

    @Override
    public void run() {
        LanIppTransport session = new LanIppTransport(this.context, this.network, this.startedAt);
        synchronized (this.activeRequests) {
            // The liveness check runs under the same lock that guards activeRequests, so a session
            // is added only while the tracker is still alive.
            if (!this.tracker.isAlive(SystemClock.elapsedRealtime())) {
                return;
            }
            this.activeRequests.add(session);
        }
        try {
            JSONObject apiResponse = new IppClient(session, null)
                    .getPrinterInfo(EndpointAddress.parse(this.uri))
                    .toJson();
            JSONObject merged = CandidateCache.mergeCandidate(apiResponse, this.request);
            // Candidates that are not printable are never offered, so they never reach the
            // tracker.
            if (PrinterCapabilities2.isPrintable(merged)) {
                this.tracker.offer(merged, SystemClock.elapsedRealtime());
            }
        } catch (Exception ignored) {
        } finally {
            // The session is closed and removed from activeRequests whether the fetch succeeded or
            // failed.
            session.close();
            synchronized (this.activeRequests) {
                this.activeRequests.remove(session);
            }
        }
    }


}
