/*
 * Opens SharedPageActivity with shared text in EXTRA_TEXT and checks what its WebView gets. Plain
 * text is escaped into an HTML body. An http link is neither loaded nor followed, and it disables
 * printing. An https page enables printing once it finishes, while one that never finishes is
 * marked failed after the main looper's clock moves 31 seconds.
 */
package ro.solvador.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SharedPageActivityTest {
    static SharedPageActivity open(String text) {
        return Robolectric.buildActivity(SharedPageActivity.class, new Intent().putExtra(Intent.EXTRA_TEXT, text)).setup().get();
    }

    @Test
    public void showsTextEscaped() {
        // Plain text is loaded as data rather than as a URL: <, >, & and the double quote become
        // entities, while letters such as â and ă pass through unchanged.
        ShadowWebView web = shadowOf(open("<b>Lista</b> & \"notă\"\n- pâine\n- lapte").webView);
        assertNull(web.getLastLoadedUrl());
        // Each line break of the text stays one in the page.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<body>&lt;b&gt;Lista&lt;/b&gt; &amp; &quot;notă&quot;<br>- pâine<br>- lapte</body>"));
    }

    @Test
    public void httpUrlIsNotLoadedAndItsNavigationShowsTheError() {
        SharedPageActivity activity = open("http://example.com/page");
        ShadowWebView web = shadowOf(activity.webView);
        assertNull(web.getLastLoadedUrl());
        // Returning true keeps the WebView from following the link; the activity is then marked
        // failed, printing is disabled and the status shows the translated message.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webView, request("http://example.com/page")));
        assertTrue(activity.failed);
        assertFalse(activity.printButton.isEnabled());
        assertEquals(L10n.translate("Pagina nu poate fi pregătită aici. În Chrome, alege Imprimare → QRI. Pentru pagini autentificate, folosește imprimarea din browser."),
                activity.statusText.getText().toString());
    }

    @Test
    public void httpsPageLoadsThenPrintsOrTimesOut() {
        SharedPageActivity activity = open("https://example.com/page");
        assertEquals("https://example.com/page", shadowOf(activity.webView).getLastLoadedUrl());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://example.com/page");
        // The clock moves past 31 seconds after onPageFinished; the finished page keeps printing
        // enabled and failed false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(activity.printButton.isEnabled());
        assertFalse(activity.failed);
        // This page never gets onPageFinished, so after the same 31 seconds it is marked failed.
        SharedPageActivity slow = open("https://example.com/slow");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(slow.failed);
    }

    /**
     * A main-frame GET for url, with no gesture and no redirect.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
