package app.printing;

import android.net.Network;
import android.os.SystemClock;

import org.json.JSONObject;

import ro.solvador.print.QriPrintService;

/**
 * Reads the LAN printer behind a print-service printer again (Get-Printer-Attributes) and stores
 * its fresh info in the local catalog, so the capabilities that the service lists follow it.
 */
public final class DirectRouteDispatcher implements Runnable {
    public final QriPrintService service;
    public final JSONObject binding;

    public DirectRouteDispatcher(QriPrintService service, JSONObject binding) {
        this.service = service;
        this.binding = binding;
    }

    /** Only a route whose media sizes are unknown is read again; it runs on the network executor. */
    public static void sendDirect(QriPrintService service, JSONObject binding, boolean mediaUnknown) {
        if (mediaUnknown) QriPrintService.networkExecutor.execute(new DirectRouteDispatcher(service, binding));
    }

    @Override
    public void run() {
        try {
            SealedStore store = service.store;
            Network network = LanIppTransport.findUsableNetwork(service);
            JSONObject route = LocalPrinterCatalog.findLocalRoute(store, binding);
            if (network == null || route == null) return;
            long deadline = SystemClock.elapsedRealtime() + 6000L;
            for (Object endpoint : PairingCodes.discoverPrinterUris(route)) {
                try (LanIppTransport transport = new LanIppTransport(service, network, deadline)) {
                    JSONObject info = new IppClient(transport, null).getPrinterInfo((EndpointAddress) endpoint).toJson();
                    LocalPrinterCatalog.updatePrinterInfo(store, route.getString("id"), info,
                            network.getNetworkHandle(), store.getSessionInfo());
                    return;
                } catch (Exception next) {
                    // The next address is tried.
                }
            }
        } catch (Exception ignored) {
            // Best effort, like the discovery refresh that starts it.
        }
    }
}
