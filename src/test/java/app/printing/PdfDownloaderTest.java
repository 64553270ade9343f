/*
 * Runs PdfDownloader.downloadDocument against a MockWebServer that serves HTTPS on localhost. The
 * first setup makes a certificate for localhost, stores it in a PKCS12 trust store in a temporary
 * file, and points the JVM's javax.net.ssl properties at that file; every test's server then
 * presents this same certificate. The tests cover following a redirect and naming the document
 * from Content-Disposition, refusing a redirect to plain http after a single request, and failing
 * with code 6 when a body is over the size limit.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A PDF linked by HTTPS, served by a local TLS server that the JVM is told to trust. */
@RunWith(RobolectricTestRunner.class)
public class PdfDownloaderTest {
    /** One certificate for the class: PdfDownloader's client keeps the trust it first loaded. */
    static HeldCertificate certificate;
    final MockWebServer server = new MockWebServer();

    @Before
    public void startTlsServer() throws Exception {
        // Only the first test builds the certificate and trust store; later tests reuse the static
        // certificate.
        if (certificate == null) {
            certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // Loading with nulls creates an empty key store for the one certificate entry.
            trust.load(null, null);
            trust.setCertificateEntry("test", certificate.certificate());
            File file = File.createTempFile("trust", ".p12");
            try (FileOutputStream out = new FileOutputStream(file)) {
                trust.store(out, "test".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "test");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        // The false argument makes the server speak TLS directly rather than acting as a CONNECT
        // tunnel proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    String url(String path) {
        return "https://localhost:" + server.getPort() + path;
    }

    @Test
    public void followsRedirectAndNamesFromContentDisposition() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/files/42"));
        // The filename* form is expected to win over the plain filename: its UTF-8 percent escapes
        // decode %C4%83 to ă and %20 to a space.
        server.enqueue(new MockResponse().setBody(new Buffer().write(DocumentImportTest.pdf(2)))
                .setHeader("Content-Disposition", "attachment; filename=\"old.pdf\"; filename*=UTF-8''Factur%C4%83%20mai.pdf"));
        try (SecretKeyHolder document = PdfDownloader.downloadDocument(RuntimeEnvironment.getApplication(), url("/link"))) {
            assertEquals(2, document.pageCount);
            assertEquals("Factur\u0103 mai.pdf", document.label);
        }
        // takeRequest returns requests in arrival order: first the original link, then the
        // redirect target.
        assertEquals("/link", server.takeRequest().getPath());
        assertEquals("/files/42", server.takeRequest().getPath());
    }

    @Test
    public void refusesRedirectOffHttps() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "http://localhost:" + server.getPort() + "/plain.pdf"));
        try {
            PdfDownloader.downloadDocument(RuntimeEnvironment.getApplication(), url("/link"));
            fail();
        } catch (Exception e) {
            assertEquals(PdfDownloader.downloadFailure().getMessage(), e.getMessage());
        }
        // A count of one shows the http location was never requested.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void refusesBodyOverTheCap() throws Exception {
        // The body is "%PDF-" followed by 20 MiB of zeros; sending it chunked in 1 MiB pieces
        // gives no Content-Length, so the limit must be enforced while reading.
        Buffer body = new Buffer().writeUtf8("%PDF-").write(new byte[20971520]);
        server.enqueue(new MockResponse().setChunkedBody(body, 1 << 20));
        try {
            PdfDownloader.downloadDocument(RuntimeEnvironment.getApplication(), url("/big.pdf"));
            fail();
        } catch (Exception e) {
            // Any other exception type fails the test here with a ClassCastException.
            assertEquals(6, ((PdfImportException) e).code);
        }
    }
}
