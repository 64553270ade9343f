package app.printing;

import android.net.Uri;

/**
 * Uri, name and type are fixed at creation; label is the only field that can change.
 */
public final class PrintDocument {
    public final Uri uri; public final String displayName, mimeType; public String label;
    public PrintDocument(Uri uri, String displayName, String mimeType) { this.uri = uri; this.displayName = displayName; this.mimeType = mimeType; }
}
