/*
 * Sends one IPP request as an HTTP/1.1 POST to a printer at a private address on a Wi-Fi or
 * Ethernet network that is not a VPN, and returns the IPP response body. sendIppRequest checks the
 * target with resolveAddress twice, once before connecting and once before writing. It connects a
 * socket bound to that network, optionally wraps it in TLS, writes headers, the IPP bytes and an
 * optional streamed document, then parses the reply with readHttpResponse and readLine. Every wait
 * is bounded by remainingMillis, which combines a per-step maximum with the shared deadline and
 * fails once close has run. close and sendIppRequest share activeSocket under the instance lock,
 * so close can shut the socket of a request in flight.
 */
package app.printing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.scan.DispatchTask;
import app.scan.QueueCleanupTask;

public final class LanIppTransport implements AutoCloseable {
  private static final String TAG = "QriLanTransport";
  /**
   * Timeouts in milliseconds; each is clipped to the time left before the deadline by
   * remainingMillis.
   */
  private static final int CONNECT_MS = 5_000;
  private static final int RESPONSE_MS = 5_000;
  private static final int HANDSHAKE_MS = 10_000;
  private static final int STREAM_IDLE_MS = 60_000;
  private static final int TOTAL_MAX_MS = 12_000;
  private static final int PDF_TOTAL_MAX_MS = 300_000;
  /**
   * Parser and size limits; RESPONSE_MAX_BYTES is 1 MiB and STREAM_MAX_BYTES is 256 MiB.
   */
  private static final int LINE_MAX_BYTES = 8_192;
  private static final int HEADER_MAX_BYTES = 32_768;
  private static final int HEADER_MAX_FIELDS = 64;
  private static final int RESPONSE_MAX_BYTES = 1_048_576;
  private static final int CHUNK_LINE_MAX_BYTES = 128;
  private static final int MAX_CHUNKS = 16_384;
  private static final int MAX_TRAILERS = 16;
  private static final int MAX_CONTINUES = 2;
  private static final long STREAM_MAX_BYTES = 268_435_456L;
  private static final int REQUEST_MAX_BYTES = 65_536;

  public final ConnectivityManager connectivity;
  public final Network network;
  /**
   * Deadline on the SystemClock.elapsedRealtime clock; Long.MAX_VALUE means no deadline, so only
   * per-step maximums apply.
   */
  public final long deadline;
  public volatile boolean closed;
  /**
   * Guarded by this; set for the duration of one sendIppRequest so that close can reach it.
   */
  public Socket activeSocket;

  public LanIppTransport(Context context, Network network, long deadline) {
    connectivity = (ConnectivityManager) context.getApplicationContext()
        .getSystemService(ConnectivityManager.class);
    this.network = network;
    this.deadline = deadline;
  }

  /**
   * Prefers the active network and otherwise returns the first network in getAllNetworks that
   * passes isUsableNetwork, or null.
   */
  public static Network findUsableNetwork(Context context) {
    ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
        .getSystemService(ConnectivityManager.class);
    if (connectivity == null) return null;
    Network active = connectivity.getActiveNetwork();
    if (isUsableNetwork(connectivity, active)) return active;
    for (Network network : connectivity.getAllNetworks()) {
      if (isUsableNetwork(connectivity, network)) return network;
    }
    return null;
  }

  public byte[] sendIppRequest(EndpointAddress endpoint, byte[] ipp,
      InputStream document, long documentSize, DispatchTask beforeBytes)
      throws IOException {
    // A document stream must come with a positive size, and a null stream must come with size
    // zero; the size is capped at 256 MiB.
    if (ipp == null || ipp.length > REQUEST_MAX_BYTES || documentSize < 0
        || documentSize > STREAM_MAX_BYTES || (document == null) != (documentSize == 0)) {
      throw new IOException("lan_request_invalid");
    }
    InetAddress address = resolveAddress(connectivity, network, endpoint.getAddress());
    // Overall budget is 12 s for a bare IPP request and 300 s when a document is streamed,
    // shortened by the deadline.
    int totalMs = remainingMillis(document == null ? TOTAL_MAX_MS : PDF_TOTAL_MAX_MS);
    Socket socket = new Socket();
    // One-slot holder passed to the scheduled task; slot 0 is replaced by the TLS socket below, so
    // the task and the finally block see the outermost socket.
    Socket[] active = new Socket[] { socket };
    // Publishing the socket under the same lock as close means either close sees this socket or
    // this code sees closed and stops.
    synchronized (this) {
      if (closed) {
        socket.close();
        throw new IOException("lan_discovery_closed");
      }
      activeSocket = socket;
    }
    ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(
        new NamedThreadFactory(3));
    // Runs once totalMs has elapsed unless cancelled in the finally block.
    Future<?> kill = watchdog.schedule(new QueueCleanupTask(5, active), totalMs,
        TimeUnit.MILLISECONDS);
    long startedAt = SystemClock.elapsedRealtime();
    String stage = "connect";
    try {
      // Binding routes the connection through the chosen network instead of whatever the default
      // network is.
      network.bindSocket(socket);
      socket.connect(new InetSocketAddress(address, endpoint.port), remainingMillis(CONNECT_MS));
      // Reads may block up to 5 s for a bare request, but up to 60 s idle when a document is being
      // streamed.
      socket.setSoTimeout(remainingMillis(document == null ? RESPONSE_MS
          : STREAM_IDLE_MS));
      Socket transportSocket = socket;
      if (endpoint.isSecure()) {
        stage = "tls";
        SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
            .createSocket(socket, endpoint.host, endpoint.port, true);
        transportSocket = tls;
        active[0] = tls;
        // The handshake gets its own 10 s limit; the read timeout is restored afterwards.
        tls.setSoTimeout(remainingMillis(HANDSHAKE_MS));
        SSLParameters parameters = tls.getSSLParameters();
        // HTTPS identification makes the handshake check the certificate against endpoint.host.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(parameters);
        tls.startHandshake();
        tls.setSoTimeout(remainingMillis(document == null ? RESPONSE_MS
            : STREAM_IDLE_MS));
      }
      // Re-validate the target network before any request bytes are sent.
      resolveAddress(connectivity, network, endpoint.getAddress());
      // The result is discarded; the call throws if close has run or the deadline has passed,
      // before any bytes go out.
      remainingMillis(RESPONSE_MS);
      OutputStream output = transportSocket.getOutputStream();
      stage = "authorize";
      if (beforeBytes != null) beforeBytes.run();
      // IPv6 literals are bracketed in the Host header, for example [fd00::5]:631.
      String host = endpoint.getAddress().length == 16 ? '[' + endpoint.host + ']' : endpoint.host;
      // Content-Length covers both parts, e.g. 300 IPP bytes plus a 1_000_000-byte document gives
      // 1_000_300.
      String headers = "POST " + endpoint.path + " HTTP/1.1\r\nHost: " + host + ':' + endpoint.port + "\r\n"
          + "Content-Type: application/ipp\r\nAccept: application/ipp\r\nContent-Length: "
          + (ipp.length + documentSize) + "\r\nConnection: close\r\n\r\n";
      stage = "headers";
      output.write(headers.getBytes(StandardCharsets.US_ASCII));
      output.write(ipp);
      stage = "document";
      if (document != null) {
        byte[] copy = new byte[16_384];
        long remaining = documentSize;
        while (remaining > 0) {
          if (Thread.currentThread().isInterrupted()) {
            throw new IOException("lan_cancelled");
          }
          // Never asks for more than what is still owed, so exactly documentSize bytes are sent
          // even if the stream holds more.
          int read = document.read(copy, 0, (int) Math.min(copy.length, remaining));
          if (read < 0) throw new IOException("lan_pdf_truncated");
          if (read == 0) continue;
          output.write(copy, 0, read);
          remaining -= read;
        }
      }
      output.flush();
      stage = "reply";
      return readHttpResponse(new BufferedInputStream(transportSocket.getInputStream()));
    } catch (IOException exception) {
      String reason = "io";
      // Walks the whole cause chain; a later cause overrides an earlier one when choosing the
      // logged reason.
      for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
        if (cause instanceof ErrnoException) reason = "errno_" + ((ErrnoException) cause).errno;
        else if (cause instanceof SocketTimeoutException) reason = "timeout";
      }
      Log.w(TAG, "stage=" + stage + " type=" + exception.getClass().getSimpleName()
          + " reason=" + reason + " elapsed_ms=" + (SystemClock.elapsedRealtime() - startedAt));
      throw exception;
    } finally {
      // The watchdog is stopped first so it cannot fire while the sockets are being closed here.
      kill.cancel(false);
      watchdog.shutdownNow();
      try {
        // Closes the outermost socket; the nested finally still closes the plain socket if this
        // throws.
        active[0].close();
      } finally {
        socket.close();
        synchronized (this) {
          // Only clears the field if close or a later call has not already replaced it.
          if (activeSocket == socket) activeSocket = null;
        }
      }
    }
  }

  public static boolean isUsableNetwork(ConnectivityManager connectivity, Network network) {
    if (connectivity == null || network == null) return false;
    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
    // Requires Wi-Fi or Ethernet transport, no VPN transport and the NOT_VPN capability.
    return capabilities != null
        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
  }

  public static InetAddress resolveAddress(ConnectivityManager connectivity,
      Network network, byte[] rfc1918) throws IOException {
    // Throws lan_network_unavailable unless the network is usable and
    // EndpointAddress.isPrivateAddress accepts the bytes.
    if (!isUsableNetwork(connectivity, network) || !EndpointAddress.isPrivateAddress(rfc1918)) {
      throw new IOException("lan_network_unavailable");
    }
    LinkProperties properties = connectivity.getLinkProperties(network);
    if (properties == null) throw new IOException("lan_network_unavailable");
    InetAddress address = InetAddress.getByAddress(rfc1918);
    boolean inside = false;
    links:
    for (LinkAddress link : properties.getLinkAddresses()) {
      if (link.getAddress().getAddress().length != rfc1918.length) continue;
      byte[] base = link.getAddress().getAddress();
      int prefix = link.getPrefixLength();
      if (base == null || base.length != rfc1918.length || (base.length != 4 && base.length != 16)
          || prefix <= 0 || prefix > base.length * 8) continue;
      // Prefix split into whole bytes and leftover bits; for /20, bytes 0 and 1 must match and the
      // top 4 bits of byte 2 are compared.
      int bytes = prefix / 8;
      int bits = prefix % 8;
      for (int i = 0; i < bytes; i++) {
        if (base[i] != rfc1918[i]) continue links;
      }
      if (bits != 0 && ((0xff << (8 - bits)) & 0xff & (base[bytes] ^ rfc1918[bytes])) != 0) continue;
      // The device's own address on the link is refused.
      if (address.equals(link.getAddress())) throw new IOException("lan_own_address_rejected");
      // Prefixes /31 and /32 have no network or broadcast address, so only shorter IPv4 prefixes
      // are checked.
      if (rfc1918.length == 4 && link.getPrefixLength() < 31) {
        int mask = 0xffffffff << (32 - link.getPrefixLength());
        int value = bytesToInt(rfc1918);
        int network4 = bytesToInt(link.getAddress().getAddress()) & mask;
        if (value == network4 || value == (network4 | ~mask)) {
          throw new IOException("lan_broadcast_rejected");
        }
      }
      inside = true;
      break;
    }
    if (!inside) {
      // Fall back to directly connected, non-default routes of the network.
      for (RouteInfo route : properties.getRoutes()) {
        InetAddress gateway = route.getGateway();
        if (route.isDefaultRoute() || route.getDestination().getPrefixLength() <= 0
            || (gateway != null && !gateway.isAnyLocalAddress())) continue;
        if (route.getDestination().contains(address)) {
          inside = true;
          break;
        }
      }
    }
    if (!inside) throw new IOException("lan_address_outside_network");
    // A link-local IPv6 address needs the interface scope, or the connect could not pick an
    // interface.
    if (address instanceof Inet6Address && address.isLinkLocalAddress()) {
      NetworkInterface iface = NetworkInterface.getByName(properties.getInterfaceName());
      if (iface == null) throw new IOException("lan_ipv6_scope_unavailable");
      return Inet6Address.getByAddress(null, rfc1918, iface);
    }
    return address;
  }

  public int remainingMillis(int maximum) throws IOException {
    // Example: deadline 3 s away and maximum 5000 gives 3000; a past deadline or closed throws,
    // and the result is at least 1 because a zero socket timeout would mean waiting forever.
    long remaining = deadline == Long.MAX_VALUE ? maximum : deadline - SystemClock.elapsedRealtime();
    if (closed || remaining <= 0) throw new IOException("lan_discovery_closed");
    return (int) Math.max(1, Math.min(maximum, remaining));
  }

  @Override
  public synchronized void close() {
    closed = true;
    Socket socket = activeSocket;
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
        // Closing is best effort.
      }
    }
  }

  public static int bytesToInt(byte[] value) {
    return ((value[0] & 0xff) << 24) | ((value[1] & 0xff) << 16)
        | ((value[2] & 0xff) << 8) | (value[3] & 0xff);
  }

  public static byte[] readHttpResponse(BufferedInputStream input) throws IOException {
    int headerBytes = 0;
    int continues = 0;
    // Loops over responses so interim 100 Continue responses can be skipped.
    while (true) {
      String statusLine = readLine(input, LINE_MAX_BYTES);
      headerBytes += statusLine.length();
      if (!statusLine.matches("HTTP/1\\.[01] [0-9]{3}(?: .*|)")) {
        throw new IOException("lan_http_status_invalid");
      }
      // Characters 9 to 11 are the code, e.g. "HTTP/1.1 200 OK" gives 200.
      int status = Integer.parseInt(statusLine.substring(9, 12));
      Map<String, String> headers = new HashMap<>();
      int fields = 0;
      while (true) {
        String line = readLine(input, LINE_MAX_BYTES);
        headerBytes += line.length() + 2;
        if (headerBytes > HEADER_MAX_BYTES || fields > HEADER_MAX_FIELDS) {
          throw new IOException("lan_http_header_limit");
        }
        if (line.isEmpty()) break;
        int colon = line.indexOf(':');
        if (colon <= 0 || line.charAt(0) == ' ' || line.charAt(0) == '\t') {
          throw new IOException("lan_http_header_invalid");
        }
        String name = line.substring(0, colon).toLowerCase(Locale.ROOT);
        if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+")) {
          throw new IOException("lan_http_header_invalid");
        }
        // For other names a repeated header silently keeps the last value; repeating one of the
        // three framing headers fails.
        if (headers.put(name, line.substring(colon + 1).trim()) != null && (name.equals("content-length")
            || name.equals("transfer-encoding") || name.equals("content-type"))) {
          throw new IOException("lan_http_duplicate_framing");
        }
        fields++;
      }
      // The first two 100 responses are skipped (0 < 2, 1 < 2); a third falls through and fails as
      // lan_http_rejected.
      if (status == 100 && continues++ < MAX_CONTINUES) continue;
      if (status >= 300 && status < 400) throw new IOException("lan_redirect_rejected");
      if (status == 401 || status == 403) throw new IOException("lan_printer_auth_required");
      if (status != 200) throw new IOException("lan_http_rejected");
      // Parameters are dropped, so "application/ipp; charset=utf-8" is accepted.
      String contentType = headers.getOrDefault("content-type", "").split(";", 2)[0].trim();
      if (!"application/ipp".equalsIgnoreCase(contentType)) {
        throw new IOException("lan_http_content_type_invalid");
      }
      String encoding = headers.getOrDefault("content-encoding", "identity");
      if (!encoding.equalsIgnoreCase("identity")) {
        throw new IOException("lan_http_encoding_rejected");
      }
      String transferEncoding = headers.get("transfer-encoding");
      String lengthText = headers.get("content-length");
      if (transferEncoding != null) {
        if (lengthText != null || !transferEncoding.equalsIgnoreCase("chunked")) {
          throw new IOException("lan_http_framing_invalid");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int chunks = 0;
        while (++chunks <= MAX_CHUNKS) {
          String sizeLine = readLine(input, CHUNK_LINE_MAX_BYTES);
          // At most 8 hex digits, so the size always fits in a long before the limit check; "1a;x"
          // declares 26 bytes.
          if (!sizeLine.matches("[0-9a-fA-F]{1,8}(?:;[\\x20-\\x7e]*)?")) {
            throw new IOException("lan_http_chunk_invalid");
          }
          long chunkDeclared = Long.parseLong(sizeLine.split(";", 2)[0], 16);
          // Compares against what is left of the 1 MiB budget, so the sum of all chunks stays
          // within it.
          if (chunkDeclared > RESPONSE_MAX_BYTES - output.size()) {
            throw new IOException("lan_http_body_limit");
          }
          if (chunkDeclared == 0) {
            int trailers = 0;
            // Trailer lines after the zero chunk are read and discarded until the blank line.
            while (!readLine(input, LINE_MAX_BYTES).isEmpty()) {
              if (++trailers > MAX_TRAILERS) throw new IOException("lan_http_trailer_limit");
            }
            return output.toByteArray();
          }
          byte[] chunk = new byte[(int) chunkDeclared];
          int copied = 0;
          while (copied < chunk.length) {
            int read = input.read(chunk, copied, chunk.length - copied);
            if (read < 0) throw new IOException("lan_http_truncated");
            copied += read;
          }
          output.write(chunk);
          // The chunk data must be followed directly by CRLF, which readLine returns as an empty
          // line.
          if (!readLine(input, 2).isEmpty()) throw new IOException("lan_http_chunk_invalid");
        }
        throw new IOException("lan_http_chunk_limit");
      }
      if (lengthText != null) {
        // At most 10 digits keeps the value in long range before it is compared with the 1 MiB
        // limit.
        if (!lengthText.matches("[0-9]{1,10}")) throw new IOException("lan_http_length_invalid");
        long declared = Long.parseLong(lengthText);
        if (declared > RESPONSE_MAX_BYTES) throw new IOException("lan_http_body_limit");
        byte[] body = new byte[(int) declared];
        int copied = 0;
        while (copied < body.length) {
          int read = input.read(body, copied, body.length - copied);
          if (read < 0) throw new IOException("lan_http_truncated");
          copied += read;
        }
        return body;
      }
      // Without framing headers the body runs to end of stream, which the request's Connection:
      // close allows, still capped at 1 MiB.
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[8_192];
      int read;
      while ((read = input.read(chunk)) != -1) {
        if (output.size() + read > RESPONSE_MAX_BYTES) throw new IOException("lan_http_body_limit");
        output.write(chunk, 0, read);
      }
      return output.toByteArray();
    }
  }

  public static String readLine(BufferedInputStream input, int limit)
      throws IOException {
    // Returns the line without its CRLF; a CR must be followed by LF, and a bare LF, control bytes
    // other than tab, and bytes above 126 are rejected.
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    while (line.size() <= limit) {
      int value = input.read();
      if (value < 0) throw new IOException("lan_http_truncated");
      if (value == '\r') {
        if (input.read() != '\n') throw new IOException("lan_http_line_invalid");
        return line.toString(StandardCharsets.US_ASCII.name());
      }
      if (value == '\n' || ((value < 32) && value != '\t') || value > 126) {
        throw new IOException("lan_http_line_invalid");
      }
      line.write(value);
    }
    throw new IOException("lan_http_line_limit");
  }
}
