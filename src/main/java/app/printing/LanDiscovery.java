/*
 * Finds printers on one Android network by combining raw multicast DNS sockets, three background
 * DeviceDiscoveryTask workers, and, on API 33 with SDK extension 3 or later, NsdManager discovery
 * of four printing service types. Every session is tagged with a generation number: start and
 * stopAll increment it, and each callback, socket open or publish checks isCurrent first, so work
 * from an earlier session is silently dropped. Found services are queued in pending and resolved
 * one at a time under the resolving flag. Resolved candidates pass an address check, get a hashed
 * id, are de-duplicated by the cache, and are posted to the main thread; the session ends on
 * close, on failure, or on a 20 s timeout, each of which posts QueueCleanupTask to the last
 * callback.
 */
package app.printing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.scan.QueueCleanupTask;

public final class LanDiscovery
        implements AutoCloseable {
    /**
     * The well-known multicast DNS IPv4 group and port.
     */
    private static final String MDNS_ADDRESS = "224.0.0.251";
    private static final int MDNS_PORT = 5_353;
    /**
     * Receive timeout on every socket, so blocking reads return at least twice a second and
     * workers can notice a stale generation.
     */
    private static final int RECEIVE_INTERVAL_MS = 500;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ConnectivityManager connectivityManager;
    public final Context context;
    public final FileStore cache = new FileStore(2);
    public final NsdManager nsdManager;
    public final ArrayList<MulticastSocket> sockets = new ArrayList();
    public final ArrayList<NsdManager.DiscoveryListener> nsdListeners = new ArrayList();
    /**
     * Cleared on every start; seenKeys and pending belong to the current session only.
     */
    public final HashSet<String> seenKeys = new HashSet();
    public final ArrayDeque<DiscoveredService> pending = new ArrayDeque();
    public TransferCallback callback;
    public WifiManager.MulticastLock multicastLock;
    public ExecutorService executor;
    public DeviceDiscoveryTask timeoutTask;
    public Network network;
    /**
     * Session token; its value after start is the number of starts plus stops so far, so any older
     * token fails isCurrent.
     */
    public long generation;
    public boolean running;
    public boolean resolving;

    public LanDiscovery(Context context2) {
        this.context = context2.getApplicationContext();
        this.connectivityManager = this.context.getSystemService(ConnectivityManager.class);
        this.nsdManager = this.context.getSystemService(NsdManager.class);
    }

    public static void sendPacket(MulticastSocket socket, String address, int port, byte[] payload) throws IOException {
        InetAddress group = InetAddress.getByName(address);
        DatagramPacket datagramPacket = new DatagramPacket(payload, payload.length, group, port);
        socket.send(datagramPacket);
    }

    // Sends an mDNS query for the SRV/TXT and A/AAAA records that the announced records still lack.
    public static void sendAnnouncement(MulticastSocket socket, ArrayList<DnsRecord> announcedRecords, HashSet<String> knownKnownAnswerPackets, boolean force) throws IOException {
        // Holds "name|type" for every record already seen, so questions whose answers are known
        // are skipped.
        HashSet<String> hashSet = new HashSet<String>();
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<String>();
        for (DnsRecord dnsRecord : announcedRecords) {
            if (!Base64Url.isValid(dnsRecord)) continue;
            int n = dnsRecord.type;
            String string2 = Base64Url.normalizeName(dnsRecord.name);
            if (string2 == null) continue;
            hashSet.add(string2 + "|" + n);
            // Type 12 is PTR; only pointers under one of the known service types are kept, and
            // only when the target is an instance name ending in "." plus that service type.
            if (n == 12 && Arrays.asList(Base64Url.serviceTypes).contains(string2)) {
                String string = Base64Url.normalizeName(dnsRecord.target);
                if (string != null && string.endsWith("." + string2)) {
                    linkedHashSet.add(string);
                }
            }
        }
        LinkedHashMap<String, Integer> linkedHashMap = new LinkedHashMap<String, Integer>();
        for (String object3 : linkedHashSet) {
            // For each instance, asks for SRV (33) and TXT (16) unless already present; all loops
            // share a cap of 32 questions per packet.
            for (int question : new int[]{33, 16}) {
                if (hashSet.contains(object3 + "|" + question) || linkedHashMap.size() >= 32) continue;
                linkedHashMap.put(object3 + "|" + question, question);
            }
        }
        for (DnsRecord dnsRecord : announcedRecords) {
            // Second pass: for SRV records of the collected instances, asks A (1) and AAAA (28)
            // for the target host, but only for ports 1 to 65535 and hosts ending in ".local".
            if (dnsRecord == null || dnsRecord.type != 33 || !linkedHashSet.contains(Base64Url.normalizeName(dnsRecord.name))) continue;
            int port = dnsRecord.port;
            if (port < 1 || port > 65_535) continue;
            String host = Base64Url.normalizeName(dnsRecord.target);
            if (host == null || !host.endsWith(".local")) continue;
            for (int question : new int[]{1, 28}) {
                if (hashSet.contains(host + "|" + question) || linkedHashMap.size() >= 32) continue;
                linkedHashMap.put(host + "|" + question, question);
            }
        }
        byte[] payload;
        if (linkedHashMap.isEmpty()) {
            payload = new byte[]{};
        } else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // DNS header of six 16-bit fields: id 0 and flags 0 as multicast DNS queries use, the
            // question count, and zero answer, authority and additional counts.
            dataOutputStream.writeShort(0);
            dataOutputStream.writeShort(0);
            dataOutputStream.writeShort(linkedHashMap.size());
            dataOutputStream.writeShort(0);
            dataOutputStream.writeShort(0);
            dataOutputStream.writeShort(0);
            for (Map.Entry entry : linkedHashMap.entrySet()) {
                // The map key is "name|type"; cutting at the last '|' (124) leaves the name, which
                // is written as length-prefixed labels ending with a zero byte.
                String string = ((String)entry.getKey()).substring(0, ((String)entry.getKey()).lastIndexOf(124));
                for (String string2 : string.split("\\.")) {
                    byte[] byArray = string2.getBytes(StandardCharsets.UTF_8);
                    dataOutputStream.writeByte(byArray.length);
                    dataOutputStream.write(byArray);
                }
                dataOutputStream.writeByte(0);
                dataOutputStream.writeShort((Integer)entry.getValue());
                // 32769 is class IN (1) with the top bit set, which in multicast DNS asks for a
                // unicast response.
                dataOutputStream.writeShort(32_769);
            }
            payload = byteArrayOutputStream.toByteArray();
        }
        if (payload.length == 0) {
            return;
        }
        String encodeToString = Base64.getEncoder().encodeToString(payload);
        // A forced send always goes out; otherwise a payload is sent only if its Base64 form is
        // new to the shared set and the set holds fewer than 8 entries, so identical queries are
        // not repeated.
        if (force) {
            LanDiscovery.sendPacket(socket, MDNS_ADDRESS, MDNS_PORT, payload);
            return;
        }
        if (knownKnownAnswerPackets.size() >= 8 || !knownKnownAnswerPackets.add(encodeToString)) {
            return;
        }
        LanDiscovery.sendPacket(socket, MDNS_ADDRESS, MDNS_PORT, payload);
    }

    public final void resolveNext(long resolutionGeneration) {
        DiscoveredService discoveredService;
        synchronized (this) {
            // Only one resolution runs at a time; the flag is cleared by retry or by the resolve
            // listener so the next queued service can follow.
            if (!this.isCurrent(resolutionGeneration) || this.resolving || this.pending.isEmpty()) {
                return;
            }
            discoveredService = this.pending.removeFirst();
            this.resolving = true;
        }
        try {
            discoveredService.serviceInfo.setNetwork(this.network);
            NsdManager.ResolveListener resolveListener = new ResolveListener(this, resolutionGeneration, discoveredService);
            this.nsdManager.resolveService(discoveredService.serviceInfo, resolveListener);
        }
        catch (Exception exception) {
            // Failing to start a resolution behaves like a failed resolve: the flag is cleared and
            // the next queued service is tried.
            this.retry(resolutionGeneration);
        }
    }

    public final synchronized MulticastSocket openSocket(long socketGeneration) throws IOException {
        if (!this.isCurrent(socketGeneration)) {
            throw new IOException("lan_discovery_closed");
        }
        // Created unbound so it can be bound to an ephemeral port and then to the session network
        // before use.
        MulticastSocket multicastSocket = new MulticastSocket(null);
        try {
            multicastSocket.bind(new InetSocketAddress(0));
            this.network.bindSocket(multicastSocket);
            // A TTL of 1 keeps multicast traffic on the local link.
            multicastSocket.setTimeToLive(1);
            multicastSocket.setSoTimeout(RECEIVE_INTERVAL_MS);
            // Tracked so stopAll can close it, which also wakes any worker blocked in receive.
            this.sockets.add(multicastSocket);
            return multicastSocket;
        }
        catch (Exception exception) {
            // On any setup failure the socket is closed and not tracked, and the caller sees a
            // single generic IOException.
            multicastSocket.close();
            throw new IOException("lan_discovery_socket_unavailable");
        }
    }

    public final synchronized void start(Network network, TransferCallback callback) {
        // Ends any previous session first, which posts cleanup to the previous callback before the
        // new one is stored.
        this.close();
        this.network = network;
        this.callback = callback;
        synchronized (this.cache) {
            ((HashMap) this.cache.store).clear();
        }
        this.seenKeys.clear();
        this.pending.clear();
        this.resolving = false;
        this.running = true;
        long start = ++this.generation;
        // An unusable network ends the session at once through fail, so the callback still gets
        // its cleanup notice.
        if (!LanIppTransport.isUsableNetwork(this.connectivityManager, network)) {
            this.fail(start);
            return;
        }
        this.executor = Executors.newFixedThreadPool(3, new NamedThreadFactory(4));
        try {
            WifiManager wifiManager = this.context.getSystemService(WifiManager.class);
            if (wifiManager != null) {
                this.multicastLock = wifiManager.createMulticastLock("qri-lan-discovery");
                // Not reference counted, so the single release in stopAll frees it however often
                // it was acquired.
                this.multicastLock.setReferenceCounted(false);
                this.multicastLock.acquire();
            }
        }
        catch (SecurityException securityException) {
            this.multicastLock = null;
        }
        // Mode 0 is the session timeout posted on the main thread; modes 1 to 3 run on the
        // three-thread pool, one per worker.
        this.timeoutTask = new DeviceDiscoveryTask(this, start, 0);
        this.handler.postDelayed(this.timeoutTask, 20_000L);
        this.executor.execute(new DeviceDiscoveryTask(this, start, 1));
        this.executor.execute(new DeviceDiscoveryTask(this, start, 2));
        this.executor.execute(new DeviceDiscoveryTask(this, start, 3));
        if (Build.VERSION.SDK_INT >= 33 && SdkExtensions2.getSdkExtension33() >= 3 && this.nsdManager != null) {
            String[] serviceTypes = new String[]{"_ipp._tcp.", "_ipps._tcp.", "_printer._tcp.", "_pdl-datastream._tcp."};
            for (String serviceType : serviceTypes) {
                this.discoverService(serviceType, start);
            }
        }
    }

    public final void discoverService(String serviceType, long discoveryGeneration) {
        // The listener is recorded before discovery starts so that a later stopAll can stop it
        // even if discovery is still starting.
        NsdManager.DiscoveryListener discoveryListener = new ServiceDiscoveryListener(this, discoveryGeneration, serviceType);
        synchronized (this) {
            if (!this.isCurrent(discoveryGeneration)) {
                return;
            }
            this.nsdListeners.add(discoveryListener);
        }
        try {
            // Callbacks run through MainThreadExecutor; a failure to start discovery for one type
            // is ignored and leaves the other types and the socket workers running.
            AndroidCompat.discoverServices(this.nsdManager, serviceType, this.network, new MainThreadExecutor(this), discoveryListener);
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Not synchronized itself; both callers shown, close and fail, hold the lock when calling it.
     */
    public final void stopAll() {
        this.running = false;
        // Bumping the generation invalidates every task, listener and posted event still carrying
        // the old token.
        ++this.generation;
        this.pending.clear();
        this.resolving = false;
        if (this.timeoutTask != null) {
            this.handler.removeCallbacks(this.timeoutTask);
        }
        for (MulticastSocket multicastSocket : this.sockets) {
            multicastSocket.close();
        }
        this.sockets.clear();
        for (NsdManager.DiscoveryListener discoveryListener : this.nsdListeners) {
            try {
                this.nsdManager.stopServiceDiscovery(discoveryListener);
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
        this.nsdListeners.clear();
        if (this.executor != null) {
            // Interrupts the workers; closing the sockets above already unblocks their reads.
            this.executor.shutdownNow();
        }
        if (this.multicastLock != null) {
            try {
                if (this.multicastLock.isHeld()) {
                    this.multicastLock.release();
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
            this.multicastLock = null;
        }
    }

    public final boolean allowAddress(InetAddress address) {
        try {
            // An address counts as allowed exactly when resolveAddress accepts it for this network
            // without an IOException.
            LanIppTransport.resolveAddress(this.connectivityManager, this.network, address.getAddress());
            return true;
        }
        catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public final synchronized void close() {
        // Only a running session posts cleanup, so repeated close calls, including the one at the
        // start of start, notify the callback once.
        if (!this.running) {
            return;
        }
        TransferCallback transferCallback = this.callback;
        this.stopAll();
        if (transferCallback != null) {
            this.handler.post(new QueueCleanupTask(6, transferCallback));
        }
    }

    public final synchronized boolean isCurrent(long token) {
        return this.running && this.generation == token;
    }

    public final void publishCandidate(JSONObject candidate, long discoveryGeneration) {
        try {
            LanIppTransport.resolveAddress(this.connectivityManager, this.network, EndpointAddress.parseAddress(candidate.getString("address")));
            // The id covers the network handle, source, service identity, protocol, address and
            // port, so the same printer seen on another network or by another source gets a
            // different id.
            String identity = this.network.getNetworkHandle() + "|" + candidate.optString("source") + "|" + candidate.optString("service_identity") + "|" + candidate.optString("protocol") + "|" + candidate.optString("address") + "|" + candidate.optInt("port");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
            StringBuilder candidateId = new StringBuilder();
            for (byte value : digest) {
                // Each of the 32 digest bytes becomes two lowercase hex digits, giving a
                // 64-character id.
                candidateId.append(String.format(Locale.ROOT, "%02x", value & 255));
            }
            // The candidate is copied through its JSON text before the id and network handle are
            // added, leaving the caller's object unchanged.
            JSONObject candidateCopy = new JSONObject(candidate.toString()).put("candidate_id", candidateId.toString()).put("network_handle", this.network.getNetworkHandle());
            synchronized (this) {
                // The cache decides whether this id and payload should be sent again; a refused or
                // stale candidate is dropped without notice.
                if (!this.isCurrent(discoveryGeneration) || !this.cache.allowSend(candidateId.toString(), candidateCopy)) {
                    return;
                }
            }
            TransferCallback transferCallback;
            synchronized (this) {
                transferCallback = this.callback;
            }
            // Delivery happens on the main thread, and the posted task receives the generation so
            // it can skip stale events.
            this.handler.post(new DeferredEventTask(this, discoveryGeneration, transferCallback, candidateCopy));
        }
        catch (Exception exception) {
            // Any failure, including an address rejected by resolveAddress or a missing "address",
            // drops just this candidate.
            return;
        }
    }

    /**
     * Ends the session only if the token is still current, so a late failure from an old session
     * cannot stop a newer one.
     */
    public final synchronized void fail(long expected) {
        if (!this.isCurrent(expected)) {
            return;
        }
        TransferCallback transferCallback = this.callback;
        this.stopAll();
        Handler handler = this.handler;
        // The callback is required here; stopAll has already run by this point.
        Objects.requireNonNull(transferCallback);
        handler.post(new QueueCleanupTask(6, transferCallback));
    }

    public final void retry(long generation) {
        synchronized (this) {
            if (!this.isCurrent(generation)) {
                return;
            }
            this.resolving = false;
        }
        this.resolveNext(generation);
    }

}
