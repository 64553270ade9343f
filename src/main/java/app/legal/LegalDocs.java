package app.legal;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/** The terms and privacy documents that /v1/legal publishes; only https pages of print.example are accepted. */
public final class LegalDocs {
    public final boolean published;
    public final String termsUrl;
    public final String privacyUrl;

    private LegalDocs(boolean published, String termsUrl, String privacyUrl) {
        this.published = published;
        this.termsUrl = termsUrl;
        this.privacyUrl = privacyUrl;
    }

    /** Published documents must both have an accepted URL, else the answer is refused. */
    public static LegalDocs parse(JSONObject json) throws JSONException {
        boolean published = json.getBoolean("published");
        String terms = json.optString("terms_url");
        String privacy = json.optString("privacy_url");
        if (published && (!isDocumentUrl(terms) || !isDocumentUrl(privacy))) {
            throw new JSONException("legal document URL refused");
        }
        return new LegalDocs(published, terms, privacy);
    }

    public static boolean isDocumentUrl(String url) {
        try {
            URI uri = new URI(url);
            return "https".equals(uri.getScheme()) && "print.example".equals(uri.getHost())
                    && uri.getPort() == -1 && uri.getRawUserInfo() == null;
        } catch (Exception invalid) {
            return false;
        }
    }
}
