/*
 * Builds discovery answers byte by byte and feeds them to the app's parsers. An mDNS packet goes
 * through Base64Url's parse, merge and collect steps. A WS-Discovery SOAP reply is matched against
 * its probe id, and an SLPv2 service reply against its transaction id. LocalIntakeUtils merges the
 * mDNS and WS-Discovery results for one printer into a single device. A LAN QR code is encoded as
 * base64url JSON and decoded by OwnerUtils.parseLanQr, which also rejects unknown keys.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Discovery answers (mDNS, WS-Discovery, SLP) and a printer's QR, through the app's codecs. */
@RunWith(RobolectricTestRunner.class)
public class LanDiscoveryTest {
    /**
     * Writes an uncompressed DNS name: one length byte before each dot-separated label, then a
     * zero byte. Labels are assumed to be ASCII and shorter than 64 bytes.
     */
    static void name(DataOutputStream out, String name) throws IOException {
        for (String label : name.split("\\.")) {
            out.writeByte(label.length());
            out.writeBytes(label);
        }
        out.writeByte(0);
    }

    /**
     * Writes one resource record: name, type, class, TTL of 120 seconds, then the data length and
     * the data.
     */
    static void record(DataOutputStream out, String name, int type, byte[] data) throws IOException {
        name(out, name);
        out.writeShort(type);
        // Class 1 (IN) with the top bit set, which in mDNS is the cache-flush bit.
        out.writeShort(0x8001);
        out.writeInt(120);
        out.writeShort(data.length);
        out.write(data);
    }

    /** An mDNS response for one _ipp._tcp printer: PTR, SRV, TXT and A. */
    static byte[] mdnsResponse() throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packet);
        // Header: id 0, flags 0x8400 (response and authoritative answer), no questions, 4 answers,
        // and no authority or additional records.
        for (int field : new int[] {0, 0x8400, 0, 4, 0, 0}) out.writeShort(field);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        name(new DataOutputStream(data), "Office._ipp._tcp.local");
        // Type 12 is PTR; its data is the instance name "Office._ipp._tcp.local" in the same label
        // encoding.
        record(out, "_ipp._tcp.local", 12, data.toByteArray());
        data.reset();
        DataOutputStream srv = new DataOutputStream(data);
        // SRV data: priority and weight both 0 written as one int, then port 631 and the target
        // host.
        srv.writeInt(0);
        srv.writeShort(631);
        name(srv, "office-printer.local");
        record(out, "Office._ipp._tcp.local", 33, data.toByteArray());
        data.reset();
        // TXT data is a series of strings, each preceded by its length byte. rp supplies the path
        // used in the printer's URI.
        for (String entry : new String[] {"txtvers=1", "rp=ipp/office", "ty=Stand-in 100"}) {
            data.write(entry.length());
            data.write(entry.getBytes(StandardCharsets.US_ASCII));
        }
        record(out, "Office._ipp._tcp.local", 16, data.toByteArray());
        // Type 1 is an A record, giving office-printer.local the address 10.77.0.2.
        record(out, "office-printer.local", 1, new byte[] {10, 77, 0, 2});
        return packet.toByteArray();
    }

    static List<JSONObject> mdnsPrinters() throws IOException {
        ArrayList<DnsRecord> records = new ArrayList<>();
        Base64Url.mergeMdnsRecords(records, Base64Url.parseMdnsPacket(mdnsResponse()));
        return Base64Url.collectPrinters(records);
    }

    @Test
    public void mdnsResponseGivesOneCandidate() throws Exception {
        List<JSONObject> printers = mdnsPrinters();
        assertEquals(1, printers.size());
        JSONObject printer = printers.get(0);
        assertEquals("10.77.0.2", printer.getString("address"));
        assertEquals(631, printer.getInt("port"));
        // The URI joins the A address, the SRV port and the TXT rp path. The name is the instance
        // label before the service type.
        assertEquals("ipp://10.77.0.2:631/ipp/office", printer.getString("uri"));
        assertEquals("Office", printer.getString("name"));
        // The same answer again adds nothing.
        ArrayList<DnsRecord> records = new ArrayList<>();
        Base64Url.mergeMdnsRecords(records, Base64Url.parseMdnsPacket(mdnsResponse()));
        Base64Url.mergeMdnsRecords(records, Base64Url.parseMdnsPacket(mdnsResponse()));
        // Merging the same four records a second time leaves four, so duplicates are dropped.
        assertEquals(4, records.size());
    }

    @Test
    public void twoSourcesOfOnePrinterMergeIntoOne() throws Exception {
        String probe = "urn:uuid:1b4e28ba-2fa1-11d2-883f-0016d3cca427";
        String reply = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">"
                + "<s:Header><a:RelatesTo>" + probe + "</a:RelatesTo></s:Header><s:Body><d:ProbeMatches><d:ProbeMatch>"
                + "<a:EndpointReference><a:Address>urn:uuid:office</a:Address></a:EndpointReference>"
                + "<d:Types>wsdp:Device wprt:PrintDeviceType</d:Types><d:XAddrs>http://10.77.0.2:5357/ws</d:XAddrs>"
                + "</d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
        // The RelatesTo header must equal the probe's message id; a reply to another probe yields
        // no printers.
        assertTrue(Base64Url.parseWsDiscoveryMatches("urn:uuid:other", reply.getBytes(StandardCharsets.UTF_8)).isEmpty());
        List<JSONObject> wsd = Base64Url.parseWsDiscoveryMatches(probe, reply.getBytes(StandardCharsets.UTF_8));
        assertEquals(1, wsd.size());
        JSONArray entries = new JSONArray();
        for (JSONObject info : new JSONObject[] {mdnsPrinters().get(0), wsd.get(0)}) {
            // Both sources get the same network value, 7, and describe the printer at 10.77.0.2.
            // They must merge into one device with two members.
            entries.put(new JSONObject().put("id", "scan_" + entries.length()).put("network", 7).put("info", info));
        }
        JSONArray devices = LocalIntakeUtils.mergeDiscoveredPrinters(entries);
        assertEquals(1, devices.length());
        assertEquals(2, devices.getJSONObject(0).getJSONArray("members").length());
    }

    @Test
    public void slpReplyMatchesItsRequest() throws Exception {
        byte[] request = Base64Url.buildSlpRequest(77);
        // In the SLPv2 header the message length is a 3-byte field at bytes 2 to 4. The check
        // reads only its low two bytes, which is enough for a short request.
        assertEquals(request.length, (request[3] & 255) << 8 | request[4] & 255);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        String url = "service:printer:lpr://10.77.0.2/queue";
        // The body starts with the language tag length and "en", which close the SLPv2 header.
        // Next come error code 0 and URL count 1, packed into one int. Last is one URL entry: a
        // reserved byte, a lifetime of 60 s, the URL length and URL, and zero authenticators.
        out.writeShort(2);
        out.writeBytes("en");
        out.writeInt(1);
        out.writeByte(0);
        out.writeShort(60);
        out.writeShort(url.length());
        out.writeBytes(url);
        out.writeByte(0);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(packet);
        // The 12-byte fixed header holds version 2 and function 2 (SrvRply), a 3-byte length
        // covering the whole packet, zero flags, a zero 3-byte extension offset, and transaction
        // id 77.
        header.writeShort(0x0202);
        header.writeByte(0);
        header.writeShort(12 + body.size());
        header.writeInt(0);
        header.writeByte(0);
        header.writeShort(77);
        header.write(body.toByteArray());
        // The same packet checked against transaction id 78 gives nothing, so only answers to
        // request 77 count.
        assertTrue(Base64Url.parseSlpReply(78, packet.toByteArray()).isEmpty());
        JSONObject printer = Base64Url.parseSlpReply(77, packet.toByteArray()).get(0);
        assertEquals("lpr", printer.getString("protocol"));
        // The URL gives no port, so the parser must supply 515, the standard LPD port.
        assertEquals(515, printer.getInt("port"));
    }

    static String lanQr(JSONObject payload) {
        return "qri-print://lan?v=1&data=" + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void printerQrGivesItsAddressAndName() throws Exception {
        JSONObject payload = new JSONObject().put("v", 1).put("uri", "ipp://10.77.0.2:631/ipp/print").put("name", "Office");
        JSONObject printer = OwnerUtils.parseLanQr(lanQr(payload));
        assertEquals("ipp://10.77.0.2:631/ipp/print", printer.getString("uri"));
        assertEquals("Office", printer.getString("name"));
        try {
            // put changes payload in place, so the payload is identical except for the unknown key
            // "extra". That one key makes the whole QR invalid.
            OwnerUtils.parseLanQr(lanQr(payload.put("extra", 1)));
            fail();
        } catch (IllegalArgumentException expected) {
            assertEquals("lan_qr_invalid", expected.getMessage());
        }
    }
}
