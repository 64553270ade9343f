// Stand-in for a paired Windows computer, the machine that the app's server commands (part of
// the AppServer stand-in). It holds its RSA recipient key and its printers, makes the pairing QR
// string and the typed-code ticket, opens the phone's enrollment and approves the pairing, claims
// queued private jobs, opens and "prints" uploaded envelopes (counting their pages) and answers
// LAN printer hint requests with a signed, encrypted list of the printers it sees.
package stubs.server;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.pdfbox.Loader;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Computer {
    static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    public final String id = AppServer.hex(16), name;
    public String version = "1.2.0";
    public volatile boolean online = true, autoApprove = true;
    public final List<Printer> printers = new ArrayList<>();
    /** Printers this computer sees on its own network, as LAN hints give them to the phone. */
    public final JSONArray lanPrinters = new JSONArray();
    /** A test switch: hint answers are signed with a key of their own, not this computer's. */
    public volatile boolean forgeHints;
    /** Documents printed: the opened envelope payloads. */
    public final List<byte[]> printed = new ArrayList<>();
    final AppServer server;
    final RSAKey key;
    final String kid;
    final Set<AppServer.User> users = new HashSet<>();
    /** Phone installation id -> {sender_kid, sender_jwk}: who may send private jobs here. */
    final Map<String, JSONObject> grants = new HashMap<>();

    public final class Printer {
        public final String id = AppServer.hex(16), name;
        public final boolean isVirtual, isDefault;
        public volatile boolean online = true;

        Printer(String name, boolean isDefault) {
            this.name = name;
            this.isVirtual = name.contains("PDF");
            this.isDefault = isDefault;
        }

        boolean supports(String paper, String color, String duplex) {
            return paper.matches("iso_a4_210x297mm|na_letter_8.5x11in") && color.matches("mono|color")
                    && duplex.matches("simplex|long_edge");
        }

        /** The printer as the phone reads it; is_qri_default marks the printer the phone chose. */
        JSONObject toJson(String chosen) throws Exception {
            JSONObject a4 = new JSONObject().put("id", "iso_a4_210x297mm").put("label", "A4").put("width_mils", 8268).put("height_mils", 11693);
            JSONObject letter = new JSONObject().put("id", "na_letter_8.5x11in").put("label", "Letter").put("width_mils", 8500).put("height_mils", 11000);
            return new JSONObject().put("id", id).put("device_id", Computer.this.id).put("device_name", Computer.this.name)
                    .put("canonical_device_id", Computer.this.id).put("printer_key", AppServer.sha256(Computer.this.id + "\n" + name))
                    .put("name", name).put("is_virtual", isVirtual).put("is_qri_default", id.equals(chosen))
                    .put("online", online && Computer.this.online)
                    .put("capabilities", new JSONObject()
                            .put("defaults", new JSONObject().put("media_id", "iso_a4_210x297mm").put("color", "mono").put("duplex", "simplex"))
                            .put("media_sizes", new JSONArray().put(a4).put(letter))
                            .put("color_modes", new JSONArray().put("mono").put("color"))
                            .put("duplex_modes", new JSONArray().put("simplex").put("long_edge")));
        }
    }

    Computer(AppServer server, String name, String... printerNames) throws Exception {
        this.server = server;
        this.name = name;
        for (String printer : printerNames) printers.add(new Printer(printer, printers.isEmpty()));
        key = new RSAKeyGenerator(3072).generate();
        kid = key.computeThumbprint().toString();
    }

    public Printer printer(String printerId) {
        for (Printer p : printers) if (p.id.equals(printerId)) return p;
        return null;
    }

    void link(AppServer.User user) {
        users.add(user);
        user.devices.add(this);
    }

    boolean claims(String printerId) {
        Printer p = printer(printerId);
        return online && p != null && p.online;
    }

    /** A pairing as the computer shows it: the QR string and the code to type. */
    public Pairing startPairing() throws Exception {
        synchronized (server) {
            Pairing p = new Pairing();
            server.pairings.put(p.id, p);
            return p;
        }
    }

    public final class Pairing {
        public final String id = AppServer.hex(16), secret = AppServer.hex(32), code;
        public final long exp = System.currentTimeMillis() / 1000 + 300;
        public final String qr;
        public String status = "created";
        final String ek = b64(random(32));
        String nonce, requestId, senderKid;
        AppServer.Session session;

        Pairing() throws Exception {
            StringBuilder typed = new StringBuilder();
            for (int i = 0; i < 12; i++) typed.append(CODE_CHARS.charAt(AppServer.RANDOM.nextInt(CODE_CHARS.length())));
            code = typed.toString();
            qr = "qri-print://pair?v=2&server=" + URLEncoder.encode(server.origin, StandardCharsets.UTF_8) + "&id=" + id
                    + "&secret=" + secret + "&rk=" + kid + "&ek=" + ek + "&exp=" + exp;
        }

        public JSONObject toJson() throws Exception {
            return new JSONObject().put("qr", qr).put("code", code).put("exp", exp);
        }

        boolean live() {
            return System.currentTimeMillis() / 1000 <= exp;
        }

        /** The typed-code ticket: the QR string sealed with a key derived from the code. */
        String ticket() throws Exception {
            byte[] salt = random(16), iv = random(12);
            byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(code.toCharArray(), salt, 210000, 256)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD("QRI-MANUAL-PAIR-V1".getBytes(StandardCharsets.US_ASCII));
            return new JSONObject().put("v", 1).put("salt", b64(salt)).put("iv", b64(iv))
                    .put("ciphertext", b64(cipher.doFinal(qr.getBytes(StandardCharsets.UTF_8)))).toString();
        }

        JSONObject keyMaterial() throws Exception {
            if (!live()) throw new AppServer.Fail(410, "pairing_expired");
            return new JSONObject().put("private_recipient_jwk", new JSONObject(key.toPublicJWK().toJSONString()))
                    .put("recipient_kid", kid).put("device_id", Computer.this.id);
        }

        /** Opens the enrollment (a JWE to this computer holding the phone's signed proof). */
        JSONObject request(AppServer.Session phone, JSONObject b) throws Exception {
            if (!live()) throw new AppServer.Fail(410, "pairing_expired");
            if (nonce != null && !nonce.equals(b.getString("client_nonce"))) throw new AppServer.Fail(409, "pairing_already_requested");
            JSONObject claims;
            try {
                JWSObject proof = JWSObject.parse(new String(open(b.getString("private_enrollment")), StandardCharsets.US_ASCII));
                claims = new JSONObject(proof.getPayload().toString());
                ECKey sender = ECKey.parse(claims.getJSONObject("sender_jwk").toString());
                if (!proof.verify(new ECDSAVerifier(sender)) || !"qri-pair-v1".equals(claims.getString("purpose"))
                        || !id.equals(claims.getString("pairing_id")) || !kid.equals(claims.getString("recipient_kid"))
                        || !ek.equals(claims.getString("enrollment_secret"))
                        || !b.getString("client_nonce").equals(claims.getString("client_nonce")))
                    throw new IllegalArgumentException();
                senderKid = sender.computeThumbprint().toString();
            } catch (Exception e) {
                throw new AppServer.Fail(422, "pairing_enrollment_invalid");
            }
            if (nonce == null) {
                nonce = b.getString("client_nonce");
                requestId = UUID.randomUUID().toString();
                session = phone;
                status = "awaiting_confirmation";
                grant = new JSONObject().put("sender_kid", senderKid).put("sender_jwk", claims.getJSONObject("sender_jwk"));
                if (autoApprove) approve();
            }
            return new JSONObject().put("pairing_id", id).put("request_id", requestId).put("status", "awaiting_confirmation");
        }

        JSONObject grant;

        /** The computer's user accepts the phone: it joins the phone's account (or a new one). */
        public void approve() throws Exception {
            synchronized (server) {
                if (session == null) session = server.newSession(new AppServer.User());
                link(session.user);
                grants.put(session.installation.id, grant);
                status = "approved";
            }
        }

        JSONObject poll(String clientNonce) throws Exception {
            if (nonce == null || !nonce.equals(clientNonce)) throw new AppServer.Fail(404, "pairing_not_found");
            JSONObject out = new JSONObject().put("pairing_id", id).put("status", status);
            if ("awaiting_confirmation".equals(status) && !live()) throw new AppServer.Fail(410, "pairing_expired");
            if (!"approved".equals(status)) return out;
            return out.put("request_id", requestId).put("user", AppServer.user(session.user))
                    .put("token", session.token).put("installation_id", session.installation.id)
                    .put("device", new JSONObject().put("id", Computer.this.id)).put("recipient_kid", kid)
                    .put("private_sender_kid", senderKid)
                    .put("private_recipient_jwk", new JSONObject(key.toPublicJWK().toJSONString()));
        }
    }

    /** Decrypts a compact JWE addressed to this computer. */
    byte[] open(String compact) throws Exception {
        JWEObject jwe = JWEObject.parse(compact);
        jwe.decrypt(new RSADecrypter(key));
        return jwe.getPayload().toBytes();
    }

    /** Opens an uploaded job envelope, keeps the document and returns its page count. */
    int print(String compact) throws Exception {
        byte[] document;
        try {
            document = open(compact);
        } catch (Exception e) {
            throw new AppServer.Fail(422, "envelope_invalid");
        }
        printed.add(document);
        // The document is the payload itself, or the payload of a signed token inside it.
        for (int i = 0; i < 2; i++) {
            try (var pdf = Loader.loadPDF(document)) {
                return pdf.getNumberOfPages();
            } catch (Exception notPdf) {
                try {
                    document = JWSObject.parse(new String(document, StandardCharsets.US_ASCII)).getPayload().toBytes();
                } catch (Exception notJws) {
                    break;
                }
            }
        }
        return 1;
    }

    /** Answers a LAN hint request: checks the phone's signed request, then seals the printer list for it. */
    JSONObject answerHint(String envelope, JSONObject grant, String requestId, String installationId) throws Exception {
        JSONObject claims;
        try {
            JWSObject request = JWSObject.parse(new String(open(envelope), StandardCharsets.US_ASCII));
            claims = new JSONObject(request.getPayload().toString());
            if (!request.verify(new ECDSAVerifier(ECKey.parse(grant.getJSONObject("sender_jwk").toString())))
                    || !"qri-lan-hints-v1".equals(claims.getString("purpose")) || !requestId.equals(claims.getString("request_id"))
                    || !id.equals(claims.getString("device_id")) || !installationId.equals(claims.getString("installation_id"))
                    || !grant.getString("sender_kid").equals(claims.getString("sender_kid")) || !kid.equals(claims.getString("recipient_kid")))
                throw new IllegalArgumentException();
        } catch (Exception e) {
            throw new AppServer.Fail(422, "hint_request_invalid");
        }
        long expires = claims.getLong("expires_at");
        JSONObject answer = new JSONObject();
        for (String field : new String[]{"request_id", "device_id", "installation_id", "sender_kid", "recipient_kid", "nonce"})
            answer.put(field, claims.getString(field));
        JWSObject token = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).type(new JOSEObjectType("qri-lan-hint-response+jwt"))
                .keyID(kid).build(), new Payload(answer.put("purpose", "qri-lan-hints-v1").put("expires_at", expires)
                .put("printers", lanPrinters).toString()));
        token.sign(new RSASSASigner(forgeHints ? new RSAKeyGenerator(3072).generate() : key));
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(claims.getString("response_key")), "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(("qri-lan-hint-v1\n" + requestId + "\n" + id + "\n" + installationId).getBytes(StandardCharsets.US_ASCII));
        byte[] sealed = cipher.doFinal(token.serialize().getBytes(StandardCharsets.US_ASCII));
        return new JSONObject().put("status", "ready").put("request_id", requestId).put("device_id", id)
                .put("installation_id", installationId).put("expires_at", expires)
                .put("envelope", b64(iv) + "." + b64(Arrays.copyOf(sealed, sealed.length - 16)) + "."
                        + b64(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        AppServer.RANDOM.nextBytes(b);
        return b;
    }

    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
