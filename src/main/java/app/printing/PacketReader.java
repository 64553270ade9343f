/*
 * Reads big-endian integers, raw byte runs and names from a byte array, advancing a shared cursor
 * pos with each read. The kind set at construction picks the name format and error codes. For kind
 * 0, names use mDNS label encoding with compression pointers. For other kinds, names are a
 * two-byte length followed by restricted ASCII. Every read checks the remaining length and throws
 * IOException instead of reading past the end.
 */
package app.printing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class PacketReader {
    public final byte[] data;
    public int pos;
    public final int kind; // 0 = mDNS, otherwise IPP

    /** Reader starting at the given offset. */
    public PacketReader(byte[] data, int start, int kind) {
        this.data = data;
        this.pos = start;
        this.kind = kind;
    }

    /** Reader starting at offset 0. */
    public PacketReader(int kindMarker, byte[] data) {
        this.data = data;
        this.pos = 0;
        this.kind = kindMarker;
    }

    public int readUnsignedByte() throws IOException {
        if (data.length - pos < 1) {
            throw new IOException("lan_ipp_truncated");
        }
        return data[pos++] & 0xff;
    }

    public int readUnsignedShort() throws IOException {
        // Big-endian: bytes 0x01 0x2C give 300. Both halves use the discovery error code whatever
        // the kind is.
        return (readByteChecked() << 8) | readByteChecked();
    }

    public int readByteChecked() throws IOException {
        if (pos >= data.length) {
            throw new IOException("lan_discovery_truncated");
        }
        return data[pos++] & 0xff;
    }

    public byte[] readBytes(int count) throws IOException {
        if (kind == 0) {
            if (count < 0 || count > data.length - pos) {
                throw new IOException("lan_discovery_truncated");
            }
            byte[] out = Arrays.copyOfRange(data, pos, pos + count);
            pos += count;
            return out;
        } else {
            if (count < 0 || count > data.length - pos) {
                throw new IOException("lan_ipp_truncated");
            }
            byte[] out = new byte[count];
            System.arraycopy(data, pos, out, 0, count);
            pos += count;
            return out;
        }
    }

    public String readName() throws IOException {
        if (kind == 0) {
            return readMdnsName();
        } else {
            // Two-byte big-endian length, capped at 255. The bytes must be lowercase letters,
            // digits or hyphens, though an empty name is allowed.
            int len = (readUnsignedByte() << 8) | readUnsignedByte();
            if (len > 255) {
                throw new IOException("lan_ipp_name_limit");
            }
            String v = new String(readBytes(len), StandardCharsets.US_ASCII);
            if (!v.isEmpty() && !v.matches("[a-z0-9-]+")) {
                throw new IOException("lan_ipp_name_invalid");
            }
            return v;
        }
    }

    private String readMdnsName() throws IOException {
        StringBuilder out = new StringBuilder();
        int next = pos;
        boolean jumped = false;
        int hops = 0;
        Set<Integer> seen = new HashSet<>();
        while (true) {
            // Each offset may be visited once and at most 128 steps are taken, so looping
            // compression pointers fail instead of running forever.
            if (next >= data.length || !seen.add(next) || ++hops > 128) {
                throw new IOException("lan_mdns_name_invalid");
            }
            int size = data[next++] & 0xff;
            if (size == 0) {
                if (!jumped) {
                    pos = next;
                }
                break;
            }
            // A byte with both top bits set is a pointer: 0xC0 0x0C jumps to offset 12. pos is
            // fixed just after the first pointer's two bytes, and labels read after the jump no
            // longer move it.
            if ((size & 0xc0) == 0xc0) {
                if (next >= data.length) {
                    throw new IOException("lan_mdns_name_invalid");
                }
                int target = ((size & 0x3f) << 8) | (data[next++] & 0xff);
                if (!jumped) {
                    pos = next;
                    jumped = true;
                }
                next = target;
                continue;
            }
            // Labels are at most 63 bytes, must fit in the array, and may not push the joined name
            // past 512 characters.
            if (size > 63 || next + size > data.length || out.length() + size > 512) {
                throw new IOException("lan_mdns_name_invalid");
            }
            if (out.length() > 0) {
                out.append('.');
            }
            out.append(new String(data, next, size, StandardCharsets.UTF_8));
            next += size;
            // Before any jump, pos follows each label, so a name with no pointer leaves pos just
            // past its zero terminator.
            if (!jumped) {
                pos = next;
            }
        }
        return out.toString();
    }
}
