package app.printing;

import java.util.Locale;

/** Sorts a MIME type into what the import can do with it. */
public final class MimeTypes {
    /**
     * 1 PDF, 2 image, 3 Office/OpenDocument/RTF (printed from the app that opens it), 4 unknown
     * (null, empty or application/octet-stream), 0 anything else.
     */
    public static int category(String mime) {
        String type = mime == null ? "" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (type.isEmpty() || type.equals("application/octet-stream")) return 4;
        if (type.equals("application/pdf")) return 1;
        if (type.startsWith("image/")) return 2;
        if (type.equals("application/msword") || type.equals("application/rtf") || type.equals("text/rtf")
                || type.startsWith("application/vnd.openxmlformats-officedocument.")
                || type.startsWith("application/vnd.ms-")
                || type.startsWith("application/vnd.oasis.opendocument.")) return 3;
        return 0;
    }
}
