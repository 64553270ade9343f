package ro.solvador.print;

import app.platform.HiddenApiExemptions;

import app.scan.PromoCodeDialog;

import app.printing.InsetsListener;
import app.printing.SharedPageClickListener;
import app.printing.SharedPageWebViewClient;
import app.printing.PairingCodes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SharedPageActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public static boolean exemptionsApplied;
    public final PromoCodeDialog timeoutTask = new PromoCodeDialog(14, this);
    public Button printButton;
    public TextView statusText;
    public WebView webView;
    public boolean failed;
    public boolean pageReady;
    public boolean printStarted;

    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

	public void showError() {
        failed = true;
        pageReady = false;
        handler.removeCallbacks(timeoutTask);
        if (printButton != null) {
            printButton.setEnabled(false);
        }
        if (webView != null) {
            webView.stopLoading();
        }
        if (statusText != null) {
            statusText.setText(L10n.translate("Pagina nu poate fi pregătită aici. În Chrome, alege Imprimare → QRI. Pentru pagini autentificate, folosește imprimarea din browser."));
        }
    }

	public void startPrint() {
        if (!pageReady || webView == null || isFinishing()) {
            return;
        }
        try {
            printStarted = true;
            PrintManager printManager = (PrintManager) getSystemService(PRINT_SERVICE);
            String name = "Remote print";
            PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(name);
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .build();
            printManager.print(name, adapter, attributes);
        } catch (Exception e) {
            showError();
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String initialUrl = null;
        CharSequence text = null;
        try {
            Intent intent = getIntent();
            String key = Intent.EXTRA_TEXT;
            text = intent.getCharSequenceExtra(key);
            initialUrl = PairingCodes.trimNonEmpty(text);
        } catch (Exception e) {
            finish();
            return;
        }
        printStarted = savedInstanceState != null && savedInstanceState.getBoolean("print_started");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(0xFFF2F8FA);
        layout.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), 0);
        layout.setOnApplyWindowInsetsListener(new InsetsListener(this));

        LinearLayout toolbarLayout = new LinearLayout(this);
        toolbarLayout.setGravity(Gravity.CENTER_VERTICAL);
        Button backButton = new Button(this);
        backButton.setText(L10n.translate("Înapoi"));
        backButton.setAllCaps(false);
        backButton.setOnClickListener(new SharedPageClickListener(this, 0));
        toolbarLayout.addView(backButton);

        TextView title = new TextView(this);
        title.setText(L10n.translate("Printează"));
        title.setTextColor(0xFF102E40);
        title.setTextSize(20f);
        title.setPadding(dpToPx(12), 0, 0, 0);
        toolbarLayout.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        printButton = new Button(this);
        printButton.setText(L10n.translate("Printează"));
        printButton.setAllCaps(false);
        printButton.setTextColor(0xFFFFFFFF);
        printButton.setBackgroundTintList(ColorStateList.valueOf(0xFF007F8B));
        printButton.setEnabled(false);
        printButton.setOnClickListener(new SharedPageClickListener(this, 1));
        toolbarLayout.addView(printButton);
        layout.addView(toolbarLayout);

        statusText = new TextView(this);
        statusText.setText(L10n.translate("Pregătim pagina pentru imprimare…"));
        statusText.setTextColor(0xFF507080);
        statusText.setTextSize(13f);
        statusText.setPadding(0, dpToPx(6), 0, dpToPx(12));
        layout.addView(statusText);
        setContentView(layout);

        try {
            if (Build.VERSION.SDK_INT >= 28 && !exemptionsApplied) {
                HiddenApiExemptions.exemptAll();
                exemptionsApplied = true;
            }
            webView = new WebView(this);
            webView.setBackgroundColor(0xFFFFFFFF);
            LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            layout.addView(webView, webParams);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptCookie(false);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
            webView.setWebViewClient(new SharedPageWebViewClient(this));
            handler.postDelayed(timeoutTask, 30_000L);
            if (PairingCodes.isHttpsUrl(initialUrl)) {
                webView.loadUrl(initialUrl);
            } else {
                String escaped = TextUtils.htmlEncode(initialUrl).replace("\n", "<br>");
                String html = "<!doctype html><html><meta charset='UTF-8'><meta name='viewport' content='width=device-width'><style>body{font:16px sans-serif;line-height:1.5;overflow-wrap:anywhere;margin:24px} @page{margin:15mm}</style><body>" +
                        escaped +
                        "</body></html>";
                String baseUrl = null;
                webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl);
            }
        } catch (Exception e) {
            showError();
        }
    }

    @Override
	public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
	public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("print_started", printStarted);
        super.onSaveInstanceState(outState);
    }
}
