package web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.printing.JsonSupplier;
import app.printing.PdfDownloader;
import okhttp3.Response;

/**
 * Kind 2: probes a shared HTTPS link. Only its first 1024 bytes are asked for (a 206 answer is
 * accepted), and the result is {pdf: true} when the body starts with the "%PDF-" header. A link
 * that cannot be fetched gives {pdf: false}, so it opens as a web page.
 */
public final class PageRequest implements JsonSupplier {
    public final int kind;
    public final String url;

    public PageRequest(int kind, String url) {
        this.kind = kind;
        this.url = url;
    }

    @Override
    public JSONObject get() throws Exception {
        byte[] head = new byte[5];
        int read = 0;
        try (Response response = PdfDownloader.fetchWithRedirects(url, PdfDownloader.httpClient, true)) {
            if (response.body() != null) {
                InputStream input = response.body().byteStream();
                for (int n; read < head.length && (n = input.read(head, read, head.length - read)) > 0; ) read += n;
            }
        } catch (IOException unreachable) {
            read = 0;
        }
        return new JSONObject().put("pdf", read == 5 && "%PDF-".equals(new String(head, StandardCharsets.US_ASCII)));
    }
}
