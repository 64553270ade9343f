/*
 * Holds one scan's values in seven final fields set once by the constructor; nothing here checks
 * them, so any of them may be null.
 */
package scan;

import android.content.Intent;

/** What the QR scanner returned: the SCAN_RESULT extras of its result intent. */
public final class ScanResult {
    public final String contents;
    public final String formatName;
    /**
     * The array reference is stored as given, so a caller that changes the array also changes this
     * result.
     */
    public final byte[] rawBytes;
    /**
     * A boxed Integer, so it can hold null.
     */
    public final Integer orientation;
    public final String errorCorrectionLevel;
    public final String imagePath;
    public final Intent intent;

    public ScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
            String errorCorrectionLevel, String imagePath, Intent intent) {
        this.contents = contents;
        this.formatName = formatName;
        this.rawBytes = rawBytes;
        this.orientation = orientation;
        this.errorCorrectionLevel = errorCorrectionLevel;
        this.imagePath = imagePath;
        this.intent = intent;
    }
}
