/*
 * Handles NsdManager browse events for one service type in one discovery generation. A found
 * service is checked against the discovery's seenKeys under the discovery's monitor and appended
 * to its pending queue. resolveNext is then called after the lock is released. The start, stop and
 * lost events do nothing.
 */
package app.printing;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/** NsdManager browse callbacks of one discovery session; found services are queued for resolving. */
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
    public final LanDiscovery discovery;
    public final long generation;
    /**
     * Part of each dedupe key, so the same service name under two types is queued twice.
     */
    public final String serviceType;

    public ServiceDiscoveryListener(LanDiscovery discovery, long generation, String serviceType) {
        this.discovery = discovery;
        this.generation = generation;
        this.serviceType = serviceType;
    }

    @Override
    public void onServiceFound(NsdServiceInfo info) {
        // seenKeys and pending are shared with the discovery's other callbacks, so both are
        // changed only while holding the discovery's monitor.
        synchronized (discovery) {
            // Each service is queued once per session, and at most 64 in all.
            if (!discovery.isCurrent(generation) || discovery.seenKeys.size() >= 64
                    || !discovery.seenKeys.add(serviceType + "|" + info.getServiceName())) return;
            discovery.pending.add(new DiscoveredService(info, info.getServiceName()));
        }
        // Runs after the lock is released and only for a service that was just queued; duplicates
        // and stale generations have already returned.
        discovery.resolveNext(generation);
    }

    @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {}
    @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
    @Override public void onDiscoveryStarted(String serviceType) {}
    @Override public void onDiscoveryStopped(String serviceType) {}
    /**
     * A lost service stays in seenKeys and in pending, so it is neither queued again nor taken off
     * the queue.
     */
    @Override public void onServiceLost(NsdServiceInfo info) {}
}
