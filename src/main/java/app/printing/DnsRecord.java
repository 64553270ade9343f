package app.printing;

/**
 * One resource record from an mDNS answer: PTR and SRV carry a target name (SRV also a port), TXT
 * its raw strings, A and AAAA the address bytes.
 */
public final class DnsRecord {
    public final int type;
    public final String name;
    public final String target;
    public final int port;
    public final byte[] data;

    public DnsRecord(int type, String name, String target, int port, byte[] data) {
        this.type = type;
        this.name = name;
        this.target = target;
        this.port = port;
        this.data = data;
    }
}
