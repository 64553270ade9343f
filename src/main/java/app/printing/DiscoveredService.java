/*
 * Immutable pair of an NsdServiceInfo discovery record and a separately supplied service name,
 * both set at construction.
 */
package app.printing;

import android.net.nsd.NsdServiceInfo;

public final class DiscoveredService {
        public final NsdServiceInfo serviceInfo;
        public final String serviceName;
        public DiscoveredService(NsdServiceInfo serviceInfo, String serviceName) { this.serviceInfo = serviceInfo; this.serviceName = serviceName; }
    }
