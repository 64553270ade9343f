package app.printing;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes a PDF file object by object for Checks.writeDocument, keeping the byte position and the
 * offset of each object for the cross-reference table.
 */
public final class HistoryRepository {
    /** The byte offset of each object, by object number. */
    public List<Long> offsets;
    /** The page objects, in order. */
    public List<Integer> pageObjects;
    public OutputStream out;
    /** Bytes written so far. */
    public long position;

    public void writeText(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        writeBytes(bytes, 0, bytes.length);
    }

    public void writeBytes(byte[] bytes, int offset, int length) throws IOException {
        out.write(bytes, offset, length);
        position += length;
    }

    /** Starts object number here: records its offset and writes "number 0 obj". */
    public void markObject(int number) throws IOException {
        offsets.set(number, position);
        writeText(number + " 0 obj\n");
    }

    /** A PDF number: at most 5 decimals, no exponent, e.g. 595.2755905511812 gives 595.27559. */
    public static String formatNumber(double value) {
        return new BigDecimal(value).setScale(5, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
