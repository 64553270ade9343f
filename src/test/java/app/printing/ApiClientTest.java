/*
 * Checks ApiClient against a local MockWebServer: each test queues one canned answer, makes one
 * call, then inspects the recorded request, the parsed JSON or the thrown HttpStatusException.
 * setUp starts the server and publishes its origin in the print.server.origin system property
 * before building the client. tearDown clears the property and stops the server, so each test gets
 * its own port and origin.
 */
package app.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    final MockWebServer server = new MockWebServer();
    ApiClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so getPort is read only after start has bound
        // it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // The property must be set before the client is built, because the client's base URL is
        // taken from ServerConfig.origin() on the next line.
        System.setProperty("print.server.origin", "http://127.0.0.1:" + server.getPort());
        client = new ApiClient(LocalPrinterCatalog.normalizeServerUrl(ServerConfig.origin()), "iqu_token");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("print.server.origin");
        server.shutdown();
    }

    @Test
    public void jsonAnswerComesBackAsObject() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"devices\":[]}"));
        JSONObject answer = client.getJson("/v1/devices");
        RecordedRequest request = server.takeRequest();
        assertEquals(0, answer.getJSONArray("devices").length());
        // The API path is not requested directly: it travels URL-encoded in the r query parameter
        // of /api/index.php, so "/v1/devices" becomes "%2Fv1%2Fdevices".
        assertEquals("/api/index.php?r=%2Fv1%2Fdevices", request.getPath());
        assertEquals("Bearer iqu_token", request.getHeader("Authorization"));
    }

    @Test
    public void errorAnswerCarriesStatusCodeAndDelay() {
        server.enqueue(new MockResponse().setResponseCode(429).setHeader("Retry-After", "7")
                .setBody("{\"error\":{\"code\":\"rate_limited\"}}"));
        HttpStatusException e = assertThrows(HttpStatusException.class,
                () -> client.postJson("/v1/mobile/access-code", new JSONObject()));
        assertEquals(429, e.statusCode);
        assertEquals("rate_limited", e.errorCode);
        // Retry-After is sent in seconds and the exception holds milliseconds, so 7 becomes 7000.
        assertEquals(7000, e.retryAfter);
    }

    @Test
    public void nonJsonAnswerIsRefused() {
        // The status is the default 200, so the refusal comes only from the body not being JSON.
        server.enqueue(new MockResponse().setBody("<html>proxy</html>"));
        HttpStatusException e = assertThrows(HttpStatusException.class, () -> client.getJson("/v1/entitlement"));
        assertEquals("invalid_response", e.errorCode);
    }
}
