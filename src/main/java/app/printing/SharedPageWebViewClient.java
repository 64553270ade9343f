/*
 * WebView client for the shared page. When the page finishes loading, it marks the activity ready,
 * removes the pending timeout, enables printing and posts a QueueCleanupTask once. Main-frame load
 * and HTTP errors, any TLS error, and main-frame navigation to a URL failing
 * PairingCodes.isHttpsUrl all route to the activity's showError.
 */
package app.printing;

import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.scan.QueueCleanupTask;

import ro.solvador.print.L10n;
import ro.solvador.print.SharedPageActivity;

public final class SharedPageWebViewClient extends WebViewClient {
    public final SharedPageActivity activity;

    public SharedPageWebViewClient(SharedPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        SharedPageActivity activity = this.activity;
        Handler handler = activity.handler;
        // A page that already failed, or an activity that is finishing, is left as it is, so a
        // late finish cannot re-enable printing after an error.
        if (activity.failed || activity.isFinishing()) return;
        activity.pageReady = true;
        handler.removeCallbacks(activity.timeoutTask);
        activity.printButton.setEnabled(true);
        activity.statusText.setText(L10n.translate("Alege QRI în fereastra de imprimare. Documentul va rămâne în coadă dacă imprimanta nu este disponibilă."));
        // printStarted limits the cleanup post to one, even though onPageFinished can be called
        // several times.
        if (!activity.printStarted) {
            activity.printStarted = true;
            handler.post(new QueueCleanupTask(15, this));
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored; only a failure of the main document shows the error.
        // The HTTP error handler below follows the same rule.
        if (request.isForMainFrame()) {
            boolean exemptionsApplied = SharedPageActivity.exemptionsApplied;
            activity.showError();
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (request.isForMainFrame()) {
            boolean exemptionsApplied = SharedPageActivity.exemptionsApplied;
            activity.showError();
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling the handler refuses the connection instead of proceeding, and the error is
        // shown whichever frame caused it.
        handler.cancel();
        boolean exemptionsApplied = SharedPageActivity.exemptionsApplied;
        activity.showError();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true blocks the navigation. A non-HTTPS subframe load is blocked silently,
        // while a main-frame one also shows the error. HTTPS URLs return false and load normally.
        if (!PairingCodes.isHttpsUrl(request.getUrl().toString())) {
            if (request.isForMainFrame()) {
                boolean exemptionsApplied = SharedPageActivity.exemptionsApplied;
                activity.showError();
            }
            return true;
        }
        return false;
    }
}
