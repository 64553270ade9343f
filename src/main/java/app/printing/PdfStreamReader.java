/*
 * Reads an uploaded PDF body of a declared length from the response stream into memory. It passes
 * the body to Base64Url.importPdf with the upload info, options, settings, the ticket's createdAt
 * and a new FirstHandoffStore, then wipes the buffer.
 */
package app.printing;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ro.solvador.print.L10n;

public final class PdfStreamReader implements ResponseParser {
    public final JSONObject uploadInfo;
    public final JSONObject options;
    public final JSONObject settings;
    public final TransferTicket session;
    public final Context context;

    public PdfStreamReader(JSONObject uploadInfo,
                    JSONObject options,
                    JSONObject settings,
                    TransferTicket session,
                    Context context) {
        this.uploadInfo = uploadInfo;
        this.options = options;
        this.settings = settings;
        this.session = session;
        this.context = context;
    }

    @Override
    public final Object parse(ByteArrayInputStream input)
            throws HttpStatusException, IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            CertificateException, ParseException, JSONException {
        JSONObject info = this.uploadInfo;
        JSONObject reqOptions = this.options;
        JSONObject s = this.settings;
        TransferTicket t = this.session;
        Context ctx = this.context;
        // The expected size comes from the bytes field of uploadInfo; any bytes beyond it are left
        // unread in input.
        int size = (int) info.getLong("bytes");
        byte[] buf = new byte[size];
        int total = 0;
        try {
            int read;
            // read may return fewer bytes than asked, so the loop runs until size is reached or
            // the stream ends. For example, bytes 1000 with a stream that ends after 600 leaves
            // total at 600, which throws; bytes 0 skips the loop and imports an empty array.
            while (total < size
                    && (read = input.read(buf, total, size - total)) != -1) {
                total += read;
            }
            if (total != size) {
                throw new IOException(L10n.translate("PDF incomplet."));
            }
            FirstHandoffStore store = new FirstHandoffStore(ctx, 0);
            return Base64Url.importPdf(reqOptions, info, s, buf, t.createdAt, store);
        } finally {
            // Zeroes the buffer whether the import succeeded or threw, so importPdf must be
            // finished with buf before it returns.
            Arrays.fill(buf, (byte) 0);
        }
    }
}
