package app.printing;

import android.net.Uri;

/**
 * Uri, MIME type and link (url, set only for a PDF shared as an HTTPS link) are fixed at creation;
 * label is the only field that can change.
 */
public final class PrintDocument {
    public final Uri uri; public final String mimeType, url; public String label;
    /** The printer (printer_id, device_id) a document already belongs to; the picker then starts on it. */
    public org.json.JSONObject target;
    public PrintDocument(Uri uri, String mimeType, String url) { this.uri = uri; this.mimeType = mimeType; this.url = url; }
}
