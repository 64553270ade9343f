package app.printing;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import ro.solvador.print.L10n;

/** The documents of a SEND, SEND_MULTIPLE or VIEW intent. */
public final class SharedFiles {
    /**
     * Reads EXTRA_STREAM (one Uri for SEND, a list for SEND_MULTIPLE) or the data Uri (VIEW), and
     * the clip data when those are absent. Only 1 to 20 content:// Uris are accepted; anything
     * else throws IllegalArgumentException. The MIME type is the intent's own when it names one
     * type, else the resolver's; an unknown or octet-stream resolver type is left empty so the
     * import asks the resolver again.
     */
    public static List<PrintDocument> fromIntent(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if ("android.intent.action.SEND_MULTIPLE".equals(intent.getAction())) {
            List<?> list = Build.VERSION.SDK_INT >= 33 ? AndroidCompat.getStreamListExtra(intent)
                    : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) for (Object item : list) uris.add((Uri) item);
        } else if ("android.intent.action.VIEW".equals(intent.getAction())) {
            if (intent.getData() != null) uris.add(intent.getData());
        } else {
            Object stream = Build.VERSION.SDK_INT >= 33 ? AndroidCompat.getStreamExtra(intent)
                    : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) uris.add((Uri) stream);
        }
        ClipData clip = intent.getClipData();
        if (uris.isEmpty() && clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        }
        if (uris.isEmpty() || uris.size() > 20) throw new IllegalArgumentException();
        String intentType = intent.getType();
        boolean oneType = intentType != null && !intentType.contains("*");
        List<PrintDocument> documents = new ArrayList<>();
        for (Uri uri : uris) {
            if (uri == null || !"content".equals(uri.getScheme())) throw new IllegalArgumentException();
            String mime = oneType ? intentType : L10n.appContext.getContentResolver().getType(uri);
            if (!oneType && MimeTypes.category(mime) == 4) mime = "";
            documents.add(new PrintDocument(uri, mime, null));
        }
        return documents;
    }
}
