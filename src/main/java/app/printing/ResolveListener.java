/*
 * Turns the answer to one NSD resolve into a discovery candidate. TXT keys are lower-cased and
 * values decoded as UTF-8, and the candidate is handed to the discovery along with the generation
 * it was started in. Every outcome calls discovery.retry with that generation: a failed resolve, a
 * success, and a success whose publish threw.
 */
package app.printing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.HashMap;
import java.util.Map;

/** Turns one resolved NSD service into a discovery candidate, then frees the resolve slot. */
public final class ResolveListener implements NsdManager.ResolveListener {
    public final LanDiscovery discovery;
    /**
     * The discovery session this resolve belongs to, passed back unchanged on publish and on
     * retry.
     */
    public final long generation;
    public final DiscoveredService service;

    public ResolveListener(LanDiscovery discovery, long generation, DiscoveredService service) {
        this.discovery = discovery;
        this.generation = generation;
        this.service = service;
    }

    @Override
    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
        discovery.retry(generation);
    }

    @Override
    public void onServiceResolved(NsdServiceInfo info) {
        try {
            HashMap<String, String> txt = new HashMap<>();
            for (Map.Entry<String, byte[]> entry : info.getAttributes().entrySet()) {
                // Keys are lower-cased with Locale.ROOT so the result does not depend on the
                // phone's language. A key with a null value is kept with "" as its value. If two
                // keys differ only in case, the one iterated last wins.
                txt.put(entry.getKey().toLowerCase(java.util.Locale.ROOT), entry.getValue() == null ? "" : new String(entry.getValue(), java.nio.charset.StandardCharsets.UTF_8));
            }
            String type = info.getServiceType();
            discovery.publishCandidate(Base64Url.mdnsCandidate(service.serviceName, type, null,
                    info.getHost().getAddress(), info.getPort(), txt), generation);
        } catch (Exception ignored) {
            // A service without a usable address is skipped.
        } finally {
            // Runs after a publish and after any exception in it, so a broken service never stops
            // the discovery from moving on.
            discovery.retry(generation);
        }
    }
}
