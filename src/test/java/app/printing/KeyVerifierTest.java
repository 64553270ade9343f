/*
 * Checks KeyVerifier's JOSE helpers with Nimbus as the independent reader. A JWT signed with a
 * FirstHandoffStore identity must verify under the EC public JWK that KeyVerifier publishes for
 * that identity. A payload sealed to an RSA public JWK must decrypt with the matching private key.
 * setUp installs AndroidKeyStoreProvider before each test.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.security.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeyVerifierTest {
    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void signedProofVerifiesWithThePublishedKey() throws Exception {
        FirstHandoffStore identity = new FirstHandoffStore(RuntimeEnvironment.getApplication(), 0);
        JWSObject jws = JWSObject.parse(KeyVerifier.signJwt(new JSONObject().put("purpose", "qri-pair-v1"),
                "qri-pair-proof+jwt", identity));
        // The published JWK is parsed back through Nimbus, so the check depends only on the JSON
        // the app hands out.
        ECKey published = ECKey.parse(KeyVerifier.publicJwk(identity).toString());
        assertTrue(jws.verify(new ECDSAVerifier(published)));
        // The header's kid must equal the JWK thumbprint of the published key, so a reader can
        // select the verifying key by kid alone.
        assertEquals(published.computeThumbprint().toString(), jws.getHeader().getKeyID());
        assertEquals("qri-pair-v1", jws.getPayload().toJSONObject().get("purpose"));
    }

    @Test
    public void sealedPayloadOpensOnlyForTheRecipient() throws Exception {
        // A fresh 2048-bit RSA key stands as the recipient, and its thumbprint is the kid passed
        // with its public JWK.
        RSAKey recipient = new RSAKeyGenerator(2048).generate();
        String kid = recipient.computeThumbprint().toString();
        JSONObject jwk = new JSONObject(recipient.toPublicJWK().toJSONString());
        JWEObject jwe = JWEObject.parse(KeyVerifier.encryptJwe("proof".getBytes(StandardCharsets.US_ASCII),
                "qri-pair+jwe", jwk, kid));
        jwe.decrypt(new RSADecrypter(recipient));
        assertEquals("proof", jwe.getPayload().toString());
        String otherKid = new RSAKeyGenerator(2048).generate().computeThumbprint().toString();
        // When the kid is not the thumbprint of the given JWK, encryptJwe throws IOException
        // instead of returning a sealed payload.
        assertThrows(IOException.class, () -> KeyVerifier.encryptJwe(new byte[1], "qri-pair+jwe", jwk, otherKid));
    }
}
