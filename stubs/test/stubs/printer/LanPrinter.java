/*
 * Stand-in for a network printer on the local network (an IPP printer, the kind the app finds and
 * prints to over Wi-Fi). It answers Get-Printer-Attributes from a description file,
 * and Print-Job and Get-Jobs from the jobs it took, over HTTP/1.1 on one address and port. It checks
 * what it gets: the HTTP framing, the IPP encoding and operation attributes, the job attributes
 * against the description, and the document bytes against the document-format; a request that
 * fails a check gets an IPP error status and a line on stderr. Get-Jobs answers each job's
 * attributes as it took them (job template attributes, document-format, and job-impressions: the
 * page count the document states), those named in requested-attributes ("all" for every one).
 * Each job it takes is logged with its format and that page count.
 *
 * Run: java stubs/test/stubs/printer/LanPrinter.java <address> <port> <description file>
 * The description has one "[/path]" section per printer, then one attribute a line:
 * "<name> <syntax> <values...>" (syntax: keyword, mimeMediaType, name, text, uri, boolean, integer,
 * enum, rangeOfInteger as lo-hi, resolution as dpi); name and text take the rest of the line, and
 * "$URI" stands for the printer's own URI.
 */
package stubs.printer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class LanPrinter {
    static final Map<String, String> SYNTAX = Map.ofEntries(Map.entry("integer", "21"), Map.entry("boolean", "22"),
            Map.entry("enum", "23"), Map.entry("resolution", "32"), Map.entry("rangeOfInteger", "33"), Map.entry("text", "41"),
            Map.entry("name", "42"), Map.entry("keyword", "44"), Map.entry("uri", "45"), Map.entry("mimeMediaType", "49"));
    /** Per printer path: attribute name → values, each value its tag and bytes. */
    static final Map<String, Map<String, List<Object[]>>> printers = new LinkedHashMap<>();
    /** Per printer path: each job's attributes, job-id first. */
    static final Map<String, List<Map<String, List<Object[]>>>> jobs = new LinkedHashMap<>();
    static String authority;

    public static void main(String[] args) throws Exception {
        authority = args[0] + ":" + args[1];
        String path = null;
        for (String line : Files.readAllLines(Paths.get(args[2]))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                path = line.substring(1, line.length() - 1);
                printers.put(path, new LinkedHashMap<>());
                jobs.put(path, new ArrayList<>());
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            int tag = Integer.parseInt(SYNTAX.get(parts[1]), 16);
            String text = parts[2].replace("$URI", "ipp://" + authority + path);
            List<Object[]> values = new ArrayList<>();
            for (String value : tag == 0x41 || tag == 0x42 ? new String[] {text} : text.split("\\s+")) {
                values.add(new Object[] {tag, encode(tag, value)});
            }
            printers.get(path).put(parts[0], values);
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getByName(args[0]))) {
            System.out.println("lan printer ready on " + authority + " " + printers.keySet());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    static byte[] encode(int tag, String value) {
        ByteBuffer buffer = ByteBuffer.allocate(9);
        switch (tag) {
            case 0x21: case 0x23: return Arrays.copyOf(buffer.putInt(Integer.parseInt(value)).array(), 4);
            case 0x22: return new byte[] {(byte) ("true".equals(value) ? 1 : 0)};
            case 0x32: return buffer.putInt(Integer.parseInt(value)).putInt(Integer.parseInt(value)).put((byte) 3).array();
            case 0x33: return Arrays.copyOf(buffer.putInt(Integer.parseInt(value.split("-")[0])).putInt(Integer.parseInt(value.split("-")[1])).array(), 8);
            default: return value.getBytes(StandardCharsets.UTF_8);
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(30_000);
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.put(header.substring(0, colon).toLowerCase(), header.substring(colon + 1).trim());
            }
            // A body without Content-Length, such as a chunked one, makes readNBytes(-1) throw
            // IllegalArgumentException, so the connection is closed with no HTTP reply at all. A
            // real IPP printer, like any HTTP/1.1 server, accepts chunked request bodies, whereas
            // this stub answers 400 whenever a Transfer-Encoding header is present.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "-1")));
            byte[] reply;
            if (!"POST".equals(request[0]) || !"HTTP/1.1".equals(request[2]) || !printers.containsKey(request[1])
                    || !authority.equals(headers.get("host")) || !"application/ipp".equals(headers.get("content-type"))
                    || headers.containsKey("transfer-encoding")) {
                reply = null;
                System.err.println("lan printer: bad HTTP request " + Arrays.toString(request) + " " + headers);
            } else {
                try {
                    reply = answer(request[1], body);
                } catch (RuntimeException malformed) {
                    reply = null;
                    System.err.println("lan printer: bad IPP request " + malformed);
                }
            }
            String status = reply == null ? "400 Bad Request" : "200 OK";
            socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: application/ipp\r\nContent-Length: "
                    + (reply == null ? 0 : reply.length) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (reply != null) socket.getOutputStream().write(reply);
            socket.getOutputStream().flush();
        } catch (Exception e) {
            System.err.println("lan printer: " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) throw new IOException("truncated");
            out.write(b);
        }
        String text = out.toString(StandardCharsets.US_ASCII);
        if (!text.endsWith("\r")) throw new IOException("line without CRLF");
        return text.substring(0, text.length() - 1);
    }

    /** Parses the IPP request, checks it, and builds the IPP response. */
    static byte[] answer(String path, byte[] body) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(body);
        int version = in.getShort(), operation = in.getShort(), requestId = in.getInt();
        // Attributes per group tag; the value list keeps each value's tag and bytes.
        Map<Integer, Map<String, List<Object[]>>> groups = new LinkedHashMap<>();
        Map<String, List<Object[]>> group = null;
        String name = null;
        for (int tag = in.get() & 255; tag != 3; tag = in.get() & 255) {
            if (tag < 0x10) {
                if (groups.containsKey(tag) || groups.isEmpty() && tag != 1) return error(version, requestId, 0x0400, "group order");
                groups.put(tag, group = new LinkedHashMap<>());
                continue;
            }
            byte[] key = new byte[in.getShort()];
            in.get(key);
            byte[] value = new byte[in.getShort()];
            in.get(value);
            if (key.length > 0) name = new String(key, StandardCharsets.US_ASCII);
            // A collection value (tag 0x34, begCollection, as media-col uses) is refused here with
            // client-error-bad-request, whereas the IPP encoding defines collections and an IPP
            // Everywhere printer takes media-col in Print-Job.
            if (group == null || name == null || tag == 0x34) return error(version, requestId, 0x0400, "attribute encoding");
            group.computeIfAbsent(name, k -> new ArrayList<>()).add(new Object[] {tag, value});
        }
        byte[] document = Arrays.copyOfRange(body, in.position(), body.length);
        Map<String, List<Object[]>> op = groups.get(1), job = groups.getOrDefault(2, Map.of()), printer = printers.get(path);
        if (version != 0x0100 && version != 0x0101 && version != 0x0200) return error(version, requestId, 0x0503, "version");
        List<String> first = new ArrayList<>(op.keySet());
        if (first.size() < 3 || !first.subList(0, 3).equals(List.of("attributes-charset", "attributes-natural-language", "printer-uri"))
                || !"utf-8".equals(string(op, "attributes-charset")) || !("ipp://" + authority + path).equals(string(op, "printer-uri"))) {
            return error(version, requestId, 0x0400, "operation attributes");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        if (operation == 0x000B) {
            // Here requested-attributes must be present, yet its values are ignored and every
            // attribute of the description comes back. In IPP the attribute is optional, and the
            // printer returns only the attributes named, or all of them when it is absent or says
            // "all".
            if (!op.containsKey("requested-attributes") || document.length != 0) return error(version, requestId, 0x0400, "get-printer-attributes");
            data.writeByte(4);
            for (Map.Entry<String, List<Object[]>> attribute : printer.entrySet()) write(data, attribute.getKey(), attribute.getValue());
        } else if (operation == 0x0002) {
            String format = string(op, "document-format");
            if (string(op, "requesting-user-name") == null || string(op, "job-name") == null) return error(version, requestId, 0x0400, "print-job");
            if (!strings(printer, "document-format-supported").contains(format)) return error(version, requestId, 0x040A, "format " + format);
            // Any job attribute outside the cases in supported, or with a value the description
            // does not list, refuses the whole job with 0x040B. A real printer, unless the client
            // sets ipp-attribute-fidelity to true, takes the job, ignores or substitutes such
            // attributes, and answers 0x0001.
            for (Map.Entry<String, List<Object[]>> attribute : job.entrySet()) {
                if (!supported(printer, attribute.getKey(), attribute.getValue())) return error(version, requestId, 0x040B, "job attribute " + attribute.getKey());
            }
            if (!documentMatches(format, document)) return error(version, requestId, 0x0411, "document is not " + format);
            int id, pages = pageCount(format, document);
            synchronized (jobs) {
                id = jobs.get(path).size() + 1;
                Map<String, List<Object[]>> taken = new LinkedHashMap<>(Map.of("job-id", one(0x21, "" + id)));
                taken.put("job-name", op.get("job-name"));
                taken.put("job-originating-user-name", op.get("requesting-user-name"));
                // Every job is recorded in state 9 (completed) at once, where a real printer
                // reports pending or processing while it prints. So Get-Jobs with which-jobs set
                // to not-completed never lists a job here.
                taken.put("job-state", one(0x23, "9"));
                taken.put("document-format", op.get("document-format"));
                taken.put("job-impressions", one(0x21, "" + pages));
                taken.putAll(job);
                jobs.get(path).add(taken);
            }
            System.out.println("lan printer: job " + id + " " + format + " " + pages + " pages " + document.length + " bytes on " + path);
            data.writeByte(2);
            write(data, "job-id", List.<Object[]>of(new Object[] {0x21, encode(0x21, "" + id)}));
            write(data, "job-state", List.<Object[]>of(new Object[] {0x23, encode(0x23, "9")}));
        } else if (operation == 0x000A) {
            if (!List.of("all", "completed", "not-completed").contains(string(op, "which-jobs")) || document.length != 0) return error(version, requestId, 0x0400, "get-jobs");
            synchronized (jobs) {
                List<String> requested = strings(op, "requested-attributes");
                for (Map<String, List<Object[]>> taken : jobs.get(path)) {
                    if (!strings(taken, "job-originating-user-name").equals(strings(op, "requesting-user-name"))
                            || "not-completed".equals(string(op, "which-jobs"))) continue;
                    data.writeByte(2);
                    for (Map.Entry<String, List<Object[]>> attribute : taken.entrySet()) {
                        // Without requested-attributes, job-id alone (job-uri is not kept).
                        if (requested.contains("all") || requested.contains(attribute.getKey())
                                || requested.isEmpty() && "job-id".equals(attribute.getKey())) write(data, attribute.getKey(), attribute.getValue());
                    }
                }
            }
        } else {
            return error(version, requestId, 0x0501, "operation " + operation);
        }
        return response(version, requestId, 0, out.toByteArray());
    }

    static List<Object[]> one(int tag, String value) {
        return List.<Object[]>of(new Object[] {tag, encode(tag, value)});
    }

    /** The page count the document states: the URF file header's, the first PWG page header's TotalPageCount, or a PDF's (PCLm's) pages. */
    static int pageCount(String format, byte[] document) {
        if (format.equals("image/urf")) return ByteBuffer.wrap(document, 8, 4).getInt();
        if (format.equals("image/pwg-raster")) return ByteBuffer.wrap(document, 4 + 452, 4).getInt();
        return pages(document);
    }

    /** A PDF's /Type /Page objects, those in Flate streams (object streams) too. */
    static int pages(byte[] document) {
        String raw = new String(document, StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder(raw);
        for (Matcher stream = Pattern.compile("stream\r?\n").matcher(raw); stream.find(); ) {
            Inflater inflater = new Inflater();
            inflater.setInput(document, stream.end(), document.length - stream.end());
            byte[] plain = new byte[1 << 16];
            try {
                text.append(new String(plain, 0, inflater.inflate(plain), StandardCharsets.ISO_8859_1));
            } catch (DataFormatException notFlate) {
                // A stream of another filter, or the "stream" of "endstream".
            }
            inflater.end();
        }
        int pages = 0;
        for (Matcher page = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text); page.find(); ) pages++;
        return pages;
    }

    static boolean supported(Map<String, List<Object[]>> printer, String name, List<Object[]> values) {
        if (values.size() != 1) return false;
        byte[] value = (byte[]) values.get(0)[1];
        String text = new String(value, StandardCharsets.UTF_8);
        switch (name) {
            case "media": case "sides": case "print-color-mode": case "print-scaling":
                return strings(printer, name + "-supported").contains(text);
            case "copies":
                List<Object[]> range = printer.get("copies-supported");
                int copies = ByteBuffer.wrap(value).getInt();
                return range == null ? copies == 1
                        : copies >= ByteBuffer.wrap((byte[]) range.get(0)[1]).getInt() && copies <= ByteBuffer.wrap((byte[]) range.get(0)[1]).getInt(4);
            case "printer-resolution":
                for (Map.Entry<String, List<Object[]>> attribute : printer.entrySet()) {
                    for (Object[] listed : attribute.getValue()) if (Arrays.equals((byte[]) listed[1], value)) return true;
                }
                return false;
            default:
                return false;
        }
    }

    static boolean documentMatches(String format, byte[] document) {
        String head = new String(document, 0, Math.min(64, document.length), StandardCharsets.ISO_8859_1);
        String tail = new String(document, Math.max(0, document.length - 16), Math.min(16, document.length), StandardCharsets.ISO_8859_1);
        switch (format) {
            case "application/pdf": return head.startsWith("%PDF-") && tail.trim().endsWith("%%EOF");
            case "application/PCLm": return head.startsWith("%PDF-1.7\n%PCLm") && tail.trim().endsWith("%%EOF");
            case "image/pwg-raster": return head.startsWith("RaS2PwgRaster\0") && document.length > 4 + 1796;
            case "image/urf": return head.startsWith("UNIRAST\0") && document.length >= 12 + 32;
            default: return false;
        }
    }

    static List<String> strings(Map<String, List<Object[]>> attributes, String name) {
        List<String> result = new ArrayList<>();
        for (Object[] value : attributes.getOrDefault(name, List.of())) result.add(new String((byte[]) value[1], StandardCharsets.UTF_8));
        return result;
    }

    static String string(Map<String, List<Object[]>> attributes, String name) {
        List<String> values = strings(attributes, name);
        return values.size() == 1 ? values.get(0) : null;
    }

    static void write(DataOutputStream out, String name, List<Object[]> values) throws IOException {
        for (int index = 0; index < values.size(); index++) {
            byte[] value = (byte[]) values.get(index)[1];
            out.writeByte((Integer) values.get(index)[0]);
            out.writeShort(index == 0 ? name.length() : 0);
            if (index == 0) out.writeBytes(name);
            out.writeShort(value.length);
            out.write(value);
        }
    }

    static byte[] error(int version, int requestId, int status, String why) throws IOException {
        System.err.println("lan printer: refused (" + Integer.toHexString(status) + "): " + why);
        return response(version, requestId, status, new byte[0]);
    }

    static byte[] response(int version, int requestId, int status, byte[] groups) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeShort(version);
        data.writeShort(status);
        data.writeInt(requestId);
        data.writeByte(1);
        write(data, "attributes-charset", List.<Object[]>of(new Object[] {0x47, "utf-8".getBytes(StandardCharsets.US_ASCII)}));
        write(data, "attributes-natural-language", List.<Object[]>of(new Object[] {0x48, "en".getBytes(StandardCharsets.US_ASCII)}));
        data.write(groups);
        data.writeByte(3);
        return out.toByteArray();
    }
}
