/*
 * Turns an in-memory response body into a result. The throws clause admits HTTP status, I/O, key
 * store, cipher, date parsing and JSON failures, so implementations can raise any of them directly
 * without wrapping. Callers must handle or pass on that whole list.
 */
package app.printing;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

public interface ResponseParser {
    Object parse(ByteArrayInputStream byteArrayInputStream) throws HttpStatusException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, ParseException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException;
}
