/*
 * Downloads a PDF from an HTTPS link, passes the stream to PdfImporter and returns what the import
 * yields. fetchWithRedirects performs the GET and follows up to five redirects itself, checking
 * that every hop is still HTTPS under one 20-second budget; it refuses clients that would redirect
 * or retry on their own. fileNameFrom picks the document name from Content-Disposition or from the
 * final URL. Any failure other than a PdfImportException reaches the caller as the same localized
 * download error.
 */
package app.printing;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ro.solvador.print.L10n;

/** Descărcarea linkurilor directe după validarea preliminară HTTPS. */
public abstract class PdfDownloader {
    /**
     * Redirects and retries stay off here because fetchWithRedirects rejects a client that has any
     * of them enabled.
     */
    public static final OkHttpClient httpClient;

    static {
        // Timeout-urile sunt în secunde.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(8L, unit);
        builder.readTimeout(8L, unit);
        builder.callTimeout(20L, unit);
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        builder.retryOnConnectionFailure(false);
        httpClient = builder.build();
    }

    public static SecretKeyHolder downloadDocument(Context ctx, String urlValue) {
        OkHttpClient client = httpClient;
        try (Response response = fetchWithRedirects(urlValue, client, false)) {
            if (response.body() == null) throw downloadFailure();
            // Limită de 20 MiB.
            if (response.body().contentLength() > 20971520L) {
                throw new PdfImportException(6);
            }
            // The response is closed when this try block ends, so runImport must finish reading
            // the stream before it returns.
            InputStream input = response.body().byteStream();
            String disposition = response.header("Content-Disposition");
            String finalUrl = response.request().url().toString();
            String name = fileNameFrom(disposition, finalUrl);
            CancelState cancel = new CancelState();
            cancel.stream = input;
            return PdfImporter.runImport(new DocumentLoader(ctx, name, cancel, input), cancel);
        } catch (PdfImportException e) {
            throw throwUnchecked(e);
        } catch (Exception e) {
            // Every other error, including a rejected URL or HTTP status, is replaced by the
            // generic localized download error.
            throw throwUnchecked(downloadFailure());
        }
    }

    public static IOException downloadFailure() {
        return new IOException(L10n.translate("PDF-ul din link nu poate fi descărcat. Deschide-l în Chrome și alege Imprimare → QRI."));
    }

    public static Response fetchWithRedirects(
            String urlValue, OkHttpClient client, boolean scanRange) throws IOException {
        // Redirect-urile sunt urmate manual, ca fiecare adresă să fie verificată din nou.
        if (!PairingCodes.isHttpsUrl(urlValue)
                || client.retryOnConnectionFailure() || client.followRedirects() || client.followSslRedirects()) throw downloadFailure();
        // One deadline covers all hops, and each call gets only the time left, so a chain of slow
        // redirects cannot exceed 20 s in total.
        long callDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20L);
        // Hop 0 is the first request, and a redirect received at hop 5 fails, so at most five
        // redirects are followed.
        for (int hop = 0; hop <= 5; hop++) {
            // Rechecked for each redirect target, so a redirect to plain HTTP ends the download.
            if (!PairingCodes.isHttpsUrl(urlValue)) throw downloadFailure();
            long left = callDeadline - System.nanoTime();
            if (left <= 0) throw downloadFailure();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(urlValue);
            requestBuilder.method("GET", null);
            requestBuilder.header("Accept", "application/pdf,text/html;q=0.9,*/*;q=0.5");
            // When scanning, only the first 1024 bytes are requested, and the check below then
            // also accepts a 206 partial answer.
            if (scanRange) requestBuilder.header("Range", "bytes=0-1023");
            Request request = requestBuilder.build();
            Call call = client.newCall(request);
            call.timeout().timeout(left, TimeUnit.NANOSECONDS);
            Response response = call.execute();
            int code = response.code();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                HttpUrl baseUrl = response.request().url();
                String location = response.header("Location");
                if (location == null) location = "";
                HttpUrl nextUrl = null;
                HttpUrl.Builder urlBuilder;
                try {
                    // Location is resolved against the URL actually requested, so relative targets
                    // work; a target that cannot be resolved leaves nextUrl null and fails.
                    urlBuilder = baseUrl.newBuilder(location);
                } catch (IllegalArgumentException e) {
                    urlBuilder = null;
                }
                if (urlBuilder != null) nextUrl = urlBuilder.build();
                // Closed before moving on, so the redirect response does not keep holding its
                // connection.
                response.close();
                if (nextUrl == null || hop == 5) throw downloadFailure();
                urlValue = nextUrl.toString();
                continue;
            }
            if (code == 200 || (scanRange && code == 206)) return response;
            response.close();
            throw downloadFailure();
        }
        throw downloadFailure();
    }

    /**
     * Tries, in order, the UTF-8 filename* parameter, the plain filename parameter, and then the
     * last URL segment if it ends in .pdf. A decoding error leaves the name empty, so the next
     * source is used.
     */
    public static String fileNameFrom(String disposition, String finalUrl) {
        String name = "";
        if (disposition != null) {
            // filename* (UTF-8) are prioritate față de vechiul filename="...".
            Matcher extended = Pattern.compile("(?i)(?:^|;)\\s*filename\\*\\s*=\\s*UTF-8''([^;]+)")
                    .matcher(disposition);
            try {
                if (extended.find()) {
                    // '+' is escaped first because URLDecoder turns it into a space; e.g.
                    // filename*=UTF-8''Raport%20v2+final.pdf gives "Raport v2+final.pdf".
                    name = URLDecoder.decode(
                            extended.group(1).trim().replace("+", "%2B"), "UTF-8");
                }
            } catch (Exception ignored) {
            }
            if (name.isEmpty()) {
                Matcher plain = Pattern.compile(
                        "(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))").matcher(disposition);
                if (plain.find()) {
                    // A quoted value is kept as is, while an unquoted one is trimmed.
                    name = plain.group(1) != null ? plain.group(1) : plain.group(2).trim();
                }
            }
        }
        if (name.isEmpty()) {
            // The segment is everything after the last '/', so a query string there stops the .pdf
            // check from matching.
            String path = finalUrl.substring(finalUrl.lastIndexOf('/') + 1);
            if (path.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                try {
                    name = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
                } catch (Exception ignored) {
                }
            }
        }
        if (name.isEmpty()) name = "Document.pdf";
        // Caracterele de control și separatorii de cale devin '_'.
        name = name.replaceAll("[\\p{Cntrl}/\\\\]", "_");
        // Caps the name at 150 characters; e.g. a 200-character name becomes its first 146
        // characters plus ".pdf".
        return name.length() > 150 ? name.substring(0, 146) + ".pdf" : name;
    }

    // Aruncă excepția verificată fără a o declara.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable error) throws T {
        // Same unchecked rethrow as in the other helpers; the method never returns.
        throw (T) error;
    }
}
