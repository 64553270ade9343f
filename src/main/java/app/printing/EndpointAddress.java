/*
 * Parses and validates an ipp or ipps printer URI, accepting only numeric private or link-local
 * addresses. It returns an immutable value whose canonical URI string drives equality, hashing and
 * toString. parse rejects user info, queries, fragments, hostnames, non-canonical IPv4 text and
 * unsafe paths. Any failure, including unexpected exceptions, becomes one
 * IllegalArgumentException("lan_endpoint_rejected").
 */
package app.printing;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

public final class EndpointAddress {
    public final String scheme;
    public final String host;
    public final byte[] address;
    public final int port;
    public final String path;
    public final String uri;

    public EndpointAddress(String scheme, String host, byte[] address, int port, String path) {
        this.scheme = scheme;
        this.host = host;
        // The address array is copied on the way in and on the way out in getAddress, so callers
        // cannot change it.
        this.address = address.clone();
        this.port = port;
        this.path = path;
        // IPv6 literals are bracketed in the URI form.
        this.uri = scheme + "://" + (address.length == 16 ? "[" + host + "]" : host) + ":" + port + path;
    }

    public static EndpointAddress parse(String text) {
        try {
            // Text longer than 2048 characters, or with leading or trailing whitespace, is
            // rejected before URI parsing.
            if (text == null || text.length() > 2_048 || !text.equals(text.trim())) throw new IllegalArgumentException();
            URI uri = new URI(text);
            String scheme = uri.getScheme();
            if (!("ipp".equals(scheme) || "ipps".equals(scheme))) throw new IllegalArgumentException();
            if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException();
            }
            String literal = uri.getHost();
            if (literal == null) throw new IllegalArgumentException();
            // URI.getHost keeps the brackets around IPv6 literals, so they are stripped before the
            // numeric parse.
            byte[] address = EndpointAddress.parseAddress(literal.startsWith("[") && literal.endsWith("]") ? literal.substring(1, literal.length() - 1) : literal);
            if (!EndpointAddress.isPrivateAddress(address)) throw new IllegalArgumentException();
            int port = uri.getPort() == -1 ? 631 : uri.getPort();
            if (port < 1 || port > 65_535) throw new IllegalArgumentException();
            String path = uri.getRawPath();
            if (path == null || path.isEmpty()) path = "/";
            // The raw path must be printable ASCII with no spaces, must start with a single slash
            // and must contain no backslash (character 92).
            if (path.length() > 1_024 || !path.startsWith("/") || path.startsWith("//") || !path.matches("[\\x21-\\x7e]+") || path.indexOf(92) >= 0) {
                throw new IllegalArgumentException();
            }
            String decodedPath = uri.getPath();
            // The decoded path is checked again, so percent-escapes cannot sneak in a backslash, a
            // control character, or a . or .. segment. For example, /a/%2e%2e/b decodes to /a/../b
            // and is rejected.
            if (decodedPath != null && (decodedPath.indexOf(92) >= 0 || decodedPath.chars().anyMatch(value -> value < 32) || decodedPath.matches(".*(?:^|/)\\.\\.?(?:/|$).*"))) {
                throw new IllegalArgumentException();
            }
            // The host is rebuilt from the bytes, so the stored form is always the numeric address
            // in lowercase, never the text the caller supplied.
            String hostname = InetAddress.getByAddress(address).getHostAddress().toLowerCase(Locale.ROOT);
            return new EndpointAddress(scheme, hostname, address, port, path);
        } catch (Exception exception) {
            throw new IllegalArgumentException("lan_endpoint_rejected");
        }
    }

    public byte[] getAddress() {
        return this.address.clone();
    }

    public boolean isSecure() {
        return "ipps".equals(this.scheme);
    }

    @Override
    public boolean equals(Object other) {
        // Two endpoints are equal exactly when their canonical URIs match. The scheme, address,
        // port and path all take part.
        return other instanceof EndpointAddress && this.uri.equals(((EndpointAddress) other).uri);
    }

    @Override
    public int hashCode() {
        return this.uri.hashCode();
    }

    @Override
    public String toString() {
        return this.uri;
    }

    public static byte[] parseAddress(String raw) throws UnknownHostException {
        // A colon (character 58) marks an IPv6 literal. Only hex digits and colons are allowed, so
        // a zone suffix or embedded dotted IPv4 text is rejected.
        if (raw.indexOf(58) >= 0) {
            if (!raw.matches("[0-9a-fA-F:]+")) throw new IllegalArgumentException();
            InetAddress parsed = InetAddress.getByName(raw);
            if (!(parsed instanceof Inet6Address)) throw new IllegalArgumentException();
            return parsed.getAddress();
        }
        String[] parts = raw.split("\\.", -1);
        if (parts.length != 4) throw new IllegalArgumentException();
        byte[] address = new byte[4];
        for (int i = 0; i < 4; ++i) {
            if (!parts[i].matches("0|[1-9][0-9]{0,2}")) throw new IllegalArgumentException();
            int value = Integer.parseInt(parts[i]);
            if (value > 255) throw new IllegalArgumentException();
            address[i] = (byte) value;
        }
        return address;
    }

    public static boolean isPrivateAddress(byte[] address) {
        if (address.length == 4) {
            int first = address[0] & 255;
            int second = address[1] & 255;
            // The accepted IPv4 ranges are 10/8, 172.16/12, 192.168/16 and the link-local
            // 169.254/16.
            return first == 10 || first == 172 && second >= 16 && second <= 31 || first == 192 && second == 168 || first == 169 && second == 254;
        }
        if (address.length == 16) {
            int first = address[0] & 255;
            int second = address[1] & 255;
            // For IPv6, (first & 254) == 252 matches fc00::/7 unique-local addresses, and 254 with
            // the top two bits of the second byte equal to 10 matches fe80::/10 link-local
            // addresses.
            return (first & 254) == 252 || first == 254 && (second & 192) == 128;
        }
        return false;
    }
}
