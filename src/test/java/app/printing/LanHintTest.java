package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The printers a paired computer sees: its signed, sealed answer is opened and checked. */
@RunWith(RobolectricTestRunner.class)
public class LanHintTest {
    static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The computer's answer: a JWT signed by signer, sealed with the request's response key. */
    static String answer(JSONObject request, RSAKey signer, String kid, JSONArray printers) throws Exception {
        JSONObject claims = new JSONObject().put("purpose", "qri-lan-hints-v1").put("expires_at", request.getLong("expires_at"))
                .put("printers", printers);
        for (String field : new String[] {"request_id", "device_id", "installation_id", "sender_kid", "recipient_kid", "nonce"}) {
            claims.put(field, request.getString(field));
        }
        JWSObject token = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).type(new JOSEObjectType("qri-lan-hint-response+jwt"))
                .keyID(kid).build(), new Payload(claims.toString()));
        token.sign(new RSASSASigner(signer));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getUrlDecoder().decode(request.getString("response_key")), "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(LanHintUtil.buildSigningInput(request));
        byte[] sealed = cipher.doFinal(token.serialize().getBytes(StandardCharsets.US_ASCII));
        return b64(iv) + "." + b64(Arrays.copyOf(sealed, sealed.length - 16)) + "." + b64(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length));
    }

    @Test
    public void computerPrintersAreReadAndABadSignatureIsRefused() throws Exception {
        RSAKey computer = new RSAKeyGenerator(3072).generate(), impostor = new RSAKeyGenerator(3072).generate();
        String kid = computer.computeThumbprint().toString();
        JSONObject pin = new JSONObject().put("device_id", "0123456789abcdef0123456789abcdef")
                .put("installation_id", UUID.randomUUID().toString()).put("sender_kid", b64(new byte[32])).put("recipient_kid", kid)
                .put("recipient_jwk", new JSONObject(computer.toPublicJWK().toJSONString()));
        long now = System.currentTimeMillis() / 1000;
        JSONObject request = new JSONObject(pin.toString()).put("request_id", UUID.randomUUID().toString())
                .put("nonce", b64(new byte[32])).put("response_key", b64(new byte[32])).put("expires_at", now + 90);
        request.remove("recipient_jwk");
        JSONArray printers = new JSONArray().put(new JSONObject().put("printer_key", "ab".repeat(32)).put("name", "Office")
                .put("address", "10.77.0.2").put("uri", "ipp://10.77.0.2:631/ipp/print").put("printer_uuid", JSONObject.NULL)
                .put("make_model", JSONObject.NULL).put("media_default", JSONObject.NULL));
        JSONArray read = LanHintUtil.decryptPrinters(answer(request, computer, kid, printers), request, pin, now);
        assertEquals("Office", read.getJSONObject(0).getString("name"));
        try {
            LanHintUtil.decryptPrinters(answer(request, impostor, kid, printers), request, pin, now);
            fail();
        } catch (IOException expected) {
            assertEquals("lan_hint_untrusted", expected.getMessage());
        }
    }
}
