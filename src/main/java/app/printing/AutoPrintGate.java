package app.printing;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ro.solvador.print.PrivateQueueService;

/**
 * The background auto-print check (PrintOperationTask mode 0, started by ResumeChecks): one check
 * at a time, at most one probe per account, network and route every 2 minutes, and the probe.
 */
public final class AutoPrintGate {
    public static final AtomicBoolean running = new AtomicBoolean();
    /** Key account|network handle|route id, time on the elapsedRealtime clock. */
    public static final FileStore throttle = new FileStore(3);

    private AutoPrintGate() {
    }

    /**
     * Asks the route's printer for its attributes on this network, within 6 s in all and 3 s an
     * address. When the same printer answers, the sighting is saved, so the route reads online
     * again, and a send pass of the private queue starts to print what waits for it.
     */
    public static void runAutoPrint(Context context, SealedStore store, JSONObject session, Network network,
            JSONObject localRoute) throws Exception {
        JSONObject info = localRoute.getJSONObject("info");
        // An IPP route is asked at its own address; a printer found another way at the IPP paths
        // of its address.
        List endpoints = PairingCodes.isIppProtocol(info) ? List.of(LocalIntakeUtils.endpointOf(info))
                : PairingCodes.discoverPrinterUris(localRoute);
        JsonMatchPredicate sameIdentity = new JsonMatchPredicate(0, info);
        long scanEnd = SystemClock.elapsedRealtime() + 6000L;
        for (Object endpoint : endpoints) {
            long now = SystemClock.elapsedRealtime();
            if (now >= scanEnd) return;
            PrinterCapabilities caps;
            try (LanIppTransport transport = new LanIppTransport(context, network, Math.min(scanEnd, now + 3000L))) {
                caps = new IppClient(transport, null).getPrinterInfo((EndpointAddress) endpoint);
            } catch (Exception next) {
                if (!PairingCodes.isRetryableError(next)) return;
                continue;
            }
            // Another device at the address leaves the route as it is.
            if (!sameIdentity.test(caps)) return;
            if (LocalPrinterCatalog.upsertPrinter(network.getNetworkHandle(), store, caps.toJson(), null, session) != null) {
                PrivateQueueService.acquireWake(context);
            }
            return;
        }
    }
}
