/*
 * Re-queries one printer address in the background and hands the result to the activity only if
 * nothing changed meanwhile. It stops early when the CandidateCache tracker is no longer alive or
 * the request belongs to another account. While running, it keeps its IPP session registered in
 * the activity's openSessions. It merges the printer info with the stored params and posts a
 * DispatchTask with code 4 only when the generation still equals connectionId, the account still
 * matches and the tracker accepts the offer.
 */
package app.printing;

import android.net.Network;
import android.os.SystemClock;

import org.json.JSONObject;

import printing.DiscoveryListener;
import ro.solvador.print.MainActivity;

public final class RetryFetchTask implements Runnable {
    public final DiscoveryListener owner;
    public final Network network;
    public final JSONObject request;
    public final int generation;
    public final CandidateCache tracker;
    public final JSONObject params;
    public final String uri;

    public RetryFetchTask(DiscoveryListener owner, Network network, JSONObject request, int generation,
            CandidateCache tracker, JSONObject params, String uri) {
        this.owner = owner;
        this.network = network;
        this.request = request;
        this.generation = generation;
        this.tracker = tracker;
        this.params = params;
        this.uri = uri;
    }

    @Override
    public void run() {
        MainActivity main = (MainActivity) this.owner.activity;
        if (!this.tracker.isAlive(SystemClock.elapsedRealtime()) || !main.isSameAccount(this.request)) {
            return;
        }
        // The third argument is tracker.startTime plus 20000 ms, so it is fixed by when the
        // tracker started, not by when this retry runs.
        LanIppTransport ipp = new LanIppTransport(main, this.network, this.tracker.startTime + 20000L);
        synchronized (main.openSessions) {
            // Liveness is checked again under the openSessions lock, so a session is registered
            // only while the tracker is alive at that moment; otherwise it is closed unregistered.
            if (!this.tracker.isAlive(SystemClock.elapsedRealtime())) {
                ipp.close();
                return;
            }
            main.openSessions.add(ipp);
        }
        try {
            JSONObject response = new IppClient(ipp, null)
                    .getPrinterInfo(EndpointAddress.parse(this.uri))
                    .toJson();
            JSONObject info = CandidateCache.mergeCandidate(response, this.params);
            // Comparing generation with the activity's current connectionId drops results that
            // belong to an earlier connection.
            if (this.generation == main.connectionId
                    && main.isSameAccount(this.request)
                    && this.tracker.offer(info, SystemClock.elapsedRealtime())) {
                main.mainHandler.post(new DispatchTask(main, this.tracker, this.request, 4));
            }
        } catch (Exception e) {
        } finally {
            // Once the session is registered, this finally block closes and unregisters it on
            // every path, including the exceptions swallowed above.
            ipp.close();
            synchronized (main.openSessions) {
                main.openSessions.remove(ipp);
            }
        }
    }

}
