/*
 * Turns a print failure into a small JSON report: a coarse failure category, vendor, model, route,
 * port, address family, allowed document formats and status codes. saveReport builds the report
 * with buildReport, wraps it with wrapReport under a random report id and a false consent flag,
 * and files it by printer route in a bounded, insertion-ordered map. It also sets currentReport.
 * getReport, forgetPrinter and removeReport look up or drop stored reports by route or by report
 * id. The shared static state is guarded by the synchronized methods, and callers receive deep
 * copies made by copyReport, not the stored objects.
 */
package app.printing;

import android.os.Build;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrinterDiagnostics {
    /**
     * Most recently saved wrapped report, the same object held in reportsByRoute. It is cleared
     * when a report with its report_id is forgotten or removed.
     */
    public static JSONObject currentReport;
    /**
     * Exception messages allowed to appear verbatim as technical_code; a message not in this set
     * is never copied into the report.
     */
    public static final HashSet<String> technicalCodes = new HashSet<>(Arrays.asList("lan_http_body_limit", "lan_http_chunk_invalid", "lan_http_chunk_limit", "lan_http_content_type_invalid", "lan_http_duplicate_framing", "lan_http_encoding_rejected", "lan_http_framing_invalid", "lan_http_header_invalid", "lan_http_header_limit", "lan_http_length_invalid", "lan_http_line_invalid", "lan_http_line_limit", "lan_http_rejected", "lan_http_status_invalid", "lan_http_trailer_limit", "lan_http_truncated", "lan_ipp_attribute_limit", "lan_ipp_collection_depth", "lan_ipp_collection_end", "lan_ipp_collection_invalid", "lan_ipp_collection_limit", "lan_ipp_collection_member", "lan_ipp_collection_name", "lan_ipp_end_missing", "lan_ipp_group_invalid", "lan_ipp_name_invalid", "lan_ipp_name_limit", "lan_ipp_request_mismatch", "lan_ipp_response_invalid", "lan_ipp_trailing_data", "lan_ipp_truncated", "lan_ipp_value_limit", "lan_ipp_version_invalid", "lan_job_response_invalid", "lan_transport_or_response_failed", "lan_conversion_failed", "lan_conversion_unavailable", "lan_conversion_timeout", "lan_conversion_size_limit", "lan_conversion_dimensions", "lan_conversion_page_limit", "lan_conversion_strip_invalid", "lan_conversion_length_changed", "lan_conversion_format_invalid", "lan_pdf_not_supported", "lan_media_unsupported"));
    /**
     * Keyed by endpoint URI, or "windows" when no endpoint resolves; insertion order decides which
     * report is evicted first.
     */
    public static final LinkedHashMap<String, JSONObject> reportsByRoute = new LinkedHashMap<>();

    /**
     * Returns a copy so that edits by the caller cannot change the stored report; any exception
     * while building or storing yields null.
     */
    public static synchronized JSONObject saveReport(String stage, JSONObject printer, Exception error, long elapsedMs) {
        try {
            JSONObject report = wrapReport(buildReport(stage, printer, error, elapsedMs, Build.VERSION.SDK_INT));
            String route;
            try {
                route = LocalIntakeUtils.endpointOf(printer).uri;
            } catch (Exception ignored) {
                // The same fallback key is used by getReport and forgetPrinter, so all three agree
                // on where a printer without an endpoint is filed.
                route = "windows";
            }
            reportsByRoute.remove(route);
            reportsByRoute.put(route, report);
            // Keep at most eight reports, dropping the oldest first.
            while (reportsByRoute.size() > 8) reportsByRoute.remove(reportsByRoute.keySet().iterator().next());
            currentReport = report;
            return copyReport(report);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A key matches either by exact URI text or, when both parse, by equal address bytes and equal
     * path, so differently written URIs for one address are also dropped. If parsing fails, only
     * the exact text match counts.
     */
    public static synchronized void forgetPrinter(JSONObject printer) {
        String route;
        try {
            route = LocalIntakeUtils.endpointOf(printer).uri;
        } catch (Exception ignored) {
            route = "windows";
        }
        Iterator<String> iterator = reportsByRoute.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            boolean match = route.equals(key);
            try {
                EndpointAddress left = EndpointAddress.parse(route), right = EndpointAddress.parse(key);
                match |= Arrays.equals(left.getAddress(), right.getAddress()) && left.path.equals(right.path);
            } catch (Exception ignored) {
            }
            if (match) {
                JSONObject report = reportsByRoute.get(key);
                // Compared by report_id because currentReport is the stored object itself, which
                // is about to leave the map.
                if (currentReport != null && report.optString("report_id").equals(currentReport.optString("report_id"))) {
                    currentReport = null;
                }
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the walk over the key set.
                iterator.remove();
            }
        }
    }

    /**
     * Deep copy made by serializing and reparsing; a null input or a parse failure gives null.
     */
    public static JSONObject copyReport(JSONObject value) {
        if (value == null) return null;
        try {
            return new JSONObject(value.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    public static JSONObject buildReport(String stage, JSONObject printer, Exception error, long elapsedMs, int osApi) throws JSONException {
        JSONObject report = new JSONObject()
                .put("platform", "android").put("app_version", "1.1.1").put("os_api", osApi)
                .put("stage", stage).put("route", "windows").put("port", 0).put("address_family", "unknown");
        // Model and name are lowercased together so that the vendor search can use lowercase
        // patterns.
        String details = (printer == null ? "" : printer.optString("model") + " " + printer.optString("name")).toLowerCase(Locale.ROOT);
        String vendor = "other";
        for (String candidate : new String[]{"hp", "canon", "epson", "brother", "konica", "xerox", "ricoh", "samsung", "lexmark", "kyocera", "sharp", "oki"}) {
            // A candidate must not be touching other letters; "hp envy" matches hp, but "shpx"
            // does not. The first candidate in the array order wins.
            if (Pattern.compile("(?:^|[^a-z])" + candidate + "(?:[^a-z]|$)").matcher(details).find()) {
                vendor = candidate;
                break;
            }
        }
        report.put("vendor", vendor);
        String model = printer == null ? "" : printer.optString("model");
        // A model is kept only if it is 1 to 80 characters from the allowed set and contains no
        // pdf, doc, xls or http text. Otherwise a family and a number are pulled from the name, so
        // "my hp envy 6055e" gives "ENVY 6055", and no match gives "".
        if (model.isEmpty() || model.length() > 80 || !model.matches("[A-Za-z0-9 ()+._-]*") || model.toLowerCase(Locale.ROOT).matches(".*(?:pdf|docx?|xlsx?|https?).*")) {
            String name = printer == null ? "" : printer.optString("name");
            Matcher matcher = Pattern.compile("(?i)\\b(ENVY|DeskJet|OfficeJet|LaserJet|PIXMA|EcoTank|WorkForce|bizhub) +([0-9]{2,6})(?![0-9])").matcher(name);
            model = matcher.find() ? matcher.group(1).toUpperCase(Locale.ROOT) + " " + matcher.group(2) : "";
        }
        report.put("model", model);

        // A failure found inside the cause chain wins; otherwise the collected TLS/protocol hints decide.
        String failure = null;
        boolean tls = false, handshake = false, hostName = false, invalidCert = false, protocol = false;
        Throwable cause = error;
        // Walks at most eight causes, outermost first, so an outer decisive cause beats an inner
        // one.
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            // These subclasses of CertificateException are checked and break out first, so they
            // are never folded into the untrusted-certificate flag.
            if (cause instanceof CertificateExpiredException) { failure = "tls_certificate_expired"; break; }
            if (cause instanceof CertificateNotYetValidException) { failure = "tls_certificate_not_yet_valid"; break; }
            invalidCert |= cause instanceof CertPathValidatorException || cause instanceof CertificateException;
            hostName |= cause instanceof SSLPeerUnverifiedException;
            if (cause instanceof SSLException) {
                tls = true;
                handshake |= cause instanceof SSLHandshakeException;
                String causeMessage = cause.getMessage() == null ? "" : cause.getMessage().toLowerCase(Locale.ROOT);
                hostName |= causeMessage.contains("subject alternative") || causeMessage.contains("hostname") || causeMessage.contains("doesn't match");
            }
            // With an SSLException wrapping a SocketTimeoutException, the outer level only sets
            // tls, and the inner level then settles on "timeout".
            if (cause instanceof SocketTimeoutException) { failure = "timeout"; break; }
            if (cause instanceof ConnectException || cause instanceof NoRouteToHostException || cause instanceof UnknownHostException) { failure = "unreachable"; break; }
            if (cause instanceof HttpStatusException) {
                HttpStatusException status = (HttpStatusException) cause;
                // 401 and 403 mean authentication whatever the error code; every other
                // HttpStatusException stops at offline or http_rejected.
                if (status.statusCode == 401 || status.statusCode == 403) { failure = "authentication"; break; }
                if ("printer_unavailable".equals(status.code) || "device_offline".equals(status.code)) { failure = "offline"; break; }
                failure = "http_rejected"; break;
            }
            String message = cause.getMessage();
            if ("lan_printer_auth_required".equals(message)) { failure = "authentication"; break; }
            if ("lan_pdf_not_supported".equals(message)) { failure = "unsupported_pdf"; break; }
            if (cause instanceof PrintException && ((PrintException) cause).code > 255) { failure = "ipp_rejected"; break; }
            // This message only sets a flag and does not break, because it does not match the
            // lan_http or lan_ipp pattern below.
            protocol = protocol || "lan_job_response_invalid".equals(message);
            if ("lan_http_rejected".equals(message)) { failure = "http_rejected"; break; }
            if ("retry_limit".equals(message)) { failure = "retry_limit"; break; }
            if ("offline".equals(message)) { failure = "offline"; break; }
            // Any other lan_http_ or lan_ipp_ message, listed or not, is classed as protocol.
            if (message != null && message.matches("lan_(http|ipp)_[a-z_]+")) { failure = "protocol"; break; }
        }
        // Fallback precedence: hostname, then untrusted certificate, then handshake, then generic
        // TLS, then protocol, then unknown.
        if (failure == null) {
            if (hostName) failure = "tls_hostname";
            else if (invalidCert) failure = "tls_certificate_untrusted";
            else if (tls) failure = handshake ? "tls_handshake" : "tls";
            else failure = protocol ? "protocol" : "unknown";
        }

        // Both status fields start at 0 and may be overwritten by the second walk of the cause
        // chain. Elapsed time is clamped, so -5 becomes 0 and 300000 becomes 120000.
        report.put("failure", failure).put("http_status", 0).put("ipp_status", 0)
                .put("pdf_supported", printer != null && printer.optBoolean("pdf_supported"))
                .put("accepting_jobs", printer != null && printer.optBoolean("accepting_jobs"))
                .put("elapsed_ms", Math.min(120000L, Math.max(0L, elapsedMs)));

        JSONObject capabilities = printer == null ? null : printer.optJSONObject("capabilities");
        // Formats are reported only for a verified printer that has capabilities. At most 2048
        // entries are read, and case is normalized to the known spelling. Unknown types collapse
        // to "other", and duplicates keep their first-seen order.
        if (printer != null && printer.optBoolean("verified") && capabilities != null) {
            JSONArray source = capabilities.optJSONArray("document_formats");
            JSONArray allowed = new JSONArray();
            LinkedHashSet<String> seen = new LinkedHashSet<>();
            for (int i = 0; source != null && i < Math.min(2048, source.length()); i++) {
                String value = source.optString(i);
                for (String known : PrinterCapabilities2.supportedMimeTypes) if (known.equalsIgnoreCase(value)) {
                    value = known; break;
                }
                if (!PrinterCapabilities2.supportedMimeTypes.contains(value)) value = "other";
                seen.add(value);
            }
            for (String value : seen) allowed.put(value);
            report.put("document_formats", allowed);
        }
        // On success these replace the "windows", 0 and "unknown" defaults. A 4-byte address is
        // ipv4 and any other length is reported as ipv6.
        try {
            EndpointAddress endpoint = LocalIntakeUtils.endpointOf(printer);
            report.put("route", endpoint.scheme).put("port", endpoint.port)
                    .put("address_family", endpoint.getAddress().length == 4 ? "ipv4" : "ipv6");
        } catch (Exception ignored) {
        }
        cause = error;
        // technical_code keeps the outermost listed message. http_status and ipp_status are
        // overwritten at each matching level, so the innermost wins, and a negative IPP code
        // becomes 0.
        for (int depth = 0; cause != null && depth < 8; depth++, cause = cause.getCause()) {
            if (!report.has("technical_code") && technicalCodes.contains(cause.getMessage())) report.put("technical_code", cause.getMessage());
            if (cause instanceof HttpStatusException) report.put("http_status", ((HttpStatusException) cause).statusCode);
            if (cause instanceof PrintException) report.put("ipp_status", Math.max(0, ((PrintException) cause).code));
        }
        return report;
    }

    /**
     * Each call draws a new random report_id. The diagnostic is deep-copied, so later changes to
     * the input do not reach the wrapper.
     */
    public static JSONObject wrapReport(JSONObject diagnostic) throws JSONException {
        return new JSONObject().put("schema", 1).put("report_id", UUID.randomUUID().toString()).put("consent", false)
                .put("consent_version", "printer-report-v1").put("diagnostic", copyReport(diagnostic));
    }

    /**
     * Derives the key exactly as saveReport does; a route with no stored report gives null.
     */
    public static synchronized JSONObject getReport(JSONObject printer) {
        String route;
        try { route = LocalIntakeUtils.endpointOf(printer).uri; }
        catch (Exception ignored) { route = "windows"; }
        return copyReport(reportsByRoute.get(route));
    }

    /**
     * Drops every stored report whose report_id equals the packet's, and clears currentReport if
     * it carries the same id.
     */
    public static synchronized void removeReport(JSONObject packet) {
        String id = packet.optString("report_id");
        reportsByRoute.values().removeIf(value -> id.equals(value.optString("report_id")));
        if (currentReport != null && id.equals(currentReport.optString("report_id"))) currentReport = null;
    }
}
