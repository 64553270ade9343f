package app.printing;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.security.PrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.concurrent.atomic.AtomicBoolean;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.util.Base64URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.KeyMaterial;
import ro.solvador.print.L10n;

/**
 * The phone's keys and the private queue they guard: the session's JobStore, JWK thumbprint
 * checks, ES256 signing with the Android Keystore sender key and JWE sealing to the computer's
 * RSA key (RSA-OAEP-256 + A256GCM).
 */
public final class KeyVerifier {
    public static final String SENDER_KEY = "ro.solvador.print.private-sender.v1";

    private KeyVerifier() {
    }

    /** The private queue of the stored session, under noBackupFilesDir/private-outbox-v1/sha256(origin \n account_id). */
    public static JobStore getInstance(Context context) throws IOException, JSONException {
        JSONObject session = new SealedStore(context).getSessionInfo();
        String accountId = session.optString("account_id");
        if (accountId.isEmpty()) {
            throw new IOException(L10n.translate("Conectează telefonul înainte de a folosi coada privată."));
        }
        String origin = LocalPrinterCatalog.normalizeServerUrl(session.optString("origin"));
        String scope;
        try {
            scope = JobStore.sha256Hex((origin + "\n" + accountId).getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        File directory = new File(new File(context.getNoBackupFilesDir(), "private-outbox-v1"), scope);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(L10n.translate("Coada criptată nu poate fi creată."));
        }
        return new JobStore(new FileStore(directory), new KeyMaterial(6), scope);
    }

    public static JobStore openQueue(Context context) throws IOException, JSONException {
        return getInstance(context);
    }

    public static JobStore store(Context context) throws IOException, JSONException {
        return getInstance(context);
    }

    public static JobStore jobStore(Context context) throws IOException, JSONException {
        return getInstance(context);
    }

    /** Throws when the transfer was cancelled or the session changed since params were taken. */
    public static void verify(SealedStore store, JSONObject params, AtomicBoolean cancelled) throws StreamException {
        PrintJobTransfer.ensureSessionUnchanged(store, params, cancelled);
    }

    /** Checks that kid is the RFC 7638 SHA-256 thumbprint of the public JWK. */
    public static void verify(String kid, JSONObject jwk) throws IOException {
        parseRecipient(kid, jwk);
    }

    public static void verifyKeyId(String kid, JSONObject jwk) throws IOException {
        parseRecipient(kid, jwk);
    }

    static RSAKey parseRecipient(String kid, JSONObject jwk) throws IOException {
        try {
            decodeBase64Url(kid, 32);
            JWK key = JWK.parse(jwk.toString());
            if (!(key instanceof RSAKey) || key.isPrivate()
                    || !key.computeThumbprint().toString().equals(kid)) {
                throw new IOException();
            }
            return (RSAKey) key;
        } catch (Exception e) {
            throw new IOException(L10n.translate("Cheia calculatorului nu corespunde codului QR."), e);
        }
    }

    /** Strict unpadded base64url; length is the decoded size required, or -1 for any. */
    public static byte[] decodeBase64Url(String value, int length) {
        try {
            // The decoder refuses any character outside the alphabet; the round trip refuses padding.
            return PairingCodes.decodeUrlTicket(value, length);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("base64url", e);
        }
    }

    public static JSONObject publicJwk(FirstHandoffStore identity) throws IOException, JSONException,
            InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {
        KeyStore keyStore = identity.getOrCreatePrivateKey();
        ECKey key = new ECKey.Builder(Curve.P_256,
                (ECPublicKey) keyStore.getCertificate(SENDER_KEY).getPublicKey()).build();
        return new JSONObject(key.toJSONString());
    }

    public static String keyId(FirstHandoffStore identity) throws IOException, JOSEException, ParseException,
            JSONException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CertificateException {
        return JWK.parse(publicJwk(identity).toString()).computeThumbprint().toString();
    }

    /** A compact ES256 JWS of claims, with typ and the sender key's thumbprint as kid. */
    public static String signJwt(JSONObject claims, String typ, FirstHandoffStore identity) throws IOException,
            JOSEException, ParseException, JSONException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = identity.getOrCreatePrivateKey();
        PrivateKey key;
        try {
            key = (PrivateKey) keyStore.getKey(SENDER_KEY, null);
        } catch (UnrecoverableKeyException e) {
            throw new KeyStoreException(e);
        }
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.ES256)
                .type(new JOSEObjectType(typ)).keyID(keyId(identity)).build(),
                new Payload(claims.toString()));
        jws.sign(new ECDSASigner(key, Curve.P_256));
        return jws.serialize();
    }

    /** A compact JWE of payload to the recipient's RSA key (RSA-OAEP-256, A256GCM). */
    public static String encryptJwe(byte[] payload, String typ, JSONObject recipientJwk, String kid)
            throws IOException, JOSEException {
        JWEObject jwe = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM)
                .type(new JOSEObjectType(typ)).keyID(kid).build(), new Payload(payload));
        jwe.encrypt(new RSAEncrypter(parseRecipient(kid, recipientJwk)));
        return jwe.serialize();
    }

    /** An absolute https link with a host and no user info. */
    public static boolean isSafeUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    static String encode(byte[] data) {
        return Base64URL.encode(data).toString();
    }

    /**
     * Whether the printer that answers (caps, PrinterCapabilities.toJson()) is the expected one.
     * An expected printer with a uuid, serial or host must match on it; one with none of them
     * must only show no sign of being another device (as LocalPrinterCatalog's upsert rule).
     */
    public static boolean matches(JSONObject expected, JSONObject caps) {
        return expected != null && caps != null && (PrinterUtils.isSamePrinter(expected, caps, true)
                || PrinterUtils.getPrinterIdentityKey(expected).isEmpty()
                && PrinterUtils.getHardwareHostKey(expected).isEmpty()
                && !PrinterUtils.isDifferentDevice(expected, caps));
    }
}
