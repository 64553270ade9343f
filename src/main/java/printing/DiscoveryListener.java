package printing;

import android.net.Network;
import android.os.SystemClock;

import org.json.JSONObject;

import app.printing.CandidateCache;
import app.printing.DispatchTask;
import app.printing.PairingCodes;
import app.printing.RetryFetchTask;
import app.printing.TransferCallback;
import ro.solvador.print.MainActivity;

/**
 * Receives the candidates of one LAN search on the main thread. A printer that speaks IPP is asked
 * for its attributes before it is listed; other discovered printers are listed as they are.
 */
public final class DiscoveryListener implements TransferCallback {
    public final MainActivity activity;
    public final int generation;
    public final CandidateCache cache;
    public final JSONObject request;
    public final Network network;

    public DiscoveryListener(MainActivity activity, int generation, CandidateCache cache, JSONObject request, Network network) {
        this.activity = activity;
        this.generation = generation;
        this.cache = cache;
        this.request = request;
        this.network = network;
    }

    @Override
    public void onResult(JSONObject candidate) {
        long now = SystemClock.elapsedRealtime();
        // A result of an older search, or of a search for another account, is dropped.
        if (activity.connectionId != generation || activity.lanDiscovery != cache || !activity.isSameAccount(request)) return;
        String uri = candidate.optString("uri");
        if (!uri.isEmpty()) {
            if (cache.tryReserve(uri, now)) {
                MainActivity.fixedThreadPool.execute(new RetryFetchTask(this, network, request, generation, cache, candidate, uri));
            }
        } else if (PairingCodes.isDiscoveredPrinter(candidate) && cache.offer(candidate, now)) {
            activity.mainHandler.post(new DispatchTask(activity, cache, request, 4));
        }
    }

    /** The search's end is handled when the cache's 20 s run out. */
    @Override
    public void onFailure() {
    }
}
