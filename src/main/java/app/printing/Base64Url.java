/*
 * Gathers static helpers for the private print queue: thin delegations to KeyVerifier, the
 * encrypted job envelope for the paired computer, the LAN send step for entries that carry a lan
 * route, and codecs for three LAN discovery protocols. The discovery codecs build probe packets
 * and turn replies into JSON printer candidates, each marked verified false. For mDNS,
 * buildMdnsQuery asks for every entry of serviceTypes, parseMdnsPacket decodes each reply,
 * mergeMdnsRecords folds the records into one list kept by the caller, and collectPrinters joins
 * PTR, SRV, address and TXT records into candidates through mdnsCandidate. WS-Discovery and SLPv2
 * each pair a request builder with a reply parser that keeps only answers carrying the same
 * message id or xid.
 */
package app.printing;

import android.content.Context;
import android.net.Network;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import ro.solvador.print.PrivateQueueService;

/** Helpers shared by the private queue: strict base64url, the JOSE calls of KeyVerifier, the session's queue, and the LAN discovery codecs. */
public final class Base64Url {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private Base64Url() {
    }

    /**
     * Returns the bytes from KeyVerifier.decodeBase64Url, passing the expected decoded length
     * through unchanged.
     */
    public static byte[] decodeUrl(String value, int length) {
        return KeyVerifier.decodeBase64Url(value, length);
    }

    /**
     * Runs the same decode but discards the bytes, so it is called only for the check, and any
     * exception from decodeBase64Url reaches the caller.
     */
    public static void requireDecodedLength(String value, int length) {
        KeyVerifier.decodeBase64Url(value, length);
    }

    /**
     * The key id comes from KeyVerifier.keyId for this identity; the many checked exceptions are
     * those of the key store and JOSE calls underneath.
     */
    public static String senderKid(FirstHandoffStore identity) throws IOException, JOSEException, ParseException,
            JSONException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {
        return KeyVerifier.keyId(identity);
    }

    public static String signJwt(JSONObject claims, String typ, FirstHandoffStore identity) throws IOException,
            JOSEException, ParseException, JSONException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        return KeyVerifier.signJwt(claims, typ, identity);
    }

    public static String encryptJwe(byte[] payload, String typ, JSONObject recipientJwk, String kid)
            throws IOException, JOSEException {
        return KeyVerifier.encryptJwe(payload, typ, recipientJwk, kid);
    }

    /** The computer's public RSA key, once its thumbprint is checked against kid. */
    public static RSAKey parsePublicKey(String kid, JSONObject jwk) throws IOException {
        return KeyVerifier.parseRecipient(kid, jwk);
    }

    public static boolean isSafeUrl(String url) {
        return KeyVerifier.isSafeUrl(url);
    }

    /**
     * openQueue, openStore, queueFor, getInstance, get and sessionObserver all return
     * KeyVerifier.getInstance(context), so any of them gives the same store.
     */
    public static JobStore openQueue(Context context) throws IOException, JSONException {
        return KeyVerifier.getInstance(context);
    }

    public static JobStore openStore(Context context) throws IOException, JSONException {
        return KeyVerifier.getInstance(context);
    }

    public static JobStore queueFor(Context context) throws IOException, JSONException {
        return KeyVerifier.getInstance(context);
    }

    public static JobStore getInstance(Context context) throws IOException, JSONException {
        return KeyVerifier.getInstance(context);
    }

    public static JobStore get(Context context) throws IOException, JSONException {
        return KeyVerifier.getInstance(context);
    }

    public static JobStore sessionObserver(Context context) throws IOException, JSONException {
        return KeyVerifier.getInstance(context);
    }

    /**
     * The job's envelope for the paired computer (PdfStreamReader): the PDF itself, encrypted to the
     * computer's key from the pin (RSA-OAEP-256, A256GCM, kid = recipient_kid), so it fits the
     * 30 MB envelope limit with a single base64url layer. Its protected header carries the phone's
     * ES256 proof (sender key) binding it to this job and attempt, the document's hash and pages,
     * and the end of the lease (exp, epoch seconds).
     */
    public static byte[] importPdf(JSONObject job, JSONObject entry, JSONObject pin, byte[] pdf, long expiresAt,
            FirstHandoffStore identity) throws IOException, JSONException, ParseException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        // JOSEException is not in the signature, so the try turns it into IOException at the end.
        try {
            // The claims tie the proof to one job id, one private attempt, the installation, both
            // key ids, the document's SHA-256 and page count; exp is the lease end the caller
            // passes in.
            JSONObject claims = new JSONObject().put("purpose", "qri-private-job-v1")
                    .put("job_id", job.getString("id")).put("private_attempt_id", job.getString("private_attempt_id"))
                    .put("installation_id", pin.getString("installation_id")).put("sender_kid", pin.getString("sender_kid"))
                    .put("recipient_kid", pin.getString("recipient_kid")).put("sha256", entry.getString("sha256"))
                    .put("pages", entry.getInt("pages")).put("exp", expiresAt);
            // The proof is signed before encryption so it can sit in the protected header, which
            // JWE uses as authenticated data; changing the header makes decryption fail.
            String proof = KeyVerifier.signJwt(claims, "qri-job-proof+jwt", identity);
            String kid = pin.getString("recipient_kid");
            com.nimbusds.jose.JWEObject jwe = new com.nimbusds.jose.JWEObject(new com.nimbusds.jose.JWEHeader.Builder(
                    com.nimbusds.jose.JWEAlgorithm.RSA_OAEP_256, com.nimbusds.jose.EncryptionMethod.A256GCM)
                    .type(new com.nimbusds.jose.JOSEObjectType("qri-job+jwe")).keyID(kid).customParam("proof", proof).build(),
                    new com.nimbusds.jose.Payload(pdf));
            // The key and the header's kid both come from recipient_kid, so the envelope is always
            // addressed to the key that parseRecipient checked against that id.
            jwe.encrypt(new com.nimbusds.jose.crypto.RSAEncrypter(KeyVerifier.parseRecipient(kid, pin.getJSONObject("recipient_jwk"))));
            // Compact JWE serialization is five base64url parts joined by dots, all ASCII, so
            // US_ASCII loses nothing.
            return jwe.serialize().getBytes(StandardCharsets.US_ASCII);
        } catch (JOSEException e) {
            // Keeps the original exception as the cause.
            throw new IOException(e);
        }
    }

    /**
     * The send pass's route switch (PrintJobTransfer.processJob): an entry without a LAN route goes
     * to the paired computer (false); one with a LAN route is sent here to its printer on the local
     * network (true). The printer's attributes give the format, a first conversion pass without
     * output gives the length, and Print-Job streams the conversion (or a PDF as it is) once the
     * server's begin call, run before the first byte, allows it. Only an entry still reserving starts an attempt, and
     * only on the network where its printer was chosen.
     */
    public static boolean checkPrivateState(Context context, SealedStore sealedStore, JobStore store, JSONObject entry,
            JSONObject identity, ApiClient client, AtomicBoolean cancelSignal) throws Exception {
        // False sends the entry down the paired-computer path in the caller.
        JSONObject lan = entry.optJSONObject("lan");
        if (lan == null) return false;
        String id = entry.getString("id");
        // True for any other phase means the caller does not treat the entry as a computer job,
        // but no new attempt starts here.
        if (!"reserving".equals(lan.optString("phase"))) return true;
        // A cancel seen before anything is sent only marks the entry cancelled locally and tells
        // listeners.
        if (entry.optBoolean("cancel_requested")) {
            store.updateLocalStatus(id, "cancelled");
            PrivateQueueService.runListeners();
            return true;
        }
        JSONObject route = lan.getJSONObject("route");
        JSONObject info = route.getJSONObject("info");
        JSONObject options = route.getJSONObject("ipp_options");
        // refreshNetworkState runs before the null check, so it is called with a null network too.
        Network network = LanIppTransport.findUsableNetwork(context);
        LocalPrinterCatalog.refreshNetworkState(context, network);
        // Without a network, or on a different boot or network than the route's, the entry stays
        // reserving and a later call can try it again.
        if (network == null || !LocalPrinterCatalog.matchesBootAndNetwork(route, network.getNetworkHandle())) return true;
        EndpointAddress endpoint = EndpointAddress.parse(info.getJSONObject("endpoint").getString("uri"));
        // The whole document is read into memory; both the length pass and the send read from this
        // array.
        byte[] pdf = (byte[]) store.readDocument(id, input -> input.readAllBytes());
        // The conversion gets five minutes; the transport's deadline is five minutes past that, so
        // ten minutes from now in all.
        long deadline = SystemClock.elapsedRealtime() + 300_000L;
        AtomicBoolean authorized = new AtomicBoolean();
        try (LanIppTransport transport = new LanIppTransport(context, network, deadline + 300_000L)) {
            IppClient ipp = new IppClient(transport, null);
            JsonMatchPredicate sameIdentity = new JsonMatchPredicate(0, info);
            PrinterCapabilities printer = ipp.getPrinterInfo(endpoint);
            // This happens before JobSubmitTask can set authorized, so the catch below leaves the
            // entry's status unchanged and only rethrows.
            if (!sameIdentity.test(printer)) throw new PrintException(-1, "lan_printer_identity_changed", false);
            PrinterCapabilities2 format = PrinterCapabilities2.selectFormat(printer, options);
            ApiClient holder = new ApiClient(context, null);
            // A PDF printer that fits the pages itself (resolution 0) takes the document as it is.
            long size = pdf.length;
            // submitJob needs the byte count before streaming, so a raster format is converted
            // twice: here into a counting stream with no target, then again through
            // converter.open().
            if (format.resolution > 0) {
                SizeLimitedOutputStream length = new SizeLimitedOutputStream(null, deadline);
                try (PdfStripRenderer renderer = new PdfStripRenderer(deadline, holder, format, options, pdf)) {
                    Checks.writeDocument(renderer, format, options, length);
                }
                size = length.written;
            }
            // The converter is created and closed even when the PDF goes as it is, where its
            // stream is never opened.
            try (LocalRasterConverter converter = new LocalRasterConverter(size, holder, format, options, pdf)) {
                // Copies default to 1 and media comes from the printer's default and supported
                // ids; JobSubmitTask receives the authorized flag, which the catch below reads.
                PrintJobResult result = ipp.submitJob(endpoint, printer, format,
                        format.resolution > 0 ? converter.open() : new ByteArrayInputStream(pdf), size,
                        options.optInt("copies", 1), PairingCodes.pickMediaSize(printer.mediaDefault, printer.mediaIds),
                        options.optString("color"), options.optString("duplex"), id,
                        new JobSubmitTask(sealedStore, identity, cancelSignal, store, id, authorized, client, context), sameIdentity);
                // The result is stored before the status becomes submitted.
                store.recordResult(id, result.toJson());
                store.updateLocalStatus(id, "submitted");
            }
        } catch (StudioException refused) {
            // The begin call failed or refused the job, before any byte reached the printer.
            throw (Exception) refused.getCause();
        } catch (PrintException failed) {
            // Once the attempt is recorded, a rejection fails the entry and an unknown outcome
            // leaves it uncertain.
            if (authorized.get()) store.updateLocalStatus(id, failed.uncertain ? "uncertain" : "failed");
            // The PrintException is rethrown in every case, whether or not the status changed.
            throw failed;
        } finally {
            // Listeners run on every exit, success or exception, so observers see each status
            // change made above.
            PrivateQueueService.runListeners();
        }
        // True tells the caller the entry was handled on the LAN path.
        return true;
    }

    // ---- LAN discovery codecs: DNS-SD over mDNS, WS-Discovery and SLPv2 ----

    /** The printer service types asked over mDNS, in normalized form. */
    public static final String[] serviceTypes = {"_ipp._tcp.local", "_ipps._tcp.local", "_printer._tcp.local", "_pdl-datastream._tcp.local"};

    /** Lowercase without the trailing dot, or null for a name that is empty, too long or has empty labels. */
    public static String normalizeName(String name) {
        // Example: "Office._IPP._tcp.local." gives "office._ipp._tcp.local"; "", "." and "a..b"
        // give null.
        if (name == null) return null;
        String value = name.toLowerCase(Locale.ROOT);
        // Only one trailing dot is removed.
        if (value.endsWith(".")) value = value.substring(0, value.length() - 1);
        return value.isEmpty() || value.length() > 255 || value.startsWith(".") || value.contains("..") ? null : value;
    }

    /**
     * Types are DNS numbers: 12 PTR, 33 SRV, 16 TXT, 1 A, 28 AAAA; any other type is invalid.
     */
    public static boolean isValid(DnsRecord record) {
        if (record == null || normalizeName(record.name) == null) return false;
        switch (record.type) {
            case 12: return normalizeName(record.target) != null;
            // Port 0 passes here; mdnsCandidate rejects it later.
            case 33: return normalizeName(record.target) != null && record.port >= 0 && record.port <= 65_535;
            case 16: return record.data != null;
            case 1: return record.data != null && record.data.length == 4;
            case 28: return record.data != null && record.data.length == 16;
            default: return false;
        }
    }

    /** One query with a PTR question (unicast reply asked) for each service type. */
    public static byte[] buildMdnsQuery() throws IOException {
        // The 12-byte DNS header is six shorts: id 0, flags 0, question count, then zero answer,
        // authority and additional counts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(serviceTypes.length);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        // Each name is written as length-prefixed labels ending in a zero byte; "_ipp._tcp.local"
        // takes 17 bytes plus 4 for type and class.
        for (String type : serviceTypes) {
            for (String label : type.split("\\.")) {
                out.writeByte(label.length());
                out.writeBytes(label);
            }
            out.writeByte(0);
            out.writeShort(12);
            // Class 1 (IN) with the top bit set asks for a unicast reply.
            out.writeShort(0x8001);
        }
        return bytes.toByteArray();
    }

    /**
     * The PTR, SRV, TXT, A and AAAA records of an mDNS response; other records and records with a
     * zero TTL (goodbyes) are skipped. A query or an error response gives no records.
     */
    public static List<DnsRecord> parseMdnsPacket(byte[] packet) throws IOException {
        ArrayList<DnsRecord> records = new ArrayList<>();
        PacketReader reader = new PacketReader(packet, 0, 0);
        // The transaction id is skipped; mDNS replies are not matched by id.
        reader.readUnsignedShort();
        int flags = reader.readUnsignedShort();
        int questions = reader.readUnsignedShort();
        // Answer, authority and additional records are read as one run of count records.
        int count = reader.readUnsignedShort() + reader.readUnsignedShort() + reader.readUnsignedShort();
        // Only responses (top flag bit set) with response code 0 are read.
        if ((flags & 0x8000) == 0 || (flags & 0x000f) != 0) return records;
        // The cap is checked from the header counts before any record is parsed.
        if (questions + count > 256) throw new IOException("lan_discovery_limit");
        // Each question is a name plus 4 bytes of type and class, skipped.
        for (int index = 0; index < questions; index++) {
            reader.readName();
            reader.readBytes(4);
        }
        for (int index = 0; index < count; index++) {
            String name = reader.readName();
            int type = reader.readUnsignedShort();
            reader.readUnsignedShort();
            // The 32-bit TTL is read as two unsigned halves; the class short before it is skipped.
            long ttl = (long) reader.readUnsignedShort() << 16 | reader.readUnsignedShort();
            int length = reader.readUnsignedShort();
            int start = reader.pos;
            // The data is read before the TTL test so the reader always moves past the record,
            // including goodbyes.
            byte[] data = reader.readBytes(length);
            if (ttl == 0) continue;
            // Names inside PTR and SRV data may point back into the packet, so they are read from
            // the whole packet.
            PacketReader inner = new PacketReader(packet, start, 0);
            if (type == 12) {
                records.add(new DnsRecord(type, name, inner.readName(), 0, null));
            } else if (type == 33) {
                // SRV data starts with 2-byte priority and 2-byte weight, skipped, then port and
                // target.
                inner.readBytes(4);
                int port = inner.readUnsignedShort();
                records.add(new DnsRecord(type, name, inner.readName(), port, null));
            } else if (type == 16 || type == 1 && length == 4 || type == 28 && length == 16) {
                records.add(new DnsRecord(type, name, null, 0, data));
            }
        }
        return records;
    }

    /**
     * Adds the valid new records to the ones gathered so far. SRV and TXT of an instance replace
     * the older ones; at most 512 records are kept.
     */
    public static void mergeMdnsRecords(ArrayList<DnsRecord> records, List<DnsRecord> received) {
        // Invalid records are dropped first, so every stored record has a non-null normalized
        // name.
        for (DnsRecord record : received) {
            if (!isValid(record)) continue;
            boolean known = false;
            for (int index = 0; index < records.size() && !known; index++) {
                DnsRecord old = records.get(index);
                if (old.type != record.type || !normalizeName(old.name).equals(normalizeName(record.name))) continue;
                // The first SRV or TXT with the same name is replaced in place, so a newer port,
                // target or TXT wins and the list does not grow.
                if (record.type == 33 || record.type == 16) {
                    records.set(index, record);
                    known = true;
                } else {
                    // A PTR is a duplicate only with the same target, an address only with the
                    // same bytes, so one name can keep several targets or addresses.
                    known = record.type == 12 ? normalizeName(old.target).equals(normalizeName(record.target)) : Arrays.equals(old.data, record.data);
                }
            }
            // At 512 records new ones are dropped, but SRV and TXT replacements still happen.
            if (!known && records.size() < 512) records.add(record);
        }
    }

    /** The printers whose PTR, SRV and address records are all known, one candidate each. */
    public static List<JSONObject> collectPrinters(ArrayList<DnsRecord> records) {
        // Candidates come out in the order their PTR records were gathered.
        ArrayList<JSONObject> printers = new ArrayList<>();
        HashSet<String> instances = new HashSet<>();
        for (DnsRecord pointer : records) {
            // Only PTRs for the asked service types are used.
            if (pointer.type != 12 || !Arrays.asList(serviceTypes).contains(normalizeName(pointer.name))) continue;
            String type = normalizeName(pointer.name);
            String instance = normalizeName(pointer.target);
            // The instance must end in "." plus its type, and an instance already seen through
            // another PTR is skipped.
            if (instance == null || !instance.endsWith("." + type) || !instances.add(instance)) continue;
            DnsRecord service = findRecord(records, 33, instance);
            if (service == null) continue;
            // The address is looked up by the SRV target; IPv4 is preferred and IPv6 used only
            // when no A record exists.
            DnsRecord address = findRecord(records, 1, normalizeName(service.target));
            if (address == null) address = findRecord(records, 28, normalizeName(service.target));
            if (address == null) continue;
            HashMap<String, String> txt = new HashMap<>();
            DnsRecord text = findRecord(records, 16, instance);
            // TXT data is a run of length-prefixed key=value strings.
            for (int at = 0; text != null && at < text.data.length; at += 1 + (text.data[at] & 255)) {
                // Each string is one length byte then text; the length is clamped to the bytes
                // left, so a short final string is read as far as it goes.
                String entry = new String(text.data, at + 1, Math.min(text.data[at] & 255, text.data.length - at - 1), StandardCharsets.UTF_8);
                int equals = entry.indexOf('=');
                // Keys are lowercased, the first occurrence of a key wins, a key without "=" gets
                // "", and an empty key is skipped.
                String key = (equals < 0 ? entry : entry.substring(0, equals)).toLowerCase(Locale.ROOT);
                if (!key.isEmpty() && !txt.containsKey(key)) txt.put(key, equals < 0 ? "" : entry.substring(equals + 1));
            }
            // The instance label keeps its original case: "Office._ipp._tcp.local." becomes
            // "Office._ipp._tcp.local" (22 chars), minus type length 15 and one dot, giving
            // "Office".
            String label = pointer.target.replaceFirst("\\.$", "");
            try {
                printers.add(mdnsCandidate(label.substring(0, label.length() - type.length() - 1), type, service.target, address.data, service.port, txt));
            } catch (Exception ignored) {
                // An address or path that no printer URI can hold skips this printer.
            }
        }
        return printers;
    }

    /**
     * Returns the first match; a null name always gives null.
     */
    public static DnsRecord findRecord(ArrayList<DnsRecord> records, int type, String name) {
        for (DnsRecord record : records) {
            if (record.type == type && name != null && name.equals(normalizeName(record.name))) return record;
        }
        return null;
    }

    /**
     * The candidate for one DNS-SD printer instance (from the mDNS worker or NsdManager). IPP
     * printers get their URI from the TXT "rp" path.
     */
    public static JSONObject mdnsCandidate(String instance, String serviceType, String host, byte[] address, int port,
            Map<String, String> txt) throws Exception {
        // A leading dot and the .local suffix are removed and .local added once, so "_ipp._tcp"
        // and "_ipp._tcp.local." both give "_ipp._tcp.local".
        String type = normalizeName(serviceType.replaceFirst("^\\.", "")).replaceFirst("\\.local$", "") + ".local";
        // Types other than ipps, ipp and printer, such as _pdl-datastream, get protocol raw.
        String protocol = type.startsWith("_ipps.") ? "ipps" : type.startsWith("_ipp.") ? "ipp" : type.startsWith("_printer.") ? "lpr" : "raw";
        // InetAddress.getByAddress accepts only 4 or 16 bytes and throws otherwise, which
        // collectPrinters catches.
        String literal = InetAddress.getByAddress(address).getHostAddress();
        // An out-of-range port also ends in the catch of collectPrinters.
        if (port < 1 || port > 65_535) throw new IllegalArgumentException();
        JSONObject candidate = new JSONObject()
                .put("source", "mdns")
                .put("service_identity", instance + "." + type)
                .put("protocol", protocol)
                .put("address", literal)
                .put("port", port)
                .put("name", instance)
                .put("display_name", instance)
                .put("verified", false);
        if (host != null) candidate.put("host_identity", host);
        if (txt.get("ty") != null) candidate.put("model", txt.get("ty"));
        if (txt.get("uuid") != null) candidate.put("identity_hint", txt.get("uuid"));
        if (txt.get("pdl") != null) candidate.put("pdl", txt.get("pdl"));
        if (protocol.startsWith("ipp")) {
            String path = txt.containsKey("rp") ? txt.get("rp") : "ipp/print";
            candidate.put("uri", EndpointAddress.parse(protocol + "://" + (address.length == 16 ? "[" + literal + "]" : literal)
                    + ":" + port + "/" + path.replaceFirst("^/", "")).uri);
        }
        return candidate;
    }

    /** A SOAP 1.2 Probe for devices, or with alt for print devices. */
    public static String buildWsDiscoveryProbe(String messageId, boolean alt) {
        // The messageId must be the one later passed to parseWsDiscoveryMatches, which keeps a
        // reply only when its RelatesTo equals it.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:wsdp=\"http://schemas.xmlsoap.org/ws/2006/02/devprof\""
                + " xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">"
                + "<soap:Header><wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>"
                + "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>"
                + "<wsa:MessageID>" + messageId + "</wsa:MessageID></soap:Header>"
                + "<soap:Body><wsd:Probe><wsd:Types>" + (alt ? "wprt:PrintDeviceType" : "wsdp:Device")
                + "</wsd:Types></wsd:Probe></soap:Body></soap:Envelope>";
    }

    /** The devices of a ProbeMatches reply to messageId, one candidate per numeric XAddrs host. */
    public static List<JSONObject> parseWsDiscoveryMatches(String messageId, byte[] data) throws Exception {
        ArrayList<JSONObject> matches = new ArrayList<>();
        // Replies over 65,535 bytes give an empty list without parsing.
        if (data.length > 65_535) return matches;
        // A first SAX pass runs the data through RejectingEntityResolver, StrictSaxHandler and
        // XmlLimitHandler; any exception they raise ends the call before the DOM is built.
        SAXParserFactory limits = SAXParserFactory.newInstance();
        limits.setNamespaceAware(true);
        XMLReader reader = limits.newSAXParser().getXMLReader();
        reader.setEntityResolver(new RejectingEntityResolver(0));
        reader.setErrorHandler(new StrictSaxHandler(0));
        reader.setContentHandler(new XmlLimitHandler());
        reader.parse(new InputSource(new ByteArrayInputStream(data)));
        // The DOM parse uses the same resolver and error handler, with entity references left
        // unexpanded.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new RejectingEntityResolver(0));
        builder.setErrorHandler(new StrictSaxHandler(0));
        Document document = builder.parse(new ByteArrayInputStream(data));
        String addressing = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
        String discovery = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
        NodeList relates = document.getElementsByTagNameNS(addressing, "RelatesTo");
        // Exactly one RelatesTo, equal to the probe's id after trimming, is required; anything
        // else gives no matches.
        if (relates.getLength() != 1 || !messageId.equals(relates.item(0).getTextContent().trim())) return matches;
        NodeList found = document.getElementsByTagNameNS(discovery, "ProbeMatch");
        // At most 16 ProbeMatch elements are read.
        for (int index = 0; index < Math.min(16, found.getLength()); index++) {
            Element match = (Element) found.item(index);
            String identity = textOf(match, addressing, "Address");
            // A substring test, so any type name containing PrintDeviceType marks the device as a
            // printer.
            boolean printer = textOf(match, discovery, "Types").contains("PrintDeviceType");
            // XAddrs is a whitespace-separated list, and each usable address becomes its own
            // candidate with the same identity.
            for (String address : textOf(match, discovery, "XAddrs").split("\\s+")) {
                try {
                    URI uri = new URI(address);
                    // Brackets around an IPv6 host are removed before parsing; a URI with no host
                    // throws and is skipped by the catch.
                    String host = uri.getHost().replaceAll("^\\[|\\]$", "");
                    byte[] raw = EndpointAddress.parseAddress(host);
                    matches.add(new JSONObject()
                            .put("source", "ws-discovery")
                            .put("service_identity", identity)
                            .put("protocol", "wsd")
                            .put("address", InetAddress.getByAddress(raw).getHostAddress())
                            .put("port", uri.getPort() == -1 ? 80 : uri.getPort())
                            .put("name", host)
                            .put("wsd_printer", printer)
                            .put("verified", false));
                } catch (Exception ignored) {
                    // Host names and malformed addresses are skipped.
                }
            }
        }
        return matches;
    }

    /**
     * Reads the first matching descendant's trimmed text, and "" when there is none, so callers
     * never get null.
     */
    public static String textOf(Element parent, String namespace, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /** An SLPv2 multicast SrvRqst for service:printer in the DEFAULT scope. */
    public static byte[] buildSlpRequest(int xid) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        // Each field is a 16-bit length then its bytes: language tag, empty previous-responder
        // list, service type, scope, empty predicate, empty SPI; together 36 bytes.
        for (String field : new String[] {"en", "", "service:printer", "DEFAULT", "", ""}) {
            out.writeShort(field.length());
            out.writeBytes(field);
        }
        byte[] fields = body.toByteArray();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(packet);
        // The fixed header is 12 bytes: version, function, 3-byte length, 2-byte flags, 3-byte
        // extension offset, 2-byte xid; here 12 + 36 = 48.
        int length = 12 + fields.length;
        header.writeByte(2);
        header.writeByte(1);
        // The total length goes out as 24 bits: the high byte, then the low 16 bits.
        header.writeByte(length >> 16);
        header.writeShort(length & 0xffff);
        // Flag 0x2000 marks a multicast request.
        header.writeShort(0x2000);
        // The next-extension offset is 0, meaning no extensions.
        header.writeByte(0);
        header.writeShort(0);
        // The reply must echo this xid for parseSlpReply to accept it.
        header.writeShort(xid);
        header.write(fields);
        return packet.toByteArray();
    }

    /** The printer URLs of an SLPv2 SrvRply to xid, one candidate each. */
    public static List<JSONObject> parseSlpReply(int xid, byte[] data) throws IOException {
        ArrayList<JSONObject> printers = new ArrayList<>();
        PacketReader reader = new PacketReader(data, 0, 0);
        int version = reader.readUnsignedByte();
        int function = reader.readUnsignedByte();
        int length = reader.readUnsignedByte() << 16 | reader.readUnsignedShort();
        // Flags (2 bytes) and next-extension offset (3 bytes) are skipped.
        reader.readBytes(5);
        // Accepts only version 2, function 2 (SrvRply), a declared length equal to the datagram's,
        // and the request's xid.
        if (version != 2 || function != 2 || length != data.length || reader.readUnsignedShort() != xid) return printers;
        // Skips the language tag by its 16-bit length.
        reader.readBytes(reader.readUnsignedShort());
        // A non-zero error code gives no printers.
        if (reader.readUnsignedShort() != 0) return printers;
        int count = reader.readUnsignedShort();
        // At most 64 URL entries are read.
        for (int index = 0; index < Math.min(64, count); index++) {
            // Each URL entry begins with a reserved byte and a 2-byte lifetime, skipped.
            reader.readBytes(3);
            String url = new String(reader.readBytes(reader.readUnsignedShort()), StandardCharsets.UTF_8);
            // Each authentication block has a 2-byte descriptor and a 2-byte length covering the
            // whole block, so length minus 4 bytes remain to skip.
            for (int blocks = reader.readUnsignedByte(); blocks > 0; blocks--) {
                reader.readBytes(2);
                reader.readBytes(reader.readUnsignedShort() - 4);
            }
            try {
                URI uri = new URI(url.replaceFirst("(?i)^service:printer:", ""));
                String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
                byte[] raw = EndpointAddress.parseAddress(uri.getHost().replaceAll("^\\[|\\]$", ""));
                String address = InetAddress.getByAddress(raw).getHostAddress();
                // Without a port, lpr uses 515, raw 9100 and every other scheme 631.
                int port = uri.getPort() != -1 ? uri.getPort() : "lpr".equals(scheme) ? 515 : "raw".equals(scheme) ? 9100 : 631;
                JSONObject printer = new JSONObject()
                        .put("source", "slp")
                        .put("service_identity", url)
                        .put("protocol", scheme)
                        .put("address", address)
                        .put("port", port)
                        .put("name", address)
                        .put("verified", false);
                // Only ipp and ipps get a URI; an empty path becomes /ipp/print.
                if (scheme.startsWith("ipp")) printer.put("uri", EndpointAddress.parse(scheme + "://" + (raw.length == 16 ? "[" + address + "]" : address) + ":" + port + (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/ipp/print" : uri.getRawPath())).uri);
                printers.add(printer);
            } catch (Exception ignored) {
                // URLs without a numeric private host are skipped.
            }
        }
        return printers;
    }
}
