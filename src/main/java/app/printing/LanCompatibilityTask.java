/*
 * Asks a LAN printer for its IPP capabilities before it is added and returns them as an "info"
 * object, merged with the caller's candidate when options are given. With no known printer data it
 * makes one request to the given address. With known data it tries each discovered address in
 * order under a shared six-second budget and stops at the first answer. Every failure is recorded
 * with PrinterDiagnostics along with the elapsed time and rethrown with its original type, while a
 * success clears earlier diagnostics for the request.
 */
package app.printing;

import android.net.Network;
import android.os.SystemClock;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;
import ro.solvador.print.MainActivity;

/**
 * Verificarea IPP de compatibilitate la adăugarea unei imprimante. Pentru o imprimantă cunoscută
 * încearcă pe rând adresele ei până la primul răspuns.
 */
public final class LanCompatibilityTask implements JsonSupplier {
    public final MainActivity activity;

    public final JSONObject options;
    public final String uri;
    /**
     * When null, get() skips address discovery and contacts uri directly.
     */
    public final JSONObject old;
    /**
     * Compared with the currently usable network before each attempt, so a network change aborts
     * the scan.
     */
    public final Network network;
    public final JSONObject user;

    /**
     *
     * @param activity activitatea
     * @param options cererea de bază sau null
     * @param uri adresa imprimantei
     * @param old datele cunoscute ale imprimantei
     * @param network rețeaua folosită
     * @param user utilizatorul asociat
     */
    public LanCompatibilityTask(
        final MainActivity activity,
        final JSONObject options,
        final String uri,
        final JSONObject old,
        final Network network,
        final JSONObject user
    ) {
        this.activity = activity; this.options = options; this.uri = uri; this.old = old;
        this.network = network; this.user = user;
    }

    @Override
    public final JSONObject get() throws IOException, JSONException {
        // req is the request given to diagnostics. The loop replaces it for each endpoint, so a
        // report names the address tried last.
        JSONObject req = options == null ? new JSONObject().put("uri", uri) : options;
        long timeBound = SystemClock.elapsedRealtime();
        PrinterCapabilities c;
        try {
            if (old == null) {
                // The deadline is an elapsedRealtime instant, as in the loop below, so
                // Long.MAX_VALUE sets no practical end for this single attempt.
                try (LanIppTransport t = new LanIppTransport(activity, network, Long.MAX_VALUE)) {
                    c = new IppClient(t, null).getPrinterInfo(EndpointAddress.parse(uri));
                }
            } else {
                List<EndpointAddress> endpoints = PairingCodes.discoverPrinterUris(old);
                if (endpoints.isEmpty()) throw new IOException(L10n.translate(
                        "Imprimanta nu anunță un format compatibil. O poți folosi prin Windows."));
                // elapsedRealtime counts milliseconds, so the whole scan gets 6 s and each call at
                // most 3 s, cut short near the end; e.g. an attempt started at 4.5 s gets only 1.5
                // s.
                long scanEnd = SystemClock.elapsedRealtime() + 6000L;
                c = null;
                for (int i = 0; i < endpoints.size(); i++) {
                    if (!activity.isSameAccount(user)
                            || !network.equals(LanIppTransport.findUsableNetwork(activity))) {
                        throw new IOException(L10n.translate(
                                "Conectarea s-a schimbat. Alege din nou imprimanta înainte de trimitere."));
                    }
                    long now = SystemClock.elapsedRealtime();
                    if (now >= scanEnd) throw new SocketTimeoutException("lan_compatibility_timeout");
                    EndpointAddress endpoint = endpoints.get(i);
                    // Options are copied through toString, so setting uri never changes the
                    // caller's object.
                    req = (options == null ? new JSONObject() : new JSONObject(options.toString()))
                            .put("uri", endpoint.uri);
                    long callEnd = Math.min(scanEnd, now + 3000L);
                    try (LanIppTransport transport = new LanIppTransport(activity, network, callEnd)) {
                        c = new IppClient(transport, null).getPrinterInfo(endpoint);
                        break;
                    } catch (Exception ex) {
                        // A retryable failure moves on to the next address; on the last address,
                        // or with a non-retryable error, the scan ends with that exception.
                        if (i == endpoints.size() - 1 || !PairingCodes.isRetryableError(ex)) throw ex;
                    }
                }
                if (c == null) throw new IOException("lan_compatibility_unavailable");
            }
            PrinterDiagnostics.forgetPrinter(req);
        } catch (Exception ex) {
            PrinterDiagnostics.saveReport("add_printer", req, ex,
                    SystemClock.elapsedRealtime() - timeBound);
            throw throwUnchecked(ex);
        }
        // Checked again because the account can change while the request runs.
        if (!activity.isSameAccount(user)) throw new IOException(L10n.translate(
                "Conectarea s-a schimbat. Alege din nou imprimanta înainte de trimitere."));
        JSONObject info = c.toJson();
        return new JSONObject().put("info",
                options != null ? CandidateCache.mergeCandidate(info, options) : info);
    }

    // Aruncă excepția verificată fără a o declara.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable error) throws T {
        // T is inferred as RuntimeException at the call site, so a checked exception passes
        // without a throws clause. The return type lets callers write throw throwUnchecked(...),
        // but the method never returns.
        throw (T) error;
    }
}
