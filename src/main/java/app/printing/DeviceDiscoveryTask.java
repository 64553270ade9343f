/*
 * Runs one LAN printer discovery pass, with mode choosing the method: 0 only reports failure to
 * the scanner, 1 browses over mDNS, 2 sends WS-Discovery probes, and any other value sends an SLP
 * service request. Each network branch opens a multicast socket through the scanner and sends its
 * request to a fixed group and port. It then receives datagrams until 19 seconds pass or the
 * scanner's isCurrent check fails. Packets from addresses the scanner rejects are dropped, and
 * each parsed printer goes to publishCandidate with the same long value that opened the socket.
 */
package app.printing;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public final class DeviceDiscoveryTask implements Runnable {
    public final LanDiscovery scanner;
    /**
     * Passed unchanged to fail, openSocket, isCurrent and publishCandidate; the receive loops do
     * not use it for their stop time, which is a fixed 19 s.
     */
    public final long timeoutMillis;
    public final int mode;

    public DeviceDiscoveryTask(LanDiscovery scanner, long timeoutMillis, int mode) {
        this.mode = mode;
        this.scanner = scanner;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                LanDiscovery scanner = this.scanner;
                scanner.fail(timeoutMillis);
                break;
            case 1:
                // mDNS browse
                LanDiscovery scanner2 = this.scanner;
                long mdnsTimeout = timeoutMillis;
                ArrayList records = new ArrayList();
                HashSet subtypes = new HashSet();
                // Failing to open the socket or send the first query ends the pass silently here,
                // while a bad packet inside the loop only drops that packet.
                try {
                    MulticastSocket socket = scanner2.openSocket(mdnsTimeout);
                    // TTL 255 is set only on the mDNS socket; the WS-Discovery and SLP sockets
                    // keep whatever openSocket configured.
                    socket.setTimeToLive(255);
                    byte[] query = Base64Url.buildMdnsQuery();
                    LanDiscovery.sendPacket(socket, "224.0.0.251", 5353, query);
                    long started = SystemClock.elapsedRealtime();
                    // Measured on the monotonic elapsedRealtime clock from the first send, so
                    // wall-clock changes cannot shorten or stretch the window.
                    long deadline = started + 19000L;
                    int retries = 0;
                    while (scanner2.isCurrent(mdnsTimeout)) {
                        long now = SystemClock.elapsedRealtime();
                        if (now >= deadline)
                            break;
                        long elapsed = now - started;
                        // Resends the query at most twice, after 2 s and after 6 s. For example,
                        // at 2100 ms retries is 0 and the 2000 threshold is met, so retries
                        // becomes 1; the next resend waits until elapsed reaches 6000, after which
                        // retries is 2 and this block is skipped. Resends happen only when the
                        // loop comes round, so a long receive wait delays them.
                        if (retries < 2 && (elapsed >= (retries == 0 ? 2000 : 6000))) {
                            retries++;
                            LanDiscovery.sendPacket(socket, "224.0.0.251", 5353, query);
                            LanDiscovery.sendAnnouncement(socket, records, subtypes, true);
                        }
                        // 65535 bytes holds the largest UDP payload, so a datagram is never cut
                        // short.
                        byte[] buf = new byte[65535];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            // A receive timeout is not an error: the null packet skips parsing,
                            // and the loop re-checks the deadline and the resend schedule.
                            packet = null;
                        }
                        if (packet == null || !scanner2.allowAddress(packet.getAddress()))
                            continue;
                        try {
                            // Only the received length is copied. records grows across packets and
                            // collectPrinters reads the whole list, so candidates come from
                            // everything heard so far, not just this datagram.
                            Base64Url.mergeMdnsRecords(records, Base64Url.parseMdnsPacket(Arrays.copyOf(packet.getData(), packet.getLength())));
                            Iterator<JSONObject> it = Base64Url.collectPrinters(records).iterator();
                            while (it.hasNext()) {
                                scanner2.publishCandidate(it.next(), mdnsTimeout);
                            }
                            try {
                                // Called with false after each accepted packet and with true on
                                // each resend; subtypes is created here and only ever passed to
                                // sendAnnouncement.
                                LanDiscovery.sendAnnouncement(socket, records, subtypes, false);
                            } catch (Exception ignored) {}
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
                break;
            case 2:
                // WS-Discovery probe
                LanDiscovery scanner3 = this.scanner;
                long wsdTimeout = timeoutMillis;
                // Each pass uses two fresh random ids, one per probe, and the two probes differ in
                // their flag value.
                String serviceType = "urn:uuid:" + UUID.randomUUID();
                String altServiceType = "urn:uuid:" + UUID.randomUUID();
                try {
                    MulticastSocket socket2 = scanner3.openSocket(wsdTimeout);
                    LanDiscovery.sendPacket(socket2, "239.255.255.250", 3702,
                            Base64Url.buildWsDiscoveryProbe(serviceType, false).getBytes(StandardCharsets.UTF_8));
                    LanDiscovery.sendPacket(socket2, "239.255.255.250", 3702,
                            Base64Url.buildWsDiscoveryProbe(altServiceType, true).getBytes(StandardCharsets.UTF_8));
                    // Unlike mDNS there is no resend; the probes go out once and the loop only
                    // listens until the deadline.
                    long deadline2 = SystemClock.elapsedRealtime() + 19000L;
                    while (scanner3.isCurrent(wsdTimeout)) {
                        if (SystemClock.elapsedRealtime() >= deadline2)
                            break;
                        byte[] buf2 = new byte[65535];
                        DatagramPacket packet2 = new DatagramPacket(buf2, buf2.length);
                        try {
                            socket2.receive(packet2);
                        } catch (SocketTimeoutException e) {
                            packet2 = null;
                        }
                        if (packet2 == null || !scanner3.allowAddress(packet2.getAddress()))
                            continue;
                        byte[] data = Arrays.copyOf(packet2.getData(), packet2.getLength());
                        try {
                            // A reply is matched against the first probe's id and is tried against
                            // the second only when that yields no matches.
                            List<JSONObject> matches = Base64Url.parseWsDiscoveryMatches(serviceType, data);
                            if (matches.isEmpty()) {
                                matches = Base64Url.parseWsDiscoveryMatches(altServiceType, data);
                            }
                            Iterator<JSONObject> it3 = matches.iterator();
                            while (it3.hasNext()) {
                                scanner3.publishCandidate(it3.next(), wsdTimeout);
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
                break;
            default:
                // SLP service request
                LanDiscovery scanner4 = this.scanner;
                long slpTimeout = timeoutMillis;
                // nextInt(65535) yields 0..65534, so xid lies in 1..65535 and is never 0;
                // parseSlpReply receives the same value.
                int xid = 1 + new SecureRandom().nextInt(65535);
                try {
                    MulticastSocket socket3 = scanner4.openSocket(slpTimeout);
                    LanDiscovery.sendPacket(socket3, "239.255.255.253", 427, Base64Url.buildSlpRequest(xid));
                    long deadline3 = SystemClock.elapsedRealtime() + 19000L;
                    while (scanner4.isCurrent(slpTimeout)) {
                        if (SystemClock.elapsedRealtime() >= deadline3)
                            break;
                        byte[] buf3 = new byte[65535];
                        DatagramPacket packet3 = new DatagramPacket(buf3, buf3.length);
                        try {
                            socket3.receive(packet3);
                        } catch (SocketTimeoutException e) {
                            packet3 = null;
                        }
                        if (packet3 == null || !scanner4.allowAddress(packet3.getAddress()))
                            continue;
                        try {
                            // A parse error drops only this packet; the loop keeps listening.
                            Iterator<JSONObject> it2 = Base64Url.parseSlpReply(xid, Arrays.copyOf(packet3.getData(), packet3.getLength())).iterator();
                            while (it2.hasNext()) {
                                scanner4.publishCandidate(it2.next(), slpTimeout);
                            }
                        } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
                break;
        }
    }
}
