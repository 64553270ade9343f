/*
 * Talks IPP to a LAN printer through LanIppTransport. getPrinterInfo sends Get-Printer-Attributes
 * (0x000b) with an IPP version fallback. submitJob sends Print-Job (0x0002) and streams the file.
 * findJob sends Get-Jobs (0x000a) to recover a job after an upload timeout by matching the
 * job-name "QRI-" plus the operation id. Each request takes an id from one shared counter, and
 * LocalPrinterCatalog.parseIppResponse is given that id. Any status above 0xff counts as failure
 * and is mapped to an error key by errorMessage.
 */
package app.printing;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONObject;

import app.scan.DispatchTask;

public final class IppClient {
  private static final int TAG_INTEGER = 0x21, TAG_BOOLEAN = 0x22, TAG_JOB = 0x02, TAG_END = 0x03,
      TAG_URI = 0x45, TAG_KEYWORD = 0x44, TAG_NAME = 0x42, TAG_MIME = 0x49, TAG_RESOLUTION = 0x32;
  /**
   * Shared by all instances; updateAndGet wraps from Integer.MAX_VALUE back to 1, so ids stay
   * positive.
   */
  public static final AtomicInteger requestIds = new AtomicInteger(1);
  public final LanIppTransport transport;
  public final DirectShareClient request;

  public IppClient(LanIppTransport transport, DirectShareClient request) {
    this.transport = transport;
    this.request = request;
  }

  /**
   * Maps IPP status codes to error keys; for example 0x0402 gives "lan_printer_auth_required", and
   * any unlisted code gives "lan_ipp_rejected".
   */
  public static String errorMessage(int status) {
    switch (status) {
      case 0x0401: case 0x0402: case 0x0403: return "lan_printer_auth_required";
      case 0x0503: return "lan_ipp_version_unsupported";
      case 0x040B: return "lan_options_unsupported";
      case 0x040A: return "lan_pdf_not_supported";
      case 0x0406: case 0x0407: return "lan_job_not_found";
      case 0x0508: return "lan_job_cancelled";
      default: return "lan_ipp_rejected";
    }
  }

  /**
   * Accepts only a non-empty String of at most 255 characters; a null object, a missing field or a
   * non-string value throws "lan_options_invalid".
   */
  public static String requireString(String field, JSONObject object) throws PrintException {
    Object value = object == null ? null : object.opt(field);
    if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 255) throw new PrintException(-1, "lan_options_invalid", false);
    return (String) value;
  }

  public final PrinterCapabilities getPrinterInfo(EndpointAddress endpoint) throws IOException {
    // Tries IPP 1.1, then 2.0, then 1.0. A 0x0503 (version not supported) reply moves to the next
    // version, and any other error status throws at once.
    for (int[] version : new int[][]{{1, 1}, {2, 0}, {1, 0}}) {
      int requestId = requestIds.updateAndGet(value -> value == Integer.MAX_VALUE ? 1 : value + 1);
      DirectShareClient request = newRequest(endpoint, version[0], version[1], 0x000b, requestId);
      String[] attributes = {
        "printer-name", "printer-info", "printer-uuid", "printer-make-and-model", "printer-device-id",
        "printer-uri-supported", "printer-is-accepting-jobs", "printer-state", "document-format-supported",
        "operations-supported", "ipp-versions-supported", "media-supported", "media-default", "media-col-default",
        "print-scaling-supported", "media-left-margin-supported", "media-top-margin-supported", "media-right-margin-supported",
        "media-bottom-margin-supported", "copies-supported", "color-supported", "print-color-mode-supported",
        "sides-supported", "sides-default", "pwg-raster-document-type-supported", "pwg-raster-document-resolution-supported",
        "pwg-raster-document-sheet-back", "urf-supported", "pclm-source-resolution-supported", "pclm-strip-height-preferred",
        "pclm-compression-method-preferred", "pclm-compression-method-supported", "pclm-raster-back-side"
      };
      for (int j = 0; j < attributes.length; j += 1) {
        // Only the first value carries the name "requested-attributes"; each later value has an
        // empty name, which in IPP adds another value to the same attribute.
        request.writeStringAttribute(TAG_KEYWORD, j == 0 ? "requested-attributes" : "", attributes[j]);
      }
      ((DataOutputStream) request.second).writeByte(TAG_END);
      BatchState response = LocalPrinterCatalog.parseIppResponse(requestId, transport.sendIppRequest(endpoint,
          ((ByteArrayOutputStream) request.first).toByteArray(), null, 0, null));
      // A status of 0xff or lower is success and is returned with the first version that was
      // accepted.
      if (response.status == 0x0503) continue;
      if (response.status > 0xff) throw new PrintException(response.status, errorMessage(response.status), false);
      return new PrinterCapabilities(endpoint, response);
    }
    // Reached only when all three versions were rejected as unsupported.
    throw new PrintException(0x0503, "lan_ipp_version_unsupported", false);
  }

  public static DirectShareClient newRequest(
      EndpointAddress endpoint, int major, int minor, int operation, int requestId) throws IOException {
    DirectShareClient request = new DirectShareClient(major, minor, operation, requestId);
    request.writeStringAttribute(TAG_URI, "printer-uri", endpoint.uri);
    return request;
  }

  public final PrintJobResult findJob(EndpointAddress endpoint, String jobOperationId, Predicate<PrinterCapabilities> sameIdentity)
      throws IOException {
    PrintJobResult match = null;
    try {
      // Only the canonical UUID form passes, because the parsed value must print back identically;
      // for example, an uppercase UUID parses but differs from toString's lowercase output and is
      // rejected.
      if (!UUID.fromString(jobOperationId).toString().equals(jobOperationId)) throw new IllegalArgumentException();
    } catch (Exception e) {
      throw new PrintException(-1, "lan_operation_invalid", false);
    }
    // The printer is queried again and checked with the caller's predicate, so another device now
    // at the same address is refused instead of searched.
    PrinterCapabilities current = getPrinterInfo(endpoint);
    if (!sameIdentity.test(current)) throw new PrintException(-1, "lan_printer_identity_changed", false);
    // A printer that does not list Get-Jobs gives null, meaning no job could be found.
    if (!current.operations.contains(0x000a)) return null;
    int requestId = requestIds.updateAndGet(value -> value == Integer.MAX_VALUE ? 1 : value + 1);
    DirectShareClient request = newRequest(endpoint, current.ippMajor, current.ippMinor, 0x000a, requestId);
    request.writeStringAttribute(TAG_NAME, "requesting-user-name", "QRI");
    request.writeStringAttribute(TAG_KEYWORD, "which-jobs", "all");
    request.writeAttribute(TAG_BOOLEAN, "my-jobs", new byte[]{1});
    // Asks for all of this user's jobs but at most 50, so an older job beyond that limit is not
    // found.
    request.writeAttribute(TAG_INTEGER, "limit", ByteBuffer.allocate(4).putInt(50).array());
    request.writeStringAttribute(TAG_KEYWORD, "requested-attributes", "job-id");
    request.writeStringAttribute(TAG_KEYWORD, "", "job-name");
    request.writeStringAttribute(TAG_KEYWORD, "", "job-state");
    ((DataOutputStream) request.second).writeByte(TAG_END);
    byte[] ipp = ((ByteArrayOutputStream) request.first).toByteArray();
    BatchState response = LocalPrinterCatalog.parseIppResponse(requestId, transport.sendIppRequest(endpoint,
        ipp, null, 0, null));
    if (response.status > 0xff) throw new PrintException(response.status, errorMessage(response.status), false);
    for (IndexedItem item : response.items) {
      // Only items whose value is 2 (the job-attributes group code) and whose job names include
      // "QRI-" plus the operation id count as candidates.
      if (item.value != 2 || !item.getStrings("job-name").contains("QRI-" + jobOperationId)) continue;
      // A second match, or a matching item with more than one job-name, throws instead of picking
      // one.
      if (match != null || item.getValues("job-name").size() != 1) throw new IOException("lan_job_response_invalid");
      match = parseJob(item, response.status);
    }
    return match;
  }

  public static PrintJobResult parseJob(IppAttributes response, int status) throws IOException {
    Integer id = response.getInteger("job-id");
    Integer state = response.getInteger("job-state");
    // Requires exactly one positive job-id and exactly one job-state from 3 to 9, the defined IPP
    // job states; anything else throws.
    if (id == null || id <= 0 || response.getValues("job-id").size() != 1 || state == null || state < 3 || state > 9
        || response.getValues("job-state").size() != 1) throw new IOException("lan_job_response_invalid");
    return new PrintJobResult(id, state, status);
  }

  public final PrintJobResult submitJob(EndpointAddress endpoint, PrinterCapabilities printer,
      PrinterCapabilities2 fileInfo, InputStream file, long size, int copies, String media,
      String colorMode, String duplex, String operationId, JobSubmitTask canceled, JsonMatchPredicate sameIdentity) {
    try {
      int requestId = requestIds.updateAndGet(value -> value == Integer.MAX_VALUE ? 1 : value + 1);
      DirectShareClient request = newRequest(endpoint, printer.ippMajor, printer.ippMinor, 0x0002, requestId);
      request.writeStringAttribute(TAG_NAME, "requesting-user-name", "QRI");
      // The job name embeds the operation id, which findJob later searches for to recover a job
      // after a timeout.
      request.writeStringAttribute(TAG_NAME, "job-name", "QRI-" + operationId);
      // Fidelity true asks the printer to reject the job rather than silently ignore attributes it
      // does not support.
      request.writeAttribute(TAG_BOOLEAN, "ipp-attribute-fidelity", new byte[]{1});
      request.writeStringAttribute(TAG_MIME, "document-format", fileInfo.mimeType);
      ((DataOutputStream) request.second).writeByte(TAG_JOB);
      if (fileInfo.resolution > 0 && !"application/pdf".equals(fileInfo.mimeType)) {
        // A 9-byte resolution value: cross-feed and feed as two ints, then unit 3 (dots per inch);
        // for example, 300 gives 300x300 dpi. It is sent only for non-PDF formats.
        request.writeAttribute(TAG_RESOLUTION, "printer-resolution",
            ByteBuffer.allocate(9).putInt(fileInfo.resolution).putInt(fileInfo.resolution).put(((byte) 3)).array());
      }
      if ("application/pdf".equals(fileInfo.mimeType) && fileInfo.resolution == 0) {
        request.writeStringAttribute(TAG_KEYWORD, "print-scaling", "fit");
      }
      // Copies are sent when not 1 or when the printer lists copies-supported, so a single copy to
      // a printer without that attribute is omitted.
      if (copies != 1 || !printer.attributes.getValues("copies-supported").isEmpty()) {
        request.writeAttribute(TAG_INTEGER, "copies", ByteBuffer.allocate(4).putInt(copies).array());
      }
      if (!"auto".equals(media)) request.writeStringAttribute(TAG_KEYWORD, "media", media);
      // "mono" maps to "monochrome" and any other value to "color"; the attribute is sent only if
      // the printer lists that mode.
      String ippColor = "mono".equals(colorMode) ? "monochrome" : "color";
      if (printer.supportedColorModes.contains(ippColor)) request.writeStringAttribute(TAG_KEYWORD, "print-color-mode", ippColor);
      // "simplex" gives one-sided, "long_edge" gives long edge, and any other value, including
      // unknown ones, gives short edge; nothing is sent when the printer reports no sides.
      if (!printer.supportedSides.isEmpty()) request.writeStringAttribute(TAG_KEYWORD, "sides",
          "simplex".equals(duplex) ? "one-sided" : "long_edge".equals(duplex) ? "two-sided-long-edge" : "two-sided-short-edge");
      ((DataOutputStream) request.second).writeByte(TAG_END);
      byte[] ipp = ((ByteArrayOutputStream) request.first).toByteArray();
      // started is passed to the transport's DispatchTask and read afterwards to tell whether the
      // upload had begun, which makes a failure's outcome uncertain.
      AtomicBoolean started = new AtomicBoolean();
      BatchState response;
      try {
        response = LocalPrinterCatalog.parseIppResponse(requestId, transport.sendIppRequest(endpoint, ipp, file,
            size, new DispatchTask(7, canceled, started)));
      } catch (IOException primary) {
        // Recovery runs only for a timeout after the upload began on a thread that is not
        // interrupted; a found job is returned as success, and a failed lookup is attached as
        // suppressed to the original error.
        if (started.get() && primary instanceof SocketTimeoutException && !Thread.currentThread().isInterrupted()) {
          try {
            PrintJobResult existing = findJob(endpoint, operationId, sameIdentity);
            if (existing != null) return existing;
          } catch (IOException reconciliation) {
            primary.addSuppressed(reconciliation);
          }
        }
        // The started flag is passed on, so callers can tell a job that may already have been
        // printed from one that surely was not.
        PrintException fallback = new PrintException(-1, "lan_transport_or_response_failed", started.get());
        fallback.initCause(primary);
        throw fallback;
      }
      // For example, 0x040A gives "lan_pdf_not_supported" and is not ambiguous, while a 0x03xx
      // status gives "lan_job_response_invalid" and is ambiguous once the upload started.
      if (response.status > 0xff) {
        boolean transportFamily = response.status >= 0x0400 && response.status <= 0x04ff
            || response.status >= 0x0500 && response.status <= 0x05ff;
        // Client and server error statuses are definite rejections; other statuses after the upload started stay ambiguous.
        throw new PrintException(response.status, transportFamily ? errorMessage(response.status) : "lan_job_response_invalid",
            !transportFamily && started.get());
      }
      try {
        return parseJob(response, response.status);
      } catch (IOException ambiguous) {
        // A success status with an unreadable job reply is reported as uncertain whenever the
        // upload had started.
        throw new PrintException(-1, "lan_job_response_invalid", started.get());
      }
    } catch (IOException e) {
      // Checked IOExceptions raised while building the request or recovering the job are rethrown
      // unchanged, even though submitJob declares no checked exceptions.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
